/*
 * Free-text parameter with an input mode and length limits read from attributes.
 */
package com.fenmeren.shared.definitions;

public final class ParameterText extends Parameter 
{
	public enum Mode
	{
		generic,
		numeric,
		uppercase,
		phone_people,
		phone_normal,
		phone_prefix
	}
	
	//attributes
	private final static String ATTR_MODE      = "mode";
	private final static String ATTR_MINLENGTH = "minLength";
	private final static String ATTR_MAXLENGTH = "maxLength";
	
	//tags
	final static String TAG_NAME = "text-parameter";
	
	//ctor
	public ParameterText(Abs parentNode)
	{
		super(parentNode);
	}
	
	//public interface
	public final Mode mode()
	{
		// An absent mode falls back to generic.
		return get_attr(ATTR_MODE, Mode.generic);
	}
	
	public final int minLength()
	{
		// Absent limits give a minimum of 1 and, below, a maximum of Integer.MAX_VALUE, so by
		// default only the minimum constrains input.
		return get_attr(ATTR_MINLENGTH, Integer.valueOf(1));
	}
	
	public final int maxLength()
	{
		return get_attr(ATTR_MAXLENGTH, Integer.valueOf(Integer.MAX_VALUE));
	}
    
	//loading xml
	@Override
	protected final AllowedAttr getAllowedAttr()
	{
		AllowedAttr ret = super.getAllowedAttr();
		ret.add(ATTR_MINLENGTH);
		ret.add(ATTR_MAXLENGTH);
		ret.add(ATTR_MODE);
		
		return ret;
	}
}
