package com.fenmeren.shared.main.file_stuff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * <code>Items</code> class is an ArrayList with some extra methods.
 * It can sort an <code>Item</code> list by name and also by type: path,
 * file or none.
 */
final class Items extends ArrayList<Item> implements Comparator<Item>
	{
		private static final long serialVersionUID = -501559603670267889L;
		public Items()
			{
			}
		public Items( final Collection<? extends Item> items )
			{
				super( items );
			}
		/**
		 * Sorts in place and returns this for chaining.
		 */
		public final Items sort()
			{
				Collections.sort( this, this );
				return this;
			}
		/**
		 * Null items and null names sort first. Next come folders, then files, then none, each
		 * group ordered by name ignoring case.
		 */
		@Override
		public final int compare( final Item lhs, final Item rhs )
			{
				if( lhs == rhs ) return 0;
				if( lhs == null || lhs.name == null ) return -1;
				if( rhs == null || rhs.name == null ) return 1;
				// Types are compared by identity, as in Item.
				if( lhs.type != rhs.type )
					return getTypeAsInt( lhs ).compareTo( getTypeAsInt( rhs ) );
				return lhs.name.compareToIgnoreCase( rhs.name );
			}
		private static final Integer getTypeAsInt( final Item item )
			{
				return item.type == null ? 3 : item.type ? 1 : 2;
			}
	}
