/*
 * Base for the password screens: it marks them as password activities, and on login it returns
 * RESULT_OK, finishes and plays the close animation.
 */
package com.fenmeren.shared.main;

import com.fenmeren.shared.R;

public abstract class PasswordActivity extends AbsActivity
{
	@Override
	protected final boolean isPasswordActivity()
	{
		return true;
	}
	
	@Override
	protected final void loggedIn()
	{
		super.loggedIn();
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);		
	}
}
