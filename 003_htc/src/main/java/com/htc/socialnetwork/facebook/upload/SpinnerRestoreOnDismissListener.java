/*
 * On dialog dismissal, selects the created album's entry when one exists, and otherwise falls back
 * to the spinner's stored old selection.
 */
package com.htc.socialnetwork.facebook.upload;

import android.content.DialogInterface;

class SpinnerRestoreOnDismissListener implements DialogInterface.OnDismissListener {
	final FacebookUploadActivity activity;
	SpinnerRestoreOnDismissListener(FacebookUploadActivity activity){
		this.activity = activity;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// A negative index means no album entry has been added yet.
		if (activity.newCreateAlbumIndex < 0)
			activity.spinner.setSelection(activity.spinner.oldSelection);
		else 
			activity.spinner.setSelection(activity.newCreateAlbumIndex);
	}
}
