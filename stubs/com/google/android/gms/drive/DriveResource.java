// Stand-in for Google Play services' DriveResource: a file or folder in the local Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DriveResource {
    DriveId getDriveId();

    /** Deletes the file, or the folder with everything in it. */
    PendingResult<Status> delete(GoogleApiClient client);
}
