package com.fenmeren.shared.main.file_stuff;

/**
 * <code>Item</code> represents a file, a folder or none.
 * Once this is created, its field values cannot change.
 */
final class Item
	{
		/**
		 * TRUE is a folder, FALSE a file and null none. The checks compare by identity, so only
		 * the Boolean.TRUE and Boolean.FALSE constants match.
		 */
		public final Boolean type;
		public final String name;
		public final long date, size;
		public Item( final Boolean tp, final String nm, final long dt, final long sz )
			{
				type = tp;
				name = nm;
				date = dt;
				size = sz;
			}
		public final boolean isPath()
			{
				return type == Boolean.TRUE;
			}
		public final boolean isFile()
			{
				return type == Boolean.FALSE;
			}
		public final boolean isNone()
			{
				return type == null;
			}
	}
