/*
 * Exports profiles to a new file given by name, encrypting with pass. The encrypting stream is
 * flushed before the finally block closes the underlying stream, so buffered bytes reach it.
 */
package com.fenmeren.shared.main.file_stuff;

import com.fenmeren.shared.database.DatabaseDumper;
import com.fenmeren.shared.main.ProfileListActivity;

import java.io.OutputStream;

final class WorkerSettingsSave extends WorkerSettings
{
	public WorkerSettingsSave(HandlerData data) { super(data); }
	
	@Override
	protected final void onCoreExecute(Object... params) throws Throwable
	{
		
		super.onCoreExecute(params);
		
		int[] export_profiles = null;
		
		// The third parameter lists profile numbers separated by '|', e.g. "3|7" gives {3, 7}. An
		// empty string gives an empty array, and a non-String leaves the array null. A non-number
		// throws NumberFormatException, which becomes the job's result.
		if (params[2] instanceof String)
		{
			final String s = (String)params[2];
			if (!s.isEmpty())
			{
				final String[] parts = s.split("\\|");
				export_profiles = new int[parts.length];
				for (int i = 0; i < parts.length; i++)
					export_profiles[i] = Integer.parseInt(parts[i]);
			}
			else
				export_profiles = new int[] {};
		}

		final OutputStream out = data.manager.makeFile(this.name);
		
		try
		{
			final OutputStream lcf = FenmerenConfigurationFile.encryptStream(out, this.pass);
			DatabaseDumper.exportToXML(db, ProfileListActivity.GLOBAL, export_profiles, lcf);
			lcf.flush();
		}
		finally
		{
			out.close();
		}
	}
}
