/*
 * Process-wide registry that maps a UUID to a Handler, each of which lazily creates one
 * HandlerData per ManagerType. Fragments get null data until openHandler has been called for their
 * UUID. closeHandler detaches the fragment from every HandlerData and drops them all. The static
 * methods synchronize on the class, and each handler's map is guarded by locking the map itself.
 */
package com.fenmeren.shared.main.file_stuff;

import java.util.HashMap;
import java.util.UUID;

/**
 * Gestore del navigatore di file.
 */
final class Handler
{
	private static final HashMap<UUID, Handler> TABLE=
		new HashMap<UUID, Handler>();
	
	private final HashMap<ManagerType, HandlerData> data=
		new HashMap<ManagerType, HandlerData>();
	
	private Handler()
	{
	}
	
	public static final synchronized Handler openHandler(
		final UUID uuid)
	{
		// Opening again returns the existing Handler, so repeated calls are harmless.
		Handler ret= getHandler(uuid);
		if (ret==null)
		{
			ret= new Handler();
			TABLE.put(uuid, ret);
		}
		return ret;
	}
	
	public static final synchronized Handler getHandler(
		final UUID uuid)
	{
		return TABLE.get(uuid);
	}
	
	public static final synchronized boolean closeHandler(
		final UUID uuid)
	{
		final Handler handler= TABLE.remove(uuid);
		// The handler's map is locked during detach and clear so no getHandlerData call adds an
		// entry halfway through. It returns false when the uuid was not open.
		if (handler!=null)
		synchronized(handler.data)
		{
			for (final HandlerData handler_data:
				handler.data.values())
					if (handler_data!=null)
						handler_data.detachFragment();
			handler.data.clear();
			return true;
		}
		return false;
	}
	
	public static final HandlerData getHandlerData(
		final UUID uuid,
		final ManagerType type)
	{
		final Handler handler= getHandler(uuid);
		// Not synchronized itself, but getHandler takes the class lock and the instance method
		// locks the map.
		return handler==null ? null : handler.getHandlerData(type);
	}
	
	public final HandlerData getHandlerData(
		final ManagerType type)
	{
		synchronized(this.data)
		{
			HandlerData ret= this.data.get(type);
			if (ret==null)
			{
				ret= new HandlerData(type);
				this.data.put(type, ret);
			}
			return ret;
		}
	}
	
	/**
	 * True as soon as any HandlerData under this uuid is loading or saving; the LCF browser uses
	 * it to ignore file clicks.
	 */
	protected final boolean isLoadingOrSaving()
	{
		synchronized(this.data)
		{
			for (final HandlerData handler_data:
				this.data.values())
					if (handler_data!=null)
				if (handler_data.isLoadingOrSaving())
					return true;
			return false;
		}
	}
}
