// Stand-in for the Dropbox v1 SDK: the sign-in screen. There is no server, so it closes as soon
// as it is shown, and the caller's activity gets onStart again.
package com.dropbox.client2.android;

import android.app.Activity;

public class AuthActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
