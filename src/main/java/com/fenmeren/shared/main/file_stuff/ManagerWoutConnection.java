/*
 * Fixes Manager's connection and account methods for back ends that need no connection: always
 * connected, never connecting, and no stored accounts. Because connect and disconnect throw,
 * callers should check requireConnection before calling them.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.Context;

/**
 * <code>ManagerWoutConnection</code> is a <code>Manager</code> that needs
 * no connection and provides default support for some Manager methods.
 */
abstract class ManagerWoutConnection extends Manager
	{
		public ManagerWoutConnection( final String path )
			{
				super( path );
			}
		@Override
		public final boolean requireConnection()
			{
				return false;
			}
		@Override
		public final boolean isConnected()
			{
				return true;
			}
		@Override
		public final boolean isConnecting()
			{
				return false;
			}
		@Override
		public final boolean connect( final Context context, final String account )
				throws
					Throwable
			{
				// Reached only if a caller ignores requireConnection returning false.
				throw new Exception( "Not implemented." );
			}
		@Override
		public final void disconnect()
				throws
					Throwable
			{
				throw new Exception( "Not implemented." );
			}
		@Override
		public final String lastAccount( final Context context )
			{
				return null;
			}
		@Override
		public final String[] listAccounts( final Context context )
			{
				return null;
			}
		@Override
		public final boolean deleteAccount( final Context context, final String account )
			{
				return false;
			}
	}
