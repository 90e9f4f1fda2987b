/*
 * On a dialog click, dismisses the dialog, sets the activity's static callLogin flag and then
 * opens the account manager through the activity's snClient.
 */
package com.htc.socialnetwork.flickr.upload;

import android.content.DialogInterface;

class LoginClickListener implements DialogInterface.OnClickListener  {
	final FlickrUploadActivity activity;
	
	LoginClickListener(FlickrUploadActivity activity)	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		FlickrUploadActivity.callLogin = true;
		activity.snClient.launchAccountManager(activity);

	}	
}
