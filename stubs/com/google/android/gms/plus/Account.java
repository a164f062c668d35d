// Stand-in for Google Plus' Account API: tells which local account a client is signed in to.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
    String getAccountName(GoogleApiClient client);
}
