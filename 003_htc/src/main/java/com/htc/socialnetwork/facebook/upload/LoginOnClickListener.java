/*
 * Dismisses the dialog on click, then opens the account manager through the activity's client,
 * whichever button was pressed.
 */
package com.htc.socialnetwork.facebook.upload;

import android.content.DialogInterface;

class LoginOnClickListener implements DialogInterface.OnClickListener{
	final FacebookUploadActivity activity;
	LoginOnClickListener(FacebookUploadActivity activty)
	{
		this.activity = activty;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The flag is static, so it is shared by every activity instance, and it is set before the
		// launch.
		FacebookUploadActivity.callLogin = true;
		activity.snClient.launchAccountManager(
			activity);
	}
	
}
