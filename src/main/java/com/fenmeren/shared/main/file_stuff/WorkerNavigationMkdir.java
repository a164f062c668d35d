/*
 * Creates a folder named by the single String parameter and adds the returned Item to the cached
 * listing instead of listing again. A null Item becomes a NullPointerException, and wrong
 * parameters become an IllegalArgumentException.
 */
package com.fenmeren.shared.main.file_stuff;

final class WorkerNavigationMkdir extends WorkerNavigation
{
	public WorkerNavigationMkdir(HandlerData data) { super(data); }
	
	@Override
	protected final void onCoreExecute(Object... params) throws Throwable
	{
		if (params != null && params.length == 1 && params[0] instanceof String)
		{
			final String folder_name = (String)params[0];
			final Item new_item = data.manager.createFolder(folder_name);
			if (new_item != null)
				data.manager.addToCachedListing(new_item);
			else
				throw new NullPointerException("Can't create folder \"" + folder_name + "\".");
		}
		else
			throw new IllegalArgumentException("Wrong paramters.");
	}

}
