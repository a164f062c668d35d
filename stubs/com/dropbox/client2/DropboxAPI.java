// Stand-in for the Dropbox v1 SDK: keeps each account's files in a local folder; no server.
// Folder: system property "dropbox.stub.root" if set, else <java.io.tmpdir>/dropbox-stub; then <account>/.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Failures come as IOException and its subclasses here, whereas the SDK's calls throw
 * DropboxException subclasses such as DropboxServerException.
 */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    /** Files and folders deleted through the stand-in, as absolute file paths. */
    private static final Set<String> DELETED = Collections.synchronizedSet(new HashSet<String>());

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Only email is set, to the local account name, whereas the SDK's Account also carries fields
     * such as displayName and uid.
     */
    public Account accountInfo() {
        Account account = new Account();
        account.email = account();
        return account;
    }

    /** fileLimit, hash and rev are ignored. A missing path throws, unless it was deleted here. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws IOException {
        String p = normalize(path);
        File f = file(p);
        if (!f.exists()) {
            if (!DELETED.contains(f.getAbsolutePath())) {
                throw new FileNotFoundException("No such path: " + p);
            }
            Entry gone = new Entry(p, f);
            gone.isDeleted = true;
            return gone;
        }
        Entry entry = new Entry(p, f);
        if (list && entry.isDir) {
            entry.contents = new ArrayList<Entry>();
            File[] children = f.listFiles();
            for (File child : children == null ? new File[0] : children) {
                entry.contents.add(new Entry(p.equals("/") ? "/" + child.getName() : p + "/" + child.getName(), child));
            }
        }
        return entry;
    }

    public Entry createFolder(String path) throws IOException {
        String p = normalize(path);
        File f = file(p);
        if (f.exists()) {
            throw new IOException("Already exists: " + p);
        }
        if (!f.mkdirs()) {
            throw new IOException("Can't create folder: " + p);
        }
        return new Entry(p, f);
    }

    /**
     * rev is ignored, so the current file is always returned, whereas the SDK fetches the named
     * revision.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws IOException {
        File f = file(normalize(path));
        if (!f.isFile()) {
            throw new FileNotFoundException("No such file: " + path);
        }
        return new DropboxInputStream(new FileInputStream(f));
    }

    /** Writes the first length bytes of in to path, creating parent folders. */
    public Entry putFileOverwrite(String path, InputStream in, long length, ProgressListener listener)
            throws IOException {
        String p = normalize(path);
        File f = file(p);
        if (p.equals("/") || f.isDirectory()) {
            throw new IOException("Is a folder: " + p);
        }
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        try {
            byte[] buf = new byte[8192];
            long left = length;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    throw new IOException("Stream ended " + left + " bytes early: " + p);
                }
                out.write(buf, 0, n);
                left -= n;
            }
        } finally {
            out.close();
        }
        return new Entry(p, f);
    }

    /** Deletes a file, or a folder with everything in it. */
    public void delete(String path) throws IOException {
        String p = normalize(path);
        File f = file(p);
        if (p.equals("/")) {
            throw new IOException("Can't delete the root folder");
        }
        if (!f.exists()) {
            throw new FileNotFoundException("No such path: " + p);
        }
        deleteTree(f);
        DELETED.add(f.getAbsolutePath());
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!f.delete()) {
            throw new IOException("Can't delete: " + f);
        }
    }

    private String account() {
        String name = session.localAccount();
        if (name == null) {
            throw new IllegalStateException("Not linked to a local account");
        }
        return name;
    }

    /** "/a//b/" becomes "/a/b"; "." and ".." are refused. */
    private static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("Bad path: " + path);
            }
            if (!part.isEmpty()) {
                sb.append('/').append(part);
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private File file(String normalized) {
        String root = System.getProperty("dropbox.stub.root");
        File base = (root != null && !root.isEmpty())
                ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "dropbox-stub");
        File dir = new File(base, account());
        dir.mkdirs();
        return normalized.equals("/") ? dir : new File(dir, normalized.substring(1));
    }

    public static class Account {
        public String email;
    }

    public static class Entry {
        public List<Entry> contents;
        public boolean isDir;
        public String modified;
        public long bytes;
        public boolean isDeleted;
        private final String path;

        Entry(String path, File f) {
            this.path = path;
            isDir = f.isDirectory();
            bytes = isDir ? 0 : f.length();
            long time = f.exists() ? f.lastModified() : System.currentTimeMillis();
            modified = RESTUtility.format().format(new Date(time));
        }

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public static class DropboxInputStream extends FilterInputStream {
        DropboxInputStream(InputStream in) {
            super(in);
        }
    }
}
