/*
 * On dialog cancel, puts the activity's spinner back to the position stored in its oldSelection
 * field.
 */
package com.htc.socialnetwork.facebook.upload;

import android.content.DialogInterface;

class RestoreSpinnerOnCancelListener implements DialogInterface.OnCancelListener {
	final FacebookUploadActivity activity;
	RestoreSpinnerOnCancelListener(FacebookUploadActivity activity){
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
			activity.spinner.setSelection(activity.spinner.oldSelection); 
	}
}
