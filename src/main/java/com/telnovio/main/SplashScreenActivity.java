/*
 * Shows a splash layout and sets up the Dropbox manager from string resources. After a delay it
 * opens the profile list and closes itself. The Handler field holds that pending start so
 * onDestroy can cancel it.
 */
package com.telnovio.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.italianasensori.telnovio.R;
import com.fenmeren.shared.main.ProfileListActivity;
import com.fenmeren.shared.main.file_stuff.Manager_Dropbox;

public class SplashScreenActivity extends Activity {
    /**
     * Delay in milliseconds for postDelayed, so the splash stays for one second.
     */
    private final int SPLASH_TIME_OUT = 1000;
    private final Handler handler = new Handler();

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Get keys for dropbox SDK
        String db_key = this.getResources().getString(com.fenmeren.shared.R.string.dropbox_api_key).substring(3);
        String db_secret = this.getResources().getString(com.fenmeren.shared.R.string.dropbox_api_secret);
        // Initialize dropbox manager
        Manager_Dropbox.initialize(db_key, db_secret);

        handler.postDelayed(new Runnable() {
            /*
             * Showing splash screen with a timer.
             */
            @Override
            public void run() {
                Intent i = new Intent(SplashScreenActivity.this, ProfileListActivity.class);
                startActivity(i);
                // Finishing removes the splash from the back stack, so Back from the profile list
                // does not return here.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected final void onDestroy() {
        // Closing the splash before the timer ends cancels the profile list's start.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
