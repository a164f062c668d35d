// Stand-in for Google Play services' PendingResult: the stand-ins do their work inside the call,
// so await() just hands back the finished result (never null).
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {
    R await();
}
