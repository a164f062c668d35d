// Stand-in for Google Play services' GoogleApiClient: signs in to one local account, no server.
// Its Drive data lives in <context.getFilesDir()>/google-drive/<account>/; callbacks come later on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    /** Account used when no account name was given. */
    public static final String LOCAL_ACCOUNT = "local-account";

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private String accountName;

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            this.context = context;
        }

        /**
         * addApi and addScope are ignored here, so what is added makes no difference to
         * connecting, unlike the real client, which connects each added API.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder setAccountName(String name) {
            accountName = name;
            return this;
        }

        public Builder useDefaultAccount() {
            accountName = null;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final String accountName;
    private final File appFolder;
    private boolean connected;
    private boolean connecting;
    private int attempt;

    private GoogleApiClient(Builder b) {
        callbacks = new ArrayList<>(b.callbacks);
        failedListeners = new ArrayList<>(b.failedListeners);
        accountName = (b.accountName == null || b.accountName.isEmpty()) ? LOCAL_ACCOUNT : b.accountName;
        appFolder = new File(new File(b.context.getFilesDir(), "google-drive"), safeName(accountName));
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    /** Returns at once; onConnected (or onConnectionFailed) is posted to the main looper. */
    public void connect() {
        final int current;
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            current = ++attempt;
        }
        new Handler(Looper.getMainLooper()).post(() -> finishConnect(current));
    }

    public void disconnect() {
        synchronized (this) {
            connected = false;
            connecting = false;
            attempt++; // drops a callback still pending
        }
    }

    /** There is one local account only: signs in to it again, answering through the callbacks. */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        disconnect();
        connect();
        final Status ok = new Status(true, null);
        return () -> ok;
    }

    /** Stand-in only: the signed-in account's name. */
    public String getLocalAccountName() {
        return accountName;
    }

    /** Stand-in only: the local folder holding this account's Drive app folder. */
    public File getLocalAppFolder() {
        return appFolder;
    }

    private void finishConnect(int current) {
        final boolean ok;
        synchronized (this) {
            if (current != attempt || !connecting) {
                return;
            }
            connecting = false;
            // Connecting needs only the account's local folder. A failure is reported as
            // INTERNAL_ERROR without a resolution, whereas the real client can report
            // SIGN_IN_REQUIRED with a resolution to start.
            connected = appFolder.isDirectory() || appFolder.mkdirs();
            ok = connected;
        }
        if (ok) {
            for (ConnectionCallbacks c : callbacks) {
                c.onConnected(null);
            }
        } else {
            final ConnectionResult failure = new ConnectionResult(ConnectionResult.INTERNAL_ERROR);
            for (OnConnectionFailedListener l : failedListeners) {
                l.onConnectionFailed(failure);
            }
        }
    }

    private static String safeName(String name) {
        final String s = name.replaceAll("[^A-Za-z0-9@._+-]", "_");
        return (s.equals(".") || s.equals("..")) ? "_" + s : s;
    }
}
