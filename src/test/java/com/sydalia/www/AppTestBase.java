package com.sydalia.www;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sydalia.www.Classes.Kala;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The host's part for every test: the stub server, the phone's id and permission, the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String DEVICE_ID = "358240051111110"; // device A of the seed, owner of ads 1, 5, 12 and 36-40
    Application application;

    @Before
    public void setUpHost() {
        StubServer.start();
        StubServer.reset();
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
        // the app keeps its screen state in statics, which outlive one test in the same class loader
        MainActivity.popup = null;
        MainActivity.kalaList = new ArrayList<Kala>();
        MainActivity.kalaAdapter = null;
        MainActivity.specialKalaList = null;
        MainActivity.specialKalaListTotal = null;
        MainActivity.specialKalaConter = 0;
        MainActivity.loading = false;
        MainActivity.noMoreData = false;
        MainActivity.scrollTop = false;
        MainActivity.keyword = "";
        MainActivity.myFavorites = false;
        MainActivity.myKalas = false;
        MainActivity.selectedIranStateID = -1;
        MainActivity.selectedIranStateTitle = "";
        MainActivity.selectedKalaCategoryID = -1;
        MainActivity.selectedCategoryName = "";
        MainActivity.selectedSubCategoryName = "";
        MainActivity.rootView = null;
    }

    /** Runs the main looper until the condition holds, as the app's requests answer on it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Starts the next activity the given one started, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) fail("no " + type.getSimpleName() + " started");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The start-up data, then the main screen with its first page of ads. */
    static MainActivity startMain() throws Exception {
        final StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        waitFor(() -> startUp.isFinishing());
        final MainActivity main = follow(startUp, MainActivity.class);
        waitFor(() -> MainActivity.gridView.getAdapter() != null && MainActivity.gridView.getAdapter().getCount() > 0);
        return main;
    }

    /** A finger on the ad grid through the given x, y points, 20 ms apart: down, moves, up. */
    static void stroke(float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MainActivity.gridView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
