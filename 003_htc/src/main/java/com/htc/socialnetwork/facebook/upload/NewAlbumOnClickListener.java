/*
 * Handles the confirm click of the new-album dialog: a blank name puts the spinner back to its
 * stored old selection, otherwise one placeholder album map is added to the activity's list,
 * named, and selected in the spinner.
 */
package com.htc.socialnetwork.facebook.upload;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.HashMap;

class NewAlbumOnClickListener implements DialogInterface.OnClickListener {
	final FacebookUploadActivity activity;
	final EditText newAlbum;
	NewAlbumOnClickListener(FacebookUploadActivity activity, EditText newAlbum){
		this.activity = activity;
		this.newAlbum = newAlbum;
	}
	
	//allow the album to be create only if the album's name is not empty
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Whitespace-only names count as empty, e.g. "   " trims to "".
		if (newAlbum.getText() == null
				|| newAlbum.getText().toString().trim()
						.equals("")) {
			activity.spinner.setSelection(activity.spinner.oldSelection);
			return;
		}
		HashMap<String,String> newCreateAlbum;
		// A negative index means no placeholder exists yet; later clicks reuse and rename the same
		// entry instead of adding another.
		if(activity.newCreateAlbumIndex<0) {
			newCreateAlbum = new HashMap<String,String>();
			newCreateAlbum.put("album_id", "0");
			newCreateAlbum.put("photo_count", "0");
			newCreateAlbum.put("visible", "0");
			activity.myAlbumList.add(newCreateAlbum);
			// Points at the new last entry, e.g. 4 after adding to a list of four albums.
			activity.newCreateAlbumIndex = activity.myAlbumList.size() -1;
		} else {
			newCreateAlbum = 
					activity.myAlbumList.get(activity.newCreateAlbumIndex);
		}
		newCreateAlbum.put("album_name", 
				newAlbum.getText().toString());
		activity.spinner.setSelection(activity.newCreateAlbumIndex);
		activity.spinner.requestLayout();
	}
}
