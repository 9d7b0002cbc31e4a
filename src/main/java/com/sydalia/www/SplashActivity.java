/*
 * Shows the splash layout and puts a SplashFragment into its container.
 */
package com.sydalia.www;

import android.app.Activity;
import android.os.Bundle;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Skipped on recreation, when the restored fragment is already there.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.splash_container, new SplashFragment()).commit();
        }
    }
}
