/*
 * Tests for the daily alarm: its receiver starting DailyAlarmWorkService, and the notifications
 * that the service posts. run builds and starts the service, waits until it stops itself, and
 * returns the notification posted under ID 1. It cancels every notification first, so a result can
 * only come from that run. message inflates the notification's RemoteViews to read its text. In
 * the second test, successive runs step through what the server has for the device: a first
 * notice, one with a URL, a general one, and then nothing.
 */
package com.sydalia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.sydalia.www.Classes.DailyAlarmReceiver;
import com.sydalia.www.Classes.DailyAlarmWorkService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends AppTestBase {
    @Test
    public void dailyAlarmShowsTheDevicesNotification() throws Exception {
        // An explicit broadcast delivered to DailyAlarmReceiver alone.
        application.sendBroadcast(new Intent(application, DailyAlarmReceiver.class));
        waitFor(() -> true);
        // The receiver's work is seen only as the service it starts, which is checked by class
        // name.
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(DailyAlarmWorkService.class.getName(), service.getComponent().getClassName());
        Notification notification = run(service);
        assertEquals("آگهی «آپارتمان ۸۵ متری در ونک» شما تایید شد.", message(notification));
        // Tapping this notification opens SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void urlThenGeneralNotificationThenNone() throws Exception {
        // Starts the service directly, without going through the receiver.
        Intent service = new Intent(application, DailyAlarmWorkService.class);
        run(service); // device A's first
        // The second notification's tap intent views a URL instead of opening the app.
        Intent tap = shadowOf(run(service).contentIntent).getSavedIntent(); // its second has a URL
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("http://www.classifieds.example/"), tap.getData());
        assertEquals("آگهی‌های تازه این هفته را در «آگهی‌نمونه» ببینید.", message(run(service))); // none left: the general one
        assertEquals(null, run(service)); // the general one went already: nothing
    }

    /** Runs the service as the system would and returns what it posted, or null once it stopped without posting. */
    static Notification run(Intent intent) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        manager.cancelAll();
        // startCommand(0, 1) passes no flags and start ID 1.
        final DailyAlarmWorkService service = Robolectric.buildService(DailyAlarmWorkService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Returns null when nothing was posted under ID 1.
        return shadowOf(manager).getNotification(1);
    }

    static String message(Notification notification) {
        // Inflated with no parent, only so that the message view can be read.
        View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return text(view, R.id.message);
    }
}
