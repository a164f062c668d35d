/*
 * Keeps accounts for connected managers in SharedPreferences. One preferences file per manager,
 * named by preferenceName, maps account keys to tokens. A shared "LastAccounts" file maps each
 * preferenceName to the last account string. Account strings join key and token as "key|token",
 * and accountKey and accountToken split them back.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <code>ManagerWithConnection</code> is a <code>Manager</code> that
 * requires a connection and provides default support for account handling.
 */
abstract class ManagerWithConnection extends Manager
	{
		/**
		 * Shared by all subclasses; entries are keyed by preferenceName so managers do not
		 * overwrite each other.
		 */
		private static final String PREF_LAST = "LastAccounts";
		private static final String DIVIDER = "|";
		public ManagerWithConnection( final String path )
			{
				super( path );
			}
		@Override
		public final boolean requireConnection()
			{
				return true;
			}
		@Override
		public void disconnect()
				throws
					Throwable
			{
				// requireConnection is final and true here, so this always clears the cached
				// listing and current path.
				if( requireConnection() )
					{
						clrCachedListing();
						path.setPath( null );
					}
			}
		@Override
		public final String lastAccount( final Context context )
			{
				String result = null;
				try
					{
						final SharedPreferences pref = context.getSharedPreferences( ManagerWithConnection.PREF_LAST, Context.MODE_PRIVATE );
						// Returns the full account string stored by saveLastAccount, or null when
						// none exists or reading fails.
						result = pref.getString( preferenceName(), null );
					}
				catch( final Throwable exc )
					{
					}
				return result;
			}
		@Override
		public final String[] listAccounts( final Context context )
			{
				String[] result = null;
				try
					{
						final SharedPreferences pref = context.getSharedPreferences( preferenceName(), Context.MODE_PRIVATE );
						final ArrayList<String> ret = new ArrayList<>();
						// Only String values become accounts, each rebuilt as "key|token"; any
						// error yields null instead of a partial array.
						for( final Map.Entry<String,?> entry : pref.getAll().entrySet() )
							{
								final Object value = entry.getValue();
								if( value instanceof String )
									{
										ret.add( makeAccount( entry.getKey(), (String)value ) );
									}
							}
						result = ret.toArray( new String[] { } );
					}
				catch( final Throwable exc )
					{
					}
				return result;
			}
		@Override
		public final boolean deleteAccount( final Context context, final String account )
			{
				boolean result = false;
				try
					{
						final SharedPreferences pref = context.getSharedPreferences( preferenceName(), Context.MODE_PRIVATE );
						final SharedPreferences.Editor edit = pref.edit();
						// Removes by the key part only; if the account was also the last one used,
						// that record is cleared too.
						edit.remove( accountKey( account ) );
						edit.apply();
						if( account != null && account.equals( lastAccount( context ) ) )
							{
								saveLastAccount( context, null );
							}
						result = true;
					}
				catch( final Throwable exc )
					{
					}
				return result;
			}
		protected final String addAccount( final Context context, final String accountKey, final String accountToken )
			{
				String result = null;
				// A null key or token stores nothing and returns null; a failed write is ignored
				// but the account string is still returned.
				if( accountKey != null && accountToken != null )
					{
						try
							{
								final SharedPreferences pref = context.getSharedPreferences( preferenceName(), Context.MODE_PRIVATE );
								final SharedPreferences.Editor edit = pref.edit();
								edit.putString( accountKey, accountToken );
								edit.apply();
							}
						catch( final Throwable exc )
							{
							}
						result = makeAccount( accountKey, accountToken );
					}
				return result;
			}
		protected final boolean saveLastAccount( final Context context, final String account )
			{
				boolean result = false;
				try
					{
						final SharedPreferences pref = context.getSharedPreferences( ManagerWithConnection.PREF_LAST, Context.MODE_PRIVATE );
						final SharedPreferences.Editor edit = pref.edit();
						// Passing null removes this manager's last-account record.
						if( account != null )
							{
								edit.putString( preferenceName(), account );
							}
						else
							{
								edit.remove( preferenceName() );
							}
						edit.apply();
						result = true;
					}
				catch( final Throwable exc )
					{
					}
				return result;
			}
		protected static final String makeAccount( final String key, final String token )
			{
				// For example, key "user" and token "abc" give "user|abc".
				return key + ManagerWithConnection.DIVIDER + token;
			}
		protected static final String accountKey( final String account )
			{
				String result = null;
				if( account != null )
					{
						// split takes a regex, so the divider is quoted. Exactly two parts are
						// required: "user|" splits to one part because trailing empty strings are
						// dropped, and a key or token containing "|" gives more than two parts, so
						// both return null.
						final String[] acc = account.split( Pattern.quote( DIVIDER ) );
						if( acc != null && acc.length == 2 )
							{
								result = acc[0];
							}
					}
				return result;
			}
		protected static final String accountToken( final String account )
			{
				String result = null;
				if( account != null )
					{
						final String[] acc = account.split( Pattern.quote( DIVIDER ) );
						if( acc != null && acc.length == 2 )
							{
								result = acc[1];
							}
					}
				return result;
			}
		/**
		 * Names this manager's account file and its key in the last-accounts file.
		 */
		protected abstract String preferenceName();
	}
