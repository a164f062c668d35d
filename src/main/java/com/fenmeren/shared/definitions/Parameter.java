/*
 * Abstract base for the text, switch, picker and datetime parameters. All share the list group
 * "parameter", the same value that parameters() reads through GRP_NAME; allow registers the four
 * concrete tags.
 */
package com.fenmeren.shared.definitions;

public abstract class Parameter extends AbsNodeBase
{
	//tags
	final static String ABS_NAME = "parameter";
	final static String GRP_NAME = "parameter";
	
	//ctor
	public Parameter(Abs parentNode)
	{
		super(parentNode);
	}
	
	//loading xml
	@Override
	protected final String getListGroup() 
	{
		return ABS_NAME;
	}
	
	public static final void allow(AllowedTags list)
	{
		list.all(ABS_NAME, Parameter.class);
		list.put(ParameterText.TAG_NAME, ParameterText.class);
		list.put(ParameterSwitch.TAG_NAME, ParameterSwitch.class);
		list.put(ParameterPicker.TAG_NAME, ParameterPicker.class);
		list.put(ParameterDatetime.TAG_NAME, ParameterDatetime.class);
	}
}
