/*
 * Command node: an access-code command string plus an optional category reference, group number,
 * warning text and parameter children. During apply its uid is replaced by the MD5 hex of the
 * command string, and its categoryUid is resolved to a Category node, which category() then
 * returns.
 */
package com.fenmeren.shared.definitions;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class Command extends AbsNodeBaseCommand 
{
	//attributes
	private final static String ATTR_GROUPNUMBER = "groupNumber";
	private final static String ATTR_CATEGORYUID = "categoryUid";
	
	//tags
	private final static String BOTH_WARN = "warn";
	
	//tags
	final static String TAG_NAME = "command";
	final static String GRP_NAME = "command";
	
	//fields - see apply
	private Category category;
	
	//ctor
	public Command(Abs parentNode)
	{
		super(parentNode);
	}

	//public interface
	public AbsData warn()
	{
		return get_data(BOTH_WARN, AbsData.class);
	}
	
	public final Category category()
	{
		return category;
	}
	
	public final String categoryUid()
	{
		return get_attr(ATTR_CATEGORYUID, null); 
	}
	
	public final int groupNumber()
	{
		return get_attr(ATTR_GROUPNUMBER, Integer.valueOf(-1));
	}
	
	public final AbsList<Parameter> parameters()
	{
		return get_list(Parameter.GRP_NAME);
	}
		
	//loading xml
	@Override
	protected final void apply()
	{
		super.apply();
		
		//build uid
		attr.put(ATTR_UID, md5(commandString()));
		
		//category
		String category_uid = categoryUid();
        if(category_uid != null) category = (Category) searchInstance(category_uid, Category.class, true); 
	}
	
	@Override
	protected final AllowedAttr getAllowedAttr()
	{
		AllowedAttr ret = super.getAllowedAttr();
		ret.add(ATTR_CATEGORYUID);
		ret.add(ATTR_GROUPNUMBER);

		return ret;
	}
    
    @Override
    protected final AllowedTags getAllowedTags()
    {
        AllowedTags ret = super.getAllowedTags();
        ret.put(BOTH_WARN, AbsData.class);
        Parameter.allow(ret);
        
        return ret;
    }
	
	@Override
	protected final String getListGroup() 
	{
		return GRP_NAME;
	}
	
	//private methods
	private static final String md5(String s)
    {
		String ret = "";
		
		// Failures, including a null input, are swallowed and leave the empty string.
		try
		{
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte[] magnitude = digest.digest();
	        BigInteger bi = new BigInteger(1, magnitude);
	        // 16 digest bytes give the pattern "%032x"; the positive BigInteger plus zero padding
	        // keeps leading zero bytes, so a successful hash is always 32 hex characters.
	        ret = String.format("%0" + (magnitude.length << 1) + "x", bi);
		}
		catch(Throwable exc)
		{}
		
        return ret;
    }
	
	//static interface
	protected static final void allow(AllowedTags list)
	{
		list.all(GRP_NAME, Command.class);
		list.put(TAG_NAME, Command.class);
	}
}
