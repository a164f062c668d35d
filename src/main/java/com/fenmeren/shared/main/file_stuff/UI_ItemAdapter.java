/*
 * Turns Item entries into file-browser rows. getView fills each row's icon, name, date and size,
 * and sizeString renders byte counts in binary units.
 */
package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeren.shared.R;

import java.text.SimpleDateFormat;
import java.util.Date;

final class UI_ItemAdapter extends ArrayAdapter<Item>
{

    /**
     * ONE_KILO is a compile-time constant, which Java inlines, so this reads 1/1024 even though
     * ONE_KILO is declared below it.
     */
    private static final double MAGIC_KILO = 1d/UI_ItemAdapter.ONE_KILO;
    private static final long ONE_KILO = 1024l;
    private static final String[] SIZEPOSTFIX = {"bytes", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB", "ZiB", "YiB"};

    private final LayoutInflater inflater;
    
    public UI_ItemAdapter(Context context)
    {
        super(context, R.layout.fragment_file_browser_item);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {

		// Reuses the recycled row when one is given; otherwise it inflates a new row without
		// attaching it to a parent.
		View ret = (convertView != null) ? convertView : inflater.inflate(R.layout.fragment_file_browser_item, null);
		Item it = getItem(position);

		if (ret != null && it != null)
		{
		    
			// Stores the item on the row, so code holding only the view can get the item back.
			ret.setTag(it);
		    
		    final boolean is_lcf = FenmerenConfigurationFile.hasExtension(it.name);
		    
		    final ImageView icon = (ImageView)ret.findViewById(R.id.fmi_icon);
		    final TextView name = (TextView)ret.findViewById(R.id.fmi_name);
		    final TextView date = (TextView)ret.findViewById(R.id.fmi_date);
		    final TextView size = (TextView)ret.findViewById(R.id.fmi_size);
	    
		    // Icons are chosen in this order: none-items, then folders, then files, with files
		    // split by whether the name has the configuration-file extension.
		    if (icon != null) if (it.isNone()) icon.setImageResource(R.drawable.fmi_none); else if (it.isPath()) icon.setImageResource(R.drawable.fmi_path); else icon.setImageResource(is_lcf ? R.drawable.fmi_fenmeren : R.drawable.fmi_file);
		    if (name != null) { name.setText(it.name); name.setTypeface(null, is_lcf ? Typeface.BOLD_ITALIC : Typeface.NORMAL); }
		    // A default-pattern SimpleDateFormat, created for each row, formats it.date as
		    // milliseconds since the epoch.
		    if (date != null) { final SimpleDateFormat fmt = new SimpleDateFormat(); date.setText(fmt.format(new Date(it.date))); }
		    if (size != null) size.setText(sizeString(it.size));
		
		}
		
        // Runs even when the item is null, passing the parent's enabled state to the row.
        DeepEnabled.setEnabled(ret, parent.isEnabled());
        
        return ret;
        
    }

	/**
	 * Shifts the size right by 10 bits while it exceeds 1024, counting steps to pick the unit, and
	 * keeps the previous value so its low 10 bits give the fraction. Examples: 1536 takes one step
	 * to s=1 with 512/1024, giving "1.50 KiB"; exactly 1024 stays "1,024 bytes"; 3,000,000 takes
	 * two steps to s=2 with 881/1024, giving "2.86 MiB".
	 */
	private static final String sizeString(long size)
	{

		int c = 0;
		long s = size;
		long t = size;

		while (s > ONE_KILO)
		{
			c++;
			t = s;
			s >>>= 10;
		}
		
		final String ret;
		
		if (c > 0)
		{
			// integer part plus the low 10 bits of the previous step as fraction
			double m = (double)s + (double)(t & (ONE_KILO - 1)) * MAGIC_KILO;
			ret = String.format("%1.2f %s", m, SIZEPOSTFIX[c]);
		}
		else
			ret = String.format("%,d %s", s, SIZEPOSTFIX[c]);

		return ret;
		
	}
    
}
