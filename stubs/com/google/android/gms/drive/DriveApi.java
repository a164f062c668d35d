// Stand-in for Google Play services' DriveApi: cheap handles on folders and files kept in a local folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

public interface DriveApi {
    DriveFile getFile(GoogleApiClient client, DriveId id);

    DriveFolder getFolder(GoogleApiClient client, DriveId id);

    DriveFolder getAppFolder(GoogleApiClient client);

    /** The stand-in has no other Drive content: this is the app folder too. */
    DriveFolder getRootFolder(GoogleApiClient client);

    interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }
}
