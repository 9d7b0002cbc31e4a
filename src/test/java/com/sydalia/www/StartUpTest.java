/*
 * Checks the start-up chain against the stub server: what StartUpActivity stores in the
 * "Preferences" file, how SplashActivity schedules its daily alarm and hands over to
 * StartUpActivity even across a pause, the retry path when the server is down, and that a stored
 * list is fetched again only when its version is older. waitFor, text and startMain are inherited
 * helpers.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.sydalia.www.Classes.DailyAlarmReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

public class StartUpTest extends AppTestBase {
    @Test
    public void startUpFillsPreferencesAndOpensTheList() throws Exception {
        startMain();
        SharedPreferences sp = application.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // The checks search the stored JSON strings as text, so a value such as "ID":158 must
        // appear with no space after the colon.
        assertTrue(sp.getString("Info4App", "").contains("\"SpecialKalaInsertInterval\":4"));
        assertTrue(sp.getString("KalaCategoryList", "").contains("\"ID\":158"));
        assertTrue(sp.getString("CityList", "").contains("\"ID\":91"));
        assertTrue(sp.getString("MahdodehList", "").contains("\"ID\":12"));
        assertEquals(36, MainActivity.kalaList.get(0).ID); // page 1 of the main list, newest first
    }

    @Test
    public void splashSetsTheDailyAlarmOnceThenOpensStartUp() throws Exception {
        ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildCount()); // SplashFragment's logo
        assertTrue(application.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean("AlarmSet", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The interval shows a daily repeat; the alarm's operation is a PendingIntent whose saved
        // intent targets DailyAlarmReceiver.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(DailyAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(splash).peekNextStartedActivity()); // the splash stays for a second
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent startUp = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartUpActivity.class.getName(), startUp.getComponent().getClassName());
        shadowOf(splash).receiveResult(startUp, Activity.RESULT_OK, null); // StartUpActivity done: the splash closes
        assertTrue(splash.isFinishing());

        // With AlarmSet already stored, a second splash schedules nothing; getNextScheduledAlarm
        // above removed the first alarm from the shadow's queue, so the queue stays empty.
        Robolectric.buildActivity(SplashActivity.class).setup(); // the next launch keeps the alarm it has
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void splashLeftWithinItsSecondOpensStartUpOnReturnAndClosesOnItsResult() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        final Activity splash = controller.get();
        // Leaving before the one-second delay ends: after sleeping past it, the stopped splash
        // still must not have started anything.
        controller.pause().stop();
        Thread.sleep(1200);
        waitFor(() -> true);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        controller.restart().resume();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent startUp = shadowOf(splash).getNextStartedActivity();
        // The result arrives while the splash is stopped; finishing is checked only after it
        // resumes, and no second start may follow.
        controller.pause().stop();
        shadowOf(splash).receiveResult(startUp, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).peekNextStartedActivity()); // no second start-up screen
    }

    @Test
    public void startUpOffersRetryWhenTheServerFails() throws Exception {
        // Stopping the shared server makes the connection check fail; the server is started again
        // before the retry click so the flow can finish.
        StubServer.stop();
        final StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        final View notFound = startUp.findViewById(R.id.startup_fragment_not_found);
        waitFor(() -> notFound.getVisibility() == View.VISIBLE);
        assertEquals("", text(startUp.getWindow().getDecorView(), R.id.startup_fragment_log)); // the connection check found it down
        assertFalse(startUp.isFinishing());
        StubServer.start();
        startUp.findViewById(R.id.btnRetry).performClick();
        // Checked straight after the click with no wait, so the retry must hide the not-found view
        // synchronously.
        assertEquals(View.GONE, notFound.getVisibility());
        waitFor(() -> startUp.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(startUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsAreFetchedOnlyWhenTheirVersionChanged() throws Exception {
        startMain();
        SharedPreferences sp = application.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        int cityVersion = sp.getInt("CityVersion", 0);
        assertTrue(cityVersion > 0);
        // same version: the stored list stays; an older version: the list is fetched again
        sp.edit().putString("CityList", "[]").putString("MahdodehList", "[]").putInt("MahdodehVersion", sp.getInt("MahdodehVersion", 0) - 1).commit();
        // The edit above used commit(), which writes before returning, so this new StartUpActivity
        // sees both emptied lists and the lowered area version.
        final StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        waitFor(() -> startUp.isFinishing());
        assertEquals("[]", sp.getString("CityList", ""));
        assertTrue(sp.getString("MahdodehList", "").contains("\"ID\":2"));
    }
}
