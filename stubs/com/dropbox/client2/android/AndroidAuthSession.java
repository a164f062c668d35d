// Stand-in for the Dropbox v1 SDK: sign-in always gives the one local account; a token is
// "local:" + account name.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    public static final String LOCAL_ACCOUNT = "local-account";
    private static final String TOKEN_PREFIX = "local:";

    private volatile String token;
    private volatile boolean authenticated;

    public AndroidAuthSession(AppKeyPair keys) {
    }

    public boolean isLinked() {
        return token != null;
    }

    public void setOAuth2AccessToken(String token) {
        this.token = token;
    }

    public String getOAuth2AccessToken() {
        return token;
    }

    /** Opens the stand-in sign-in screen, which always succeeds. Works from any thread. */
    public void startOAuth2Authentication(Context context) {
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // Marked successful before the screen even shows; the SDK learns of success only when its
        // sign-in screen returns.
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    public void finishAuthentication() {
        if (!authenticated) {
            throw new IllegalStateException("Sign-in was not started");
        }
        authenticated = false;
        token = TOKEN_PREFIX + LOCAL_ACCOUNT;
    }

    public void unlink() {
        token = null;
        authenticated = false;
    }

    /** Stand-in only: the account the token names, or null if it is not a token of ours. */
    public String localAccount() {
        String t = token;
        if (t == null || !t.startsWith(TOKEN_PREFIX)) {
            return null;
        }
        String name = t.substring(TOKEN_PREFIX.length());
        return name.matches("[A-Za-z0-9_@-][A-Za-z0-9._@-]*") ? name : null;
    }
}
