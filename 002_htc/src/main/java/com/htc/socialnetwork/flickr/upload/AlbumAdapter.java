/*
 * Binds a list of album maps to a spinner. The closed spinner shows an inflated
 * simple_spinner_item, while each drop-down row is a MergeView holding the album name and a radio
 * check. Items are read from myAlbumList rather than ArrayAdapter's own storage, so getItem,
 * getCount and getPosition are all overridden to use it. setSources swaps that list and refreshes.
 * Both view paths go through createViewFromResource, which chooses the layout by its resource
 * argument and then fills the row according to the view's type.
 */
package com.htc.socialnetwork.flickr.upload;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.socialnetwork.flickr.R;

import java.util.HashMap;
import java.util.List;

class AlbumAdapter extends ArrayAdapter<HashMap<String, String>>{
	/**
	 * Compared against row positions in createViewFromResource: position 0 is the create-album
	 * row.
	 */
	public final int CREATE_ALBUM_ID = Integer.parseInt("0");
	public final int NO_SPECIFIC_ALBUM_ID = Integer.parseInt("-1");
	
	List<HashMap<String,String>> myAlbumList;
	
    LayoutInflater mInflater;
    /**
     * Passed to the superclass constructor and used by getView; getDropDownView passes 0 instead,
     * which selects a MergeView.
     */
    private static int mResource = R.layout.simple_spinner_item;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)	{
        return createViewFromResource(position, convertView, parent, mResource);
    }
    
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)  {
        return createViewFromResource(position, convertView, parent, 0);
    }
    
    
    @Override
    public HashMap<String, String> getItem(int position)    {
        return myAlbumList.get(position);
    }
    
    
    @Override
    public int getCount()    {
        return myAlbumList.size();
    }    
    

    @Override
    public long getItemId(int position) {
        return position;
    }    
    
    
    @Override
    public int getPosition(HashMap<String, String> item) {
        return myAlbumList.indexOf(item);
    }


	public AlbumAdapter(Context context, List<HashMap<String, String>> albums) {
		// The superclass is given no objects, so every item lookup must go through myAlbumList.
		super(context, mResource);
		this.myAlbumList = albums;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Stores the caller's list reference itself, so later changes to that list are seen by the
	 * adapter on its next redraw.
	 */
	public void setSources(List<HashMap<String, String>> albums)  {
		myAlbumList = albums;
		notifyDataSetChanged();
	}


	public View createViewFromResource(int position, View convertView, ViewGroup parent,
            int resource) {
		String album_name = getItem(position).get("album_name");
		
		Log.d("Album", album_name);		

		View view;
        // A recycled view is reused as it is. Only when none is given does resource decide:
        // non-zero inflates that layout, and 0 builds a MergeView.
        if (convertView == null) {
            if (resource != 0) {
                view = mInflater.inflate(resource, null, false);
            } else {
                // drop-down rows use the merged name/check view
                view = new MergeView(getContext());
            }
        } else {
            view = convertView;
        }

        final Resources res = getContext().getResources();
        // A plain TextView row only gets the name and a minimum height, with no check or count.
        if (view instanceof TextView) {
        	TextView text = (TextView) view;
        	text.setText(getItem(position).get("album_name"));
        	text.setMinHeight(res.getDimensionPixelSize(R.dimen.spinner_min_height));
        } 
        else if (view instanceof LinearLayout) {
        	TextView tv1 = (TextView)view.findViewById(R.id.album_name);
        	tv1.setText(getItem(position).get("album_name"));
        	// MergeView rows cap the name at album_name_max_width; other LinearLayouts use
        	// spinner_max_width.
        	if (view instanceof MergeView)  {
        		tv1.setMaxWidth(res.getDimensionPixelSize(R.dimen.album_name_max_width));
        	}
        	else {
        		tv1.setMaxWidth(res.getDimensionPixelSize(R.dimen.spinner_max_width));        		
        	}
            ((LinearLayout) view).setGravity(Gravity.CENTER_VERTICAL);
            
            View tv2 = view.findViewById(android.R.id.text2);
            if (tv2 instanceof CheckedTextView) {
            	((CheckedTextView)tv2).setCheckMarkDrawable(R.drawable.btn_radio);
            	((CheckedTextView)tv2).setGravity(Gravity.CENTER_VERTICAL);
            }
            // The create-album row hides its check with INVISIBLE, which keeps the space so names
            // stay aligned with the other rows.
            if (position == this.CREATE_ALBUM_ID)  {
            	tv2.setVisibility(View.INVISIBLE);
            }
            else  {
            	tv2.setVisibility(View.VISIBLE);
            }

            // photo count is shown only for real albums, not "create album" or the photostream
            if (position > Constants.PHOTOSTREAM_INDEX) {
                // Example: position 3 with photo_count "12" shows " (12)", while positions 0 and 1
                // get empty text.
                StringBuffer displayText = new StringBuffer(" (");
                displayText.append(getItem(position).get("photo_count"));
                displayText.append(")");
                ((TextView)tv2).setText(displayText.toString());
            } else {
                ((TextView)tv2).setText("");
            }
        } else {
            // Any other view type yields null instead of a row.
            return null;
        }

        return view;
	}
	
    

}
