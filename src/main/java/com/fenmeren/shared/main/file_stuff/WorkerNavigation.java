/*
 * Pushes the manager's current path before the job starts. On success the attached fragment
 * redraws the browser from the manager; on failure the pushed path is popped before the base class
 * finishes.
 */
package com.fenmeren.shared.main.file_stuff;

abstract class WorkerNavigation extends Worker
{
	public WorkerNavigation(HandlerData data) { super(data); }
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		data.manager.pushCurrentPath();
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
		else
			data.manager.popCurrentPath();
		super.onPostExecute(result);
	}
}
