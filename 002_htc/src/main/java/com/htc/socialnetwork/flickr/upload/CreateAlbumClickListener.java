/*
 * Handles confirming the new-album dialog. A blank name reverts the album spinner; otherwise a
 * single shared placeholder entry in the activity's album list is named and then selected.
 */
package com.htc.socialnetwork.flickr.upload;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.HashMap;

class CreateAlbumClickListener implements DialogInterface.OnClickListener  {
	final FlickrUploadActivity activity;
	final EditText newAlbum;
	
	CreateAlbumClickListener(FlickrUploadActivity activity, EditText createAlbumName)	{
		this.activity = activity;
		this.newAlbum = createAlbumName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Whitespace-only input counts as empty, but the untrimmed text is what gets stored below.
		if (newAlbum.getText() == null || 
				newAlbum.getText().toString().trim().equals(""))  {
			activity.spinner.setSelection(activity.spinner.oldSelection);
	    }
	    else  {
	    	
	    	HashMap<String, String> newCreateAlbum = null;	    	
	    	// A negative index means no placeholder exists yet. It is appended once and reused on
	    	// later confirms, so renaming never adds a second entry. Example: with 5 albums, the
	    	// placeholder lands at index 5.
	    	if (activity.newCreateAlbumIndex < 0)  {
	    		newCreateAlbum = new HashMap<String, String>();
	    		newCreateAlbum.put("album_id", "0");		    
	    		newCreateAlbum.put("photo_count", "0");
	    		activity.myAlbumList.add(newCreateAlbum);
	    		activity.newCreateAlbumIndex = activity.myAlbumList.size() - 1;
	    	}     			    	
	    	else  {
	    		newCreateAlbum = activity.myAlbumList.get(activity.newCreateAlbumIndex);
	    	}
	    	
	    	
	    	newCreateAlbum.put("album_name", newAlbum.getText().toString());
	    	
	    	activity.spinner.setSelection(activity.newCreateAlbumIndex);
	    	activity.spinner.requestLayout();

        }

	}	
}
