/*
 * Lists the three storage back ends and maps each to its Manager subclass, label string and icon
 * drawable. HandlerData calls getManagerClass to create the manager reflectively. Each switch
 * covers every constant; a constant added later without a case would get null or 0.
 */
package com.fenmeren.shared.main.file_stuff;

import com.fenmeren.shared.R;

/**
 * This enum holds every manager type possible, and their
 * implementation <code>Class</code>.
 */
enum ManagerType
	{
		MT_LOCAL,
		MT_GOOGLEDRIVE,
		MT_DROPBOX;
		/**
		 * The returned class is created through newInstance by HandlerData.
		 */
		public final Class<? extends Manager> getManagerClass()
			{
				Class<? extends Manager> result = null;
				switch( this )
					{
						case MT_LOCAL:
								result = Manager_Local.class;
							break;
						case MT_GOOGLEDRIVE:
								result = Manager_GoogleDrive.class;
							break;
						case MT_DROPBOX:
								result = Manager_Dropbox.class;
							break;
					}
				return result;
			}
		public final int getTextResource()
			{
				int result = 0;
				switch( this )
					{
						case MT_LOCAL:
								result = R.string.fman_target_local;
							break;
						case MT_GOOGLEDRIVE:
								result = R.string.fman_target_googledrive;
							break;
						case MT_DROPBOX:
								result = R.string.fman_target_dropbox;
							break;
					}
				return result;
			}
		public final int getIconResource()
			{
				int result = 0;
				switch( this )
					{
						case MT_LOCAL:
								result = R.drawable.fman_target_local;
							break;
						case MT_GOOGLEDRIVE:
								result = R.drawable.fman_target_googledrive;
							break;
						case MT_DROPBOX:
								result = R.drawable.fman_target_dropbox;
							break;
					}
				return result;
			}
	}
