/*
 * Date/time parameter whose format attribute is a SimpleDateFormat pattern extended with u/uu for
 * a Sunday-based day-of-week number. format(Calendar) renders a calendar with it, and parseDate
 * reads text back.
 */
package com.fenmeren.shared.definitions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ParameterDatetime extends Parameter
{
	public enum Mode
	{
		datetime,
		date,
		time;
		
		public final boolean hasDate()
		{
			return this == datetime || this == date;
		}
		
		public final boolean hasTime()
		{
			return this == datetime || this == time;
		}
	}
	
	//attributes
	private final static String ATTR_FORMAT = "format";
	private final static String ATTR_MODE   = "mode";
	
	//tags
	final static String TAG_NAME = "datetime-parameter";
	
	//ctor
	public ParameterDatetime(Abs parentNode)
	{
		super(parentNode);
	}
	
	//public interface
	public final Mode mode()
	{
		return get_attr(ATTR_MODE, Mode.datetime);
	}
	
	public final String format()
	{
		return get_attr(ATTR_FORMAT, null);
	}
	
	public final String format(Calendar calendar)
	{
		String fmt = format();
		String ret = fmt;
		
		if(fmt != null && calendar != null)
		{
			// This changes the caller's calendar.
			calendar.setFirstDayOfWeek(Calendar.SUNDAY);
			
			//custom tags processing
			if(fmt != null)
			{
				int dow = calendar.get(Calendar.DAY_OF_WEEK);
				// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so a Wednesday turns "uu" into
				// "04" and "u" into "4". "uu" must be replaced first, or it would become "44";
				// digits are literal text in the pattern.
				fmt = fmt.replace("uu", String.format("%02d", dow));
				fmt = fmt.replace("u",  String.format("%d",   dow));
			}
			
			//formatting
			SimpleDateFormat sdf = new SimpleDateFormat(fmt);
			sdf.setCalendar(calendar);
			ret = sdf.format(calendar.getTime());
		}
		
		return ret;
	}
	
	public final Date parseDate(String s) throws Exception
	{
		Date ret = null;
		String fmt = format();
		
		if(fmt != null && s != null)
		{
			//formatting
			SimpleDateFormat sdf = new SimpleDateFormat(fmt.replace('u', 'S'));
			ret = sdf.parse(s);
		}
		
		return ret;
	}
	
	//loading xml
	@Override
	protected final AllowedAttr getAllowedAttr()
	{
		AllowedAttr ret = super.getAllowedAttr();
		ret.add(ATTR_FORMAT);
		ret.add(ATTR_MODE);
		
		return ret;
	}
}
