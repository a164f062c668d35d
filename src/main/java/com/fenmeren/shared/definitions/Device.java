/*
 * Device node that groups its own parameters, categories, favorites, commands and tags, plus a
 * needPrefix flag and a code length. Commands can be filtered by resolved category, and
 * commandCategories lists the distinct categories those commands use. Both read the Category links
 * that Command.apply sets, so they reflect categories only once apply has run.
 * Global.filterAvailableDevices calls rename to relabel a device.
 */
package com.fenmeren.shared.definitions;

import java.util.LinkedHashMap;

public final class Device extends AbsNodeBase
{
	//attributes
	private final static String ATTR_NEEDPREFIX = "needPrefix";
	private final static String ATTR_CODELENGTH = "codeLength";
	
	//tags
	final static String TAG_NAME = "device";
	final static String GRP_NAME = "device";
	
	//ctor
	public Device(Abs parentNode)
	{
		super(parentNode);
	}
	
	//public interface
	public final void rename(String new_name)
	{
		// Null or empty names are ignored, keeping the existing text.
		if(new_name != null && !new_name.isEmpty())
		{
			// A fresh AbsData replaces whatever BOTH_TEXT entry came from the XML.
			AbsData text = new AbsData(this);
			data.put(BOTH_TEXT, text);
			text.set(new_name);
		}
	}
	
	public final boolean needPrefix()
	{
		return get_attr(ATTR_NEEDPREFIX, false).booleanValue();
	}
	
	public final int codeLength()
	{
		// A device without codeLength uses 6.
		return get_attr(ATTR_CODELENGTH, Integer.valueOf(6)).intValue();
	}
	
	protected final AbsList<Parameter> parameters()
	{
		return get_list(Parameter.GRP_NAME);
	}
	
	protected final AbsList<Category> categories()
	{
		return get_list(Category.GRP_NAME);
	}
	
	public final AbsList<Favorite> favorites()
	{
		return get_list(Favorite.GRP_NAME);
	}
	
	public final AbsList<Command> commands()
	{
		return get_list(Command.GRP_NAME);
	}
	
	public final AbsList<Command> commands(Category category)
	{
		// A null category matches commands that have no resolved category.
		return commands(category == null ? null : category.uid());
	}
	
	public final AbsList<Command> commands(String categoryUID)
	{
		AbsList<Command> ret = new AbsList<Command>();
        
        for(Command command : commands())
        {
            // Matches on the resolved category, as commandCategories() groups them; null matches
            // commands whose categoryUid is absent or resolves to nothing.
            if(command != null && equals(categoryUID, command.category() == null ? null : command.category().uid()))
            {
                ret.add(command);
            }
        }
        
		return ret;
	}
    
    public final AbsList<Category> commandCategories()
    {
        // Keyed by category uid, so each category appears once, in order of first use. Commands
        // without a category share the null key, so the result can contain a null entry; e.g.
        // commands in A, none, A, B give [A, null, B].
        LinkedHashMap<String, Category> temp = new LinkedHashMap<String, Category>();
        
        for(Command command : commands())
        {
            if(command != null)
            {
                Category cat = command.category();
                temp.put(cat == null ? null : cat.uid(), cat);
            }
        }
        
        AbsList<Category> ret = new AbsList<Category>();
        ret.addAll(temp.values()); 
        
        return ret;
    }
	
	public final AbsList<Tag> tags()
	{
		return get_list(Tag.GRP_NAME);
	}
	
	public final AbsList<Tag> tags(boolean customizable)
	{
		AbsList<Tag> temp = get_list(Tag.GRP_NAME);
		AbsList<Tag> ret = new AbsList<Tag>();
        
        for(Tag tag : temp) 
        {
            // Null tags are skipped; only tags whose customizable flag equals the argument are
            // kept.
            if(tag != null && tag.customizable() == customizable) ret.add(tag);
        }
        
		return ret;
	}
	
	//loading xml
	@Override
	protected final AllowedAttr getAllowedAttr()
	{
		AllowedAttr ret = super.getAllowedAttr();
		ret.add(ATTR_NEEDPREFIX);
		ret.add(ATTR_CODELENGTH);
		
		return ret;
	}
	
	@Override
	protected final AllowedTags getAllowedTags()
	{
		// Registers the child tag kinds a device may contain: parameters, categories, favorites,
		// commands and tags.
		AllowedTags ret = super.getAllowedTags();
        Parameter.allow(ret);
        Category.allow(ret);
        Favorite.allow(ret);
        Command.allow(ret);
        Tag.allow(ret);
		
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
		list.all(GRP_NAME, Device.class);
		list.put(TAG_NAME, Device.class);
	}
}
