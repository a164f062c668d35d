/*
 * Base for nodes carrying a commandString attribute in which the {code} placeholder is swapped for
 * an access code before use; Command and Favorite extend it.
 */
package com.fenmeren.shared.definitions;

public abstract class AbsNodeBaseCommand extends AbsNodeBase
{
	//attributes
	private final static String ATTR_COMMANDSTRING = "commandString";
	
	//constants
	public final static String REPL_ACCESSCODE = "{code}";
	
	//ctor
	public AbsNodeBaseCommand(Abs parentNode)
	{
		super(parentNode);
	}
	
	//public interface
	public final String commandString()
	{
		return get_attr(ATTR_COMMANDSTRING, null);
	}
	
	public final String applyAccessCode(String accessCode)
	{
		return applyAccessCode(commandString(), accessCode);
	}
	
	public static final String applyAccessCode(String commandString, String accessCode)
	{
		// Replaces every occurrence, e.g. "PWD{code}ON" with "1234" gives "PWD1234ON"; a null on
		// either side returns commandString unchanged.
		return commandString != null && accessCode != null ? commandString.replace(REPL_ACCESSCODE, accessCode) : commandString;
	}
	
	//loading xml
	@Override
	protected AllowedAttr getAllowedAttr()
	{
		AllowedAttr ret = super.getAllowedAttr();
		ret.add(ATTR_COMMANDSTRING);
		 
		return ret;
	}
}
