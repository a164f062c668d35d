// Stand-in for Google Play services' DriveContents: reads a local file, or buffers new bytes until commit.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {
    /** Read mode only. */
    InputStream getInputStream();

    /** Write mode only; the bytes replace the file content at commit (also after the stream was closed). */
    OutputStream getOutputStream();

    /**
     * Ignores the change set, which Drive applies.
     */
    PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet);

    void discard(GoogleApiClient client);
}
