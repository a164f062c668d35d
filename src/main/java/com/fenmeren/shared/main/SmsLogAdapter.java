package com.fenmeren.shared.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.Sms;

import java.util.List;

/**
 * Shows each SMS with its date, body and an icon for received or sent messages.
 */
public class SmsLogAdapter extends ArrayAdapter<Sms>
{
	//Constant defining the type
	//of a received SMS.
	private final int SMS_RECEIVED = 1;

	public SmsLogAdapter(final Context context, final int textViewResourceId, final List<Sms> listSms)
	{
		super(context, textViewResourceId, listSms);
	}//SmsLogAdapter

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		ViewHolder view_holder; //keeps references of GUI widgets

		// A recycled row already holds a ViewHolder in its tag, so the child views are looked up
		// only when a row is first inflated.
		if(convertView == null)
		{
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			// Inflated with a null parent, so layout parameters from the row's root element are
			// not applied.
			convertView = inflater.inflate(R.layout.sms_row, null);

			//We configure the view holder elements.
			view_holder = new ViewHolder();
			view_holder.date_text_view = (TextView) convertView.findViewById(R.id.date_text_view);
			view_holder.body_text_view = (TextView) convertView.findViewById(R.id.body_text_view);
			view_holder.sms_type = (ImageView) convertView.findViewById(R.id.sms_type);

			//Save the reference into the tag (each view has
			//got a tag associated with it!).
			convertView.setTag(view_holder);
		}//if
		else
		{
			//Retrieve ViewHolder object from tag
			view_holder = (SmsLogAdapter.ViewHolder) convertView.getTag();
		}//else

		//Get the current SMS element
		final Sms sms = getItem(position);

		//Set text fields
		view_holder.date_text_view.setText(sms.getDate_and_time());
		view_holder.body_text_view.setText(sms.getBody());

		//We now set the image depending of the type of
		//the sms (received or sent).
		if(sms.getType() == SMS_RECEIVED)
		{
			view_holder.sms_type.setImageResource(R.drawable.sms_received);
		}//if
		else  //The SMS is sent.
		{
			view_holder.sms_type.setImageResource(R.drawable.sms_sent);
		}//else

		return convertView;
	}//getView

	/**
	 * Caches the widget references of one row so they are not looked up again on every getView
	 * call.
	 */
	private class ViewHolder
	{
		//---Widgets
		public ImageView sms_type;

		public TextView date_text_view;
		public TextView body_text_view;
	}//class
}//class SmsLogAdapter
