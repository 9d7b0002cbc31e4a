/*
 * Shows the splash layout, registers the daily alarm once, and after a one-second delay opens
 * StartUpActivity for a result. The timer posts back through a Handler so the launch does not run
 * on the timer thread. The firstRun flag, set when StartUpActivity is launched, makes the next
 * onResume finish the host activity, and onActivityResult finishes it too. onStop cancels a
 * pending timer and onResume schedules it again.
 */
package com.sydalia.www;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydalia.www.Classes.DailyAlarmReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SplashFragment extends Fragment {
    View rootView = null;
    Activity activity = null;
    boolean splashDisplayed = false;

    final Handler handler = new Handler();
    Timer timer;
    TimerTask timerTask;

    boolean firstRun = false;

    @Override
    public void onResume(){
        super.onResume();
        // Once StartUpActivity has been launched, coming back here closes the splash instead of
        // showing it again.
        if (firstRun){
            getActivity().finish();
            return;
        }
        if (splashDisplayed){
            StartStartUpActivity();
        } else if (timer == null) { // left before the timer fired
            SetTimer2RunStartUpActivity();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Cancelling the timer and setting it to null lets onResume see that no timer is pending
        // and schedule a new one-second delay.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result, with any request code, closes the host activity.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_splash, container,
                false);

        SetAlarm();
        // The timer created here is already set at the first onResume, so that onResume does not
        // schedule a second one.
        SetTimer2RunStartUpActivity();

        return rootView;
    }

    private void SetTimer2RunStartUpActivity(){
        timer = new Timer();

        // function to execute
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread. Posting through the Handler moves the
                // flag change and the launch onto the thread the fragment was created on.
                handler.post(new Runnable() {
                    public void run() {
                        splashDisplayed = true;
                        StartStartUpActivity();
                    }
                });
            }
        };

        // Runs once after 1000 ms and does not repeat.
        timer.schedule(timerTask, 1000);
    }

    public static String partB = "oiy5PQpJ[g6dU1fft[H:d@HEo7;ej:U[(Ap@:1A,IFv4iAeUuQQKAMpFWmBVG{g2Vwvhm[";

    private void StartStartUpActivity(){
        firstRun = true;

        Intent intent = new Intent(activity, StartUpActivity.class);
        startActivityForResult(intent, 1);
    }

    // set the alarm to run each day to communicate with server to look for any new event
    // this code inserts an alarm and run the event at next day at a random time between 10am and 7pm
    // then it repeats the event each 24 hours
    void SetAlarm(){
        Context context = activity.getApplicationContext();
        long timeInMS = Calendar.getInstance().getTimeInMillis();

        SharedPreferences sp = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Recorded every time the splash view is created, even after the alarm is registered.
        editor.putLong("LastUsedAppTime", timeInMS);
        editor.apply();

        // The AlarmSet flag in preferences means the alarm is registered only once. Later launches
        // only update LastUsedAppTime.
        Boolean alarmSet = sp.getBoolean("AlarmSet", false);
        if (!alarmSet) {
            editor.putBoolean("AlarmSet", true);
            editor.apply();

            Calendar calendar = Calendar.getInstance();
            Date now = calendar.getTime();
            calendar.setTime(now);
            Random rand = new Random();
            int randomHour = rand.nextInt(10) + 10; // random hour from 10 to 19
            // For example, if nextInt returns 4, the alarm is set for 14:00:00 tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, randomHour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.add(Calendar.DAY_OF_YEAR, 1); // next day
            long time = calendar.getTimeInMillis();

            Intent alarmIntent = new Intent(context, DailyAlarmReceiver.class);
            // Request code 0 and flags 0 target DailyAlarmReceiver, which starts
            // DailyAlarmWorkService.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device at that wall-clock time, and the alarm then repeats
            // every INTERVAL_DAY (24 hours).
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

}
