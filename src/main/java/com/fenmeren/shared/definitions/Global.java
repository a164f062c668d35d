/*
 * Root of the definition tree, built from XML by one of three loadXML variants. Each positions a
 * pull parser at the root element and hands it to process. process parses the whole document and
 * only then runs recursiveApply, so apply steps such as uid lookups work on a fully parsed tree.
 * filterAvailableDevices later narrows and renames the device list in place.
 */
package com.fenmeren.shared.definitions;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class Global extends AbsNode 
{
	//tags
	final static String TAG_NAME = "global";
	
	//loading xml
	public static final Global loadXML(InputStream in) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xml = factory.newPullParser();
		// A null encoding lets the parser detect it from the stream.
		xml.setInput(in, null);
		
		// nextTag skips the prolog and whitespace up to the root start tag, and throws if anything
		// else comes first.
		xml.nextTag();
		
		return process(xml);
	}
	
	public static final Global loadXML(Reader in) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xml = factory.newPullParser();
		xml.setInput(in);
		
		xml.nextTag();
		
		return process(xml);
	}
	
	public static final Global loadXML(Context context, int resourceID) throws Exception
	{
		XmlResourceParser xml = null;
		
		try
		{
			xml = context.getResources().getXml(resourceID);
			xml.next();
			xml.next();
			
			return process(xml);
		}
		finally
		{
			// The resource parser is closed whether process returns or throws.
			if(xml != null) xml.close();
		}
	}
	
	//public interface
	public final void filterAvailableDevices(String[] available)
	{
		if(available != null && available.length > 0)
		{
			AbsList<Device> devs = list.get(Device.GRP_NAME);
			
			if(devs != null && !devs.isEmpty())
			{
				AbsList<Device> temp = new AbsList<Device>();
				
				// Each entry is "id" or "id|name"; only an exact two-part split renames, so
				// "a|b|c" is looked up whole. Example: {"d1|Gate", "d9"} with only d1 defined
				// leaves [d1 renamed Gate].
				for(String device_line:available)
            	{
					if(device_line != null && !device_line.isEmpty())
	            	{
	            		String device_name = null;
	            		String device_id = device_line;
	            		
	            		String[] split = device_line.split("\\|");
	            		
	            		if(split != null && split.length == 2)
	            		{
	            			device_id = split[0];
	            			device_name = split[1];
	            		}
	            		
						Device found = devs.get(device_id);
	            		
	            		if(found != null)
	            		{
	            			if(device_name != null) found.rename(device_name);
	            			temp.add(found);
	            		}
	            	}
            	}
				
            	// The new list replaces the old one in the order of available; unmatched ids are
            	// dropped, and a repeated id adds that device twice.
            	list.put(Device.GRP_NAME, temp);
			}
		}
	}
	
	//no-parent interface
	protected final AbsList<Parameter>  parameters()
	{
		return get_list(Parameter.GRP_NAME);
	}
	
	protected final AbsList<Category>   categories()
	{
		return get_list(Category.GRP_NAME);
	}
	
	protected final AbsList<Favorite>   favorites()
	{
		return get_list(Favorite.GRP_NAME);
	}
	
	protected final AbsList<Command>    commands()
	{
		return get_list(Command.GRP_NAME);
	}
	
	protected final AbsList<Tag> tags()
	{
		return get_list(Tag.GRP_NAME);
	}
	
	protected final AbsList<Tag> tags(boolean customizable)
	{
		AbsList<Tag> temp = get_list(Tag.GRP_NAME);
		AbsList<Tag> ret = new AbsList<Tag>();
        
        for(Tag tag : temp) 
        {
            if(tag != null && tag.customizable() == customizable) ret.add(tag);
        }
        
		return ret;
	}
	
	public final  AbsList<Device>       devices()
	{
		return get_list(Device.GRP_NAME);
	}
	
	//loading xml
	@Override
	protected final AllowedAttr getAllowedAttr()
	{
		// A fresh set rather than super's, so none of the inherited attributes are allowed on the
		// root.
		return new AllowedAttr();
	}
	
	@Override
	protected final AllowedTags getAllowedTags()
	{
		AllowedTags ret = super.getAllowedTags();
		Parameter.allow(ret);
		Category.allow(ret);
		Favorite.allow(ret);
		Command.allow(ret);
		Tag.allow(ret);
		Device.allow(ret);
		
		return ret;
	}

	@Override
	protected final String getListGroup() 
	{
		// The root belongs to no list group.
		return null;
	}
	
	//private methods
	private Global() 
	{
		super(null);
	}
	
	private static final Global process(XmlPullParser xml) throws Exception
	{
		Global ret = new Global();
		ret.parse(xml, TAG_NAME);
		ret.recursiveApply();
		
		return ret;
	}
}
