/*
 * Connects the manager with an optional account name, used only when the sole parameter is a
 * String, then lists the items. A failed connect throws ConnectException, which leads the parent
 * class to pop the path.
 */
package com.fenmeren.shared.main.file_stuff;

import java.net.ConnectException;

final class WorkerNavigationConnect extends WorkerNavigation
{
	public WorkerNavigationConnect(HandlerData data) { super(data); }
	
	@Override
	protected final void onCoreExecute(Object... params) throws Throwable
	{
		String account = null;
		if (params != null && params.length == 1 && params[0] instanceof String)
			account = (String)params[0];
		if (!data.manager.connect(activity, account))
			throw new ConnectException("Can't connect to remote service.");
		data.manager.getItemListing();
	}
}
