/*
 * Base for settings-file jobs. onCoreExecute requires exactly three parameters, storing the first
 * two Strings as name and pass for subclasses, which call it before their own work. The database
 * handler comes from a static field at construction and is checked for null only after the
 * parameters pass.
 */
package com.fenmeren.shared.main.file_stuff;

import com.fenmeren.shared.database.DatabaseHandler;
import com.fenmeren.shared.main.ProfileListActivity;

abstract class WorkerSettings extends Worker
{

	protected final DatabaseHandler db;
	protected String name;
	protected String pass;
	
	public WorkerSettings(HandlerData data)
	{
		super(data);
		this.db = ProfileListActivity.DATABASE_HANDLER;
	}
	
	@Override
	protected void onCoreExecute(Object... params) throws Throwable
	{
		if (params != null && params.length == 3 && params[0] instanceof String && params[1] instanceof String)
		{
			if (db == null)
				throw new NullPointerException("Database handler is null.");
			else
			{
				this.name = (String)params[0];
				this.pass = (String)params[1];
			}
		}
		else
			throw new IllegalArgumentException("Wrong paramters.");
	}

}
