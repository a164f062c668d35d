/*
 * Shows the about screen. The change-log title gets the installed version name, the website row
 * opens the website URL, and the brochure row opens the brochure URL or is hidden, depending on
 * the app name. The title bar reuses the image layout with all of its buttons hidden, and Back
 * slides the screen down. While the screen is resumed, a receiver shows a toast for the result of
 * SMS sends; it is registered in onResume and removed in onPause.
 */
package com.fenmeren.shared.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeren.shared.R;

public final class InfoActivity extends AbsActivity
{
	@Override
	protected final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		// The label's own text from the layout is used as the format pattern, with versionName as
		// its argument; if the label is missing, this step is skipped.
		TextView tv = (TextView)this.findViewById(R.id.change_log_title);
		// Any failure in the package lookup or in formatting is caught, and the label keeps its
		// layout text.
		try 
		{
			if(tv != null)
			{
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				tv.setText(String.format(tv.getText().toString(), pInfo.versionName));
			}
		} catch (Throwable e) 
		{
			//nop
		}
		setOpenBrowserListener();
		setOpenBrochureListener();
	}




	//---------------------------------------------------------------------------------------------------------
	//-------------------------------------------     ACTION BAR     -----------------------------------------
	//---------------------------------------------------------------------------------------------------------

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) 
	{
		setActionBarCustom(R.layout.image_title_bar);
		// All four buttons of the shared image_title_bar layout are hidden, so the bar offers no
		// actions on this screen.
		findViewById(R.id.right_text_button).setVisibility(View.GONE);
		findViewById(R.id.menu_button).setVisibility(View.GONE);
		findViewById(R.id.info_button).setVisibility(View.GONE);
		findViewById(R.id.plus_button).setVisibility(View.GONE);
		return true;
	}




	//---------------------------------------------------------------------------------------------------------
	//-------------------------------------------     WEB   LINKS      ----------------------------------------
	//---------------------------------------------------------------------------------------------------------
	
    private final void setOpenBrowserListener()
    {
    	// The URL comes from the website_url string resource; ACTION_VIEW lets the system choose
    	// the app that opens it.
    	View websiteButton = findViewById(R.id.website);
    	websiteButton.setOnClickListener(new View.OnClickListener() 
    	{
            @Override
            public void onClick(View v)
            {
                Uri uriUrl = Uri.parse(getString(R.string.website_url));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
                // The transition is applied right after starting the browser, so the open
                // animation plays instead of the default one.
                InfoActivity.this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }
        });
    }
    
    /**
     * Kept as a field, but it is used only inside setOpenBrochureListener.
     */
    private LinearLayout brochureLayout;
    private final void setOpenBrochureListener()
    {
    	String appName = getString(R.string.app_name);
    	brochureLayout = (LinearLayout)findViewById(R.id.brochure);
    	// The brochure link only shows when the app name resource is "FenmerenGSM", compared without
    	// case; other builds hide it.
    	if(appName.equalsIgnoreCase("FenmerenGSM"))
    	{
	    	brochureLayout.setOnClickListener(new View.OnClickListener() 
	    	{
	            @Override
	            public void onClick(View v)
	            {
	                // Unlike the website link, no custom transition is applied here.
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.brochure_url)));
	                startActivity(intent);
	            }
	        });
    	} 
    	else 
    	{
    		brochureLayout.setVisibility(View.GONE);
    	}    		
    }


	
	
	//---------------------------------------------------------------------------------------------------------
	//------------------------------------        ACTIVITY LIFE CYCLE     -------------------------------------
	//---------------------------------------------------------------------------------------------------------

	@Override
	public final void onBackPressed() 
	{
		super.onBackPressed();
		// Uses the same slide-down used by the other screens here that close on Back.
		overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
	}



	//---------------------------------------------------------------------------------------------------------
	//------------------------------------         SMS BROADCAST        ---------------------------------------
	//---------------------------------------------------------------------------------------------------------

	private BroadcastReceiver smsSentReceiver;

	@Override
	public final void onResume() 
	{
		super.onResume();
		// Works like the receiver in FavoriteActivity: RESULT_OK from the sender gives the success
		// toast, and every other result code gives the failure toast.
		smsSentReceiver = new BroadcastReceiver()
		{
			@Override 
			public void onReceive(Context context, Intent intent) 
			{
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
		// Registered for an action taken from the sms_sent_confirm string resource, so only
		// broadcasts with that action arrive.
		registerReceiver(smsSentReceiver, new IntentFilter(getString(R.string.sms_sent_confirm)));
	}


	@Override
	protected final void onPause() 
	{
		super.onPause();
		synchronized(this) 
		{
			// Unregistering here pairs with the registration in onResume, so the receiver is
			// active only while the screen is resumed.
			if(smsSentReceiver != null)
			{
				unregisterReceiver(smsSentReceiver);
			}
		}

	}

}
