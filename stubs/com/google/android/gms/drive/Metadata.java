// Stand-in for Google Play services' Metadata: a snapshot of one local file or folder.
package com.google.android.gms.drive;

import java.util.Date;

public final class Metadata {
    private final DriveId id;
    private final String title;
    private final boolean folder;
    private final long size;
    private final long modified;
    private final long created;

    Metadata(DriveId id, String title, boolean folder, long size, long modified, long created) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.size = size;
        this.modified = modified;
        this.created = created;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return folder;
    }

    public DriveId getDriveId() {
        return id;
    }

    public long getFileSize() {
        return size;
    }

    public Date getModifiedDate() {
        return new Date(modified);
    }

    /** Distinct for each child of one listing. */
    public Date getCreatedDate() {
        return new Date(created);
    }
}
