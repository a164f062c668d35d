package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.plus.Plus;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Google Drive-backed file manager. Drive IDs are cached per path, and connect() blocks on the
 * connected monitor until a connection callback calls unlock_connect().
 */
final class Manager_GoogleDrive extends ManagerWithConnection implements 
IPulseable, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	//Constants.
	private static final Scope API_SCOPE = Drive.SCOPE_APPFOLDER;
	private static final String SLASH = "/";
	/**
	 * Request code used to tell this manager's resolution result apart in onActivityResult_pulse.
	 */
	private static final int REQUEST_CODE = 4097;
	private static final String PREF_NAME = "GDrive_LCF";

	//Connection/path stuff.
	private final AtomicBoolean connected = new AtomicBoolean();
	private final AtomicBoolean acc_selected = new AtomicBoolean();
	/**
	 * Maps a full path string to its DriveId. Folder keys end in SLASH, so a file and a folder
	 * with the same title get different keys.
	 */
	private final HashMap<String, DriveId> gid_cache = new HashMap<String, DriveId>();
	private final AtomicReference<GoogleApiClient> GoogleAPI = new AtomicReference<GoogleApiClient>();
	/**
	 * Kept so onConnectionFailed can start a resolution activity. It must then be an Activity, or
	 * the connection fails.
	 */
	private Context last_context;

	//Constructor.
	public Manager_GoogleDrive() {
		super(null);
	}

	//Connection getters and setters.
	@Override
	public final boolean isConnected() {
		final GoogleApiClient api = getAPI();
		return (api!=null) && api.isConnected() && connected.get();
	}

	@Override
	public final boolean isConnecting() {
		final GoogleApiClient api = getAPI();
		return (api!=null) && api.isConnecting();
	}

	//Clock stuff.
	@Override
	public final void onStart_pulse() { //If logged in, connect to the Google api.
		// Reconnects or disconnects only after a successful login, following the start and stop of
		// the host's lifecycle.
		if (connected.get()) {
			try {
				final GoogleApiClient api = getAPI();
				if (api!=null) {
					api.connect();
				}
			} catch (Throwable t) {}
		}
	}

	@Override
	public final void onStop_pulse() { //If logged in, disconnect from the Google api.
		if (connected.get()) {
			try {
				final GoogleApiClient api = getAPI();
				if (api!=null) {
					api.disconnect();
				}
			} catch (Throwable t) {}
		}
	}

	//Activity calls.
	@Override
	public final void onActivityResult_pulse(final int requestCode, final int resultCode, final Intent intent) {
		// A cancelled resolution wakes connect() with failure. A successful one retries the
		// connection, whose callbacks then wake connect().
		if (requestCode==REQUEST_CODE) {
			if (resultCode!=Activity.RESULT_OK) { //Connection failed.
				unlock_connect(false);
			} else { //Connection success.
				api_connect();
			}
		}
	}

	//Methods that are the base for other sources' use.
	@Override
	public final boolean connect(final Context context, final String account) throws Throwable { //Do login.
		if (!isConnected() && !isConnecting()) { //Initial checks.
			connected.set(false);

			//Build an object for the new account.
			final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
			.addApi(Plus.API).addApi(Drive.API)
			.addScope(API_SCOPE)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this);			
			if (account!=null) {
				builder.setAccountName(accountToken(account));
			} else {
				builder.useDefaultAccount();
			}
			final GoogleApiClient api = builder.build();

			//Now get an actual connection.
			last_context = context;
			// The client is published before connect(), so callbacks and getAPI() can reach it
			// while connect() waits.
			GoogleAPI.set(api);
			// api.connect() is called inside the lock, so callbacks wanting the monitor cannot
			// notify before wait() releases it.
			synchronized (connected) {
				api.connect();
				connected.wait();
			}

			//If no account selected, default means the last account. Otherwise, always reselect account.
			if (!acc_selected.getAndSet(false) && account==null && isConnected()) {
				try {
					synchronized (connected) {
						api.clearDefaultAccountAndReconnect();
						connected.set(false);
						connected.wait();
					}
				} finally {
					acc_selected.set(false);
				}
			}

			//If not connected, no operation was done.
			if (!isConnected()) {
				// On failure the client and context are dropped, so isConnected() and
				// isConnecting() report false afterwards.
				GoogleAPI.set(null);
				last_context = null;
				return false;
			}

			//Save last account config.
			final String new_account = Plus.AccountApi.getAccountName(api);
			final String last_acc = addAccount(context, new_account, new_account);

			if (account!=null && last_acc!=null) {
				saveLastAccount(context, last_acc);
			}			
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void disconnect() throws Throwable {
		final GoogleApiClient api = getAPI();
		if (api!=null) {
			api.disconnect();
		}
		connected.set(false);
		GoogleAPI.set(null);
		last_context = null;
		// Drive IDs belong to the signed-out account and must not be reused by the next one.
		gid_cache.clear();
		super.disconnect();
	}

	//Working with arquives.
	@Override
	public final Items getItemListing() throws Throwable {
		final DriveFolder base_folder = getCurrentFolder();

		//Wait for the listing to make.
		final DriveApi.MetadataBufferResult result = base_folder.listChildren(getAPI()).await();
		if (!result.getStatus().isSuccess()) {
			throw new IOException(result.getStatus().getStatusMessage());
		}

		//Now organize it.
		final TreeMap<Date, Metadata> map = new TreeMap<Date, Metadata>();
		for (final Metadata data : result.getMetadataBuffer()) {
			if (data!=null)
				map.put(data.getCreatedDate(), data);
		}

		final Items ret = new Items();
		for (final Metadata data : map.values()) {
			// The returned name may carry an "@n" suffix when titles clash, and it is that name
			// the caller must use later.
			final String name = setCache(data);
			final long date = data.getModifiedDate().getTime();
			ret.add(new Item(Boolean.valueOf(data.isFolder()), name, date, data.getFileSize()));
		}
		result.getMetadataBuffer().release();
		return setCachedListing(ret);
	}

	@Override
	public final Item createFolder(final String name) throws Throwable {
		final MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(name).build();
		final DriveFolder base_folder = getCurrentFolder();

		//Now create the folder.
		final DriveFolder.DriveFolderResult result = base_folder.createFolder(getAPI(), changeSet).await();
		if (!result.getStatus().isSuccess()) {
			throw new IOException(result.getStatus().getStatusMessage());
		}
		final String new_name = setCache(name, result.getDriveFolder());

		//And return the just created folder.
		return new Item(true, new_name, System.currentTimeMillis(), 0);
	}

	@Override
	public final InputStream openFile(final String name) throws Throwable {
		final DriveId drive_id = getCache(path, name, false);
		if (drive_id==null) { //Can't find the DriveID.
			throw new NullPointerException("Can't find a drive ID.");
		}
		final DriveFile file = Drive.DriveApi.getFile(getAPI(), drive_id);
		if (file==null) { //Can't find the file.
			throw new NullPointerException("Can't find requested file.");
		}

		//Open an input stream on this file.
		final DriveApi.DriveContentsResult result = file.open(getAPI(), DriveFile.MODE_READ_ONLY, null).await();
		if(!result.getStatus().isSuccess()) {
			throw new IOException(result.getStatus().getStatusMessage());
		}

		//And return it.
		final DriveContents contents = result.getDriveContents();
		return new GDriveInputStream(getAPI(), contents);
	}

	@Override
	public final OutputStream makeFile(final String name) throws Throwable {
		final DriveFolder base_folder = getCurrentFolder();

		//Check if the drive file already exists. If not, create one.
		final DriveId found_drive_id = getCache(path, name, false);
		// A file name not in the cache, for example before any listing, always creates a new file.
		// Drive allows duplicate titles.
		DriveFile file = (found_drive_id==null) ? null : Drive.DriveApi.getFile(getAPI(), found_drive_id);
		if (file==null) { //Not found? Create it.
			final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
			.setMimeType("application/xml").setStarred(true).setTitle(name).build();
			final DriveFolder.DriveFileResult file_result = base_folder.createFile(getAPI(), changeSet, null).await();
			if (!file_result.getStatus().isSuccess()) {
				throw new IOException(file_result.getStatus().getStatusMessage());
			}
			file = file_result.getDriveFile();
			if (file==null) { //Couldn't create the file? fail.
				return null;
			}
			setCache(name, file);
		}

		//Open an output stream on this file.
		final DriveApi.DriveContentsResult open_result = file.open(getAPI(), DriveFile.MODE_WRITE_ONLY, null).await();
		// The Drive contents are committed only when the returned stream is closed.
		if(!open_result.getStatus().isSuccess()) {
			throw new IOException(open_result.getStatus().getStatusMessage());
		}
		final DriveContents contents = open_result.getDriveContents();

		//And return it.
		return (contents!=null) ? new GDriveOutputStream(getAPI(), contents) : null;
	}

	@Override
	public final boolean deleteItem(final String name) throws Throwable {
		final DriveId drive_id = getCache(path, name, false);
		if (drive_id==null) { //Can't find the DriveID.
			throw new NullPointerException("Can't find a drive ID.");
		}
		final DriveFile file = Drive.DriveApi.getFile(getAPI(), drive_id);
		if (file==null) { //Can't find the file.
			throw new NullPointerException("Can't find requested file.");
		}
		final Status result = file.delete(getAPI()).await();
		if (result.isSuccess()) { //A new item with this name must not get the deleted ID.
			gid_cache.values().remove(drive_id);
		}
		return result.isSuccess();
	}

	//Google authentication stuff.
	@Override
	public final void onConnected(final Bundle hint) {
		unlock_connect(true);
	}

	@Override
	public final void onConnectionSuspended(final int cause) {
		unlock_connect(false);
	}

	@Override
	public final void onConnectionFailed(final ConnectionResult result) {
		// Only resolvable failures start the UI flow. SIGN_IN_REQUIRED marks the account as
		// chosen, so connect() skips its forced reselection.
		if (result!=null && result.hasResolution() && last_context instanceof Activity) {
			try {
				if (result.getErrorCode()==ConnectionResult.SIGN_IN_REQUIRED) {
					acc_selected.set(true);
				}
				result.startResolutionForResult((Activity)last_context, REQUEST_CODE);
			} catch (Throwable t) {
				api_connect();
			}
		} else {
			unlock_connect(false);
		}
	}

	//Setups.
	@Override
	protected final String preferenceName() {
		return PREF_NAME;
	}

	//Internal methods and auxiliar classes. 
	private final void unlock_connect(final boolean mode) {
		// Sets the result and wakes the connect() waiting on this monitor. With no waiter the
		// notify is lost but the flag still holds.
		synchronized (connected) {
			connected.set(mode);
			connected.notify();
		}
	}

	private final void api_connect() {
		try {
			final GoogleApiClient api = getAPI();
			if (!api.isConnecting() && !api.isConnected()) {
				api.connect();
			}
		} catch (Throwable t) {
			unlock_connect(false);
		}
	}

	private final DriveFolder getCurrentFolder() throws Throwable {
		final DriveFolder base_folder;
		if (!path.isRoot()) { //Getting a new folder.
			final DriveId drive_id = getCache(path);
			if (drive_id==null) { //Can't find the DriveID.
				throw new NullPointerException("Can't find a drive ID.");
			}
			base_folder = Drive.DriveApi.getFolder(getAPI(), drive_id);
		} else { //Application's base folder.
			base_folder = getBaseFolder();
		}
		return base_folder;
	}

	private final DriveFolder getBaseFolder() {
		// Root depends on the scope: the app folder for SCOPE_APPFOLDER, the drive root for
		// SCOPE_FILE, and null for anything else.
		return (API_SCOPE==Drive.SCOPE_APPFOLDER) ? 
				Drive.DriveApi.getAppFolder(getAPI()) : 
					((API_SCOPE==Drive.SCOPE_FILE) ? 
							Drive.DriveApi.getRootFolder(getAPI()) : 
								null);
	}

	private final GoogleApiClient getAPI() {
		return GoogleAPI.get();
	}

	private final DriveId getCache(final String key) {
		return gid_cache.get(key);
	}

	private final DriveId getCache(final Path pathname) {
		return getCache(pathname.toString());
	}

	private final DriveId getCache(final Path pathname, final String name, final boolean isFolder) {
		return getCache(pathname.toString()+name+(isFolder?SLASH:""));
	}

	private final String setCache(final Metadata data) {
		return (data==null) ? null : setCache(path.toString()+data.getTitle()+(data.isFolder()?SLASH:""), data.getDriveId());
	}

	private final String setCache(final String name, final DriveResource resource) {
		return (resource==null) ? null : setCache(path.toString()+name+((resource instanceof DriveFolder)?SLASH:""), resource.getDriveId());		
	}

	private final String setCache(final String fullname, final DriveId drive_id) {
		//Filename or path that must be added.
		final Path path = new Path(fullname);
		final String s;

		//Checks if a drive_id is already associated to this path. If so, change the path thus that it won't be lost.
		if (drive_id!=null) {
			s = path.getLastLevel();
			if (gid_cache.containsKey(fullname) && !drive_id.equals(gid_cache.get(fullname))) {
				final boolean is_path = fullname.endsWith(SLASH);
				final Path current = new Path(path);
				int i = 1;
				String current_path;
				String new_name;

				//Creates a new path until it doesn't conflicts anymore.
				do {
					//Gets next name to be used.
					final String fname = path.getLastLevel();
					i++;
					new_name = processLastPart(fname, i, is_path);

					//Build the new path, and try it again.
					current.upLevel();
					current.addLevel(new_name); 
					current_path = current.getString(true, is_path);
				} while (gid_cache.containsKey(current_path) && !drive_id.equals(gid_cache.get(current_path)));
				gid_cache.put(current_path, drive_id);
				return new_name;
			}
			gid_cache.put(fullname, drive_id);
		} else {
			s = null;
		}
		return s;
	}

	private final String processLastPart(final String base, final int i, final boolean is_path) {
		if (!is_path) {
			final int p = base.lastIndexOf('.');
			if (p!=-1) {
				return base.substring(0, p)+"@"+Integer.toString(i)+base.substring(p);
			} else {
				return base+"@"+Integer.toString(i);
			}
		}
		return base+"@"+Integer.toString(i);
	}

	@SuppressWarnings("deprecation")
	private final static class GDriveInputStream extends FilterInputStream {
		private final GoogleApiClient api;
		private final DriveContents contents;
		public GDriveInputStream(final GoogleApiClient api, final DriveContents contents) {
			super(contents.getInputStream());
			this.contents = contents;
			this.api = api;
		}

		@Override
		public final void close() throws IOException {
			super.close();
			// The contents are opened read-only, so they are released with discard rather than
			// commit.
			contents.discard(api);
		}		
	}

	@SuppressWarnings("deprecation")
	private final static class GDriveOutputStream extends FilterOutputStream {
		private final GoogleApiClient api;
		private final DriveContents contents;
		public GDriveOutputStream(final GoogleApiClient api, final DriveContents contents) {
			super(contents.getOutputStream());
			this.contents = contents;
			this.api = api;
		}

		@Override
		public final void close() throws IOException {
			super.close();
			// Blocks until the commit ends; a failed commit means the file was not saved.
			final Status status = contents.commit(api, null).await();
			if (!status.isSuccess()) {
				throw new IOException(status.getStatusMessage());
			}
		}
	}
}
