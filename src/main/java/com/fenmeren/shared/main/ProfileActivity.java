/*
 * Edits or creates a profile: a name, SIM number, access code, optional prefix, one chosen device
 * and that device's tag selections. onCreate builds all_tags, an in-memory map from each device
 * uid to a TagMap, and fills the fields and saved tag choices when
 * ProfileListActivity.selected_profile is set. It then replays a click on the chosen device row.
 * Device clicks swap the tag list and the field rules, and point the static selected_tags at that
 * device's TagMap. Tag clicks open TagActivity. Saving validates the fields, then inserts a new
 * profile with favourites and tags, or rewrites the existing one, and finishes.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.database.DBTag;
import com.fenmeren.shared.definitions.AbsList;
import com.fenmeren.shared.definitions.AbsNodeBase;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Favorite;
import com.fenmeren.shared.definitions.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ProfileActivity extends AbsActivity
		implements android.widget.AdapterView.OnItemClickListener
{
	/**
	 * Maps the index of a tag value, as returned by Tag.indexOf, to the DBTag chosen for that
	 * value.
	 */
	public static final class TagSparse extends SparseArray<DBTag>
	{

	}

	/**
	 * Maps a tag uid to its TagSparse, for one device.
	 */
	public static final class TagMap extends HashMap<String, TagSparse>
	{
		private static final long serialVersionUID = -1396004459277080809L;
	}


	/**
	 * Every device gets an entry with an empty TagSparse per tag, so switching devices keeps each
	 * device's selections in memory until save.
	 */
	HashMap<String, TagMap> all_tags;															// device uid -> tag map
	BroadcastReceiver		smsSentReceiver;

	/**
	 * Points at the selected device's entry in all_tags, or null when no device is selected; it is
	 * cleared when the screen finishes or is destroyed.
	 */
	public static TagMap	selected_tags;

	//
	//	views
	//
	private ImageView		lock_image;
	private ListView		list_devices;
	private ListView		list_tags;

	private DeviceAdapter	adapter_devices;
	private TagAdapter		adapter_tags;
	private AbsList<Device> devices;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		lock_image = (ImageView) findViewById(R.id.lock_image);

		// Without GLOBAL, devices stays null: the device list is empty and no tags are built.
		if (ProfileListActivity.GLOBAL != null)
		{
			devices = ProfileListActivity.GLOBAL.devices();
		}

		list_tags = (ListView) findViewById(R.id.list_tags);
		list_tags.setOnItemClickListener(this);

		// lock_image is passed only so the adapter can take its layout width and height for sizing
		// row icons.
		adapter_devices = new DeviceAdapter(this, devices, lock_image);
		list_devices = (ListView) findViewById(R.id.list_devices);
		list_devices.setOnItemClickListener(this);
		list_devices.setAdapter(adapter_devices);

		all_tags = new HashMap<String, TagMap>();
		if (devices != null)
			for (Device dev : devices)
			{
				if (dev != null)
				{
					TagMap tag_map = new TagMap();
					all_tags.put(dev.uid(), tag_map);
					for (Tag tag : dev.tags(true))
					{
						if (tag != null)
							tag_map.put(tag.uid(), new TagSparse());
					}
				}
			}

		OpenContactsButtonListener();

		OpenSentSmsLogButtonListener();

		// A new profile defaults to the first loaded device, and the sent-SMS button is only shown
		// when editing.
		if (ProfileListActivity.selected_profile == null)
		{
			selected_device = devices != null && !devices.isEmpty() ? devices.get(0) : null;
			selected_deviceid = selected_device == null ? null : selected_device.uid();

			findViewById(R.id.sent_sms).setVisibility(View.GONE);
		}
		else
		{
			EditText name_textfield = (EditText) findViewById(R.id.new_profile_name_textfield);
			name_textfield.setText(ProfileListActivity.selected_profile.getName());

			EditText sim_number_textfield = (EditText) findViewById(R.id.sim_number_textfield);
			sim_number_textfield.setText(ProfileListActivity.selected_profile.getSim_number());

			EditText code_textfield = (EditText) findViewById(R.id.code_textfield);
			code_textfield.setText(ProfileListActivity.selected_profile.getAccess_code());

			EditText prefix_textfield = (EditText) findViewById(R.id.prefix_textfield);
			prefix_textfield.setText(ProfileListActivity.selected_profile.getPrefix());

			selected_deviceid = ProfileListActivity.selected_profile.getDevice();
			// Looks the saved device up by uid; if it is not loaded, selected_device is null while
			// selected_deviceid keeps the saved uid.
			selected_device = devices == null ? null : devices.get(selected_deviceid);

			if (selected_device != null)
			{
				TagMap tag_map = all_tags.get(selected_device.uid());

				for (Tag tag : selected_device.tags(true))
				{
					if (tag != null)
					{
						TagSparse tag_sparse = tag_map.get(tag.uid());
						if (tag_sparse != null)
						{
							ArrayList<DBTag> list = ProfileListActivity.selected_profile.getTags(tag.uid());

							if (list != null)
								for (DBTag db_tag : list)
								{
									if (db_tag != null)
									{
										// Each saved DBTag is restored under the index of its
										// value; a value the tag no longer has (index -1) is
										// dropped, and since saving deletes and rewrites tags, it
										// is lost on save.
										int index = tag.indexOf(db_tag.getValue());
										// Two saved DBTags with the same value share an index, and
										// the later one replaces the earlier.
										if (index >= 0)
											tag_sparse.append(index, db_tag);
									}

								}
						}
					}
				}
			}

			findViewById(R.id.sent_sms).setVisibility(View.VISIBLE);
		}

		// Replays the device click so the prefix row, tag list and code length filter match the
		// chosen device; a null view is fine because the device branch never reads it.
		if (devices != null && selected_device != null)
		{
			int index = devices.indexOf(selected_device);

			onItemClick(list_devices, null, index, 0);
			list_devices.setItemChecked(index, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		setActionBarCustom(R.layout.text_title_bar);

		if (ProfileListActivity.selected_profile == null)
		{
			((TextView) findViewById(R.id.title)).setText(R.string.new_profile_title);
		}
		else
		{
			((TextView) findViewById(R.id.title)).setText(R.string.edit_profile_title);
		}

		((TextView) findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_save);

		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveButtonClicked();
			}
		});
		return true;
	}

	private static final class DeviceAdapter extends AbsAdapter<Device>
	{
		public DeviceAdapter(Context context, AbsList<Device> listDevice, View w)
		{
			super(context, listDevice, new Device[0], w);
		}

		public DeviceAdapter(Context context, AbsList<Device> listDevice, int w, int h)
		{
			super(context, listDevice, new Device[0], w, h);
		}
	}

	private static final class TagAdapter extends AbsAdapter<Tag>
	{
		public TagAdapter(Context context, AbsList<Tag> listTag, View w)
		{
			super(context, listTag, new Tag[0], w);
		}

		public TagAdapter(Context context, AbsList<Tag> listTag, int w, int h)
		{
			super(context, listTag, new Tag[0], w, h);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			// The cast holds because rows use simple_list_item_single_choice; the radio check mark
			// is replaced by a disclosure indicator.
			CheckedTextView tv = (CheckedTextView) super.getView(position, convertView, parent);

			tv.setCheckMarkDrawable(R.drawable.disclosure_indicator_yellow);

			return tv;
		}
	}

	/**
	 * Space in dp between a row's icon and its text, converted to pixels in getView.
	 */
	private static final float	LISTITEM_DRAWABLE_PADDING	= 8f;
	private abstract static class AbsAdapter<T extends AbsNodeBase> extends ArrayAdapter<T>
	{
		private final int w, h;
		public AbsAdapter(Context context, AbsList<T> list, T[] empty, View w)
		{
			// A null list gives an adapter over the empty array; the empty array also fixes the
			// element type for toArray.
			super(context, android.R.layout.simple_list_item_single_choice, list != null ? list.toArray(empty) : empty);
			// Layout sizes can be negative constants such as MATCH_PARENT; getView's positive
			// check then falls back to intrinsic icon bounds.
			int sw = 0, sh = 0;
			if (w != null)
			{
				ViewGroup.LayoutParams lp = w.getLayoutParams();
				if (lp != null)
				{
					sw = lp.width;
					sh = lp.height;
				}
			}
			this.w = sw;
			this.h = sh;

		}

		public AbsAdapter(Context context, AbsList<T> list, T[] empty, int w, int h)
		{
			super(context, android.R.layout.simple_list_item_single_choice, list != null ? list.toArray(empty) : empty);
			this.w = w;
			this.h = h;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			float px = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					LISTITEM_DRAWABLE_PADDING,
					getContext().getResources().getDisplayMetrics());
			TextView tv = (TextView) super.getView(position, convertView, parent);

			tv.setCompoundDrawablePadding(Math.round(px));
			tv.setTypeface(null, Typeface.BOLD);

			T hinst = getItem(position);
			try
			{
				if (hinst != null)
				{
					// The uid stored as the row's tag is read back by onItemClick to pass the tag
					// uid to TagActivity.
					tv.setTag(hinst.uid());

					int image_id = Utils.imageId(getContext(), hinst.icon().toString());
					if (this.w > 0 && this.h > 0)
					{
						Drawable dst = getContext().getResources().getDrawable(image_id);
						// Scales the icon to width w while keeping its aspect ratio, so h only
						// selects this branch: a 40x20 icon with w=30 gives ratio 0.5, dh=15 and
						// bounds 30x15.
						float ratio = (float) dst.getIntrinsicHeight() / dst.getIntrinsicWidth();
						int dh = Math.round(this.w * ratio);
						dst.setBounds(0, 0, this.w, dh);
						tv.setCompoundDrawables(dst, null, null, null);
					}
					else
						tv.setCompoundDrawablesWithIntrinsicBounds(image_id, 0, 0, 0);
				}
			}
			catch (Throwable e)
			{
				// row is shown without its icon
			}
			return tv;
		}

	}

	/**
	 * In edit mode the id can be set while the device is null, when the saved device is not among
	 * those loaded.
	 */
	private Device	selected_device;
	private String	selected_deviceid;

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

		if (parent == list_devices)
		{
			selected_device = devices == null ? null : devices.get(position);
			selected_deviceid = selected_device == null ? null : selected_device.uid();

			// A null id looks up the null key and yields null.
			selected_tags = all_tags.get(selected_deviceid);

			if (selected_device != null)
			{
				TextView tv = (TextView) findViewById(R.id.prefix_textfield);
				// The default prefix fills only an empty field, so switching devices never
				// overwrites a typed or saved prefix.
				if (tv != null && tv.getText().toString().trim().isEmpty())
					tv.setText(DBProfile.getDefaultPrefix(this));

				findViewById(R.id.phone_prefix).setVisibility(selected_device.needPrefix() ? View.VISIBLE : View.GONE);
				findViewById(R.id.row_separator_2bis).setVisibility(
						selected_device.needPrefix() ? View.VISIBLE : View.GONE);

				AbsList<Tag> tags = selected_device.tags(true);

				findViewById(R.id.set_tags_section).setVisibility(tags.isEmpty() ? View.GONE : View.VISIBLE);

				// With no tags the section is hidden and the list gets a null adapter.
				adapter_tags = tags.isEmpty() ? null : new TagAdapter(this, tags, lock_image);
				list_tags.setAdapter(adapter_tags);

				EditText code = (EditText) findViewById(R.id.code_textfield);
				if (code != null)
					code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(selected_device.codeLength()) });
			}
		}

		else if (parent == list_tags)
		{
			Intent intent = new Intent(this, TagActivity.class);
			intent.putExtra("device-uid", selected_deviceid);
			// The view's tag is the uid set in AbsAdapter.getView.
			intent.putExtra("tag-uid", (String) view.getTag());
			startActivity(intent);

			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}

	};

	public void OpenContactsButtonListener()
	{
		findViewById(R.id.add_number_image).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				// The picked contact is delivered to onActivityResult.
				XPickContact.startRequest(ProfileActivity.this, false, 0);
			}
		});

	}

	private void OpenSentSmsLogButtonListener()
	{
		findViewById(R.id.sent_sms).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				// Uses the number currently in the field, which may differ from the saved one.
				smsIntent.setData(Uri.parse("sms:"
						+ ((TextView) findViewById(R.id.sim_number_textfield)).getText().toString()));
				startActivity(smsIntent);
			}
		});

	}

	@Override
	public void onBackPressed()
	{
		// Yes runs the normal save, which finishes only if validation passes; Cancel just closes
		// the dialog; No discards changes and finishes.
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ProfileActivity.this);
		dlgAlert.setTitle(R.string.save_changes_warning_title);
		dlgAlert.setMessage(R.string.save_changes_message);
		dlgAlert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				saveButtonClicked();
			}
		}).setNeutralButton(R.string.button_cancel, null)
				.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						finish();
						ProfileActivity.super.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);

					}
				});

		AlertDialog dialog = dlgAlert.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// endRequest checks whether the result belongs to the contact request; a null result or
		// number leaves the field as is.
		XPickContact.Result ret = XPickContact.endRequest(this, requestCode, resultCode, data, null);
		if (ret != null && ret.number != null)
			((EditText) findViewById(R.id.sim_number_textfield)).setText(ret.number);
	}

	/**
	 * Writes only the selected device's selections with the given profile id; selections made for
	 * other devices stay unsaved. When editing, the caller deletes the old tags first.
	 */
	public void saveTagsIntoDB(int id_profile)
	{
		if (selected_deviceid != null)
		{
			TagMap map = all_tags.get(selected_deviceid);
			if (map != null)
				for (TagSparse sparse : map.values())
				{
					if (sparse != null)
						for (int i = 0; i < sparse.size(); i++)
						{
							DBTag db_tag = sparse.valueAt(i);
							if (db_tag != null)
							{
								db_tag.setId_profile(id_profile);
								db_tag.SaveTag();
							}
						}
				}
		}
	}

	public void saveFavsIntoDB(int id_profile)
	{
		if (selected_device != null)
		{
			// Gives each non-null favourite its order position 0, 1, 2 in list order.
			int index = 0;
			for (Favorite fav : selected_device.favorites())
			{
				if (fav != null)
				{
					String name = fav.text().toString();
					String icon = fav.icon().toString();
					String cmd = fav.commandString();

					// A favourite without a command is stored with an empty string.
					if (cmd == null)
						cmd = "";

					DBFavorite db_fav = new DBFavorite(name, icon, cmd, index++, new Date(), false, id_profile);
					db_fav.SaveFavorite();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A fresh receiver is registered on each resume and unregistered in onPause, so at most
		// one is registered at a time.
		smsSentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The result code is the one set by the broadcast's sender; any code other than
				// RESULT_OK shows the failure message.
				switch (getResultCode())
				{
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					Toast.makeText(getBaseContext(), R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
					break;

				}
			}
		};
		registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// A pause that is not finishing, such as while TagActivity is on top, keeps selected_tags
		// pointing at the current map.
		if (this.isFinishing())
			selected_tags = null;

		synchronized (this)
		{
			if (smsSentReceiver != null)
				unregisterReceiver(smsSentReceiver);
		}
	}

	@Override
	protected void onDestroy()
	{
		selected_tags = null;
		super.onDestroy();
	}

	public void saveButtonClicked()
	{
		String new_profile_name = ((EditText) findViewById(R.id.new_profile_name_textfield)).getText().toString();
		String sim_number = ((EditText) findViewById(R.id.sim_number_textfield)).getText().toString();
		String code = ((EditText) findViewById(R.id.code_textfield)).getText().toString();
		String prefix = null;

		// selected_device is null when the profile's device is not among the loaded ones. The
		// prefix is only read and validated for devices that need one, and otherwise stays null.
		if (selected_device != null && selected_device.needPrefix())
			prefix = ((EditText) findViewById(R.id.prefix_textfield)).getText().toString();

		// Checks run in order: empty fields, then code length, then prefix format. The first
		// failure shows a dialog and nothing is saved.
		if (new_profile_name.equals("") || sim_number.equals("") || code.equals("")
				|| (prefix != null && prefix.isEmpty()))
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ProfileActivity.this);
			dlgAlert.setMessage(R.string.error_empty_fields);
			dlgAlert.setTitle(R.string.error_empty_fields_title);
			dlgAlert.setPositiveButton(android.R.string.ok, null);
			AlertDialog dialog = dlgAlert.create();
			dialog.show();
		}
		else if (selected_device != null && code.length() > selected_device.codeLength())
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ProfileActivity.this);
			String format = getResources().getString(R.string.error_code_length);
			dlgAlert.setMessage(String.format(format, selected_device.codeLength()));
			dlgAlert.setTitle(R.string.error_empty_fields_title);
			dlgAlert.setPositiveButton(android.R.string.ok, null);
			AlertDialog dialog = dlgAlert.create();
			dialog.show();

		}
		else if (prefix != null && !DBProfile.isValidPrefix(prefix))
		{
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ProfileActivity.this);
			dlgAlert.setMessage(R.string.error_wrong_prefix);
			dlgAlert.setTitle(R.string.error_empty_fields_title);
			dlgAlert.setPositiveButton(android.R.string.ok, null);
			AlertDialog dialog = dlgAlert.create();
			dialog.show();
		}
		else
		{
			if (ProfileListActivity.selected_profile == null)
			{
				DBProfile profile;

				// A new profile is placed after all existing ones: with 3 profiles it gets
				// position 3.
				int position = (int) ProfileListActivity.DATABASE_HANDLER.countProfiles();

				Date timestamp = new Date();
				profile = new DBProfile(new_profile_name, sim_number, code, selected_deviceid, position, timestamp, prefix);
				int id_profile = (int) profile.SaveProfile();

				saveFavsIntoDB(id_profile);
				saveTagsIntoDB(id_profile);
			}
			else
			{
				// Favourites are rebuilt from the device's defaults only when the device changed,
				// so favourites of an unchanged device are kept.
				if (!selected_deviceid.equals(ProfileListActivity.selected_profile.getDevice()))
				{
					ProfileListActivity.selected_profile.deleteFavourites();
					saveFavsIntoDB(ProfileListActivity.selected_profile.getId());
				}

				// Old tags are deleted before the current selections are written, so values
				// cleared on this screen do not remain.
				ProfileListActivity.selected_profile.deleteTags();
				saveTagsIntoDB(ProfileListActivity.selected_profile.getId());

				// The setters change the in-memory profile, and updateProfile then persists all of
				// it.
				ProfileListActivity.selected_profile.setDevice(selected_deviceid);
				ProfileListActivity.selected_profile.setName(new_profile_name);
				ProfileListActivity.selected_profile.setSim_number(sim_number);
				ProfileListActivity.selected_profile.setAccess_code(code);
				ProfileListActivity.selected_profile.setPrefix(prefix);
				ProfileListActivity.selected_profile.updateProfile();
			}

			// Reached only after a successful save; the dialogs above leave the screen open.
			finish();
			super.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
		}
	}

}
