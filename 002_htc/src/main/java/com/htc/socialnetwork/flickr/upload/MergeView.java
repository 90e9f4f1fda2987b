/*
 * Drop-down row for the album spinner: a horizontal layout filled from merge_item that holds the
 * album name and a CheckedTextView. It implements Checkable by delegating to that check view, so
 * the list's checked state shows as the radio mark.
 */
package com.htc.socialnetwork.flickr.upload;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.socialnetwork.flickr.R;

public class MergeView extends LinearLayout implements Checkable{
	
	public MergeView(Context context) {
		super(context);
		
		setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater mInflater = LayoutInflater.from(context);
	    // Attaching to this view adds merge_item's children directly, so the findViewById calls
	    // below can find them.
	    mInflater.inflate(R.layout.merge_item, this, true);
	    
	    mCheck = (CheckedTextView) findViewById(android.R.id.text2);	    
	    mAlbumName = (TextView) findViewById(R.id.album_name);
	    
	    // The check's right padding mirrors the name's left padding.
	    mCheck.setPadding(0, 0, mAlbumName.getPaddingLeft(), 0);


	}
	
	public boolean isChecked()  {
		return mCheck.isChecked();
	}
	
	public void setChecked(boolean isChecked)  {
		mCheck.setChecked(isChecked);
	}
	
	public void toggle()  {
		mCheck.toggle();
	}
	
	CheckedTextView mCheck;
	TextView mAlbumName;

}
