/*
 * Shows a folder listing with a clickable breadcrumb bar for a file manager held in a shared
 * HandlerData, which it finds by the UUID and ManagerType passed in its arguments. It does not
 * navigate by itself: entering a folder, jumping to a breadcrumb, refreshing, leaving, creating a
 * folder and connecting are each started as a worker class through data.startWork. Lifecycle order
 * matters: onCreate resolves data, onCreateView binds the views, and onActivityCreated wires the
 * list, attaches this fragment to data, restores the cached listing and starts the first refresh.
 * onWorkerCompleted reports the outcome of a finished worker, and subclasses add what happens when
 * a file is clicked.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.R;

import java.net.ConnectException;
import java.util.HashSet;
import java.util.UUID;

/**
 * Interfaccia grafica del navigatore di file (componente generico).
 */
public abstract class FragmentFileBrowser extends Fragment implements
	AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener
{
	protected static final String ARG_UUID= "arg_uuid";
	protected static final String ARG_TYPE= "arg_type";
	
	/**
	 * Static, so it is shared by every browser fragment. Subclass newInstance methods add a UUID
	 * here, and onActivityCreated removes it, so the initial refresh runs once per registration
	 * and not again when the fragment is recreated.
	 */
	protected static final HashSet<UUID> FIRST_TIME= new HashSet<UUID>();
	
	protected UUID uuid;
	protected ManagerType type;
	/**
	 * Stays null when no Handler is open for uuid, and every use is guarded by isDataValid.
	 */
	protected HandlerData data;
	
	protected LayoutInflater li;
	protected HorizontalScrollView scroll;
	protected LinearLayout bread;
	protected ImageButton mkdir;
	protected ViewGroup wait;
	protected ListView list;
	protected TextView none;
	protected UI_ItemAdapter wrap;
	
	@Override
	public void onCreate(
		final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Bundle args= getArguments();
		// A malformed UUID string or an out-of-range ordinal is swallowed, which leaves uuid or
		// type unset for the lookup below.
		if (args!=null)
		try
		{
			if (args.containsKey(ARG_UUID))
				uuid= UUID.fromString(args.getString(
					ARG_UUID));
			if (args.containsKey(ARG_TYPE))
				type= ManagerType.
					values()[args.getInt(
						ARG_TYPE)];
		}
		catch (final Throwable e)
		{
			// Nothing to do!
		}
		// Several fragments with the same uuid and type get the same HandlerData, because Handler
		// creates it on first request and returns the stored one afterwards.
		data= Handler.getHandlerData(uuid, type);
	}
	
	@Override
	public final View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState)
	{
		final View ret= inflater.inflate(
			R.layout.fragment_file_browser, container, false);
		scroll= (HorizontalScrollView)
			ret.findViewById(R.id.fm_scroll);
		bread= (LinearLayout)
			ret.findViewById(R.id.fm_bread);
		mkdir= (ImageButton)
			ret.findViewById(R.id.fm_mkdir);
		wait= (ViewGroup)
			ret.findViewById(R.id.fm_wait);
		list= (ListView)
			ret.findViewById(R.id.fm_list);
		none= (TextView)
			ret.findViewById(R.id.fm_none);
		// The adapter is created here but is only set on the list in onActivityCreated.
		wrap= new UI_ItemAdapter(getActivity());
		return ret;
	}
	
	@Override
	public void onActivityCreated(
		final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The breadcrumb helpers inflate through li, so it must be set before setBrowserUI runs
		// below.
		li= LayoutInflater.from(getActivity());
		if (list!=null)
		{
			list.setAdapter(wrap);
			list.setEmptyView(none);
			// Only item clicks are wired here; long clicks are wired by subclasses that want them.
			list.setOnItemClickListener(this);
		}
		if (isDataValid())
		{
			// A recreated fragment restores the cached folder and the busy state here without
			// reloading. The first-time refresh that follows runs only for managers that need no
			// connection; managers that need one are connected from onResume instead.
			data.attachFragment(this);
			// Set folder browser from cache.
			setBrowserUI(data.manager);
			// Set "working" UI (if in work).
			if (data.isWorking())
				setWorkingUI(true);
		}
		// Start navigation (if first time).
		if (FIRST_TIME.remove(uuid))
			if (isDataValid())
				if (!data.manager.requireConnection())
					data.startWork(WorkerNavigationRefresh.class);
	}
	
	@Override
	public final void onStart()
	{
		super.onStart();
		// A manager that is still connecting and is IPulseable gets onStart_pulse here and the
		// matching onStop_pulse in onStop.
		if (isDataValid())
			if (data.manager.isConnecting() &&
				data.manager instanceof IPulseable)
				((IPulseable) data.manager).
					onStart_pulse();
	}
	
	@Override
	public final void onResume()
	{
		super.onResume();
		// For a manager that needs a connection and is not connected, the UI stays disabled. If
		// nothing is connecting or running, the account chooser is shown, and when
		// showAccountChooser returns false (no account list) a connect worker starts with no
		// account name.
		if (isDataValid())
			if (data.manager.requireConnection())
				if (!data.manager.isConnected())
				{
					// PAUSA sconnetti: disabilita.
					setEnabledUI(false);
					// Pausa apri: APRI.
					if (!data.manager.isConnecting())
						if (!data.isWorking())
							if (!showAccountChooser())
								data.startWork(WorkerNavigationConnect.class);
				}
	}
	
	@Override
	public final void onStop()
	{
		// The pulse is stopped before super.onStop, mirroring the order used in onStart.
		if (isDataValid())
			if (data.manager.isConnecting() &&
				data.manager instanceof IPulseable)
				((IPulseable) data.manager).
					onStop_pulse();
		super.onStop();
	}
	
	/**
	 * Returning true consumes the back press. While a worker runs, back is swallowed. Outside the
	 * chroot root, the result of starting a Leave worker is returned. At the chroot root, false
	 * lets the activity handle it.
	 */
	public final boolean onBackPressed()
	{
		if (isDataValid())
			if (data.isWorking())
				return true;
			else
				if (!data.manager.isChRoot())
					return data.startWork(WorkerNavigationLeave.class);
		return false;
	}
	
	@Override
	public void onItemClick(
		final AdapterView<?> parent,
		final View ui,
		final int position,
		final long id)
	{
		// Only folders navigate here, by passing the item name to WorkerNavigationEnter; file
		// clicks are left to subclasses, which call this first.
		if (isDataValid())
			if (ui!=null)
				if (ui.getTag() instanceof Item)
				{
					final Item it= (Item) ui.getTag();
					if (it.isPath())
						data.startWork(
							WorkerNavigationEnter.class, it.name);
				}
	}
	
	@Override
	public final void onClick(
		final View ui)
	{
		// Breadcrumb TextViews carry the Path tag set in addBreadcrumbPath. Tapping the crumb of
		// the current folder refreshes it, and any other crumb goes to its path.
		if (ui instanceof TextView)
		{
			final Object tag= ui.getTag();
			if (tag instanceof Path)
			{
				final Path path= (Path) tag;
				if (isDataValid())
					if (data.manager.path.equals(path))
						// Ricarica cartella attuale.
						data.startWork(WorkerNavigationRefresh.class);
					else
						data.startWork(WorkerNavigationGoto.class, path);
			}
		}
		
		// This check is separate from the one above, since mkdir is an ImageButton and not a
		// TextView. When OK is pressed, the dialog hands the typed text to WorkerNavigationMkdir
		// as it is; Cancel does nothing.
		if (ui==mkdir)
		{
			final View view= LayoutInflater.from(
				getActivity()).inflate(R.layout.ibox, null);
			final TextView value= (TextView) view.findViewById(
				R.id.value);
			final DialogInterface.OnClickListener clicker=
				new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(
					final DialogInterface dialog,
					final int which)
				{
					if (value!=null)
					{
						final String folder_name= value.getText().toString();
						if (isDataValid())
							data.startWork(WorkerNavigationMkdir.class, folder_name);
					}
				}
			};
			final AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok, clicker);
			builder.setTitle(R.string.fman_mkdir_title);
			builder.setView(view);
			builder.show();
		}
	}
	
	/**
	 * Returns true when the outcome has been dealt with (message shown or list moved) and false
	 * when nothing was done, so an overriding subclass knows whether to act. With no activity, it
	 * returns true so that nothing more is attempted.
	 */
	protected boolean onWorkerCompleted(
		final Worker caller,
		final Throwable error)
	{
		final FragmentActivity activity= getActivity();
		if (activity==null)
			return true;
		if (caller instanceof WorkerNavigationConnect &&
			error instanceof ConnectException)
		{
			// With type unset, no message is shown but the connect failure still counts as
			// handled.
			if (type!=null)
				MBox.show(activity,
					Integer.valueOf(R.string.ail_connect_err_t),
					Integer.valueOf(R.string.ail_connect_err_m), type.getIconResource());
			return true;
		}
		else
			if (caller instanceof WorkerNavigationMkdir &&
				error==null)
			{
				// After a successful mkdir, the last row of the listing is selected so the list
				// scrolls to its end.
				list.setSelection(wrap.getCount()-1);
				return true;
			}
			else
				if (error!=null)
				{
					// Any other error is shown with the worker's simple class name as title and
					// the error text as message.
					MBox.show(activity,
						caller.getClass().getSimpleName(), error.toString());
					return true;
				}
		return false;
	}
	
	/**
	 * Acts only on a connection-based manager that is idle. When connected, it asks whether to
	 * disconnect; when not connected, it opens the account chooser.
	 */
	public final void processTabReselect()
	{
		if (isDataValid())
			if (data.manager.requireConnection())
				if (!data.manager.isConnecting())
					if (!data.isWorking())
						if (data.manager.isConnected())
						{
							final DialogInterface.OnClickListener click=
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(
										final DialogInterface dialog,
										final int which)
									{
										try
										{
											// If disconnect throws, the clearing steps below are
											// skipped and the screen is left as it was.
											data.manager.disconnect();
											// Pulisci interfaccia grafica
											// e disabilita tutto.
											wrap.clear();
											wrap.notifyDataSetChanged();
											clearBreadcrumb();
											setEnabledUI(false);
										}
										catch (final Throwable e)
										{
											// Errore disconnessione.
										}
									}
								};
							final AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.ail_disconnect_message);
							builder.setTitle(R.string.ail_disconnect_title);
							builder.setIcon(type.getIconResource());
							builder.setNegativeButton(R.string.button_no, null);
							builder.setPositiveButton(R.string.button_yes, click);
							builder.show();
						}
						else
							showAccountChooser();
	}
	
	public final void setEnabledUI(
		final boolean state)
	{
		DeepEnabled.setEnabled(getView(), state);
	}
	
	/**
	 * Shows the wait overlay and disables the controls while a worker runs, and reverses both when
	 * it ends. It is skipped while the fragment is detached or being removed.
	 */
	protected final void setWorkingUI(
		final boolean state)
	{
		if (isAdded())
			if (!isRemoving())
			{
				wait.setVisibility(state ?
					View.VISIBLE : View.GONE);
				setEnabledUI(!state);
			}
	}
	
	/**
	 * Builds the breadcrumb first and then fills the list from the manager's cached listing.
	 */
	protected final void setBrowserUI(
		final Manager manager)
	{
		if (manager!=null)
		{
			setFoldersUI(manager);
			setListingUI(manager.getCachedListing());
		}
	}
	
	/**
	 * Replaces the adapter contents as a whole; a null listing keeps whatever was shown.
	 */
	private final void setListingUI(
		final Items folder)
	{
		if (folder!=null)
			if (isAdded())
				if (!isRemoving())
				{
					wrap.clear();
					for (final Item it: folder)
						wrap.add(it);
					wrap.notifyDataSetChanged();
				}
	}
	
	/**
	 * Rebuilds the breadcrumb from the current path. With levels {"a","b"}, the loop tests three
	 * growing prefixes, starting from the root entry. The first prefix that
	 * isManager.isPathInsideChRoot accepts gets index 0 and the label <root>, and each later
	 * accepted one is preceded by a slash.
	 */
	private final void setFoldersUI(
		final Manager manager)
	{
		final Path path= manager==null ?
			null : manager.getCurrentPath();
		if (path!=null)
			if (isAdded())
				if (!isRemoving())
				{
					final String[] tmp= path.getLevels();
					// Element 0 is left null and stands for the root, ahead of the real levels.
					final String[] levels= new String[tmp.length+1];
					if (tmp.length>0)
						System.arraycopy(tmp, 0, levels, 1, tmp.length);
					int counter= 0;
					final Path cur= new Path();
					bread.removeAllViews();
					for (final String level: levels)
					{
						cur.addLevel(level);
						if (manager.isPathInsideChRoot(cur))
						{
							if (counter>0)
								addBreadcrumbSlash();
							addBreadcrumbPath(counter++, cur);
						}
					}
					lastBreadcrumbBold();
					// This is a one-shot layout listener that removes itself. Once the new crumbs
					// are laid out, it scrolls to the right end so the current folder is visible,
					// and falls back to scrollTo when fullScroll returns false.
					scroll.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public final void onGlobalLayout()
						{
							final ViewTreeObserver obs= scroll.getViewTreeObserver();
							obs.removeGlobalOnLayoutListener(this);
							if (!scroll.fullScroll(View.FOCUS_RIGHT))
								scroll.scrollTo(scroll.getWidth(), 0);
						}
					});
				}
	}
	
	private final void addBreadcrumbSlash()
	{
		bread.addView(li.inflate(
			R.layout.fragment_file_browser_breadslash, bread, false));
	}
	
	private final void addBreadcrumbPath(
		final int level,
		final Path path)
	{
		final Path my_path= path==null ? new Path() : path;
		final TextView tv= (TextView) li.inflate(
			R.layout.fragment_file_browser_breadcrumb, bread, false);
		tv.setPaintFlags(tv.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		// Index 0 is always labelled <root>; the other crumbs show the last level of their path.
		tv.setText(level<=0 ? "<root>" : my_path.getLastLevel());
		tv.setOnClickListener(this);
		// A new Path is built for the tag, because setFoldersUI keeps adding levels to the same
		// cur object after this call.
		tv.setTag(new Path(my_path));
		bread.addView(tv);
	}
	
	private final void lastBreadcrumbBold()
	{
		// On an empty bar, getChildAt(-1) returns null, hence the check.
		final TextView last= (TextView) bread.getChildAt(
			bread.getChildCount()-1);
		if (last!=null)
			last.setTypeface(null, Typeface.BOLD);
	}
	
	/**
	 * Leaves a single bold <root> crumb whose tag is an empty Path.
	 */
	private final void clearBreadcrumb()
	{
		bread.removeAllViews();
		addBreadcrumbPath(0, null);
		lastBreadcrumbBold();
	}
	
	protected final boolean isDataValid()
	{
		return data!=null && data.manager!=null;
	}
	
	/**
	 * Returns false when there is no data or listAccounts gives null, so the caller can connect
	 * directly. For example, accounts {"x","y"} give three labels, the last being the new-account
	 * entry. Choosing index 2, which lies outside accounts, connects with a null name, and Delete
	 * does nothing for it. The entry matching the last account is preselected, defaulting to 0.
	 */
	private final boolean showAccountChooser()
	{
		if (isDataValid())
		{
			final String last_account= data.manager.lastAccount(getActivity());
			final String [] accounts= data.manager.listAccounts(getActivity());
			if (accounts!=null)
			{
				int last_index= 0;
				final String[] labels= new String[accounts.length+1];
				labels[labels.length-1]= getString(R.string.ail_dialog_account_new);
				for (int i= 0; i<accounts.length; ++i)
					if (accounts[i]!=null)
					{
						if (accounts[i].equals(last_account))
							last_index= i;
						labels[i]= ManagerWithConnection.accountKey(accounts[i]);
					}
				final DialogInterface.OnClickListener click=
					new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(
						final DialogInterface dialog,
						final int which)
					{
						// The choice listener is null, so the selected row is read from the
						// dialog's list when a button is pressed.
						int index= -1;
						if (dialog instanceof AlertDialog)
						{
							final ListView lv= ((AlertDialog) dialog).getListView();
							index= lv.getCheckedItemPosition();
						}
						if (which==DialogInterface.BUTTON_NEUTRAL)
						{
							if (isDataValid())
								if (index>=0 && index<accounts.length)
									data.manager.deleteAccount(getActivity(), accounts[index]);
						}
						else
							if (which==DialogInterface.BUTTON_POSITIVE)
								if (isDataValid())
								{
									final String account_name= index>=0 && index<accounts.length ?
										accounts[index] : null;
									data.startWork(WorkerNavigationConnect.class, account_name);
								}
					}
				};
				final AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.ail_dialog_account);
				builder.setIcon(type.getIconResource());
				builder.setPositiveButton(android.R.string.ok, click);
				builder.setNeutralButton(R.string.option_delete, click);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setSingleChoiceItems(labels, last_index, null);
				builder.show();
				return true;
			}
		}
		return false;
	}
}
