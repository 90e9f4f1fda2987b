/*
 * On a dialog button click, whichever button it is, resets the activity's spinner to its stored
 * oldSelection position.
 */
package com.htc.socialnetwork.facebook.upload;

import android.content.DialogInterface;

class RestoreSpinnerOnClickListener implements DialogInterface.OnClickListener {
	final FacebookUploadActivity activity;
	RestoreSpinnerOnClickListener(FacebookUploadActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.spinner.setSelection(activity.spinner.oldSelection);
	}

}
