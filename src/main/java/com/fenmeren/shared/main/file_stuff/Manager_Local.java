/*
 * Lists, creates, opens, writes and deletes files under a base directory on device storage, each
 * name resolved against the current path. The constructor starts at the external storage root when
 * it is mounted (read-only counts), otherwise at the app's private files directory, which only
 * initialize sets, so initialize should run before any instance is built.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class Manager_Local extends ManagerWoutConnection {

	private static String PRIVATE_DIRECTORY;

	// INITIALIZATION AND CONSTRUCTOR.
	public static final synchronized void initialize(final Context context) {
		// Only the first call with a non-null context sets the directory; later calls change
		// nothing.
		if (PRIVATE_DIRECTORY==null && context!=null)
			PRIVATE_DIRECTORY = context.getFilesDir().getAbsolutePath();
	}
	public Manager_Local() {
		super(getSDCardRoot());
	}

	// WORKING WITH ARQUIVES AND FOLDERS.
	@Override
	public final Items getItemListing() throws Throwable {
		//Open the list and organize it.
		final File root = new File(path.toString());
		// listFiles gives null when the path is not a readable directory, which yields an empty
		// listing.
		final File[] list = root.listFiles();
		final Items ret = new Items();
		if (list!=null) {
			for (File f : list) {
				if (f!=null)
					ret.add(createItem(f));
			}
		}

		//Set it as the cached listing and return.
		return setCachedListing(ret);
	}

	@Override
	public final Item createFolder(final String name) throws Throwable {
		final File f = new File(path.toString(), name);
		// mkdir fails when the entry already exists or its parent is missing, and the caller then
		// gets null.
		return (f.mkdir()) ? createItem(f) : null;
	}

	@Override
	public final InputStream openFile(final String name) throws Throwable {
		return new FileInputStream(new File(path.toString(), name));
	}

	@Override
	public final OutputStream makeFile(final String name) throws Throwable {
		return new FileOutputStream(new File(path.toString(), name));
	}

	@Override
	public final boolean deleteItem(final String name) throws Throwable {
		final File f = new File(path.toString(), name);
		return f.delete();
	}

	//UTILS.
	private final static Item createItem(final File f) {
		final boolean isp = f.isDirectory();
		final boolean isf = f.isFile();
		// TRUE for a directory, FALSE for a file, null when neither holds, such as a name that no
		// longer exists.
		return new Item(
				(isp && !isf) ? Boolean.TRUE : ((!isp && isf) ? Boolean.FALSE : null),
						f.getName(), 
						f.lastModified(),
						f.length());
	}

	private final static String getSDCardRoot() {
		String current_state;
		try {
			current_state = Environment.getExternalStorageState();
		} catch (Throwable t) {
			// If the state can't be read, external storage is assumed mounted and its root is
			// used.
			current_state = Environment.MEDIA_MOUNTED;
		}
		return (Environment.MEDIA_MOUNTED.equals(current_state) || 
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(current_state)) ? 
						Environment.getExternalStorageDirectory().getAbsolutePath() : 
							PRIVATE_DIRECTORY;
	}	
}
