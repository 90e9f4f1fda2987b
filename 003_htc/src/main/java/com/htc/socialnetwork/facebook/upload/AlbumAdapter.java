/*
 * Turns a list of string maps into album rows for a spinner, reading the "album_name" and
 * "photo_count" keys. The closed spinner shows rows inflated from simple_spinner_item. The
 * drop-down shows rows built as a MergeView. Both go through createViewFromResource, which fills
 * either a plain TextView or a LinearLayout holding a name and a check view. It hides the check
 * mark on the first row and shows a photo count from the third row on.
 */
package com.htc.socialnetwork.facebook.upload;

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

import com.htc.socialnetwork.facebook.R;

import java.util.HashMap;
import java.util.List;

class AlbumAdapter extends ArrayAdapter<HashMap<String, String>>{

    private static int mResource = R.layout.simple_spinner_item;
    List<HashMap<String, String>> myAlbumList = null;
    LayoutInflater mInflater;
    public final int CREATE_ALBUM_ID = Integer.parseInt("0"); 
    public final int NO_SPECIFIC_ALBUM_ID = Integer.parseInt("-1");
    
    public AlbumAdapter(Context context, List<HashMap<String, String>> list) {
        // The list is not given to the superclass, so ArrayAdapter's own list stays empty. Every
        // item lookup goes through myAlbumList via the overrides below.
        super(context, mResource);
        myAlbumList = list;
        mInflater = (LayoutInflater)context.getSystemService("layout_inflater");
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Resource 0 tells createViewFromResource to build a MergeView instead of inflating a
        // layout.
        return createViewFromResource(position, convertView, parent, 0);
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return myAlbumList.get(position);
    }
    
    @Override
    public int getCount() {
        return myAlbumList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id points to a different album once setSources swaps the
        // list.
        return position;
    }
    
    @Override
    public int getPosition(HashMap<String, String> item) {
        // indexOf compares with HashMap.equals, so a separate map with equal entries still
        // matches. A map that is absent gives -1.
        return myAlbumList.indexOf(item);
    }
    /**
     * Sets a new list of items to be adapted into views.  
     * @param list The new list of items to be adapted into views.
     */
    public void setSources(List<HashMap<String, String>> list) {
        // Keeps the caller's list reference as is; later changes to that list show up after the
        // next notify.
        myAlbumList = list;
        notifyDataSetChanged();
    }
    
    public View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        String album_name = getItem(position).get("album_name");
        Log.d("Album", album_name);
        Resources res = getContext().getResources();
        if (convertView == null) {
            if(resource != 0){
                convertView = mInflater.inflate(resource, null, false);   
            } else {
                convertView = new MergeView(getContext());
            }
        }
        // Recycled views come back with the type they were built with, so both row shapes are
        // handled here.
        if(convertView instanceof TextView) {
            TextView tv = (TextView)convertView;
            tv.setText(getItem(position).get("album_name"));
            tv.setMinHeight(res.getDimensionPixelSize(R.dimen.list_item_height));

        } else if(convertView instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout)convertView;
            TextView album_name_text = (TextView)layout.findViewById(R.id.album_name);
            album_name_text.setText(getItem(position).get("album_name"));
            if(layout instanceof MergeView) {
                album_name_text.setMaxWidth(res.getDimensionPixelSize(R.dimen.album_name_max_width));
            } else {
                album_name_text.setMaxWidth(res.getDimensionPixelSize(R.dimen.spinner_max_width)); 
            }
            layout.setGravity(Gravity.CENTER_VERTICAL);
            //check button may be CheckedTextView or TextView
            View check_button = layout.findViewById(android.R.id.text2);
            // The radio drawable and centring only apply when the check view is a CheckedTextView.
            // A plain TextView is left unstyled.
            if(check_button instanceof CheckedTextView){
                ((CheckedTextView)check_button).setCheckMarkDrawable(R.drawable.btn_radio);
                ((CheckedTextView)check_button).setGravity(Gravity.CENTER_VERTICAL);
            }
            
            if(position == 0) {
                //The first item shows no check mark
                check_button.setVisibility(View.INVISIBLE);
            } else {
                check_button.setVisibility(View.VISIBLE);
            }

            // Positions 0 and 1 get empty text. Clearing it matters because a recycled view may
            // still hold an earlier count. For example, position 2 with photo_count "5" shows "
            // (5)".
            if(position > 1) {
                StringBuffer photocount = new StringBuffer(" (");
                photocount.append(getItem(position).get("photo_count"));
                photocount.append(")");
                ((TextView)check_button).setText(photocount.toString());
            } else {
                ((TextView)check_button).setText("");
            }
        } else {
            // Any other root view type yields a null row view.
            return null;
        }

        return convertView;
    }

   
}
