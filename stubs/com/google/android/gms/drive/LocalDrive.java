// Stand-in for Google Play services' Drive service: keeps the app folder in a local folder
// (<files dir>/google-drive/<account>/, see GoogleApiClient); no server. All work is done inside the call.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Drive calls on the device's file system. Each node wraps an absolute path. Every
 * operation first uses check to make sure the client is connected and the path lies under the
 * account's local app folder. It then does its file work at once and returns the Status or an
 * Outcome in a PendingResult that is already complete, unlike Play services, whose Drive calls run
 * asynchronously against the Drive service.
 */
final class LocalDrive implements DriveApi {
    private static final Status OK = new Status(true, null);

    @Override
    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new FileNode(id.getFile());
    }

    @Override
    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new FolderNode(id.getFile());
    }

    @Override
    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new FolderNode(client.getLocalAppFolder());
    }

    @Override
    public DriveFolder getRootFolder(GoogleApiClient client) {
        // Unlike Play services, where the root folder is the user's whole Drive and differs from
        // the app folder, this gives back the app folder itself.
        return getAppFolder(client);
    }

    private static Status fail(String message) {
        return new Status(false, message);
    }

    private static <R extends Result> PendingResult<R> done(R result) {
        return () -> result;
    }

    /** null when the client is connected and file lies in its app folder, else a failure. */
    private static Status check(GoogleApiClient client, File file) {
        if (client == null || !client.isConnected()) {
            return fail("GoogleApiClient is not connected");
        }
        final File root = client.getLocalAppFolder().getAbsoluteFile();
        for (File f = file; f != null; f = f.getParentFile()) {
            if (f.equals(root)) {
                return null;
            }
        }
        return fail("Not in this account's Drive folder: " + file);
    }

    /** The child named by the change set's title, or null if the title can't be a file name. */
    private static File child(File dir, MetadataChangeSet changeSet) {
        final String t = (changeSet == null) ? null : changeSet.getTitle();
        if (t == null || t.isEmpty() || t.equals(".") || t.equals("..") || t.indexOf('/') >= 0 || t.indexOf('\0') >= 0) {
            return null;
        }
        return new File(dir, t);
    }

    private static long createdTime(File f) {
        try {
            return Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (Throwable t) {
            return f.lastModified();
        }
    }

    private static boolean deleteTree(File f) {
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            final File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteTree(k);
                }
            }
        }
        return f.delete();
    }

    /** One class for every result type; unused parts stay null. */
    private static final class Outcome implements DriveApi.MetadataBufferResult, DriveApi.DriveContentsResult,
            DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult {
        final Status status;
        MetadataBuffer buffer;
        DriveContents contents;
        DriveFolder folder;
        DriveFile file;

        Outcome(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        @Override
        public DriveContents getDriveContents() {
            return contents;
        }

        @Override
        public DriveFolder getDriveFolder() {
            return folder;
        }

        @Override
        public DriveFile getDriveFile() {
            return file;
        }
    }

    private abstract static class Node implements DriveResource {
        final File file;

        Node(File file) {
            this.file = file.getAbsoluteFile();
        }

        @Override
        public DriveId getDriveId() {
            return new DriveId(file);
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client) {
            Status s = check(client, file);
            if (s == null) {
                if (file.equals(client.getLocalAppFolder().getAbsoluteFile())) {
                    s = fail("The app folder can't be deleted");
                } else if (!file.exists()) {
                    s = fail("Not found: " + file.getName());
                } else {
                    s = deleteTree(file) ? OK : fail("Can't delete " + file.getName());
                }
            }
            return done(s);
        }
    }

    private static final class FolderNode extends Node implements DriveFolder {
        FolderNode(File file) {
            super(file);
        }

        @Override
        public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
            final Status s = check(client, file);
            final File[] kids = (s == null) ? file.listFiles() : null;
            if (kids == null) {
                return done(new Outcome(s != null ? s : fail("Can't list " + file.getName())));
            }
            // Created dates follow the real times, bumped by 1 ms where needed so each child's is distinct.
            final Map<File, Long> created = new HashMap<>();
            for (File k : kids) {
                created.put(k, createdTime(k));
            }
            Arrays.sort(kids, (a, b) -> {
                final int c = Long.compare(created.get(a), created.get(b));
                return (c != 0) ? c : a.getName().compareTo(b.getName());
            });
            final List<Metadata> list = new ArrayList<>();
            long last = Long.MIN_VALUE;
            for (File k : kids) {
                last = Math.max(created.get(k), last + 1);
                final boolean dir = k.isDirectory();
                list.add(new Metadata(new DriveId(k), k.getName(), dir, dir ? 0 : k.length(), k.lastModified(), last));
            }
            final Outcome o = new Outcome(OK);
            o.buffer = new MetadataBuffer(list);
            return done(o);
        }

        /** An existing folder with that title is returned instead of a second one. */
        @Override
        public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
            // Play services would create a second folder with the same title, since Drive allows
            // duplicate titles; this stub reuses whatever directory already has that name.
            final File target = child(file, changeSet);
            Status s = check(client, file);
            if (s == null) {
                if (target == null) {
                    s = fail("Bad folder title");
                } else if (!target.isDirectory() && !target.mkdir()) {
                    s = fail("Can't create folder " + target.getName());
                }
            }
            final Outcome o = new Outcome(s == null ? OK : s);
            o.folder = (s == null) ? new FolderNode(target) : null;
            return done(o);
        }

        /** Only null contents (an empty file); an existing file with that title is returned unchanged. */
        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                DriveContents contents) {
            final File target = child(file, changeSet);
            Status s = check(client, file);
            if (s == null) {
                if (target == null) {
                    s = fail("Bad file title");
                } else if (contents != null) {
                    // Play services accepts contents here and writes them into the new file; this
                    // stub refuses any non-null contents with a failed status.
                    s = fail("Only empty new files are supported");
                } else if (target.isDirectory()) {
                    s = fail("A folder has that title: " + target.getName());
                } else {
                    try {
                        target.createNewFile();
                    } catch (IOException e) {
                        s = fail("Can't create file " + target.getName() + ": " + e.getMessage());
                    }
                }
            }
            final Outcome o = new Outcome(s == null ? OK : s);
            o.file = (s == null) ? new FileNode(target) : null;
            return done(o);
        }
    }

    private static final class FileNode extends Node implements DriveFile {
        FileNode(File file) {
            super(file);
        }

        @Override
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                DownloadProgressListener listener) {
            Status s = check(client, file);
            Contents c = null;
            if (s == null && !file.isFile()) {
                s = fail("Not a file: " + file.getName());
            } else if (s == null && mode == MODE_READ_ONLY) {
                try {
                    c = new Contents(file, new FileInputStream(file), null);
                } catch (IOException e) {
                    s = fail("Can't read " + file.getName() + ": " + e.getMessage());
                }
            } else if (s == null && mode == MODE_WRITE_ONLY) {
                c = new Contents(file, null, new ByteArrayOutputStream());
            } else if (s == null) {
                // Play services also offers a read-write mode; here any mode other than the two
                // constants fails.
                s = fail("Unsupported mode " + mode);
            }
            final Outcome o = new Outcome(s == null ? OK : s);
            o.contents = c;
            return done(o);
        }
    }

    private static final class Contents implements DriveContents {
        private final File file;
        private final InputStream in;
        private final ByteArrayOutputStream out;
        private boolean closed;

        Contents(File file, InputStream in, ByteArrayOutputStream out) {
            this.file = file;
            this.in = in;
            this.out = out;
        }

        @Override
        public InputStream getInputStream() {
            if (in == null || closed) {
                throw new IllegalStateException("Contents are not open for reading");
            }
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            if (out == null || closed) {
                throw new IllegalStateException("Contents are not open for writing");
            }
            return out; // closing a ByteArrayOutputStream keeps its bytes for commit
        }

        /** Replaces the file content with the bytes written; the change set is ignored. */
        @Override
        public synchronized PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
            // Play services also applies the change set's metadata at commit; this stub writes
            // only the buffered bytes, so title or other changes passed here have no effect.
            Status s = check(client, file);
            if (s == null && (out == null || closed)) {
                s = fail("Contents are not open for writing");
            } else if (s == null) {
                closed = true;
                try (FileOutputStream f = new FileOutputStream(file)) {
                    out.writeTo(f);
                    s = OK;
                } catch (IOException e) {
                    s = fail("Can't write " + file.getName() + ": " + e.getMessage());
                }
            }
            return done(s);
        }

        @Override
        public synchronized void discard(GoogleApiClient client) {
            closed = true;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // already closed or gone: nothing to release
                }
            }
        }
    }
}
