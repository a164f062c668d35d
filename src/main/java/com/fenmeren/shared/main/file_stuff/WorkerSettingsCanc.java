/*
 * Deletes the file given by name, lists the folder again and, on success, redraws the browser. The
 * base check still demands a String pass and a third parameter, though neither is used here.
 */
package com.fenmeren.shared.main.file_stuff;

final class WorkerSettingsCanc extends WorkerSettings
{

	public WorkerSettingsCanc(HandlerData data)
	{
		super(data);
	}
	
	@Override
	protected final void onCoreExecute(Object... params) throws Throwable
	{
		super.onCoreExecute(params);
		data.manager.deleteItem(this.name);
		data.manager.getItemListing();
	}

	@Override
	protected void onPostExecute(Throwable result)
	{
		if (result == null)
		{
			FragmentFileBrowser ffb = data.getAttachedFragment();
			if (ffb != null)
				ffb.setBrowserUI(data.manager);
		}		
		super.onPostExecute(result);
	}
}
