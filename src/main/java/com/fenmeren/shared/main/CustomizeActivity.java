/*
 * Creates a new custom favorite command for the selected profile, or edits an existing one whose
 * id comes in the intent. Stored command strings may begin with a "{code}" prefix, which the
 * screen shows as a checkbox: the prefix is removed when the fields are filled and added back on
 * save. Saving (the title-bar button, or Yes in the back dialog) checks that both fields are
 * non-empty and that the name is not already used in the profile, then updates or inserts the
 * database row and closes. Pressing back compares the fields with the loaded values and asks
 * whether to save only when they differ.
 */
package com.fenmeren.shared.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CustomizeActivity extends AbsActivity implements View.OnClickListener {
	
	private DBFavorite passed_favorite;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_customize);
        
		// -1 means no favorite was passed, so the screen creates a new one; an id with no matching
		// row behaves the same way.
		int favorite_id = getIntent().getIntExtra("favorite_id_key", -1);
		if (favorite_id != -1) {
			passed_favorite = ProfileListActivity.DATABASE_HANDLER.getFavoriteById(favorite_id);
			if (passed_favorite != null) {
				String favorite_name = passed_favorite.getName();
				String command_string = passed_favorite.getCommand_string();
				
				boolean access_code = hasAccessCode(command_string);
				String command_value = trimAccessCode(command_string, access_code);
				
				((EditText)findViewById(R.id.customize_description_textfield)).setText(favorite_name);
				((EditText)findViewById(R.id.customize_command_textfield)).setText(command_value);
				((CheckBox)findViewById(R.id.customize_access_code)).setChecked(access_code);
			}
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.setActionBarCustom(R.layout.text_title_bar);
		((TextView)findViewById(R.id.title)).setText(R.string.customize_title);
		((TextView)findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_save);
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(this);
		return true;
	}
	
	@Override
	public final void onBackPressed() {
		String favorite_name = ((EditText)findViewById(R.id.customize_description_textfield)).getText().toString().trim();
		String command_value = ((EditText)findViewById(R.id.customize_command_textfield)).getText().toString().trim();
		boolean access_code = ((CheckBox)findViewById(R.id.customize_access_code)).isChecked();
		
		// For a new favorite the baseline is empty text with the access-code box checked, so
		// leaving a blank form with the box unchecked still counts as a change and brings up the
		// prompt.
		String test_name = (passed_favorite == null) ? "" : passed_favorite.getName();
		String test_cmds = (passed_favorite == null) ? "" : passed_favorite.getCommand_string();
		boolean test_code = (passed_favorite == null) ? true : hasAccessCode(test_cmds);
		// The prefix is stripped so the baseline matches the field text, which never holds the
		// prefix.
		test_cmds = trimAccessCode(test_cmds, test_code);
		
		if (favorite_name.equals(test_name) && command_value.equals(test_cmds) && access_code == test_code) {
			super.onBackPressed();
	        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
		}
		else {
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setTitle(R.string.save_changes_warning_title);
			dlgAlert.setMessage(R.string.save_changes_message);
			dlgAlert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					// Yes runs the same save path as the title-bar button; onClick does not use
					// its view argument, so null is harmless.
					CustomizeActivity.this.onClick(null);
				}
			}).setNeutralButton(R.string.button_cancel, null).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
					CustomizeActivity.super.onBackPressed();
			        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
				}
			});
			dlgAlert.create().show();
		}
	}

	@Override
	public final void onClick(View v) {
		String favorite_name = ((EditText)findViewById(R.id.customize_description_textfield)).getText().toString().trim();
		String command_value = ((EditText)findViewById(R.id.customize_command_textfield)).getText().toString().trim();
		boolean access_code = ((CheckBox)findViewById(R.id.customize_access_code)).isChecked();
		

		// Both values are trimmed first, so input made only of spaces is rejected here and nothing
		// is saved.
		if (favorite_name.isEmpty() || command_value.isEmpty())
		{
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setMessage(R.string.error_empty_fields);
			dlgAlert.setTitle(R.string.error_insert_favorite_title);
			dlgAlert.setPositiveButton(android.R.string.ok,null);
			dlgAlert.show();
		}
		
		else
		{
			// The duplicate check is skipped when editing without renaming, so a favorite never
			// clashes with its own name. The comparison is exact and case-sensitive.
			if (passed_favorite == null || !favorite_name.equals(passed_favorite.getName())) {
				List<DBFavorite> favorite_list = ProfileListActivity.selected_profile.getFavorites();
				Iterator<DBFavorite> iterator = favorite_list.iterator();
				while (iterator.hasNext()) {
					DBFavorite f = iterator.next();
					if (favorite_name.equals(f.getName())) {
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
						dlgAlert.setMessage(R.string.error_double_favorite_name);
						dlgAlert.setTitle(R.string.error_insert_favorite_title);
						dlgAlert.setPositiveButton(android.R.string.ok,null);
						dlgAlert.create().show();
						return;
					}
				}
			}
			
			// The checkbox becomes the stored prefix again, e.g. "1234" with the box checked is
			// saved as "{code}1234".
			if (access_code)
				command_value = "{code}" + command_value;
			
			if (passed_favorite != null) {
				passed_favorite.setName(favorite_name);
				passed_favorite.setCommand_string(command_value);
				passed_favorite.updateFavorite();
			}
			else {
				ArrayList<DBFavorite> favorites_list = ProfileListActivity.selected_profile.getFavorites();
				
				// The new favorite takes an index equal to the current count, e.g. with three
				// favorites it gets position 3.
				int favorite_position = favorites_list.size(); // It should be the last favorite position
				Date favorite_timestamp = new Date();
				DBFavorite new_favorite = new DBFavorite();
				new_favorite.setName(favorite_name);
				new_favorite.setCommand_string(command_value);
				new_favorite.setImage_name("user_command");
				new_favorite.setId_profile(ProfileListActivity.selected_profile.getId());
				new_favorite.setPosition(favorite_position);
				new_favorite.setTimestamp(favorite_timestamp);
				new_favorite.setIsCustom(true);
				new_favorite.SaveFavorite();
			}
			
			// This closes the screen directly, so onBackPressed and its unsaved-changes dialog are
			// not run after a save.
			this.finish();
	        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
		}
	}
	
	//! Checks if the command string contains the access code
	/*!
	  \param text The command string
	  \return true if the input string has the access code, false otherwise
	*/
	private static final boolean hasAccessCode(String text) {
		// A null string counts as having no access code.
		return (text != null && text.startsWith("{code}"));
	}
	
	//! Trims the access code from the command string if needed
	/*!
	  \param text The command string
	  \param hasCode true if the command string has the access code
	  \return String representing the cmd_string without the access code
	*/
	private static final String trimAccessCode(String text, boolean hasCode) {
		final int len = "{code}".length(); // Length of {code} tag
		// Text is returned unchanged when the flag is false, when it is shorter than the prefix,
		// or when it is null; "{code}1234" with the flag set gives "1234".
		return (text != null && text.length() >= len && hasCode) ? text.substring(len) : text;
	}
}
