/*
 * Opens the file given by name, decrypts it with pass and imports the XML into the database. The
 * finally block closes the raw input stream even when decryption or import throws.
 */
package com.fenmeren.shared.main.file_stuff;

import com.fenmeren.shared.database.DatabaseDumper;

import java.io.InputStream;

final class WorkerSettingsLoad extends WorkerSettings
{
	public WorkerSettingsLoad(HandlerData data) { super(data); }
	
	@Override
	protected final void onCoreExecute(Object... params) throws Throwable
	{
		
		super.onCoreExecute(params);
		
		final InputStream in = data.manager.openFile(this.name);

		try
		{
			final InputStream lcf = FenmerenConfigurationFile.decryptStream(in, this.pass);
			DatabaseDumper.importFromXML(db, lcf);
		}
		finally
		{
			in.close();
		}
	}
}
