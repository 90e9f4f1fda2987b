/*
 * Closes the given upload activity when its dialog is cancelled, for example by the back key or a
 * touch outside the dialog.
 */
package com.htc.socialnetwork.facebook.upload;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	final FacebookUploadActivity activity;
	FinishOnCancelListener(FacebookUploadActivity activity){
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		activity.finish();                    
	}

}
