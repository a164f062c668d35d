// Stand-in for Google Plus' entry point: the API marker and the account-name lookup; no server.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api<?> API = new Api<Void>("Plus.API");

    public static final Account AccountApi = client -> {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
        return client.getLocalAccountName();
    };

    private Plus() {
    }
}
