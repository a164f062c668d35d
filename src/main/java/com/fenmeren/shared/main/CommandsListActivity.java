/*
 * Lists the commands in one category of the device linked to the currently selected profile. The
 * category key comes from the launching intent, and the device is looked up through the static
 * state held by ProfileListActivity. CommandAdapter draws each command with separators between
 * command groups. Tapping a row opens CommandActivity for that command. Between onResume and
 * onPause, a broadcast receiver shows a toast with the result of an SMS send.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.definitions.AbsList;
import com.fenmeren.shared.definitions.Category;
import com.fenmeren.shared.definitions.Command;
import com.fenmeren.shared.definitions.Device;

public class CommandsListActivity extends AbsActivity {
	
	/**
	 * This is the intent extra key under which callers pass the category key.
	 */
	public static final String ARG_CATEGORY_ID = "commands_category_key";
	
	BroadcastReceiver smsSentReceiver;
	CommandAdapter adapter;
	ListView commands_list_view;
	String selected_category;
	private AbsList<Command> commands = new AbsList<Command>();
	private Category category;
	private Device device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_commands_list);
		commands_list_view = (ListView)findViewById(R.id.commands_list_view);

		// If no category extra was given, this is null, and that null key is used in both lookups
		// below.
		selected_category = getIntent().getStringExtra(ARG_CATEGORY_ID);
		// If the device is missing, commands stays empty and so does the list.
		device = ProfileListActivity.GLOBAL.devices().get(ProfileListActivity.selected_profile.getDevice());
		if (device != null) {
			commands = device.commands(selected_category);
			category = device.commandCategories().get(selected_category);
		}
		// If no device was found, the adapter is built from the empty list created in the field
		// initializer.
		adapter = new CommandAdapter(this, commands);
		commands_list_view.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title bar is set up here rather than in onCreate, and the click listener is also
		// attached here, so rows respond only after the options menu has been created.
		super.setActionBarCustom(R.layout.text_title_bar);

		if (category != null)
			((TextView)findViewById(R.id.title)).setText(category.text().toString());
		else
			((TextView)findViewById(R.id.title)).setText(R.string.no_category);
		((TextView)findViewById(R.id.right_text_titlebar_button)).setVisibility(View.INVISIBLE);
		setSelectedCommandListener();
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Sets the listener for the user choice on the command
	 * */
	public void setSelectedCommandListener() {
		commands_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				Intent intent = new Intent(CommandsListActivity.this, CommandActivity.class);
				// The position indexes the same commands list the adapter was built from, so the
				// two orders match.
				intent.putExtra("command_id_key", commands.get(position).uid());
				CommandsListActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new receiver is created on every resume, and the matching onPause unregisters it so
		// none is left registered when paused.
		smsSentReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only RESULT_OK counts as success; every other result code, including errors,
				// shows the failure toast.
				switch (getResultCode())
				{
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(getBaseContext(), R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		// ---when the SMS has been sent---
		registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));
	}
	@Override
	protected void onPause() {
		super.onPause();
		synchronized(this) {
			if (smsSentReceiver != null)
				unregisterReceiver(smsSentReceiver);
		}
	}

	private final class CommandAdapter extends ArrayAdapter<Command> {
		/**
		 * The size is captured once at construction and used to bound the look-ahead for the next
		 * row.
		 */
		int command_list_size;
		public CommandAdapter(Context context, AbsList<Command> listCommands) {
			super(context, R.layout.command_row, listCommands.toArray(new Command[0]));
			command_list_size=listCommands.size();
		}

		//Caches views content
		private class ViewHolder {
			public ImageView command_image;        
			public TextView command_label;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view_holder;

			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.command_row, null);

				view_holder = new ViewHolder();
				view_holder.command_image = (ImageView)convertView.findViewById(R.id.command_image);
				view_holder.command_label = (TextView)convertView.findViewById(R.id.command_label);

				// Only when the app name matches this value is the row arrow tinted an opaque dark
				// grey (51, 51, 51).
				if (getResources().getString(R.string.app_name).equals("GSM-I-do")){
					ImageView command_right_arrow = (ImageView)convertView.findViewById(R.id.command_right_arrow);
					command_right_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
				}
				
				// The holder is kept on the view so a recycled row can skip the findViewById
				// lookups.
				convertView.setTag(view_holder);
			}
			else //View already created and can be reused
				view_holder = (ViewHolder) convertView.getTag();

			Command prev = position > 0 ? getItem(position-1) : null;               
			Command curr = getItem(position);
			Command next = position + 1 < command_list_size ? getItem(position + 1) : null;

			// The flag is false at the first row or where the group number rises. For groups [1,
			// 1, 2], row 2 sees 1 < 2, so the section gap is shown, while row 1 sees 1, not less
			// than 1, so the gap is hidden.
			boolean prev_flag = !(prev==null || prev.groupNumber()<curr.groupNumber());
			// The flag is false at the last row or just before a group number rises; there the
			// thin row separator is hidden so the section gap stands alone.
			boolean next_flag = !(next==null || curr.groupNumber()<next.groupNumber());

			if (!prev_flag)
				convertView.findViewById(R.id.section_separator_empty).setVisibility(View.VISIBLE);
			else
				convertView.findViewById(R.id.section_separator_empty).setVisibility(View.GONE);

			if (!next_flag)
				convertView.findViewById(R.id.row_separator_view).setVisibility(View.GONE);           
			else
				convertView.findViewById(R.id.row_separator_view).setVisibility(View.VISIBLE);

			Utils.setImage(view_holder.command_image, curr.icon().toString());

			view_holder.command_label.setText(curr.text().toString());

			return convertView;
		}
	}
}
