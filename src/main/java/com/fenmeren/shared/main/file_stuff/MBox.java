package com.fenmeren.shared.main.file_stuff;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.fenmeren.shared.R;

/**
 * <code>MBox</code> contains <code>show</code> methods that
 * can display a message box to the user.
 * Message will display, by default, an OK button.
 * Also, an icon resource can be passed in order to customize
 * the icon of the message box.
 */
public final class MBox
	{
		/**
		 * Uses the error icon by default.
		 */
		public static final void show( final Context context, final Object title, final Object message )
			{
				show( context, title, message, R.drawable.mbox_error );
			}
		public static final void show( final Context context, final Object title, final Object message, final int icon_resource )
			{
				show( context, title, message, icon_resource, null );
			}
		/**
		 * With a callback it shows Yes and No, and only Yes calls back. Without one it shows OK
		 * alone. Title and message take a String or an Integer resource id; any other type is left
		 * unset. Failures are swallowed, so nothing is shown.
		 */
		public static final void show( final Context context, final Object title, final Object message, final int icon_resource, final DialogInterface.OnClickListener callback )
			{
				try
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder( context );
						if( callback != null )
							{
								builder.setPositiveButton( android.R.string.yes, callback );
								builder.setNegativeButton( android.R.string.no, null );
							}
						else
							{
								builder.setPositiveButton( android.R.string.ok, null );
							}
						if( title instanceof String ) builder.setTitle( (String)title );
						if( title instanceof Integer ) builder.setTitle( (Integer)title );
						if( message instanceof String ) builder.setMessage( (String)message );
						if( message instanceof Integer ) builder.setMessage( (Integer)message );
						builder.setIcon( icon_resource );
						builder.show();
					}
				catch( final Throwable exc )
					{
					}
			}
	}
