/*
 * Finishes the upload activity whenever the dialog it is attached to is cancelled, such as by the
 * back key.
 */
package com.htc.socialnetwork.flickr.upload;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener  {
	final FlickrUploadActivity activity;
	
	FinishOnCancelListener(FlickrUploadActivity activity)	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
		
	}	
}
