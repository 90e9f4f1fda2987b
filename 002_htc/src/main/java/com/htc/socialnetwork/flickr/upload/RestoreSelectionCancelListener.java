/*
 * When the dialog is cancelled, moves the activity's album spinner back to the selection held in
 * its oldSelection.
 */
package com.htc.socialnetwork.flickr.upload;

import android.content.DialogInterface;

class RestoreSelectionCancelListener implements DialogInterface.OnCancelListener  {
	final FlickrUploadActivity activity;
	
	RestoreSelectionCancelListener(FlickrUploadActivity activity)	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.spinner.setSelection(activity.spinner.oldSelection);
	}	
}
