package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dropbox-backed file manager. connect() blocks its caller until onStart_pulse() wakes it, so it
 * must not run on the thread that delivers the pulse.
 */
final public class Manager_Dropbox extends ManagerWithConnection implements IPulseable {

	//Constants.
	private static final String PREF_NAME = "Dropbox_LCF";

	//Connection stuff.
	private final AtomicBoolean connected = new AtomicBoolean();
	private final AtomicBoolean connecting = new AtomicBoolean();
	private final DropboxAPI<AndroidAuthSession> mDBApi;
	private final Handler mainHandler = new Handler();
	/**
	 * Set by initialize(); a Manager_Dropbox built before that call gets a key pair made from
	 * whatever these hold at that time.
	 */
	private static String APP_KEY;
	private static String APP_SECRET;

	//Initialization and constructor.
	@SuppressWarnings("deprecation")
	public static final void initialize(final String db_key, final String db_secret) {
		APP_KEY = db_key;
		APP_SECRET = db_secret;
	}
	/**
	 * Reads APP_KEY and APP_SECRET here, so initialize() must come first for the session to carry
	 * real keys.
	 */
	public Manager_Dropbox() {
		super(null);
		final AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		mDBApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(appKeys));
	}

	//Connection getters and setters.
	@Override
	public final boolean isConnected() {
		// Both must hold: the session may still be linked after a failed connect, and connected
		// alone says nothing of the session.
		return mDBApi.getSession().isLinked() && connected.get();
	}

	@Override
	public final boolean isConnecting() {
		return connecting.get();
	}

	//Clock stuff.
	@Override
	public final void onStart_pulse() { //If connecting, unlock the lock.
		// Wakes a connect() waiting on the same monitor after the OAuth screen returns. connect()
		// holds the monitor from before it opens that screen until wait(), so the notify is not lost.
		synchronized (connecting) {
			connecting.notify();
		}
	}

	@Override
	public final void onStop_pulse() { //Nothing to do here.
	}

	//Activity calls.
	@Override
	public final void onActivityResult_pulse(int requestCode, int resultCode, Intent data) {} //We don't care about this from here.

	//Methods that are the base for other sources' use.
	@SuppressWarnings("deprecation")
	@Override
	public final boolean connect(final Context context, final String account) throws Throwable {
		// Tries the stored token first. Any failure there, including a null accountInfo, falls
		// through to the interactive login.
		if (!isConnected() && !isConnecting()) {
			//Try to connect with the account's token.
			if (account!=null) {
				try {
					mDBApi.getSession().setOAuth2AccessToken(accountToken(account));
					if (mDBApi.accountInfo()!=null) {
						connected.set(true);
						return true;
					}
				} catch (Throwable t) {}
			}

			//And wait for the session to end.
			synchronized (connecting) {
				// The flag is set inside the lock so that isConnecting() reports true for the
				// whole wait and a second connect() returns false.
				connecting.set(true);
				//If it doesn't work, try to connect the graphical way.
				try {
					// If starting the OAuth activity from this thread throws, the same call is retried
					// on the main thread through mainHandler.
					mDBApi.getSession().startOAuth2Authentication(context);
				} catch (Throwable t) {
					Runnable myRunnable = new Runnable() {
						@Override
						public final void run() {
							mDBApi.getSession().startOAuth2Authentication(context);
						}
					};
					mainHandler.post(myRunnable);
				}
				connecting.wait();
			}

			//End of connecting.
			try {
				// Only an explicit success finishes authentication. Either false return still
				// clears connecting in the finally block.
				if (!mDBApi.getSession().authenticationSuccessful()) {
					return false;
				}
				mDBApi.getSession().finishAuthentication();

				final DropboxAPI.Account new_account = mDBApi.accountInfo();
				if (new_account==null) {
					return false;
				}
				// The new token is stored under the account email. The last account is saved only
				// when an account name was passed in.
				final String last_acc = addAccount(context, new_account.email, mDBApi.getSession().getOAuth2AccessToken());

				//Finishing connection
				if (account!=null && last_acc!=null) {
					saveLastAccount(context, last_acc);
				}
				connected.set(true);
			} finally {
				//Connection-related defs.
				connecting.set(false); //Ending connection activity.
			}
			return true;

		} else {
			return false;
		}
	}

	@Override
	public final void disconnect() throws Throwable {
		mDBApi.getSession().unlink();
		connected.set(false);
		super.disconnect();
	}

	//Working with arquives.
	@Override
	public final Items getItemListing() throws Throwable {
		// Lists the current path's children with no entry limit, and skips null entries.
		final DropboxAPI.Entry folder = mDBApi.metadata(path.getAbsString(), 0, null, true, null);
		final Items ret = new Items();
		for (DropboxAPI.Entry entry : folder.contents) {
			if (entry!=null)
				ret.add(createItem(entry));
		}
		return setCachedListing(ret);
	}

	@Override
	public final Item createFolder(final String name) throws Throwable {
		final DropboxAPI.Entry entry = mDBApi.createFolder(path.toString()+name);
		return (entry==null) ? null : createItem(entry);
	}

	@Override
	public final InputStream openFile(final String name) throws Throwable {
		return mDBApi.getFileStream(path.toString()+name, null);
	}

	@Override
	public final OutputStream makeFile(final String name) throws Throwable {
		return new DropboxOutputStream(mDBApi, path.toString()+name);
	}

	@Override
	public final boolean deleteItem(final String name) throws Throwable {
		final String fullpath = path.toString()+name;
		mDBApi.delete(fullpath);
		// Reads the metadata again after deleting, so the result reflects the server's isDeleted
		// flag rather than the delete call itself.
		final DropboxAPI.Entry item = mDBApi.metadata(fullpath, 0, null, false, null);
		return item.isDeleted;
	}

	//Setups.
	@Override
	protected final String preferenceName() {
		return PREF_NAME;
	}

	//Utils.
	private final static Item createItem(final DropboxAPI.Entry f) {
		// RESTUtility.parseDate converts Dropbox's date text; a null or unparsable modified value
		// would fail here.
		return new Item(
				(f.isDir)?Boolean.TRUE:Boolean.FALSE, 
						f.fileName(), 
						RESTUtility.parseDate(f.modified).getTime(), 
						f.bytes);
	}

	//Auxiliar classes.
	private final static class DropboxOutputStream extends ByteArrayOutputStream {
		private final DropboxAPI<AndroidAuthSession> api;
		private final String name;

		private DropboxOutputStream(final DropboxAPI<AndroidAuthSession> api, final String name) {
			this.api = api;
			this.name = name;
		}

		@Override
		public final void close() throws IOException {
			super.close();
			try {
				// Uploads exactly count bytes of buf, overwriting any file at name. Any failure is
				// rethrown as an IOException.
				api.putFileOverwrite(name, new ByteArrayInputStream(buf, 0, count), count, null);
			} catch (Throwable t) {
				throw new IOException("Dropbox write failed: "+t.toString());
			}
		}
	}
}
