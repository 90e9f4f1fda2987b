/*
 * When the dialog closes by any means, selects the created album's entry if one exists
 * (newCreateAlbumIndex is not negative); otherwise restores the spinner's previous selection.
 */
package com.htc.socialnetwork.flickr.upload;

import android.content.DialogInterface;

class SpinnerDismissListener implements DialogInterface.OnDismissListener  {
	final FlickrUploadActivity activity;
	
	SpinnerDismissListener(FlickrUploadActivity activity)	{
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (activity.newCreateAlbumIndex < 0)  {
			activity.spinner.setSelection(activity.spinner.oldSelection);
		}
		else  {
			activity.spinner.setSelection(activity.newCreateAlbumIndex);
		}
	}
}
