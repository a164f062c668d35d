/*
 * Adds the single String parameter to the manager's path, possibly as several levels, and lists
 * the new folder. A name that cleans to empty, such as "/", throws IOException; wrong parameters
 * throw IllegalArgumentException.
 */
package com.fenmeren.shared.main.file_stuff;

import java.io.IOException;

final class WorkerNavigationEnter extends WorkerNavigation
{
	public WorkerNavigationEnter(HandlerData data) { super(data); }
	
	@Override
	protected final void onCoreExecute(Object... params) throws Throwable
	{
		if (params != null && params.length == 1 && params[0] instanceof String)
		{
			if (data.manager.path.addLevel((String)params[0]))
				data.manager.getItemListing();
			else
				throw new IOException("Can't add folder level.");
		}
		else
			throw new IllegalArgumentException("Wrong parameters.");
	}
}
