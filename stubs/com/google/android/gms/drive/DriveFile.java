// Stand-in for Google Play services' DriveFile: a real file under the local Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {
    int MODE_READ_ONLY = 1;
    int MODE_WRITE_ONLY = 2;

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener);

    /** Only the type is used: the stand-in reads local files and reports no progress. */
    interface DownloadProgressListener {
    }
}
