/*
 * Lists privacy options as checkable rows from a fixed Privacy array. privacySetting holds the
 * position of the chosen regular item. Regular items draw as radios, checked only at that
 * position. Every other item draws as a checkbox that is enabled, and shows its own isCheck flag,
 * only when its depend_on equals privacySetting. getView and isEnabled apply the same rule, so
 * rows that look disabled also ignore clicks.
 */
package com.htc.socialnetwork.flickr.upload;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.htc.socialnetwork.flickr.R;
import com.htc.widget.HtcListItemSeparable;

class PrivacyAdapter extends BaseAdapter implements Constants  {
	Context mContext;
    LayoutInflater mInflater;
    Privacy[] privacyArray;
    int mSeparator;
    public int privacySetting;
    
    /**
     * Row data: title is the shown text, depend_on is the position of the regular item a sub item
     * belongs to, item_type is REGULAR_ITEM or SUB_ITEM, and isCheck is the checkbox state.
     */
    static class Privacy	{
    	String title;
    	int depend_on;
    	int item_type;
    	boolean isCheck;
    }
    
    /**
     * A separator policy that neither draws nor separates; getView tags rows with its own
     * anonymous policy.
     */
    class SimpleSeparable implements HtcListItemSeparable  {

		@Override
		public boolean shouldDrawOnThis() {
			return false;
		}

		@Override
		public boolean shouldSeparate(Object arg0) {
			return false;
		}    	
    }

	public PrivacyAdapter(Privacy[] privacyArray, Context context) {
		mContext = context;
		this.privacyArray = privacyArray;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
    
    @Override
    public int getCount()    {
        return privacyArray.length;
    }
    
    
    @Override
    public Privacy getItem(int position)    {
        return privacyArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }    
    
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Privacy privacy = getItem(position);
        LinearLayout checkLayout;

        if (convertView == null) {
        	// Inflated against parent without attaching, so the layout params apply while the list
        	// adds the row itself.
        	checkLayout = (LinearLayout) mInflater.inflate(R.layout.layout_checktext, parent, false);
        } else  {
        	checkLayout = (LinearLayout) convertView;
        }
        
        CheckedTextView check = (CheckedTextView) checkLayout.findViewById(R.id.check_text);
        
        // Any item_type other than REGULAR_ITEM takes the sub-item path.
        if (privacy.item_type == REGULAR_ITEM)  {
        	check.setCheckMarkDrawable(R.drawable.btn_radio);
        	check.setEnabled(true);
        	if (position == privacySetting)  {
        		check.setChecked(true); 
        	}
        	else  {
        		check.setChecked(false);
        	}
        }
        else  {
        	// sub items are only usable when the regular item they depend on is selected
        	check.setCheckMarkDrawable(R.drawable.common_checkbox_2_option);
        	
        	
        	// Example: with privacySetting 2, a sub item whose depend_on is 2 is enabled, while
        	// one with depend_on 0 is disabled and shown unchecked whatever its isCheck.
        	if (privacy.depend_on == privacySetting)  {
        		check.setEnabled(true);
        		
        		if (privacy.isCheck)
        			check.setChecked(true);
        		else 
        			check.setChecked(false);
        	}
        	else  {
        		check.setEnabled(false);
        		check.setChecked(false);
        	}
        	
        }
        
        check.setText(privacy.title);
         
        
        // Each row's tag carries a separator policy that draws on the row but never separates it
        // from the next.
        HtcListItemSeparable hls = new HtcListItemSeparable() {
        	public boolean shouldDrawOnThis() {
        		return true;
        	}

        	public boolean shouldSeparate(Object arg0) {
        		return false;
        	}
        };
        
        checkLayout.setTag(hls);
        
        return checkLayout;
    }

    @Override
    public boolean isEnabled(int position)  {
    	Log.d("flickr", "privacy setting = " + privacySetting);
    	Privacy privacy = getItem(position);
    	if (privacy.item_type == REGULAR_ITEM)  {
    		return true;
    	}
    	else  {
    		// Mirrors the enabled state set in getView, so a greyed-out sub item cannot be
    		// selected.
    		if (privacy.depend_on == privacySetting)  {
    			return true;
    		}
    		else
    			return false;
    	}
    }

}
