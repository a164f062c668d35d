/*
 * Favorite entry: a command string with an optional {code} placeholder, listed in the "favorite"
 * group that Device.favorites() and Global read.
 */
package com.fenmeren.shared.definitions;

public final class Favorite extends AbsNodeBaseCommand
{
	//tags
	final static String TAG_NAME = "favorite";
	final static String GRP_NAME = "favorite";
	
	//ctor
	public Favorite(Abs parentNode)
	{
		super(parentNode);
	}

	//loading xml
	@Override
	protected final String getListGroup() 
	{
		return GRP_NAME;
	}
	
	//static interface
	protected static final void allow(AllowedTags list)
	{
		list.all(GRP_NAME, Favorite.class);
		list.put(TAG_NAME, Favorite.class);
	}
}
