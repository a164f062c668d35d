/*
 * Lets the user fill in the parameters of one device command and then send it by SMS, copy it to
 * the clipboard, save it as a favourite or start a calendar event for it. onCreate resolves the
 * command from the statically selected profile and its device, then builds one input row per
 * parameter. Each row's listener writes its current value into the shared values map under the
 * placeholder key "{index}". CreateCommandString checks that every index has an entry, then
 * substitutes the values into the command text. The actions call it on each click, so the string
 * always reflects the current inputs.
 */
package com.fenmeren.shared.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.database.DBTag;
import com.fenmeren.shared.definitions.AbsDataArray;
import com.fenmeren.shared.definitions.AbsList;
import com.fenmeren.shared.definitions.AbsNodeBase;
import com.fenmeren.shared.definitions.Command;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Parameter;
import com.fenmeren.shared.definitions.ParameterDatetime;
import com.fenmeren.shared.definitions.ParameterPicker;
import com.fenmeren.shared.definitions.ParameterSwitch;
import com.fenmeren.shared.definitions.ParameterText;
import com.fenmeren.shared.definitions.Tag;
import com.fenmeren.shared.main.file_stuff.MBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The command being shown is resolved once in onCreate and kept in the fields below; every
 * listener reads them later.
 */
public class CommandActivity extends AbsActivity {
	public final static String ARG_COMMAND_ID = "command_id_key";

	private Device selected_device;
	private Command selected_command;
	private AbsList<Parameter> parameters;
	private DBProfile selected_profile;
	
	/**
	 * Parameter values keyed by placeholder, e.g. "{0}" for the first parameter. A missing key
	 * means that parameter is not yet set or is invalid, and blocks command creation.
	 */
	HashMap<String, String> values;
	
	/**
	 * Created in onResume and unregistered in onPause, so it only receives sent-SMS broadcasts
	 * while the screen is in the foreground.
	 */
	private BroadcastReceiver smsSentReceiver;
	
	/**
	 * Image taken from a picked tag entry; when set, it replaces the command icon for a new
	 * favourite.
	 */
	private String custom_tag_image;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init
		this.values = new HashMap<String, String>();

		setContentView(R.layout.activity_command);
		
		// Only when the app name resource equals this one value are the row arrows tinted dark
		// grey (RGB 51,51,51).
		if (this.getResources().getString(R.string.app_name).equals("GSM-I-do")) {

		ImageView calendar_row_arrow=(ImageView)findViewById(R.id.calendar_row_arrow);
		ImageView favorite_row_arrow=(ImageView)findViewById(R.id.favorite_row_arrow);
		ImageView clipboard_row_arrow=(ImageView)findViewById(R.id.clipboard_row_arrow);
		ImageView send_sms_row_arrow=(ImageView)findViewById(R.id.send_sms_row_arrow);
			
		calendar_row_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
		favorite_row_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
		clipboard_row_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
		send_sms_row_arrow.setColorFilter(Color.argb(255, 51, 51, 51));
		
		
		
		}
		
		// get data
		String command_uid = getIntent().getExtras().getString(ARG_COMMAND_ID);
		
		// The profile comes from a static field of the list screen rather than from the intent, so
		// that screen must have set it before this one is opened.
		this.selected_profile = ProfileListActivity.selected_profile;
		
		// get command
		if (this.selected_profile != null) {
			// The profile stores the device key, and the command is looked up on that device by
			// the uid from the intent. If either lookup fails, selected_command stays null and no
			// rows or listeners are set up.
			this.selected_device = ProfileListActivity.GLOBAL.devices().get(this.selected_profile.getDevice());
			if (this.selected_device != null)
				this.selected_command = this.selected_device.commands().get(command_uid);
		}
				
