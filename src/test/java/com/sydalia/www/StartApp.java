/*
 * Runs the launch chain as one Robolectric test: start() builds the launcher activity and follows
 * each started activity to StartUpActivity and then MainActivity, waiting through waitFor on a
 * condition before every hand-off, while the print overloads walk each view tree depth-first.
 */
package com.sydalia.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the manifest's launcher activity with the stub server behind it,
 * follows the activities the app starts until the main list shows, prints each screen's visible texts and
 * writes target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The launcher class is taken from the launch intent; setup() runs the activity through
        // create, start and resume.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(splash);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        StartUpActivity startUp = follow(splash, StartUpActivity.class);
        waitFor(() -> text(startUp.getWindow().getDecorView(), R.id.startup_fragment_log).length() > 0); // after the connection check
        print(startUp);
        waitFor(() -> startUp.isFinishing());
        MainActivity main = follow(startUp, MainActivity.class);
        // gridView is static on MainActivity; the wait ends once its adapter holds at least one
        // item.
        waitFor(() -> MainActivity.gridView.getAdapter() != null && MainActivity.gridView.getAdapter().getCount() > 0);
        waitFor(() -> true);
        print(main);
        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
        // what lets draw() render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path: the target folder must already exist under the working directory, or
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
