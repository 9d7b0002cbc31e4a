/*
 * Runs when the daily alarm fires. It reads the phone's device ID and asks the server for a device
 * notification list. If that reply yields no notification, or the request fails,
 * CheckWeeklyNotification sends a second query. Both requests are asynchronous, so onStartCommand
 * returns at once and the work finishes in the HTTP callbacks. Every path ends in stopSelf.
 */
package com.sydalia.www.Classes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.sydalia.www.R;
import com.sydalia.www.SplashActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class DailyAlarmWorkService extends Service {
    /**
     * Set on every start command before either URL is built, and read by both request methods.
     */
    String deviceID = "";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Context context = getApplicationContext();

        deviceID = GetDeviceID();

        CheckDailyNotification(context);

        // START_STICKY asks the system to recreate the service if it is killed before stopSelf
        // runs.
        return START_STICKY;
    }

    private String GetDeviceID(){
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = tManager.getDeviceId();
        return deviceID;
    }


    private void CheckDailyNotification(final Context context){
        AsyncHttpClient client = new AsyncHttpClient();

        String url = "http://www.shop.example/Mobile/Command.aspx?qsCommand=GetDeviceNotificationList&qsDeviceID=" + deviceID;
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body bytes are decoded with the platform default charset.
                String result = new String(responseBody);
                // An empty body or unparsable JSON makes ShowNotification return false, so the
                // second query runs instead of stopping here.
                boolean notificationDisplayed = ShowNotification(result, context);
                if (!notificationDisplayed) {
                    CheckWeeklyNotification(context);
                } else {
                    stopSelf();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed first request still falls through to the second query rather than
                // ending the service.
                CheckWeeklyNotification(context);
            }
        });
    }

    private void CheckWeeklyNotification(final Context context){
        AsyncHttpClient client = new AsyncHttpClient();

        String url = "http://www.shop.example/Mobile/Command.aspx?qsCommand=GetInformNotification&qsDeviceID=" + deviceID;
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                // This is the last step whatever ShowNotification returns, so the service stops
                // either way.
                ShowNotification(result, context);
                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                stopSelf();
            }
        });
    }


    private boolean ShowNotification(String notificationJSON, Context context) {
        boolean result = false;

        // Empty text means there is no notification, and the method returns false without touching
        // the notification manager.
        if (!notificationJSON.equals("")){
            UserNotification notification = null;

            Gson gson = new GsonBuilder().create();
            boolean BadResult = false;
            try {
                notification = gson.fromJson(notificationJSON, UserNotification.class);
            } catch (Exception ex) {
                BadResult = true;
            }

            // A notification is built and posted only when parsing did not throw, and only that
            // case returns true.
            if (!BadResult){
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
                remoteViews.setTextViewText(R.id.message, notification.Message);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.logo_notification)
                        .setContent(remoteViews);

                mBuilder.setAutoCancel(true);

                Intent resultIntent;
                // An empty URL opens SplashActivity. Any other value is opened with ACTION_VIEW.
                if (notification.URL.equals("")){
                    resultIntent = new Intent(context, SplashActivity.class);
                } else {
                    resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.URL));
                }
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                // The fixed ID 1 means each new notification replaces the one this service posted
                // before, so at most one is shown.
                int mNotificationId = 1;
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotifyMgr.notify(mNotificationId, mBuilder.build());

                result = true;
            }
        }

        return result;
    }
}
