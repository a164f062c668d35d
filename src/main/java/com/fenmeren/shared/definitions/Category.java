/*
 * Category node, registered under the tag and group "category"; Command resolves its categoryUid
 * against these nodes, and Device groups commands by them.
 */
package com.fenmeren.shared.definitions;

public final class Category extends AbsNodeBase 
{
	//tags
	final static String TAG_NAME = "category";
	final static String GRP_NAME = "category";

	//ctor
	public Category(Abs parentNode)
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
		list.all(GRP_NAME, Category.class);
		list.put(TAG_NAME, Category.class);
	}
}
