/*
 * Lets the user name a favorite, either renaming an existing one or saving a new one for the
 * selected profile. onCreate picks the mode from the Intent: a favorite id loads that record into
 * passed_favorite, and otherwise the name field is filled from the label extra. The title bar save
 * button trims the name, rejects an empty name or one already used by another favorite of
 * ProfileListActivity.selected_profile, then updates or inserts the favorite and closes. Back
 * compares the field with the stored name and may offer to save, which reuses the save button's
 * click. While the screen is resumed, a receiver shows a toast for SMS send results.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoriteActivity extends AbsActivity
{
	/**
	 * Intent extra keys read by this screen: a caller passes ARG_FAVORITEID to edit a favorite, or
	 * the command, image and label extras to create one.
	 */
	public static final String ARG_FAVORITEID = "favorite_id_key";
	public static final String ARG_COMMANDSTR = "favorite_command_key";
	public static final String ARG_IMAGENAME =  "favorite_image_key";
	public static final String ARG_LABELSTR =   "favorite_label_key";

	/**
	 * Non-null only in edit mode, when the id extra matched a stored favorite; the other methods
	 * treat null as "new favorite".
	 */
	private DBFavorite passed_favorite;
	


	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite);

		// -1 is the default when no id extra was passed, and it selects insert mode.
		int favorite_id = getIntent().getIntExtra(ARG_FAVORITEID, -1);
		if(favorite_id != -1)
		{
			passed_favorite = ProfileListActivity.DATABASE_HANDLER.getFavoriteById(favorite_id);
			// An id that matches no record leaves passed_favorite null and the field empty, so the
			// later paths treat the screen as a new favorite.
			if(passed_favorite != null)
			{
				String favorite_name = passed_favorite.getName();
				((EditText)findViewById(R.id.favorite_textfield)).setText(favorite_name);
			}	
		}
		else
		{
			//insert a new favorite: set label from passed Intent
			String favorite_label_name = getIntent().getStringExtra(ARG_LABELSTR);
			((EditText)findViewById(R.id.favorite_textfield)).setText(favorite_label_name);
		}

		//move the cursor to the end of the text
		((EditText)findViewById(R.id.favorite_textfield)).postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The view is looked up again inside the delayed task, and the null check covers
				// the case where it is gone when the task runs 500 ms later. setSelection at the
				// text length puts the cursor after the last character, for example at index 4 for
				// "Home".
				EditText et = ((EditText)findViewById(R.id.favorite_textfield));
				if(et != null)
					et.setSelection(et.getText().length());
			}
		}, 500);

	}



	//---------------------------------------------------------------------------------------------------------
	//------------------------------------------     ACTION BAR     -----------------------------------------
	//---------------------------------------------------------------------------------------------------------

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) 
	{
		setActionBarCustom(R.layout.text_title_bar);
		((TextView)findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_save);
		// passed_favorite was set in onCreate, which runs before the options menu is built, so the
		// title matches the edit or insert mode.
		if(passed_favorite != null)
			((TextView)findViewById(R.id.title)).setText(R.string.edit_favorite_title);
		else
			((TextView)findViewById(R.id.title)).setText(R.string.new_favorite_title);
		
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public final void onClick(View v) 
			{
				// The name is trimmed, so "  Home " is stored as "Home", and a name made only of
				// spaces counts as empty.
				String favorite_name = ((EditText)findViewById(R.id.favorite_textfield)).getText().toString().trim();	
				if(favorite_name.isEmpty() == false)
				{	
					List<DBFavorite> favorite_list = ProfileListActivity.selected_profile.getFavorites();
					// The comparison is exact and case-sensitive, so "home" and "Home" can both
					// exist. In edit mode the favorite's own entry is skipped by id, so keeping
					// the current name is not a duplicate.
					for(DBFavorite f:favorite_list)
					{
						//another favorite (not the one being edited) already has this name
						if(
							(passed_favorite == null || passed_favorite.getId() != f.getId())
							&&
							(favorite_name.equals(f.getName()))
						  )		
						{
							AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(FavoriteActivity.this);
							dlgAlert.setMessage(R.string.error_double_favorite_name);					
							dlgAlert.setTitle(R.string.error_insert_favorite_title);
							dlgAlert.setPositiveButton(android.R.string.ok, null);
							dlgAlert.create().show();
							// The first clash shows the error and returns without saving or
							// closing the screen.
							return;		
						}
					}
					if(passed_favorite != null)
					{
						//modify label
						passed_favorite.setName(favorite_name);
						passed_favorite.updateFavorite();	
					}
					else
					{
						//insert new favorite
						String favorite_command_string = getIntent().getStringExtra(ARG_COMMANDSTR);
						String favorite_image_name = getIntent().getStringExtra(ARG_IMAGENAME);
						ArrayList<DBFavorite> favorites_list = ProfileListActivity.selected_profile.getFavorites();
						// The new favorite goes to the end of the list: with three favorites the
						// size is 3, so it gets position 3.
						int favorite_position = favorites_list.size();
						Date favorite_timestamp = new Date();	
						DBFavorite new_favorite = new DBFavorite();
						new_favorite.setName(favorite_name);
						new_favorite.setCommand_string(favorite_command_string);
						new_favorite.setImage_name(favorite_image_name);
						new_favorite.setId_profile(ProfileListActivity.selected_profile.getId());	
						new_favorite.setPosition(favorite_position); 	
						new_favorite.setTimestamp(favorite_timestamp);
						// The command and image come straight from the Intent extras, and the
						// selected profile's id ties the new record to that profile.
						new_favorite.SaveFavorite();
					}

					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   				
					// The keyboard is hidden before finish so it does not stay up over the previous
					// screen; the name field's window is used, as nothing may have the focus.
					inputManager.hideSoftInputFromWindow(findViewById(R.id.favorite_textfield).getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					FavoriteActivity.this.finish();
					FavoriteActivity.this.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
				}
				else
				{
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(FavoriteActivity.this);
					dlgAlert.setMessage(R.string.error_void_favorite_name);					
					dlgAlert.setTitle(R.string.error_insert_favorite_title);
					dlgAlert.setPositiveButton(android.R.string.ok, null);
					dlgAlert.create().show();		
				}
			}

		});

		return true;
	}





	//---------------------------------------------------------------------------------------------------------
	//------------------------------------      ACTIVITY LIFE CYCLE     -------------------------------------
	//---------------------------------------------------------------------------------------------------------

	@Override
	public final void onBackPressed() 
	{		
		// Unlike the save path, this text is not trimmed, so adding a trailing space to an
		// unchanged name counts as a change.
		String favorite_name =  ((EditText)findViewById(R.id.favorite_textfield)).getText().toString();	
		String test_name;
		if(passed_favorite == null)
			test_name = null;
		else
			test_name = passed_favorite.getName();

		// In insert mode test_name is null and equals(null) returns false, so Back shows the
		// prompt even when the field was not touched.
		if(favorite_name.equals(test_name) == false)
		{
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setTitle(R.string.save_changes_warning_title);					
			dlgAlert.setMessage(R.string.save_changes_message);
			dlgAlert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() 
			{
				@Override
				public final void onClick(DialogInterface dialog, int which) 
				{ 
					// Yes runs the same validation and save as the title bar button; if the name
					// is empty or a duplicate, the error shows and the screen stays open.
					findViewById(R.id.right_text_titlebar_button).performClick();								
				}
			})
			.setNeutralButton(R.string.button_cancel, null)
			.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() 
			{
				@Override
				public final void onClick(DialogInterface dialog, int which) 
				{ 
					// No leaves through the base class Back handling, which skips this override so
					// the prompt is not shown again; Cancel only closes the dialog.
					FavoriteActivity.super.onBackPressed();
					FavoriteActivity.this.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);	
				}
			});
			dlgAlert.create().show();	
		}
		else
		{
			super.onBackPressed();
			FavoriteActivity.this.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
		}
	}





	//---------------------------------------------------------------------------------------------------------
	//------------------------------------         SMS BROADCAST        ---------------------------------------
	//---------------------------------------------------------------------------------------------------------

	BroadcastReceiver smsSentReceiver;

	@Override
	public final void onResume() 
	{
		super.onResume();
		// A new receiver is created on each resume, and onPause unregisters it, so it is
		// registered only while the screen is in front.
		smsSentReceiver = new BroadcastReceiver()
		{
			@Override 
			public void onReceive(Context context, Intent intent) 
			{
				// The sender's result code picks the toast: RESULT_OK means the SMS was sent, and
				// any other code is reported as a failure.
				switch (getResultCode()) 
				{        
					case Activity.RESULT_OK:     
						Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message, 
								Toast.LENGTH_SHORT).show();
						break;

					default:             
						Toast.makeText(getBaseContext(), R.string.sms_send_failed_message,
								Toast.LENGTH_SHORT).show();
				}   
			}                 
		};		
		// Only broadcasts whose action equals the sms_sent_confirm string resource reach the
		// receiver.
		registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));
	}


	@Override
	protected final void onPause() 
	{
		super.onPause();
		synchronized(this) 
		{
			if(smsSentReceiver != null)
			{
				unregisterReceiver(smsSentReceiver);
			}
		}

	}
}
