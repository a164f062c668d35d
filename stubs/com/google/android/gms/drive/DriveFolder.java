// Stand-in for Google Play services' DriveFolder: a real folder under the local Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveFolder extends DriveResource {
    PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client);

    /**
     * Drive adds duplicates; this reuses a same-title folder.
     */
    PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet);

    /** contents may be null: an empty file. An existing file with that title is returned as it is. */
    PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents);

    interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }
}
