/*
 * Lists the manager's current path again, with no parameters, and the parent class then redraws
 * the browser.
 */
package com.fenmeren.shared.main.file_stuff;

final class WorkerNavigationRefresh extends WorkerNavigation
{
	public WorkerNavigationRefresh(HandlerData data) { super(data); }

	@Override
	protected final void onCoreExecute(Object... params) throws Throwable
	{
		data.manager.getItemListing();
	}
}
