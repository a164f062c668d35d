/*
 * Changes the app password through checks run in order when the title bar button is pressed. The
 * old password must be filled and equal to getAppPassword, and then the new and repeat fields must
 * be filled and equal. A successful setAppPassword ends the screen with RESULT_OK;
 * PasswordActivityInsert, which starts this screen with REQ_EDIT, reacts to that result by logging
 * in. Back is not overridden here, so leaving that way does not set RESULT_OK.
 */
package com.fenmeren.shared.main;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeren.shared.R;

public class PasswordActivityEdit extends PasswordActivity
{
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_password);
	}





	//---------------------------------------------------------------------------------------------------------
	//-------------------------------------------     ACTION BAR     -----------------------------------------
	//---------------------------------------------------------------------------------------------------------

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) 
	{
		setActionBarCustom(R.layout.text_title_bar);	
		((TextView)findViewById(R.id.title)).setText(R.string.edit_password_title);
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public final void onClick(View v) 
			{
				String old_password = ((EditText)findViewById(R.id.old_password_textfield)).getText().toString();
				// The empty check comes first, so an empty field gets the empty-password message
				// rather than the wrong-password one.
				if(old_password.isEmpty())
				{
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PasswordActivityEdit.this);
					dlgAlert.setTitle(R.string.error_insert_password_title);
					dlgAlert.setMessage(R.string.error_void_password);
					dlgAlert.setPositiveButton(android.R.string.ok, null);
					dlgAlert.create().show();
					// Each error returns at once, so the new-password fields are read only after
					// the old password has matched.
					return;
				}
				else if(old_password.equals(getAppPassword()) == false)
				{
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PasswordActivityEdit.this);
					dlgAlert.setTitle(R.string.error_insert_password_title);
					dlgAlert.setMessage(R.string.error_wrong_current_password);
					dlgAlert.setPositiveButton(android.R.string.ok, null);
					dlgAlert.create().show();
					return;
				}

				//old password is correct: check for new password
				String new_password = ((EditText)findViewById(R.id.new_password_textfield)).getText().toString();	
				String repeat_password = ((EditText)findViewById(R.id.repeat_password_textfield)).getText().toString();

				// Both new fields must be filled; if only one is empty, the empty-password error
				// still shows.
				if(new_password.isEmpty() == false && repeat_password.isEmpty() == false)
				{
					if(new_password.equals(repeat_password) == false)
					{
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PasswordActivityEdit.this);
						dlgAlert.setTitle(R.string.error_insert_password_title);
						dlgAlert.setMessage(R.string.error_password_mismatch);
						dlgAlert.setPositiveButton(android.R.string.ok, null);
						dlgAlert.create().show();
					}
					else
					{
						boolean passwordSet = setAppPassword(new_password);
						// Unlike PasswordActivityCreate, this screen does not call loggedIn
						// itself; it hands the result to the screen that started it. If
						// setAppPassword returns false, the screen stays open.
						if(passwordSet)
						{
							setResult(RESULT_OK);
							finish();
						}
					}
				}
				else
				{
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PasswordActivityEdit.this);
					dlgAlert.setMessage(R.string.error_void_password);					
					dlgAlert.setTitle(R.string.error_insert_password_title);
					dlgAlert.setPositiveButton(android.R.string.ok, null);
					dlgAlert.create().show();
				}		
			}
		});

		return true;
	}
}
