/*
 * On a dialog button click, puts the album spinner back on its previous selection, oldSelection,
 * undoing the current pick.
 */
package com.htc.socialnetwork.flickr.upload;

import android.content.DialogInterface;

class RestoreSelectionClickListener implements DialogInterface.OnClickListener  {
	final FlickrUploadActivity activity;
	
	RestoreSelectionClickListener(FlickrUploadActivity activity)	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.spinner.setSelection(activity.spinner.oldSelection);
	}	
}
