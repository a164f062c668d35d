/*
 * Configuration-file variant of the browser, whose mode argument selects save (false), load (true)
 * or delete (null). In save and load modes, clicking a file with the configuration extension
 * launches ActivityInputLCF; the file name, password and selection that come back in
 * onActivityResult start the matching settings worker. In delete mode, clicking such a file or
 * long-clicking a folder asks for confirmation before WorkerSettingsCanc starts. When a load or
 * save worker ends and the base class has nothing to report, the activity finishes with RESULT_OK.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.fenmeren.shared.R;

import java.util.UUID;

/**
 * Interfaccia grafica del navigatore di file (configurazione LCF).
 */
public final class FragmentFileBrowserLCF extends FragmentFileBrowser
{
	private static final String ARG_MODE= "arg_mode";
	
	// false -> SAVE
	// true -> LOAD
	// null -> CANC
	private Boolean mode;
	
	/**
	 * Adds the uuid to FIRST_TIME so the first onActivityCreated refreshes. A null uuid or type
	 * throws inside the try and null is returned.
	 */
	public static final FragmentFileBrowserLCF newInstance(
		final UUID uuid,
		final ManagerType type,
		final Boolean mode)
	{
		try
		{
			if (uuid!=null)
				FIRST_TIME.add(uuid);
			final FragmentFileBrowserLCF instance=
				new FragmentFileBrowserLCF();
			final Bundle args= new Bundle();
			args.putInt(ARG_TYPE, type.ordinal());
			args.putString(ARG_UUID, uuid.toString());
				// A null mode is left out of the bundle, so onCreate leaves mode null and the
				// fragment runs in delete mode.
				if (mode!=null)
				args.putBoolean(ARG_MODE, mode);
			instance.setArguments(args);
			return instance;
		}
		catch (final Throwable e)
		{
			return null;
		}
	}
	
	@Override
	public final void onCreate(
		final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Bundle args= getArguments();
		if (args!=null)
		try
		{
			if (args.containsKey(ARG_MODE))
				this.mode= args.getBoolean(ARG_MODE);
		}
		catch (final Throwable e)
		{
			// Nothing to do!
		}
	}
	
	@Override
	public final void onActivityCreated(
		final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Long clicks are wired only in delete mode. The mkdir button works only in save mode and
		// is hidden otherwise.
		if (list!=null)
			if (this.mode==null)
				list.setOnItemLongClickListener(this);
				// else ignore long click.
		if (mkdir!=null)
			if (this.mode==Boolean.FALSE)
				mkdir.setOnClickListener(this);
			else
				mkdir.setVisibility(View.GONE);
	}
	
	@Override
	public final void onActivityResult(
		final int request,
		final int response,
		final Intent data)
	{
		super.onActivityResult(request, response, data);
		// Only OK results with an intent for the load or save request codes are used. The file
		// name gets the configuration extension through withExtension before it is passed on with
		// the password and the selection.
		if (request==ActivityFileBrowser.LOAD_SETTINGS ||
			request==ActivityFileBrowser.SAVE_SETTINGS)
			if (response==Activity.RESULT_OK)
				if (data!=null)
				{
					final String name= FenmerenConfigurationFile.withExtension(
						data.getStringExtra("ret_filename")),
						pass= data.getStringExtra("ret_password"),
						pids= data.getStringExtra("ret_selected");
					if (isDataValid())
						this.data.startWork(request==ActivityFileBrowser.LOAD_SETTINGS ?
							WorkerSettingsLoad.class : WorkerSettingsSave.class, name, pass, pids);
				}
	}
	
	@Override
	public final void onItemClick(
		final AdapterView<?> parent,
		final View ui,
		final int position,
		final long id)
	{
		// The super call handles folder navigation first; only files are dealt with below.
		super.onItemClick(parent, ui, position, id);
		if (isDataValid())
			if (ui!=null)
				if (ui.getTag() instanceof Item)
		{
			final Item it= (Item) ui.getTag();
			if (it.isFile())
			{
				final Handler handler= Handler.getHandler(this.uuid);
				// File clicks are ignored while any manager under this uuid is loading or saving;
				// a missing handler does not block them.
				if (handler==null || !handler.isLoadingOrSaving())
					if (this.mode==Boolean.FALSE && FenmerenConfigurationFile.hasExtension(it.name))
					{
						if (data.manager.isConnected())
							ActivityInputLCF.launchActivity(
								this, false, it.name);
					}
					else
						if (this.mode==Boolean.TRUE)
						{
							if (!FenmerenConfigurationFile.hasExtension(it.name))
							{
								MBox.show(getActivity(),
									Integer.valueOf(R.string.option_load),
									Integer.valueOf(R.string.ail_open_err_type), R.drawable.mbox_warn);
							}
							else
								ActivityInputLCF.launchActivity(
									this, true, it.name);
						}
						else
							if (this.mode==null)
							{
								if (!FenmerenConfigurationFile.hasExtension(it.name))
								{
									MBox.show(getActivity(),
										Integer.valueOf(R.string.option_canc),
										Integer.valueOf(R.string.ail_open_err_type), R.drawable.mbox_warn);
								}
								else
								{
									confirmDeleteDialog(it.name);
								}
							}
			}
		}
	}
	
	@Override
	public final boolean onItemLongClick(
		final AdapterView<?> parent,
		final View ui,
		final int position,
		final long id)
	{
		// In delete mode, a long click on a folder asks to delete its name with a trailing slash
		// and consumes the event; in other cases it returns false.
		if (this.mode==null)
			if (isDataValid())
				if (ui!=null)
					if (ui.getTag() instanceof Item)
					{
						final Item it= (Item) ui.getTag();
						if (it.isPath())
						{
							confirmDeleteDialog(it.name+"/");
							return true;
						}
					}
		return false;
	}
	
	@Override
	protected final boolean onWorkerCompleted(
		final Worker caller,
		final Throwable error)
	{
		final FragmentActivity activity= getActivity();
		if (activity!=null)
		{
			// The options menu is refreshed after any settings worker, whatever its outcome.
			if (caller instanceof WorkerSettings)
				try
				{
					activity.supportInvalidateOptionsMenu();
				}
				catch (final Throwable e)
				{
					// Nothing to do!
				}
			
			// A wrong password on load gets its own message; other outcomes go to the base class
			// first.
			if (caller instanceof WorkerSettingsLoad &&
				error instanceof WrongPasswordException)
			{
				MBox.show(activity, Integer.valueOf(R.string.ail_open_err_pass_t),
					Integer.valueOf(R.string.ail_open_err_pass_m), R.drawable.mbox_warn);
				return true;
			}
			else
				if (!super.onWorkerCompleted(caller, error))
					if (caller instanceof WorkerSettingsLoad ||
						caller instanceof WorkerSettingsSave)
					{
						activity.setResult(Activity.RESULT_OK);
						activity.finish();
						return true;
					}
					else
						return false;
				else
					return true;
		}
		return true;
	}
	
	/**
	 * Pressing yes starts WorkerSettingsCanc with empty password and selection strings; folder
	 * names arrive here with a trailing slash.
	 */
	private void confirmDeleteDialog(final String it_name)
	{
		final AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.save_changes_warning_title);
		builder.setMessage(R.string.ail_canc_mex);
		builder.setIcon(R.drawable.mbox_warn);
		builder.setNegativeButton(R.string.button_no, null);
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(
				final DialogInterface dialog,
				final int which)
			{
				data.startWork(
					WorkerSettingsCanc.class, it_name, "", "");
			}
		});
		builder.show();
	}
}
