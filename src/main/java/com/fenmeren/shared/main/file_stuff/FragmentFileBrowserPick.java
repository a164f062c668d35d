/*
 * Variant of the browser for picking a local file: it always uses the MT_LOCAL manager and hides
 * the mkdir button. Folder clicks navigate through the base class. A file click returns the file's
 * path in the "picked_file" extra with RESULT_OK and finishes the activity.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.UUID;

/**
 * Interfaccia grafica del navigatore di file (selezione file).
 */
public final class FragmentFileBrowserPick extends FragmentFileBrowser
{
	/**
	 * Adds the uuid to FIRST_TIME so the first onActivityCreated refreshes; a null uuid throws
	 * inside the try and null is returned.
	 */
	public static final FragmentFileBrowserPick newInstance(
		final UUID uuid)
	{
		try
		{
			if (uuid!=null)
				FIRST_TIME.add(uuid);
			final FragmentFileBrowserPick instance=
				new FragmentFileBrowserPick();
			final Bundle args= new Bundle();
			args.putInt(ARG_TYPE, ManagerType.MT_LOCAL.ordinal());
			args.putString(ARG_UUID, uuid.toString());
			instance.setArguments(args);
			return instance;
		}
		catch (final Throwable e)
		{
			return null;
		}
	}
	
	@Override
	public final void onActivityCreated(
		final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (mkdir!=null)
			mkdir.setVisibility(View.GONE);
	}
	
	@Override
	public final void onItemClick(
		final AdapterView<?> parent,
		final View ui,
		final int position,
		final long id)
	{
		super.onItemClick(parent, ui, position, id);
		if (isDataValid())
			if (ui!=null)
				if (ui.getTag() instanceof Item)
		{
			final Item it= (Item) ui.getTag();
			if (it.isFile())
			{
				final Path path= this.data.manager.getCurrentPath();
				// The result path joins the current folder's absolute string with the item name.
				final File f= new File(path.getAbsString(), it.name);
				final Intent data= new Intent();
				data.putExtra("picked_file", f.getPath());
				final FragmentActivity fa= getActivity();
				fa.setResult(Activity.RESULT_OK, data);
				fa.finish();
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
		// Long clicks are never consumed.
		return false;
	}
}
