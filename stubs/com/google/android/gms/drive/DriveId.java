// Stand-in for Google Play services' DriveId: the local path of the file or folder, value-equal.
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {
    private final File file;

    DriveId(File file) {
        this.file = file.getAbsoluteFile();
    }

    File getFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && file.equals(((DriveId) o).file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId:" + file.getPath();
    }
}
