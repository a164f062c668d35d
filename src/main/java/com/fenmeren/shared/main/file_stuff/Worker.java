/*
 * Base for background jobs run through AsyncTask. onPreExecute marks the attached fragment as
 * working, and doInBackground runs the subclass's onCoreExecute, returning any Throwable it
 * throws, or null on success. onPostExecute then ends the working state, unregisters the worker
 * from data and reports the result to the fragment. The subclasses shown call super first in
 * onPreExecute and last in onPostExecute.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.os.AsyncTask;

abstract class Worker extends AsyncTask<Object, Void, Throwable>
{
	
	protected final HandlerData data;
	protected final Activity activity;
	
	public Worker(HandlerData data) { this.data = data; this.activity = (data != null) ? data.getActivity() : null; }

	@Override
	protected void onPreExecute() { super.onPreExecute(); this.UI_setWorking(true); }
	
	@Override
	protected final Throwable doInBackground(Object... params)
	{
		
		Throwable ret;
		
		try
		{
			onCoreExecute(params);
			ret = null;
		}
		catch (Throwable e)
		{
			ret = e;
		}
		
		return ret;
		
	}
	
	@Override
	protected void onPostExecute(Throwable result)
	{
		FragmentFileBrowser ffb = this.UI_setWorking(false);
		if (ffb != null)
			ffb.onWorkerCompleted(this, result);
		super.onPostExecute(result);
	}
	
	/**
	 * 
	 * @param state Whether the working state is being entered or left.
	 * @return The retrieved {@link FragmentFileBrowser}, null if none.
	 */
	private final FragmentFileBrowser UI_setWorking(boolean state)
	{
		// The fragment is looked up on each call, so the one reached at completion is whichever is
		// attached at that moment.
		FragmentFileBrowser ffb = this.data.getAttachedFragment();
		if (ffb != null)
			ffb.setWorkingUI(state);
		if (!state)
			this.data.clearWorker(this);
		return ffb;
	}
	
	
	protected abstract void onCoreExecute(Object... params) throws Throwable;
}
