// Stand-in for the Dropbox v1 SDK: the sign-in screen. There is no server, so it closes at once
// and the caller's activity gets onStart again.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
