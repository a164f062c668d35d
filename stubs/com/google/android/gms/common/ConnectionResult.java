// Stand-in for Google Play services' ConnectionResult: an error code and an optional resolution
// (the local sign-in never needs one).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {
    /**
     * Unlike Play services, which uses 4 and 8 here.
     */
    public static final int SIGN_IN_REQUIRED = 1;
    public static final int INTERNAL_ERROR = 2;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /** Starts the resolution for a result with requestCode on the activity. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
