/*
 * Asks for the app password on entry. DoneButtonClicked checks the password; it is reached from
 * the title bar Done button and from the keyboard's Done action, and a match calls loggedIn. From
 * here the user can open PasswordActivityEdit, whose RESULT_OK also leads to loggedIn, or reset,
 * which clears the password and deletes all saved profiles. On API 23 and later, the description
 * mentions fingerprints when enrolled ones exist. Back goes to exitAppDialog.
 */
package com.fenmeren.shared.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeren.shared.R;

public class PasswordActivityInsert extends PasswordActivity
{	
	/**
	 * Request code that onActivityResult checks to recognise the return from PasswordActivityEdit.
	 */
	private static final int REQ_EDIT = 4680;
	
	@Override
	public final void onBackPressed()
	{
		exitAppDialog();
	}
	
	private TextView insertPasswordText;
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert_password);
		// Kept in a field so the fingerprint check can extend its text.
		insertPasswordText = (TextView)findViewById(R.id.insert_password_description_label);
		//Check fingerprint
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try
			{
				FingerprintManager fingerprintManager = (FingerprintManager)this.getSystemService(Context.FINGERPRINT_SERVICE);
				if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) 
				{
					// The fingerprint sentence is appended only when the hardware is present and
					// at least one fingerprint is enrolled; otherwise the layout text stays.
					if(fingerprintManager.hasEnrolledFingerprints())
					{
						insertPasswordText.setText(getResources().getString(R.string.insert_password_description_label) +
								getResources().getString(R.string.insert_password_description_label_finger));
					}
				}
			}
			catch(Exception e)
			{
				// Any exception from the fingerprint service is ignored, and the label keeps its
				// base text.
				;
			}
		}
		
		//set edit password start edit activity
		findViewById(R.id.edit_password_label).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public final void onClick(View v) 
			{
				Intent edit = new Intent(PasswordActivityInsert.this, PasswordActivityEdit.class);
				// Started for a result so that onActivityResult can log in once the edit screen
				// reports RESULT_OK.
				startActivityForResult(edit, REQ_EDIT);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		//reset password and password linked data
	  	findViewById(R.id.reset_password_label).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public final void onClick(View v) 
			{
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PasswordActivityInsert.this);
				dlgAlert.setTitle(R.string.reset_password_warning_title);					
				dlgAlert.setMessage(R.string.reset_password_warning_textfield);
				dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{ 
						// Reset clears the password and deletes every saved profile, then closes
						// with RESULT_OK without calling loggedIn; Cancel leaves everything as it
						// is.
						clearAppPassword();	
						ProfileListActivity.DATABASE_HANDLER.deleteAllSavedProfiles();
						setResult(RESULT_OK);
						finish();
					}
				});		
				dlgAlert.setNegativeButton(android.R.string.cancel, null);
				dlgAlert.create().show();	
			}
		});

	  	//set the DONE button of the keyboard
        final EditText textfield = (EditText)findViewById(R.id.insert_password_textfield);
        textfield.setOnEditorActionListener( new TextView.OnEditorActionListener() 
		{
		    @Override
		    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		        boolean handled = false;
		        // Only the Done action is consumed; returning false for any other action lets the
		        // default editor handling run.
		        if (actionId == EditorInfo.IME_ACTION_DONE) 
		        {
		            DoneButtonClicked();
		            handled = true;
		        }
		        return handled;
		    }
		});	  	
	}
	
	
	
	//---------------------------------------------------------------------------------------------------------
	//------------------------------------------     ACTIVITY RESULT    -----------------------------------------
	//---------------------------------------------------------------------------------------------------------
	
	@Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any other request code, or a result other than OK (such as leaving the edit screen with
        // Back), keeps this screen open.
        if(requestCode == REQ_EDIT && resultCode == RESULT_OK)
        {
        	//new password set: log in
        	loggedIn();
        }
            
    }
	




	//---------------------------------------------------------------------------------------------------------
	//-------------------------------------------     ACTION BAR     -----------------------------------------
	//---------------------------------------------------------------------------------------------------------

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) 
	{
		setActionBarCustom(R.layout.text_title_bar);
		((TextView)findViewById(R.id.title)).setText(R.string.insert_password_title);		
		((TextView)findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_done);
		findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				DoneButtonClicked();
			}	
		});
		return true;
	}

	private void DoneButtonClicked()
	{
		String insert_password = ((EditText)findViewById(R.id.insert_password_textfield)).getText().toString();		
		// Empty input gets its own message before the comparison, so an empty field is never
		// compared with getAppPassword.
		if(insert_password.isEmpty())
		{
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PasswordActivityInsert.this);
			dlgAlert.setMessage(R.string.error_void_password);					
			dlgAlert.setTitle(R.string.error_insert_password_title);
			dlgAlert.setPositiveButton(android.R.string.ok, null);
			dlgAlert.create().show();
		}
		else if(insert_password.equals(getAppPassword()) == false)
		{
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PasswordActivityInsert.this);
			dlgAlert.setMessage(R.string.error_wrong_password);					
			dlgAlert.setTitle(R.string.error_insert_password_title);
			dlgAlert.setPositiveButton(android.R.string.ok, null);
			dlgAlert.create().show();
		}
		else
		{
			//correct password: log in
			loggedIn();
		}		
	}
}
