package com.fenmeren.shared.main.file_stuff;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <code>Manager</code> is an abstract class that provides typical
 * Folder Explorer methods.
 *
 * This class can be used on local file systems, remote systems and virtual structures.
 * Almost all the methods here should throw exceptions on error.
 */
abstract class Manager
	{
		/**
		 * Starts equal to root and moves as the user browses.
		 */
		protected final Path path;
		/**
		 * Fixed for the manager's lifetime. It bounds the paths accepted by isPathInsideChRoot.
		 */
		private final Path root;
		private final Items list;
		/**
		 * Holds a single saved path. A second push overwrites the first.
		 */
		private final Path push;
		public Manager( final String path )
			{
				this.path = new Path( path );													// Initialize current path.
				root = new Path( path );														// Initialize root path.
				list = new Items();																// Initialize items list.
				push = new Path();																// Initialize temp path.
			}
		/**
		 * Inside means the path's string form starts with the root's. When the root is the root,
		 * every path is inside.
		 */
		public final boolean isPathInsideChRoot( final Path path )								// Some extra methods for dealing with current path. <begin>
			{
				return root.isRoot() || new Path( path ).toString().startsWith( root.toString() );
			}
		public final boolean isChRoot()
			{
				return path.equals( root );
			}
		/**
		 * Returns a copy so callers cannot move the current path.
		 */
		public final Path getCurrentPath()
			{
				return new Path( path );
			}
		public final void pushCurrentPath()
			{
				push.setPath( path.toString() );
			}
		public final void popCurrentPath()
			{
				path.setPath( push.toString() );
			}
		/**
		 * Every access to the listing locks on list. This returns a snapshot that later changes do
		 * not affect.
		 */
		public final Items getCachedListing()
			{
				synchronized( list )
					{
						return new Items( list );
					}
			}
		public final boolean addToCachedListing( final Item item )
			{
				synchronized( list )
					{
						return list.add( item );
					}
			}
		/**
		 * The argument itself is sorted in place before copying, and it is also the return value.
		 * Null just empties the listing.
		 */
		protected final Items setCachedListing( final Items items )
			{
				synchronized( list )
					{
						list.clear();
						if( items != null )
							{
								items.sort();
								list.addAll( items );
							}
						return items;
					}
			}
		protected final void clrCachedListing()
			{
				synchronized( list )																// And empty list of items.
					{
						list.clear();
						return;
					}
			}																						// <end>
		public abstract boolean requireConnection();											// Will define if this manager needs to establish a connection to work with files.
		public abstract boolean isConnected();
		public abstract boolean isConnecting();
		public abstract boolean connect( final Context context, final String account )			// Uses the given account data in order to establish a connection.
				throws
					Throwable;
		public abstract void disconnect()
				throws
					Throwable;
		public abstract String lastAccount( final Context context );
		public abstract String[] listAccounts( final Context context );
		public abstract boolean deleteAccount( final Context context, final String account );
		public abstract InputStream openFile( final String path )
				throws
					Throwable;
		public abstract OutputStream makeFile( final String name )
				throws
					Throwable;
		public abstract boolean deleteItem( final String path )
				throws
					Throwable;
		public abstract Item createFolder( final String path )
				throws
					Throwable;
		public abstract Items getItemListing()
				throws
					Throwable;
	}
