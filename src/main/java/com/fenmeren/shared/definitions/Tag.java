/*
 * Indexed value list (see AbsNodeBaseArray) that adds whether the user may enter a custom value
 * and how such a value is treated. Device and Global filter tags by customizable, and
 * ParameterPicker draws its choices and fallback text from a Tag.
 */
package com.fenmeren.shared.definitions;

public final class Tag extends AbsNodeBaseArray
{
	public enum Mode
	{
		ignore,
		customAsValue,
		lowercaseCustomAsValue,
		uppercaseCustomAsValue
	}
	
	//attributes
	private final static String ATTR_CUSTOMIZABLE = "customizable";
	private final static String ATTR_CUSTOMMODE = "customMode";
	
	//tags
	final static String TAG_NAME = "tag";
	final static String GRP_NAME = "tag";

	//ctor
	public Tag(Abs parentNode)
	{
		super(parentNode);
	}

	//public interface
	public final boolean customizable()
	{
		// Tags are not customizable unless the attribute says so, and customMode defaults to
		// ignore.
		return get_attr(ATTR_CUSTOMIZABLE, Boolean.valueOf(false)).booleanValue();
	}
	
	public final Mode customMode()
	{
		return get_attr(ATTR_CUSTOMMODE, Mode.ignore);
	}
	
	//loading xml
	@Override
	protected final AllowedAttr getAllowedAttr()
	{
		AllowedAttr ret = super.getAllowedAttr();
		ret.add(ATTR_CUSTOMIZABLE);
		ret.add(ATTR_CUSTOMMODE);
		
		return ret;
	}
	
	@Override
	protected final String getListGroup() 
	{
		return GRP_NAME;
	}
	
	//static interface
	protected static final void allow(AllowedTags list)
	{
		list.all(GRP_NAME, Tag.class);
		list.put(TAG_NAME, Tag.class);
	}
}
