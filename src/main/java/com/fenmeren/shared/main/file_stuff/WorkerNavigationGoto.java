/*
 * Replaces the manager's path with the single Path parameter and lists it. toString gives "/a/b/",
 * which setPath cleans back to "a/b".
 */
package com.fenmeren.shared.main.file_stuff;

final class WorkerNavigationGoto extends WorkerNavigation
{
	public WorkerNavigationGoto(HandlerData data) { super(data); }
	
	@Override
	protected final void onCoreExecute(Object... params) throws Throwable
	{
		if (params != null && params.length == 1 && params[0] instanceof Path)
		{
			data.manager.path.setPath(params[0].toString());
			data.manager.getItemListing();
		}
		else
			throw new IllegalArgumentException("Wrong paramters.");
	}
}
