/*
 * Creates the app password. The title bar button requires both fields to be filled and equal,
 * stores the value through setAppPassword and, if that reports success, calls loggedIn, which
 * returns RESULT_OK and closes the screen. Back goes to exitAppDialog instead of leaving.
 */
package com.fenmeren.shared.main;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeren.shared.R;

public final class PasswordActivityCreate extends PasswordActivity
{
	@Override
	public final void onBackPressed()
	{
		// The base Back handling is never called here; what happens next is left to exitAppDialog.
		exitAppDialog();
	}


	@Override
	protected final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_password);
	}





	//---------------------------------------------------------------------------------------------------------
	//-------------------------------------------     ACTION BAR     -----------------------------------------
	//---------------------------------------------------------------------------------------------------------

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) 
	{
		setActionBarCustom(R.layout.text_title_bar);
		((TextView)findViewById(R.id.title)).setText(R.string.create_password_title);
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public final void onClick(View v) 
			{
				String insert_password = ((EditText)findViewById(R.id.insert_password_textfield)).getText().toString();	
				String repeat_password = ((EditText)findViewById(R.id.repeat_password_textfield)).getText().toString();

				// If either field is empty, the empty-password error shows, even when the other
				// field is filled.
				if(insert_password.isEmpty() == false && repeat_password.isEmpty() == false)
				{
					// The comparison is exact and case-sensitive, so "abc" and "ABC" count as a
					// mismatch.
					if(insert_password.equals(repeat_password) == false)
					{
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PasswordActivityCreate.this);
						dlgAlert.setTitle(R.string.error_insert_password_title);
						dlgAlert.setMessage(R.string.error_password_mismatch);
						dlgAlert.setPositiveButton(android.R.string.ok, null);
						dlgAlert.create().show();
					}
					else
					{
						//store the new password and log in
						boolean passwordSet = setAppPassword(insert_password);
						// When setAppPassword returns false, nothing more happens and the screen
						// stays open with the fields as typed.
						if(passwordSet)
							loggedIn();
					}
				}
				else
				{
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PasswordActivityCreate.this);
					dlgAlert.setTitle(R.string.error_insert_password_title);
					dlgAlert.setMessage(R.string.error_void_password);	
					dlgAlert.setPositiveButton(android.R.string.ok, null);
					dlgAlert.create().show();
				}
			}
		});

		return true;
	}
}
