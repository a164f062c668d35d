package com.fenmeren.shared.main.file_stuff;

import android.content.Intent;

/**
 * Interface for objects that receive pulse events.
 */
interface IPulseable
	{
		/**
		 * Each method carries the name of the lifecycle callback it matches, plus a _pulse suffix.
		 */
		void onActivityResult_pulse( final int requestCode, final int resultCode, final Intent data );
		void onStart_pulse();
		void onStop_pulse();
	}