		// get parameters
		if (this.selected_command != null) { 

			// init
			this.parameters = selected_command.parameters();
			
			// command image
			ImageView icon = (ImageView)findViewById(R.id.command_image);
			Utils.setImage(icon, this.selected_command.icon().toString());

			// command description
			TextView label = (TextView)findViewById(R.id.command_description_label);
			label.setText(this.selected_command.hint().toString());

			// parameters
			if (this.parameters == null || this.parameters.isEmpty()) {
				TextView parameters_title = (TextView)findViewById(R.id.parameters_title);
				parameters_title.setVisibility(View.GONE);
			} else
				AddParameters();

			// set command listeners
			this.setSendCommandListener();
			this.setCopyToClipboardListener();
			this.setAddToFavoritesListener();
			this.setAddToCalendarListener();
			
			// Focus is requested in a posted Runnable so it runs after the rows just added have
			// been laid out.
			final LinearLayout ll = (LinearLayout)findViewById(R.id.parameters_row);
			if (ll.getChildCount() > 0) {
				ll.post(new Runnable() {
					public void run() {
						ll.getChildAt(0).requestFocus();
					}
				});
			}
		}
	}

	/**
	 * Replaces the standard menu with a custom title bar that shows the command text. INVISIBLE
	 * hides the right button but keeps its space in the layout.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// create title bar
		this.setActionBarCustom(R.layout.text_title_bar);

		// get command label
		if (this.selected_command != null) {
			TextView titlebar_text = (TextView)findViewById(R.id.title);
			titlebar_text.setText(this.selected_command.text().toString());
		}

		// configure right image button
		TextView titlebar_button = (TextView)findViewById(R.id.right_text_titlebar_button);
		titlebar_button.setVisibility(View.INVISIBLE);

		return true;
	}

	// SEND COMMAND LISTENER

	private void setSendCommandListener() {
		View send_sms_row = findViewById(R.id.send_sms_row);
		send_sms_row.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			public void onClick(View v) {
				// Only the SMS path passes the profile's access code into the command. The
				// favourite path uses the no-argument overload.
				String command_string = CreateCommandString(CommandActivity.this.selected_profile.getAccess_code());
				if (command_string != null) {
					final String command = command_string;
				    final AppCompatDialog dialog = new AppCompatDialog(CommandActivity.this);
					dialog.setContentView(R.layout.send_sms_dialog);
					dialog.setTitle(R.string.send_sms_label);
					
					TextView recipient = (TextView)dialog.findViewById(R.id.recipient_content); 
					// The recipient shown is the selected profile's SIM number, the same number
					// sendSms addresses.
					recipient.setText(ProfileListActivity.selected_profile.getSim_number());
					TextView command_text = (TextView)dialog.findViewById(R.id.command_content); 
					command_text.setText(command);
							
					View confirm_button = dialog.findViewById(R.id.send_sms_confirm_button);
					confirm_button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							sendSms(command);
							dialog.dismiss();

						}
					});
					View cancel_button = dialog.findViewById(R.id.cancel_button);
					cancel_button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					// The command's warning is shown on top of the confirm dialog when it is
					// non-empty. Any failure while reading it is swallowed so the send dialog
					// still works.
					try {
						String warn = selected_command.warn().toString();
						if (warn != null && !warn.isEmpty()) {
							MBox.show(CommandActivity.this, getResources().getString(R.string.send_sms_warning_title), warn, R.drawable.mbox_warn);
						}
								
					} catch (Throwable thr) { }
				}
			}
		});
	}

	/**
	 * Opens the messaging app through an ACTION_VIEW "sms:" URI with the body prefilled instead of
	 * sending directly. Its result also arrives in onActivityResult.
	 */
	private void sendSms(String aCommand) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + ProfileListActivity.selected_profile.getSim_number()));
		sendIntent.putExtra("sms_body", aCommand); 
		sendIntent.putExtra("exit_on_sent", true);

		this.startActivityForResult(sendIntent, 0x1234);
		setSendSmsCommand(true);		
	}

	// COPY TO CLIPBOARD LISTENER

	private void setCopyToClipboardListener() {
		View clipboard_row = findViewById(R.id.clipboard_row);
		clipboard_row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String command_string = CreateCommandString(ProfileListActivity.selected_profile.getAccess_code());
				try {
					if (command_string != null) {
						String command = command_string;
						// Below API 11 only the text-package ClipboardManager exists; later
						// versions use ClipData with a plain-text label.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
							clipboard.setText(command);
						}
						else {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
							ClipData clip = ClipData.newPlainText("SMS command", command);
							clipboard.setPrimaryClip(clip);
							
						}

						// Shows the copied command in a dialog so the user can see exactly what
						// was placed on the clipboard.
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(CommandActivity.this);
						dlgAlert.setTitle(R.string.clipboard_label);
						dlgAlert.setMessage(String.format(
								getString(R.string.clipboard_message), command));
						dlgAlert.setPositiveButton(android.R.string.ok, null);
						dlgAlert.show();
					}
				} catch (Throwable thr) {}
			}
		});
	}

	// ADD TO FAVORITES LISTENER

	private void setAddToFavoritesListener() {
		View favorite_row = findViewById(R.id.favorite_row);
		favorite_row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Favourites store the command without an access code; the label and image go to
				// FavoriteActivity along with it.
				String command_string = CreateCommandString();
				if (command_string != null) {
					// go to FavoriteActivity
					Intent new_favorite_intent = new Intent(CommandActivity.this, FavoriteActivity.class);
					new_favorite_intent.putExtra("favorite_command_key", command_string);
					new_favorite_intent.putExtra("favorite_label_key", CommandActivity.this.selected_command.text().toString());
					new_favorite_intent.putExtra("favorite_image_key", custom_tag_image != null && !custom_tag_image.isEmpty() ? custom_tag_image : CommandActivity.this.selected_command.icon().toString());
					startActivity(new_favorite_intent);
					overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
				}
			}
		});
	}
	
	/**
	 * Opens the calendar editor with an event that starts now and lasts one hour (60*60*1000 =
	 * 3,600,000 ms), titled with the command text.
	 */
	private void setAddToCalendarListener() {
		View calendar_row = findViewById(R.id.calendar_row);
		calendar_row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("beginTime", cal.getTimeInMillis());
				intent.putExtra("allDay", false);
				intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000);
				intent.putExtra("title", CommandActivity.this.selected_command.text().toString());
				startActivity(intent);
			}
		});		
	}

	// UTILS

	private void AddParameters() {
		if (this.parameters != null) {
			LayoutInflater inflater = LayoutInflater.from(this);

			int index = -1;
			for (AbsNodeBase parm : this.parameters) {

				String key = String.format("{%d}", ++index);

				String parameter_name_string = parm.text().toString();
				String parameter_description_string = parm.hint().toString();

				// Picker and date/time parameters share the tappable text row. The key is stored
				// as the row's tag, where the dialog callbacks read it back.
				if (parm instanceof ParameterPicker || parm instanceof ParameterDatetime ) {
					final LinearLayout text_row_layout = (LinearLayout)inflater.inflate(R.layout.parameter_text_row, null); 
					text_row_layout.setTag(key);

					TextView title_textview = (TextView)text_row_layout.findViewById(R.id.text_row_title);
					title_textview.setText(parameter_name_string);

					TextView description_textview = (TextView)text_row_layout.findViewById(R.id.text_row_description);
					description_textview.setText(parameter_description_string);

					 this.setSelectedParameterListener(parm, text_row_layout, key);

					final LinearLayout parameters_row = (LinearLayout)findViewById(R.id.parameters_row);
					parameters_row.addView(text_row_layout);
					
					

					if (this.getResources().getString(R.string.app_name).equals("GSM-I-do")) {		
					ImageView text_row_right_arrow=(ImageView)text_row_layout.findViewById(R.id.text_row_right_arrow);
					text_row_right_arrow.setColorFilter(Color.argb(255, 51, 51, 51));	
					}

				} else if (parm instanceof ParameterSwitch) {
					final ParameterSwitch p = (ParameterSwitch)parm; 
					final LinearLayout switch_row_layout = (LinearLayout)inflater.inflate(R.layout.parameter_switch_row, null);

					TextView title_textview = (TextView) switch_row_layout.findViewById(R.id.switch_row_title);
					title_textview.setText(parameter_name_string);

					// A switch stores its value at once, so switch parameters always count as set;
					// later toggles overwrite the same key.
					CompoundButton onoff = (CompoundButton) switch_row_layout.findViewById(R.id.switch_row_checkbox);
					onoff.setChecked(p.state());
					this.values.put(key, onoff.isChecked() ? p.valueOn() : p.valueOff());
					onoff.setTag(key);
					onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							String key = (String)buttonView.getTag();
							CommandActivity.this.values.put(key, isChecked ? p.valueOn() : p.valueOff());
						}
					});

					final LinearLayout parameters_row = (LinearLayout)findViewById(R.id.parameters_row);
					parameters_row.addView(switch_row_layout);

				} else if (parm instanceof ParameterText) {
					ParameterText p = (ParameterText)parm; 
					final LinearLayout edit_text_row_layout = (LinearLayout)inflater.inflate(R.layout.parameter_edit_text_row, null);
					
					final ParameterText.Mode pmode = p.mode();
					
					TextView title_textview = (TextView)edit_text_row_layout.findViewById(R.id.edit_text_row_title);
					title_textview.setText(parameter_name_string);

					EditText edit_text_textfield = (EditText)edit_text_row_layout.findViewById(R.id.edit_text_textfield);
					edit_text_textfield.setHint(parameter_description_string);
					
					// The length filter caps typing at maxLength. The minimum is enforced only by
					// ParameterTextWatcher, which drops the value while the text is too short.
					ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
					filters.add(new InputFilter.LengthFilter(p.maxLength()));
					
					if (pmode == ParameterText.Mode.generic) {
						// setRawInputType changes only the keyboard type and leaves the field's
						// existing display transformation as it is.
						edit_text_textfield.setRawInputType(IT_GENERICTEXT);
					} else if (pmode == ParameterText.Mode.numeric) {
						edit_text_textfield.setInputType(InputType.TYPE_CLASS_NUMBER);
					} else if (pmode == ParameterText.Mode.uppercase) {
						filters.add(new InputFilter.AllCaps());
						edit_text_textfield.setRawInputType(IT_GENERICTEXT);
					} else if (pmode == ParameterText.Mode.phone_people) {
						// The people field gets a "people{i}" tag so onActivityResult can fill it
						// with a picked contact's name.
						edit_text_textfield.setTag("people" + key);
					} else if (pmode == ParameterText.Mode.phone_normal || pmode == ParameterText.Mode.phone_prefix) {
						final boolean isp = (pmode == ParameterText.Mode.phone_prefix);
						
						edit_text_textfield.setTag("phone" + key);
						edit_text_textfield.setInputType(InputType.TYPE_CLASS_PHONE);
						
						// Prefix fields start with the profile prefix and keep the cursor after
						// it. The focus handler posts the move so it runs after the focus change
						// has placed the cursor.
						if (isp) {
							edit_text_textfield.setText(selected_profile.getPrefixOrDefault(this));
							edit_text_textfield.setSelection(edit_text_textfield.length());
							edit_text_textfield.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								public final void onFocusChange(final View v, boolean hasFocus) {
									if (hasFocus) {
										// keep the cursor after the prefix
										v.post(new Runnable() {
											public final void run() {
												EditText et = (EditText)v;
												et.setSelection(et.length());
											}
										});
									}
								}
							});
						}
						
						// The contact button carries the parameter index. On click it focuses the
						// matching "phone{i}" field within the same row and starts the contact
						// picker with that index as the request tag.
						edit_text_row_layout.findViewById(R.id.edit_text_right_image).setTag(index);
						edit_text_row_layout.findViewById(R.id.edit_text_right_image).setVisibility(View.VISIBLE);
						edit_text_row_layout.findViewById(R.id.edit_text_right_image).setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								int pos = (int)v.getTag();
								EditText et = findEditText("phone", pos, (View)v.getParent());
								if (et != null)
									et.requestFocus();
								XPickContact.startRequest(CommandActivity.this, (pmode == ParameterText.Mode.phone_prefix), pos);
							}
						});
					}
					edit_text_textfield.setFilters(filters.toArray(new InputFilter[0]));
					edit_text_textfield.addTextChangedListener(new ParameterTextWatcher(p, key, ((pmode == ParameterText.Mode.phone_prefix))));
					
					final LinearLayout parameters_row = (LinearLayout)findViewById(R.id.parameters_row);
					parameters_row.addView(edit_text_row_layout);

				}
			}
		}
	}

	/**
	 * Dispatches by parameter type. For a customizable picker tag, the profile's stored DBTag
	 * entries for that tag uid are passed along so names and values can be customised.
	 */
	public final void setSelectedParameterListener(AbsNodeBase parameter, final LinearLayout layout, final String key) {
		if (parameter instanceof ParameterDatetime) {
			setSelectedParameterDatetimeListener((ParameterDatetime)parameter, layout);
		}
		if (parameter instanceof ParameterPicker) {
			ParameterPicker pp = (ParameterPicker)parameter;
			Tag tag = pp.tag();
			setSelectedParameterPickerListener(pp, layout, (tag != null && tag.customizable() ? selected_profile.getTags(tag.uid()) : null));
		}
	}
	
	/**
	 * Fixed tags without images use a plain string list of their labels. Customizable or image
	 * tags use TagRowDialogAdapter. The dialog is built once and reused on every tap of the row.
	 */
	public final void setSelectedParameterPickerListener(ParameterPicker parameter, LinearLayout layout, ArrayList<DBTag> db_tags) {
		
		Tag tag = (parameter != null ? parameter.tag() : null);
					
		if (tag != null) {
			ListAdapter dialog_adapter;
			if (!tag.customizable() && tag.image().isNull()) {
				ArrayList<String> names = new ArrayList<String>();
				for (int i = 0; i < tag.count(); i++) {
					names.add(tag.label().toString(i));
				}
				dialog_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names.toArray(new String[0]));
			} else {
				dialog_adapter = new TagRowDialogAdapter(this, tag, db_tags);
			}
			DialogOnClick dialog_click = new DialogOnClick(layout, dialog_adapter, tag, db_tags);		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setAdapter(dialog_adapter, dialog_click);
	
			builder.setTitle(parameter.hint().toString());
			final AlertDialog dialog = builder.create();
	
			layout.setOnClickListener(new View.OnClickListener(){
				public final void onClick(View view) {
					dialog.show();
				}
			});
						
			// A preselected index is applied by calling the click handler directly, so the value
			// is stored and the row text updated without user input.
			if (parameter.selectedIndex() != -1) {
				// simulate click
				dialog_click.onClick(dialog, parameter.selectedIndex());	
			}
		}
	}
	
	public final void setSelectedParameterDatetimeListener(final ParameterDatetime parameter, final LinearLayout layout) {
		layout.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				int resid; 
				// The layout picked depends on the mode. An unknown mode returns without opening a
				// dialog.
				switch (parameter.mode()) {
				case date:
					resid = R.layout.picker_date;
					break;
				case time:
					resid = R.layout.picker_time;
					break;
				case datetime:
					resid = R.layout.picker_datetime;
					break;
				default:
					return;
				}
				
				LayoutInflater inflater = LayoutInflater.from(CommandActivity.this);
				View ad_view = inflater.inflate(resid, null);
				
				String key = (String)layout.getTag();
				
				TimePicker tp = (TimePicker)ad_view.findViewById(R.id.time_picker);
				if (tp != null) {
					tp.setIs24HourView(DateFormat.is24HourFormat(CommandActivity.this));
				}
												
				// If a value was already chosen, it is parsed back and loaded into the pickers.
				// Parse failures are ignored and the pickers keep their defaults.
				if (values.containsKey(key)) {
					try {
						Date parsed_date = parameter.parseDate(values.get(key));
						Calendar cal = Calendar.getInstance();
						cal.setTime(parsed_date);
						
						DatePicker dp = (DatePicker)ad_view.findViewById(R.id.date_picker);
						if (dp != null)
							dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
						
						if (tp != null) {
							tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
							tp.setCurrentMinute(cal.get(Calendar.MINUTE));
						}
					} catch (Throwable e) {}
				}
				
				AlertDialog.Builder build = new AlertDialog.Builder(CommandActivity.this);
				
				build.setTitle(parameter.hint().toString());
				
				build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Fields of a picker absent from the layout stay 0; for example, in
						// time-only mode the calendar gets year, month and day 0 with the chosen
						// hour and minute. The stored value comes from parameter.format, while the
						// row shows a locale-style rendering.
						if (dialog instanceof AlertDialog) {
							DatePicker dp = (DatePicker)((AlertDialog)dialog).findViewById(R.id.date_picker);
							int yy=0, mm=0, dd=0;
							if (dp != null) {
								yy = dp.getYear();
								mm = dp.getMonth();
								dd = dp.getDayOfMonth();
							}
							
							TimePicker tp = (TimePicker)((AlertDialog)dialog).findViewById(R.id.time_picker);
							int HH=0, MM=0;
							if (tp != null) {
								HH = tp.getCurrentHour();
								MM = tp.getCurrentMinute();
							}
							
							GregorianCalendar calendar = new GregorianCalendar(yy, mm, dd, HH, MM);							
							
							String out_string = parameter.format(calendar);
							
							String key = (String)layout.getTag();
							
							values.put(key, out_string);
														
							TextView tv = (TextView)layout.findViewById(R.id.text_row_description);
							if (tv != null) {
								java.text.DateFormat text_format = null;
								// Display format follows the mode: default date style,
								// SimpleDateFormat's default pattern for date and time, short time
								// style.
								switch (parameter.mode()) {
								case date:
									text_format = java.text.DateFormat.getDateInstance();
									break;
								case datetime:
									text_format = new SimpleDateFormat();
									break;
								case time:
									text_format =  java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
									break;
								}
								if (text_format != null) {
									text_format.setCalendar(calendar);
									tv.setText(text_format.format(calendar.getTime()));
								}
							}
						}
					}
				});
				
				AlertDialog dialog = build.create();
				dialog.setView(ad_view);
				dialog.show();
			}
		});
	}

	/**
	 * Handles a picked list entry for a picker row. It stores the tag's value at the chosen index
	 * under the row's key and shows the adapter's item text in the row.
	 */
	private final class DialogOnClick implements DialogInterface.OnClickListener {
		private final View layout;
		private final AbsDataArray pvalue;
		private final AbsDataArray pimage;
		private final Tag tag;
		private final ArrayList<DBTag> db_tags;
		private final ListAdapter adapter;

		public DialogOnClick(View layout, ListAdapter adapter, Tag tag, ArrayList<DBTag> db_tags) {
			this.tag = tag;
			this.layout = layout;
			this.adapter = adapter;
			this.pvalue = tag.value();
			// Images are only tracked for customizable tags.
			this.pimage = (tag != null && tag.customizable() ? tag.image() : null);
			this.db_tags = db_tags;
		}

		public final void onClick(DialogInterface dialog, int which) {
			if (which >= 0) {								
				// Only the tag with uid "C_ACTIVATIONS" records the picked entry's image, which
				// the favourite action then uses instead of the command icon.
				if (pimage != null && "C_ACTIVATIONS".equals(tag.uid())) {
					custom_tag_image = pimage.toString(which);
				}

				String value = pvalue.toString(which);

				// For customizable tags, a stored DBTag with the same value may supply a user
				// name. Depending on customMode that name, as is or in upper or lower case,
				// replaces the raw value; an empty name keeps the raw value.
				if (this.tag != null && this.tag.customizable()) {
					DBTag db_tag = dbtagWithValue(this.db_tags, value);
					if (db_tag != null) {
						String name = db_tag.getName();
						if (name != null && !name.isEmpty()) {
							switch (this.tag.customMode()) {
							case customAsValue:
								value = name;
								break;
							case uppercaseCustomAsValue:
								value = name.toUpperCase();
								break;
							case lowercaseCustomAsValue:
								value = name.toLowerCase();
								break;
							default:
								break;
							}
						}
					}
				}
				
				// save selected parameter
				String key = (String)layout.getTag();
				values.put(key, value);

				if (this.adapter != null) {
					Object item = this.adapter.getItem(which);

					if (item != null) {
						// update ui
						TextView description_textview = (TextView)this.layout.findViewById(R.id.text_row_description);
						description_textview.setText(item.toString());
					}
				}
			}
		}
	}

	/**
	 * Linear search that returns the first entry whose value equals the given one. It returns null
	 * when either argument is null or nothing matches.
	 */
	private static final DBTag dbtagWithValue(ArrayList<DBTag> db_tags, String value) {
		if (db_tags != null && value != null) {
			DBTag tag;
			for (int i = 0; i < db_tags.size(); i ++) {
			    tag = db_tags.get(i);
				if (tag != null && value.equals(tag.getValue()))
					return tag;
			}
		}
		return null;
	}

	
	/**
	 * Builds the command without an access code, as the favourite action needs it.
	 */
	public String CreateCommandString () {
		return this.CreateCommandString(null); 		
	}
			
	@SuppressLint("NewApi")
	public String CreateCommandString(String accessCode) {
		/* Check all parameters fields */
		if (this.parameters != null) {
			// Every parameter index must have a value key. The first missing one shows an error
			// and returns null, and callers then do nothing. Prefix phone fields get their own
			// message, since a prefix-only or invalid number counts as missing.
			for (int i = 0; i < parameters.size(); i++) {
				if (!this.values.containsKey(String.format("{%d}", i))) {
					AbsNodeBase p = parameters.get(i);
					
					p = (p instanceof ParameterText ? (ParameterText)p : null);

					// show error: all parameters fields must be set
					AlertDialog.Builder dlgAlert 	= new AlertDialog.Builder(CommandActivity.this);
					dlgAlert.setTitle(R.string.error_empty_fields_title);
					if (p != null && ((ParameterText)p).mode() == ParameterText.Mode.phone_prefix) {
						dlgAlert.setMessage(R.string.error_prefix_parameters_fields);
					} else {
						dlgAlert.setMessage(R.string.error_empty_parameters_fields);
					}
					dlgAlert.setPositiveButton(android.R.string.ok, null);
					dlgAlert.create().show();

					return null;
				}
			}
		}

		String command_string = this.selected_command.applyAccessCode(accessCode);

		if (command_string != null) {
			/* Monostable output commands: the duration parameters are
			 * combined into a single value (seconds for wired, minutes for wireless).
			 * */
			
			//Check if it is the "Attivazione uscita filare mono-stabile" command
			if(this.selected_command.text().toString().equals("Attivazione uscita filare mono-stabile") || this.selected_command.text().toString().equals("Monostable wired output activation")){
				int hours = 0;
				int minutes = 0;
				int seconds = 1;
				int index = 0;
				String Key_Comando = "";
				
				/* Scan parameters */
				for (Map.Entry<String, String> kv : values.entrySet()) { 
					
					// Keys are routed by the digit they contain: "{0}" is replaced as usual, and
					// "{1}", "{2}" and "{3}" give hours, minutes and seconds. Seconds starts at 1
					// and stays so when no seconds entry exists.
					if(kv.getKey().contains("0")){
						
						// Command string
						String value = kv.getValue();
						if (value == null) value = "";
						command_string = command_string.replace(kv.getKey(), value);	
						
					} else if (kv.getKey().contains("1")){
						
						Key_Comando = kv.getKey();
						
						//hours
						String ore = kv.getValue();
						if (ore == null) hours = 0;
						else hours = Integer.parseInt(ore);
						
					} else if (kv.getKey().contains("2")){
						
						// Minutes
						String minuti = kv.getValue();
						if (minuti == null) minutes = 0;
						else minutes = Integer.parseInt(minuti);
						
					} else if (kv.getKey().contains("3")){
						
						// seconds
						String secondi = kv.getValue();
						if (secondi == null) seconds = 1;
						else seconds = Integer.parseInt(secondi);
						
					}
										
					index++;
					
					// After the last map entry, the total is computed. For example, 1 h, 30 min
					// and 15 s give 15 + 3600 + 1800 = 5415; exactly 24 hours gives 86400 and
					// ignores minutes and seconds.
					if(index == values.size()){
						
						if(hours == 24){
							seconds = hours * 60 * 60;
						} else {
							seconds += hours * 60 * 60 + minutes * 60;
						}
						
						command_string = command_string.replace(Key_Comando, String.valueOf(seconds));
					}
				}
			} else if(this.selected_command.text().toString().equals("Attivazione uscita radio mono-stabile") || this.selected_command.text().toString().equals("Monostable wireless output activation")){
				int hours = 0;
				int minutes = 1;
				int index = 0;
				String Key_Comando = "";
				
				for (Map.Entry<String, String> kv : values.entrySet()) { 
					
					if(kv.getKey().contains("0")){
						// Command string
						String value = kv.getValue();
						if (value == null) value = "";
						command_string = command_string.replace(kv.getKey(), value);	
					} else if (kv.getKey().contains("1")){
						Key_Comando = kv.getKey();

						
						String ore = kv.getValue();
						if (ore == null) hours = 0;
						else hours = Integer.parseInt(ore);
					} else if (kv.getKey().contains("2")){
						
						String minuti = kv.getValue();
						if (minuti == null) minutes = 0;
						else minutes = Integer.parseInt(minuti);
					}
					
					index++;
					
					if(index == values.size()){
						
						if(hours == 48){
							minutes = hours * 60;
						} else {
							minutes += hours * 60;
						}
						
						command_string = command_string.replace(Key_Comando, String.valueOf(minutes));

					}
				}
			} else {
				/* Scan parameters */
				for (Map.Entry<String, String> kv : values.entrySet()) { 
					/* Command string */
					String value = kv.getValue();
					if (value == null) value = "";
					command_string = command_string.replace(kv.getKey(), value);
				}
			}
		}

		/* Command string */
		command_string = command_string.replace("OUTPUT", getResources().getString(R.string.output));

		return command_string;
	}
	
	
	
	
	
	/**
	 * Every activity result, the SMS one included, goes to XPickContact.endRequest with the
	 * profile prefix. Only a non-empty result updates fields: the number goes to "phone{tag}" and
	 * the name to "people{tag+1}", the parameter right after the phone field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String prefix = selected_profile.getPrefixOrDefault(this);
		XPickContact.Result ret = XPickContact.endRequest(this, requestCode, resultCode, data, prefix);
		if (ret != null && ! ret.isNull()) {
			if (ret.number != null) {
				EditText text = findEditText("phone", ret.tag);
				if (text != null) {
					text.setText(ret.number);
				}
			}
			if (ret.people != null) {
				EditText text = findEditText("people", ret.tag + 1);
				if (text != null) {
					text.setText(ret.people);
				}
			}
		}
    }
	
	@Override  
    public void onResume() {  
        super.onResume(); 
        // The result code of the broadcast decides the toast: RESULT_OK reports success and any
        // other code reports failure.
        smsSentReceiver = new BroadcastReceiver() {  
            @Override
            public void onReceive(Context context, Intent intent) {  
                switch (getResultCode())  {
                case Activity.RESULT_OK:
                    Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT).show();
                    break;  
                default:
                	Toast.makeText(getBaseContext(), R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
                	break;
                }
            }
        };
        registerReceiver(smsSentReceiver, new IntentFilter( getString(R.string.sms_sent_confirm)));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // animation
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    
    @Override
    protected void onPause() {
        super.onPause();
        // Unregister when out of focus 
        synchronized(this) {
        	if(smsSentReceiver != null) {
        		unregisterReceiver(smsSentReceiver);
        	}
        }
    }

	/**
	 * Input type for generic and uppercase text: text class with the visible-password variation
	 * and sentence capitalisation.
	 */
	private static final int IT_GENERICTEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
	
	/**
	 * Keeps a text parameter's entry in values in step with its field. The trimmed text is stored
	 * only when its length is within minLength..maxLength, and otherwise the key is removed so
	 * command creation is blocked.
	 */
	private final class ParameterTextWatcher implements TextWatcher {
		private final String key;
		private final int min, max;
		private final boolean isp;
		public ParameterTextWatcher(ParameterText parameterText, String keyString, boolean checkPrefix) {
			this.key = keyString;
			this.isp = checkPrefix;
			this.min = parameterText.minLength();
			this.max = parameterText.maxLength();
		}
		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public final void afterTextChanged(Editable e) {
			String s = e.toString().trim();
			int len = s.length();
			if (isp) {
				// Prefix phone fields also need DBProfile.isValidNumber to accept the trimmed text
				// before it is stored.
				if (len >= min && len <= max && DBProfile.isValidNumber(s)) {
					values.put(this.key, s);
				} else {
					values.remove(this.key);
				}
				
			} else {
				if (len < min || len > max) {
					values.remove(this.key);
				} else {
					values.put(this.key, s);
				}
			}
		}
	}
	
	private final EditText findEditText(String key, int index) {
        return findEditText(key, index, findViewById(android.R.id.content));
	}
	
	/**
	 * Finds a field by the tag built as key plus "{index}", e.g. "phone{2}", searching below the
	 * given root. Returns null if nothing is found or the match is not an EditText.
	 */
	private static final EditText findEditText(String key, int index, View root) {
		if (root != null) {
			String tag = String.format("%s{%d}", key, index);
			View text = root.findViewWithTag(tag);
			if (text instanceof EditText) {
				return (EditText)text;
			}
		}
		return null;
	}
}
