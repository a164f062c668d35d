/*
 * Moves the manager's path up one level and lists it again; at the root upLevel returns false and
 * IOException is thrown.
 */
package com.fenmeren.shared.main.file_stuff;

import java.io.IOException;

final class WorkerNavigationLeave extends WorkerNavigation
{
	public WorkerNavigationLeave(HandlerData data) { super(data); }
	@Override
	protected final void onCoreExecute(Object... params) throws Throwable
	{
		if (data.manager.path.upLevel())
			data.manager.getItemListing();
		else
			throw new IOException("Can't leave folder level.");
	}
}
