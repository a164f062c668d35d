/*
 * Describes an indexed range of entries for an XML node, with label, image and value arrays read
 * from child tags. The range comes either from a count attribute, giving indices 0 to count-1, or
 * from minIndex/maxIndex attributes. parse rejects nodes that set both forms, and count(),
 * minIndex() and maxIndex() derive whichever values are absent.
 */
package com.fenmeren.shared.definitions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbsNodeBaseArray extends AbsNodeBase 
{
	//attributes
	private final static String ATTR_COUNT    = "count";
	private final static String ATTR_MININDEX = "minIndex";
	private final static String ATTR_MAXINDEX = "maxIndex";
	
	//tags
	private final static String BOTH_LABEL = "label";
	private final static String BOTH_IMAGE = "image";
	private final static String BOTH_VALUE = "value";
	
	//ctor
	public AbsNodeBaseArray(Abs parentNode)
	{
		super(parentNode);
	}
	
	//public interface
	public final int count()
	{
		// Without count, the size is derived from the bounds: minIndex 3 and maxIndex 7 give 5,
		// and with neither set the defaults 0 and -1 give 0.
		return attr.containsKey(ATTR_COUNT) ? get_attr(ATTR_COUNT, Integer.valueOf(0)) : 
		                                      maxIndex() - minIndex() + 1;
	}
	
	public final int minIndex()
	{
		return !attr.containsKey(ATTR_COUNT) ? get_attr(ATTR_MININDEX, Integer.valueOf(0)) : 
                                               0;
	}
	
	public final int maxIndex()
	{
		// With count set, maxIndex derives from count(), which then reads the attribute directly,
		// so the two methods never call each other in a loop; count 4 gives 3.
		return attr.containsKey(ATTR_COUNT) ? count() - 1 : 
											  get_attr(ATTR_MAXINDEX, Integer.valueOf(-1));
	}
	
	public final AbsDataArray label()
	{
		return get_data(BOTH_LABEL, AbsDataArray.class);
	}
	
	public final AbsDataArray image()
	{
		return get_data(BOTH_IMAGE, AbsDataArray.class);
	}
	
	public final AbsDataArray value()
	{
		return get_data(BOTH_VALUE, AbsDataArray.class);
	}
	
	public final int indexOf(String value)
	{
        // Scans positions 0 through count()-1 of value() and returns the first whose text equals
        // the argument; a null argument or no match gives -1.
        if(value != null) for(int i=0;i<count();++i) if(value.equals(value().toString(i))) return i;
        
        return -1;
	}
    
	//loading xml	
	@Override
	protected final void parse(XmlPullParser xml, String tagName) throws Exception
	{
		super.parse(xml, tagName);
		
		// The check runs after super.parse, so the attributes have already been read into attr.
		if(attr.containsKey(ATTR_COUNT) && (attr.containsKey(ATTR_MININDEX) || attr.containsKey(ATTR_MAXINDEX)))
			throw new XmlPullParserException("'"+ATTR_COUNT +"' and '"+ATTR_MININDEX+"'/'"+ATTR_MAXINDEX+"' cannot be used together.");
	}
	
	@Override
	protected AllowedAttr getAllowedAttr()
	{
		AllowedAttr ret = super.getAllowedAttr();
		ret.add(ATTR_MININDEX);
		ret.add(ATTR_MAXINDEX);
		ret.add(ATTR_COUNT);
		 
		return ret;
	}
	
	@Override
	protected final AllowedTags getAllowedTags()
	{
		AllowedTags ret = super.getAllowedTags();
	    ret.put(BOTH_LABEL, AbsDataArray.class);
		ret.put(BOTH_IMAGE, AbsDataArray.class);
		ret.put(BOTH_VALUE, AbsDataArray.class);
		
		return ret;
	}
}
