/*
 * Binds one manager type to its Manager instance, the single running Worker and the currently
 * attached FragmentFileBrowser. startWork creates a Worker reflectively, passing this object,
 * stores it and runs it as an AsyncTask. The slot stays taken until clearWorker is called with
 * that same worker, which frees it for the next task. The fragment can be swapped as the UI
 * attaches and detaches, and getActivity goes through it.
 */
package com.fenmeren.shared.main.file_stuff;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Internal class dedicated to <code>Worker</code> handling.
 * This class holds a <code>Manager</code> instance, the running worker
 * reference and the attached <code>FragmentFileBrowser</code>.
 */
final class HandlerData
	{
		public final Manager manager;
		public final ManagerType type;
		private final AtomicReference<Worker> worker;
		private final AtomicReference<FragmentFileBrowser> fragment;
		protected HandlerData( final ManagerType tp )
			{
				// If reflective creation fails, the exception is dropped and manager stays null.
				Manager man = null;
				try
					{
						final Class<? extends Manager> clss = tp.getManagerClass();
						man = clss.newInstance();
					}
				catch( final Throwable exc )
					{
					}
				manager = man;
				type = tp;
				worker = new AtomicReference<Worker>();
				fragment = new AtomicReference<FragmentFileBrowser>();
			}
		public final Activity getActivity()
			{
				final FragmentFileBrowser frag = getAttachedFragment();
				return frag == null ? null : frag.getActivity();
			}
		public final void attachFragment( final FragmentFileBrowser frag )
			{
				fragment.set( frag );
			}
		public final void detachFragment()
			{
				fragment.set( null );
			}
		public final FragmentFileBrowser getAttachedFragment()
			{
				return fragment.get();
			}
		public final boolean isWorking()
			{
				return worker.get() != null;
			}
		public final boolean startWork( final Class<? extends Worker> clss )
			{
				return startWork( clss, new Object[] { } );
			}
		public final boolean startWork( final Class<? extends Worker> clss, final Object... args )
			{
				// Locking on worker makes the isWorking check and the store one step for
				// concurrent startWork callers.
				synchronized( worker )
					{
						if( isWorking() ) return false;
						try
							{
								// The Worker class must declare a constructor taking HandlerData;
								// otherwise the exception is swallowed and false returned.
								final Constructor<? extends Worker> ctor = clss.getDeclaredConstructor( HandlerData.class );
								final Worker wrkr = ctor.newInstance( this );
								if( true == worker.compareAndSet( null, wrkr ) )
									{
										// Load/save workers refresh the options menu, which
										// requires the attached activity to be a FragmentActivity.
										if( WorkerSettings.class.isAssignableFrom( clss ) )
											{
												((FragmentActivity)getActivity()).supportInvalidateOptionsMenu();
											}
										// From Honeycomb on, the thread pool executor is requested
										// explicitly so the task runs on it.
										if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
											{
												wrkr.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, args );
											}
										else
											{
												wrkr.execute( args );
											}
										return true;
									}
							}
						catch( final Throwable exc )
							{
							}
						return false;
					}
			}
		protected final boolean isLoadingOrSaving()
			{
				return worker.get() instanceof WorkerSettings;
			}
		protected final boolean clearWorker( final Worker wkr )
			{
				// Clears only if wkr is still the current worker, so a stale worker cannot clear a
				// newer one.
				return worker.compareAndSet( wkr, null );
			}
	}
