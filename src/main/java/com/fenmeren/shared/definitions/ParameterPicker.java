/*
 * Picker parameter whose choices come from a Tag, either one nested in the picker or one
 * referenced by tagUid and resolved in apply. The text, hint and icon getters fall back to that
 * tag's values when the picker's own are missing or null.
 */
package com.fenmeren.shared.definitions;

public final class ParameterPicker extends Parameter
{
	//attributes
	private final static String ATTR_SELECTEDINDEX = "selectedIndex";
	private final static String ATTR_TAGUID = "tagUid";
	
	//tags
	final static String TAG_NAME = "picker-parameter";
	
	//private fields (see apply)
	private Tag tag;
	
	//ctor
	public ParameterPicker(Abs parentNode)
	{
		super(parentNode);
		tag = null;
	}
	
	//public interface
	@Override
	public final AbsData text()
	{
		AbsData ret = super.text();
		
		if(ret == null || ret.isNull())
		{
			Tag tag = tag();
			if(tag != null) ret = tag.text(); 
		}
		
		return ret;
	}
	
	@Override
	public final AbsData hint()
	{
		AbsData ret = super.hint();
		
		if(ret == null || ret.isNull())
		{
			Tag tag = tag();
			if(tag != null) ret = tag.hint(); 
		}
		
		return ret;
	}
	
	@Override
	public final AbsData icon()
	{
		AbsData ret = super.icon();
		
		if(ret == null || ret.isNull())
		{
			Tag tag = tag();
			if(tag != null) ret = tag.icon(); 
		}
		
		return ret;
	}
	
	public final Tag tag()
	{
		// A nested tag wins over the tagUid reference, and only the first nested tag is used.
		AbsList<?> tags = list.get(Tag.GRP_NAME);
		Tag ret = tags != null && !tags.isEmpty() ? (Tag)tags.get(0) : null; 
		
		if(ret == null) ret = tag;
		
		return ret;
	}
	
	public final String tagUid()
	{
		return get_attr(ATTR_TAGUID, null);
	}
	
	public final int selectedIndex()
	{
		// -1 when selectedIndex is absent.
		return get_attr(ATTR_SELECTEDINDEX, Integer.valueOf(-1));
	}
    
	//loading xml
	@Override
	protected final void apply()
	{
		super.apply();
		
		String tag_uid = tagUid();
		if(tag_uid != null) tag = (Tag) searchInstance(tag_uid, Tag.class, true);
	}
	
	@Override
	protected final AllowedAttr getAllowedAttr()
	{
		AllowedAttr ret = super.getAllowedAttr();
		ret.add(ATTR_SELECTEDINDEX);
		ret.add(ATTR_TAGUID);
		
		return ret;
	}
	
	@Override
	protected final AllowedTags getAllowedTags()
	{
		AllowedTags ret = super.getAllowedTags();
		// Lets a tag be declared inline as a child of the picker.
		Tag.allow(ret);
		
		return ret;
	}
}
