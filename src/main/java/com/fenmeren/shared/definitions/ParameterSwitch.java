/*
 * On/off parameter: state defaults to on when absent, and valueOn/valueOff hold the strings for
 * each position, null when not given.
 */
package com.fenmeren.shared.definitions;

public final class ParameterSwitch extends Parameter 
{
	//attributes
	private final static String ATTR_STATE    = "state";
	private final static String ATTR_VALUEON  = "valueOn";
	private final static String ATTR_VALUEOFF = "valueOff";
	
	//tags
	final static String TAG_NAME = "switch-parameter";
	
	//ctor
	public ParameterSwitch(Abs parentNode)
	{
		super(parentNode);
	}
	
	//public interface
	public final boolean state()
	{
		return get_attr(ATTR_STATE, true).booleanValue();
	}
	
	public final String valueOn()
	{
		return get_attr(ATTR_VALUEON, null);
	}
	
	public final String valueOff()
	{
		return get_attr(ATTR_VALUEOFF, null);
	}
    
	//loading xml
	@Override
	protected final AllowedAttr getAllowedAttr()
	{
		AllowedAttr ret = super.getAllowedAttr();
		ret.add(ATTR_VALUEOFF);
		ret.add(ATTR_VALUEON);
		ret.add(ATTR_STATE);
		
		return ret;
	}
}
