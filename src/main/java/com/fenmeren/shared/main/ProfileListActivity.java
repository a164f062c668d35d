package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.database.DatabaseHandler;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.definitions.Global;
import com.fenmeren.shared.main.file_stuff.ActivityFileBrowser;
import com.fenmeren.shared.main.file_stuff.ActivityFilePicker;
import com.fenmeren.shared.main.file_stuff.MBox;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the saved profiles and switches between normal, edit, delete and reorder modes, with only
 * one of these modes expected to be active at a time.
 */
@SuppressWarnings("deprecation")
public class ProfileListActivity
	extends AbsActivity
	implements View.OnLongClickListener, View.OnCreateContextMenuListener
{
	ProfileAdapter adapter;
	ArrayList<DBProfile> list_profiles;
	RecyclerView profile_list_view;
	RecyclerViewDragDropManager list_drag;
	/**
	 * Passed to ProfileActivity and other screens through this static field. It is null when a new
	 * profile is being created.
	 */
	public static DBProfile selected_profile = null;
	public static DatabaseHandler DATABASE_HANDLER;
	ActionBar action_bar;
	private SharedPreferences preferences;

	// SMS stuff
	BroadcastReceiver smsSentReceiver;

	public static Global GLOBAL = null;

	public static final String ARG_EXIT = "exit-command-argument";

	/**
	 * Loads the definitions once per process unless forced. On failure it returns false and shows
	 * a dialog that finishes the activity, so callers must not assume GLOBAL is set.
	 */
	private static final synchronized boolean loadGlobalDefinition(
		final Activity context,
		final boolean forced)
	{
		if(forced || (GLOBAL == null))
		{
			try
			{
				GLOBAL = Global.loadXML(context, R.xml.definitions);

				// Only the devices listed in the available_devices resource are kept, so one
				// definitions file can serve several app builds.
				GLOBAL.filterAvailableDevices(context.getResources().getStringArray(R.array.available_devices));
			}//try
			catch(final Throwable throwable)
			{
				// The dialog is posted to the UI thread because this static method may be called
				// from a worker thread.
				context.runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						MBox.show(
							context,
							"Critical error",
							throwable.getMessage(),
							R.drawable.mbox_error,
							new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(
									final DialogInterface dialog,
									final int which)
								{
									context.finish();
								}//onClick
							});//MBox.show
					}//run
				});//runOnUiThread

				return false;
			}//catch
		}//if

		return true;
	}//loadGlobalDefinition

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Load the definitions, unless already loaded.
		loadGlobalDefinition(this, false);

		//Attach the layout.
		setContentView(R.layout.activity_profile_list);

		//Instantiate the database handler.
		DATABASE_HANDLER = new DatabaseHandler(getApplicationContext());

		//Set up list stuff.
		list_drag = new RecyclerViewDragDropManager();
		// Drags never start on their own. setReordering is the only thing that turns on
		// move-initiated drags, and only while reorder mode is active.
		list_drag.setInitiateOnLongPress(false);
		list_drag.setInitiateOnTouch(false);
		list_drag.setInitiateOnMove(false);

		//Retrieve profiles from database.
		list_profiles = DATABASE_HANDLER.getAllProfiles();

		//Set up the adaptor.
		adapter = new ProfileAdapter(
			list_drag,
			GLOBAL,
			list_profiles,
			ProfileItemClick);//new

		//Setup the list view.
		profile_list_view = (RecyclerView) findViewById(R.id.profile_list_view);
		// The wrapped adapter has to be set before attachRecyclerView, or the drag manager has
		// nothing to intercept.
		profile_list_view.setAdapter(list_drag.createWrappedAdapter(adapter));
		profile_list_view.setLayoutManager(new LinearLayoutManager(this));
		profile_list_view.setHasFixedSize(true);

		list_drag.attachRecyclerView(profile_list_view);

	}//onCreate

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu)
	{
		// The buttons live in the custom action bar layout, so they can only be looked up after it
		// has been inflated here. Before that, findViewById returns null for them.
		setActionBarCustom(R.layout.image_title_bar);

		//Get references to each button.
		final ImageButton info_button = (ImageButton) findViewById(R.id.info_button);
		final ImageButton plus_button = (ImageButton) findViewById(R.id.plus_button);
		final ImageButton menu_button = (ImageButton) findViewById(R.id.menu_button);
		final TextView done_button = (TextView) findViewById(R.id.right_text_button);

		//Hide the info button if this is a GSM-I-do app!
		if(this.getResources().getString(R.string.app_name).equals("GSM-I-do"))
		{
			Log.d("DEBUG", "GSM-I-do App Version");
			info_button.setVisibility(ImageButton.INVISIBLE);
			final ImageView centre_image = (ImageView) findViewById(R.id.centre_image);
			centre_image.setVisibility(ImageView.INVISIBLE);
		}

		plus_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selected_profile = null;
				final Intent new_profile_intent = new Intent(ProfileListActivity.this, ProfileActivity.class);
				startActivity(new_profile_intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}//onClick
		});//setOnClickListener

		//Set up the behaviour of the drop down menu.

		menu_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				//Define the builder here...
				final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileListActivity.this);

				//We now need to setup the OptionDialog properly

				final ArrayList<String> menuItems = new ArrayList<String>();

				//Let's make sure we show the right options!
				//Load
				menuItems.add(getString(R.string.option_load));
				//Save
				menuItems.add(getString(R.string.option_save));
				//Cancel
				menuItems.add(getString(R.string.option_canc));

				// Which entries are present changes the indexes used by the click switch below.
				// Load, save and cancel are always 0 to 2, and the mode entries follow at 3 to 5
				// only when there are profiles.
				if(!list_profiles.isEmpty())
				{
					//Add to the list the Edit, Delete and Reorder options.
					//Edit
					menuItems.add(getString(R.string.option_edit));
					//Delete
					menuItems.add(getString(R.string.option_delete));

					//Reorder <-- only if there are more than one profiles in place.
					if(list_profiles.size() >= 2)
					{
						menuItems.add(getString(R.string.option_reorder));
					}//if
				}//if (list_profiles.isEmpty())

				builder
					.setTitle(R.string.options_menu_title)
					.setItems(
						menuItems.toArray(new String[0]),
						new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int which)
							{
								switch(which)
								{
									case 0:
									{
										ActivityFileBrowser
											.launchActivity(ProfileListActivity.this, true);
									}
									break;

									case 1:
									{
										ActivityFileBrowser
											.launchActivity(ProfileListActivity.this, false);
									}
									break;

									case 2:
									{
										ActivityFileBrowser
											.launchActivity(ProfileListActivity.this, null);
									}
									break;

									case 3:
									{
										adapter.setEditing(true);
										adapter.notifyDataSetChanged();
									}
									break;

									case 4:
									{
										adapter.setDeleting(true);
										adapter.notifyDataSetChanged();
									}
									break;

									case 5:
									{
										adapter.setReordering(true);
										adapter.notifyDataSetChanged();
									}
									break;
								}//switch

								// For the modes (index 3 and above), the mode buttons are swapped
								// for Done.
								if(which >= 3)
								{
									done_button.setVisibility(TextView.VISIBLE);
									plus_button.setVisibility(ImageButton.INVISIBLE);
									menu_button.setVisibility(ImageButton.INVISIBLE);
									info_button.setVisibility(ImageButton.INVISIBLE);
								}//if
							}//onClick
						});//setItems

				builder
					.create()
					.show();
			}//onClick
		});//setOnClickListener

		//What to do when the user clicks on the done button.
		done_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doneButtonTouched();
			}//onClick
		});//setOnClickListener

		info_button.setLongClickable(true);
		info_button.setOnLongClickListener(this);
		menu_button.setOnLongClickListener(this);
		info_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Intent info_intent = new Intent(ProfileListActivity.this, InfoActivity.class);
				startActivity(info_intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}//onClick
		});//setOnClickListener

		return true;
	}//onCreateOptionsMenu

	@Override
	public final void onResume()
	{
		super.onResume();

		//Every time we access this activity we reload the list
		//in case some other activity has changed anything.

		//Refresh both the structure
		//and the GUI.

		list_profiles.clear();
		// The list is refilled in place because the adapter holds this same list object. Assigning
		// a new list would leave the adapter showing stale rows.
		list_profiles.addAll(DATABASE_HANDLER.getAllProfiles());

		adapter.notifyDataSetChanged();

		//Check whether we should display the
		//arrows next to each profile.

		doneButtonTouched();

		//There we check whether we should display the
		//"Press + to add a new profile" hint.
		if(list_profiles.isEmpty())
		{
			((TextView) findViewById(R.id.add_new_profile_hint)).setVisibility(TextView.VISIBLE);
		}//if (list_profiles.isEmpty())
		else
		{
			//There are some profiles: it is possible that the menu
			//has not been drawn yet!
			final ImageButton menu_button = (ImageButton) findViewById(R.id.menu_button);
			// onResume can run before onCreateOptionsMenu has inflated the action bar, so the
			// button may still be null.
			if(menu_button != null)
			{
				menu_button.setVisibility(ImageButton.VISIBLE);
			}//if

			((TextView) findViewById(R.id.add_new_profile_hint)).setVisibility(TextView.GONE);
		}//else

		//---when the SMS has been sent---
		smsSentReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				switch(getResultCode())
				{
					case Activity.RESULT_OK:
					{
						Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, Toast.LENGTH_SHORT).show();
					}
					break;

					default:
					{
						Toast.makeText(getBaseContext(), R.string.sms_send_failed_message, Toast.LENGTH_SHORT).show();
					}
					break;
				}//switch
			}//onReceive
		};//new BroadcastReceiver()

		// A new receiver is registered on every resume and removed in onPause. The two calls must
		// stay paired, or the receiver leaks or is removed twice.
		registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));
	}//onResume

	//This function will take control over the context menu to be invoked
	//when the user holds one of the profile items.
	@Override
	public final void onCreateContextMenu(
		final ContextMenu menu,
		final View v,
		final ContextMenu.ContextMenuInfo menuInfo)
	{
		//But only if the user is NOT in editing, deleting or ordering mode!
		if(!adapter.isEditing() && !adapter.isDeleting() && !adapter.isReordering())
		{
			// The tag is set in onBindViewHolder and holds the adapter position as an Integer.
			if(v.getTag() instanceof Integer)
			{
				final int position = (Integer) v.getTag();

				//We retrieve the profile related to this menu.
				menu.setHeaderTitle(list_profiles.get(position).getName());

				final String[] menuItems = new String[]
					{
						//Edit
						getString(R.string.option_edit),
						//Delete
						getString(R.string.option_delete),
						//Reorder
						getString(R.string.option_reorder)
					};//strings

				for(int i = 0; i < menuItems.length; ++i)
				{
					// The item id carries the action (0 edit, 1 delete, 2 reorder) and the order
					// carries the row position. onContextItemSelected reads both back.
					final MenuItem item = menu.add(Menu.NONE, i, position, menuItems[i]);

					//Only enable this if DB has more than one profile in place!
					if(i == 2)
					{
						if(list_profiles == null || list_profiles.size() < 2)
						{
							item.setEnabled(false);
						}//if
					}//if
				}//for
			}//if
		}//if
	}//onCreateContextMenu

	//This is the function that is invoked when one of the menu items is
	//selected by the user.
	@Override
	public final boolean onContextItemSelected(final MenuItem item)
	{
		final int menuItemIndex = item.getItemId();
		// getOrder returns the row position that was stored when the menu was built.
		final int position = item.getOrder();

		switch(menuItemIndex)
		{
			case 0:
			{
				//Edit
				//Note: in this case the 'position' is the actual
				//index of the DBProfile in the arraylist list_profiles!
				selected_profile = list_profiles.get(position);

				//Call the profile edit activity.
				final Intent edit_profile_intent = new Intent(ProfileListActivity.this, ProfileActivity.class);

				startActivity(edit_profile_intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}
			break;

			case 1:
			{
				//Delete
				deleteDBProfile(position);
			}
			break;

			case 2:
			{
				//Reorder

				adapter.setReordering(true);

				final ImageButton info_button = (ImageButton) findViewById(R.id.info_button);
				final ImageButton plus_button = (ImageButton) findViewById(R.id.plus_button);
				final ImageButton menu_button = (ImageButton) findViewById(R.id.menu_button);
				final TextView done_button = (TextView) findViewById(R.id.right_text_button);

				done_button.setVisibility(TextView.VISIBLE);
				plus_button.setVisibility(ImageButton.INVISIBLE);
				menu_button.setVisibility(ImageButton.INVISIBLE);
				info_button.setVisibility(ImageButton.INVISIBLE);

				adapter.notifyDataSetChanged();
			}
			break;
		}//switch

		return true;
	}//onContextItemSelected

	/**
	 * Writes each profile's list index as its stored position, so the order in the database
	 * matches the order on screen after a reorder or delete.
	 */
	private void AdjustProfilesPositions()
	{
		/* Finally we must adjust the positions
		       of the affected profiles. */

		for(int i = 0; i < list_profiles.size(); ++i)
		{
			final DBProfile p = list_profiles.get(i);
			p.setPosition(i);
			p.updateProfile();
		}//for
	}//AdjustProfilesPositions

	@Override
	public void onBackPressed()
	{
		// Back first leaves any active mode. It only offers to exit from normal mode.
		if(adapter.isEditing() || adapter.isDeleting() || adapter.isReordering())
		{
			doneButtonTouched();
		}//if
		else
		{
			exitAppDialog();
		}//else
	}//onBackPressed

	@Override
	protected void onPause()
	{
		super.onPause();

		synchronized(this)
		{
			if(smsSentReceiver != null)
			{
				unregisterReceiver(smsSentReceiver);
			}//if
		}//synchronized
	}//onPause

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 256, 512 and 768 are the load, save and open results from the file
		// browser.
		if(requestCode == ActivityFileBrowser.LOAD_SETTINGS && resultCode == RESULT_OK)//load
		{
			MBox.show(
				this,
				R.string.option_load,
				R.string.ail_load_done,
				R.drawable.mbox_info);
		}//if (requestCode == 256 && resultCode == RESULT_OK)
		else if(requestCode == ActivityFileBrowser.SAVE_SETTINGS && resultCode == RESULT_OK)//save
		{
			MBox.show(
				this,
				R.string.option_save,
				R.string.ail_save_done,
				R.drawable.mbox_info);
		}//if (requestCode == 512 && resultCode == RESULT_OK)
		else if(requestCode == ActivityFilePicker.PICK_FILEITEM && resultCode == RESULT_OK)//open
		{
			final String filename = data.getStringExtra("picked_file");
			if(filename != null && (!filename.isEmpty()))
			{
				try
				{
					final FileInputStream fin = new FileInputStream(filename);
					try
					{
						// The loaded definitions replace GLOBAL for the whole process. The
						// activity is then relaunched so every view is rebuilt from them.
						GLOBAL = Global.loadXML(fin);
					}//try
					finally
					{
						fin.close();
					}//finally

					relaunch();
				}//try
				catch(final Throwable e)
				{
					MBox.show(
						this,
						"Critical error",
						e.getMessage(),
						R.drawable.mbox_error);
				}//catch (final Throwable e)
			}//if (filename != null && !filename.isEmpty())
		}//else if (requestCode == 768 && resultCode == RESULT_OK)
	}//onActivityResult

	//The user has just touched the done button.
	private void doneButtonTouched()
	{
		final ImageButton info_button = (ImageButton) findViewById(R.id.info_button);
		final ImageButton plus_button = (ImageButton) findViewById(R.id.plus_button);
		final ImageButton menu_button = (ImageButton) findViewById(R.id.menu_button);
		final TextView done_button = (TextView) findViewById(R.id.right_text_button);

		//Check whether the buttons have been drawn.
		if(done_button != null && info_button != null && plus_button != null && menu_button != null)
		{
			done_button.setVisibility(TextView.INVISIBLE);
			plus_button.setVisibility(ImageButton.VISIBLE);
			menu_button.setVisibility(ImageButton.VISIBLE);

			//Show the info button unless this is a GSM-I-do app.
			if(!this.getResources().getString(R.string.app_name).equals("GSM-I-do"))
			{
				Log.d("DEBUG", "GSM-I-do App Version");
				info_button.setVisibility(ImageButton.VISIBLE);
			}//if
		}//if

		// Only one mode is cleared per call, since the modes are meant to be exclusive.
		if(adapter.isEditing())
		{
			adapter.setEditing(false);
			//Notice that this is the point where we need to refresh the GUI!
			adapter.notifyDataSetChanged();
		}//if
		else if(adapter.isDeleting())
		{
			adapter.setDeleting(false);
			adapter.notifyDataSetChanged();
		}//else if
		else if(adapter.isReordering())
		{
			//Reorder stuff!!!

			adapter.setReordering(false);
			adapter.notifyDataSetChanged();

			// Positions are saved only when reorder mode ends, so drags within the session change
			// only the in-memory list.
			AdjustProfilesPositions();
		}//else if
	}//doneButtonTouched

	//Here we handle the long touch events on the info button and on the menu button.
	@Override
	public final boolean onLongClick(View v)
	{
		if(v.getId() == R.id.menu_button)
		{
			ActivityFilePicker.launchActivity(this);
			return true;
		}//if

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final CharSequence items[] = new CharSequence[] {"(auto)", "English", "Italiano"};
		builder.setItems(
			items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				final String lang;
				switch(which)
				{
					case 1:
					{
						lang = "en";
					}
					break;

					case 2:
					{
						lang = "it";
					}
					break;

					default:
					{
						lang = null;
					}
					break;
				}//switch

				final Resources res = getResources();
				final Configuration conf = res.getConfiguration();
				// "(auto)" restores the system locale. Any other choice forces the language code
				// shown in the list.
				conf.locale = lang == null ? Resources.getSystem().getConfiguration().locale : new Locale(lang);
				res.updateConfiguration(conf, res.getDisplayMetrics());
				Locale.setDefault(conf.locale);

				relaunch();
			}//onClick
		});//setItems
		builder.show();

		// Returning true consumes the long press, so the info screen does not open as well.
		return true;
	}//onLongClick

	//Restarts this activity.
	private final void relaunch()
	{
		// The same intent is reused, so the activity restarts with its original extras.
		final Intent intent = getIntent();
		finish();
		startActivity(intent);
	}//relaunch

	private static final DBProfile getDBProfile(final List<DBProfile> list, final int position)
	{
		// Returns null for a null list or an out-of-range position instead of throwing.
		return ((list != null) && (position >= 0) && (position < list.size())) ? list.get(position) : null;
	}//getDBProfile

	private final DBProfile getDBProfile(final int position)
	{
		return getDBProfile(list_profiles, position);
	}//getDBProfile

	private final void execDeleteDBProfile(final DBProfile profile)
	{
		if(profile != null)
		{
			//Delete the profile from the database.
			profile.deleteProfile();

			//Remove it from the list...
			list_profiles.remove(profile);
			//...and update the UI components accordingly.
			adapter.notifyDataSetChanged();

			//Adjust the profiles position order in the database.
			AdjustProfilesPositions();

			//There we check
			//whether we should display the
			//"Press + to add a new profile" hint.
			if(list_profiles.isEmpty())
			{
				doneButtonTouched();
				((TextView) findViewById(R.id.add_new_profile_hint)).setVisibility(TextView.VISIBLE);
			}//if (list_profiles.isEmpty())
		}//if
	}//execDeleteDBProfile

	private final void deleteDBProfile(final int position)
	{
		// A stale position resolves to null and the call does nothing.
		deleteDBProfile(getDBProfile(position));
	}//deleteDBProfile

	//Delete a profile from the database.
	private final void deleteDBProfile(final DBProfile profile)
	{
		if(profile != null)
		{
			//Pop-up are you sure message AlertDialog.
			final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle(R.string.profile_delete_title);
			dlgAlert.setMessage(R.string.profile_delete_message);
			dlgAlert
				.setPositiveButton
				(
					R.string.button_yes,
					new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int id)
				{
					execDeleteDBProfile(profile);
				}//onClick
			}//new DialogInterface.OnClickListener()
				)//setPositiveButton
				.setNegativeButton(R.string.button_no, null);
			// The profile is removed only after the user confirms with the yes button.
			dlgAlert
				.create()
				.show();
		}//if
	}//deleteDBProfile

	//Implementation of the onClickListener for profile items.
	private final AdapterView.OnItemClickListener ProfileItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public final void onItemClick(
			final AdapterView<?> parent, //the AdapterView where
										//the click happened.

			final View view, //the view within the AdapterView that
				//was clicked (this will be a view provided
				//by the adapter).

			final int position, //the position of the view in the adapter.

			final long id) //the row id of the item that was clicked.
		{
			//We retrieve the profile related to this one.
			selected_profile = getDBProfile(position);

			if(adapter.isEditing())
			{
				//Call the profile edit activity.
				final Intent edit_profile_intent = new Intent(ProfileListActivity.this, ProfileActivity.class);
				startActivity(edit_profile_intent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}//if (adapter.isEditing())
			else if(adapter.isDeleting())
			{
				deleteDBProfile(selected_profile);
			}//else if (adapter.isDeleting())
			//So, this means...
			//we are in the normal use modality.
			else if(!adapter.isReordering())
			{
				final Intent i = new Intent(ProfileListActivity.this, CategoriesAndFavoritesActivity.class);
				startActivity(i);

				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}//else if (!adapter.isReordering())
		}//onItemClick
	};//ProfileItemClick

	/**
	 * Binds profiles to rows and reports the current mode to the drag manager. It shares its
	 * profile list with the activity.
	 */
	private final class ProfileAdapter
		extends RecyclerView.Adapter<ProfileAdapter.ViewHolder>
		implements DraggableItemAdapter<ProfileAdapter.ViewHolder>
	{
		//---Notification variables.
		//Binary variable stating whether we are in the editing modality.
		private boolean editing;
		//Binary variable stating whether we are in the Delete modality.
		private boolean deleting;
		//Binary variable stating whether we are in the ordering modality.
		private boolean reordering;

		//This stores the device available in this application versions.
		private final Global global;
		private final AdapterView.OnItemClickListener listener;
		private final RecyclerViewDragDropManager manager;

		//This stores the profiles.
		private final List<DBProfile> profiles;

		public ProfileAdapter(
			final RecyclerViewDragDropManager manager,
			final Global global,
			final List<DBProfile> listProfiles,
			final AdapterView.OnItemClickListener listener)
		{
			super();

			// Stable ids come from the profile database id, which the drag manager needs to track
			// rows while they move.
			setHasStableIds(true);

			this.manager = manager;
			this.global = global;
			this.listener = listener;

			this.profiles = listProfiles;
		}//ProfileAdapter

		@Override
		public final ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			//Instantiate the layout for a profile item
			final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_row, parent, false);

			//Create a viewholder out of it.
			final ViewHolder vh = new ViewHolder(v);
			return vh;
		}//onCreateViewHolder

		@Override
		public final void onBindViewHolder(final ViewHolder holder, final int position)
		{
			final DBProfile profile = getDBProfile(profiles, position);

			if(profile != null)
			{
				if(holder != null)
				{
					//Set the tag related to this particular line.
					holder.itemView.setTag(new Integer(position));

					//Set profile name
					holder.profile_name.setText(profile.getName());

					//Set device icon image and profile details below
					//the name.
					final Device dev = (global == null) ? null : global.devices().get(profile.getDevice());
					if(dev != null)
					{
						final int device_image_id = Utils.imageId(holder.device_image.getContext(), dev.icon().toString());
						holder.device_image.setImageResource(device_image_id);
						holder.profile_desc.setText(dev.text().toString());
					}//if

					//Set the indicator image after the text view.
					if(isEditing())
					{
						holder.actual_state.setImageResource(R.drawable.edit_indicator);
					}//if
					else if
						(isDeleting())
					{
						holder.actual_state.setImageResource(R.drawable.delete_indicator);
					}//else if
					else if(isReordering())
					{
						holder.actual_state.setImageResource(R.drawable.reorder_indicator);
					}//else if
					else
					{
						holder.actual_state.setImageResource(R.drawable.disclosure_indicator_yellow);
					}//else
				}//if
			}//if
		}//onBindViewHolder

		@Override
		public final int getItemCount()
		{
			return (profiles == null) ? 0 : profiles.size();
		}//getItemCount

		@Override
		public final long getItemId(final int position)
		{
			final DBProfile profile = getDBProfile(profiles, position);

			// Falls back to the default id for an out-of-range position.
			return (profile != null) ? profile.getId() : super.getItemId(position);
		}//getItemId

		//Accessors
		public final boolean isEditing()
		{
			return editing;
		}//isEditing

		public final void setEditing(final boolean editing)
		{
			this.editing = editing;
		}//setEditing

		public final boolean isDeleting()
		{
			return deleting;
		}//isDeleting

		public final void setDeleting(final boolean deleting)
		{
			this.deleting = deleting;
		}//setDeleting

		public final boolean isReordering()
		{
			return reordering;
		}//isReordering

		public final void setReordering(final boolean reordering)
		{
			this.reordering = reordering;

			if(manager != null)
			{
				// Moving a row can start a drag only while reorder mode is active.
				manager.setInitiateOnMove(reordering);
			}//if
		}//setReordering

		@Override
		public final boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y)
		{
			return isReordering();
		}//onCheckCanStartDrag

		@Override
		public final ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position)
		{
			// Null means a row can be dropped anywhere in the list.
			return null;
		}//onGetItemDraggableRange

		@Override
		public final boolean onCheckCanDrop(int draggingPosition, int dropPosition)
		{
			return isReordering();
		}//onCheckCanDrop

		@Override
		public final void onMoveItem(int fromPosition, int toPosition)
		{
			// Only the shared list is reordered here. The database positions are written later,
			// when reorder mode ends.
			DBProfile movedItem = profiles.remove(fromPosition);
			profiles.add(toPosition, movedItem);
		}//onMoveItem

		@Override
		public final void onItemDragStarted(int position)
		{
		}//onItemDragStarted

		@Override
		public final void onItemDragFinished(int fromPosition, int toPosition, boolean result)
		{
		}//onItemDragFinished

		public final class ViewHolder
			extends AbstractDraggableItemViewHolder
			implements View.OnClickListener
		{
			public final ImageView device_image;
			public final TextView profile_name;
			public final TextView profile_desc;
			public final ImageView actual_state;

			public ViewHolder(final View itemView)
			{
				super(itemView);

				itemView.setOnClickListener(this);
				itemView.setOnCreateContextMenuListener(ProfileListActivity.this);

				//Get references to the sub-widgets
				device_image = (ImageView) itemView.findViewById(R.id.device_image);
				profile_name = (TextView) itemView.findViewById(R.id.profile_title_text_view);
				profile_desc = (TextView) itemView.findViewById(R.id.profile_subtitle_text_view);
				actual_state = (ImageView) itemView.findViewById(R.id.right_image);
			}//ViewHolder

			@Override
			public final void onClick(final View v)
			{
				if((listener != null) && (v != null))
				{
					try
					{
						// A missing or non-Integer tag throws, and the exception is silently
						// dropped so the click does nothing. The position is also passed as the
						// row id.
						final int position = ((Integer) v.getTag()).intValue();
						listener.onItemClick(null, v, position, position);
					}//try
					catch(final Throwable e)
					{}//catch
				}//if
			}//onClick
		}//class
	}//class
}//class
