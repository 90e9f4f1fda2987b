/*
 * A list view that decides, row by row, whether to draw a separator divider below each row. Where
 * a Facebook message is followed by another message, it uses their user ids; every other case is
 * left to the base list view.
 */
package com.htc.socialnetwork.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.htc.plugin.facebook.Facebook;
import com.htc.widget.HtcListView;

public class CustomHtcListView extends HtcListView {

	public CustomHtcListView(Context ctx) {
		super(ctx);
	}

	public CustomHtcListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
	public CustomHtcListView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}
	
	String TAG = "CustomHtcListView";
	/**
	 * A position outside the adapter's range skips every check and returns true without asking the
	 * superclass.
	 */
	protected boolean shouldDrawSeperatorDivider(int position) {
		boolean shouldDraw = true;
		ListAdapter adapter = this.getAdapter();
		if(position >=0 && position < adapter.getCount()){
			Object cur_o = adapter.getItem(position);
			Object next_o = null;
			// The last row has no next item, so next_o stays null and the message check falls back
			// to the superclass.
			if(position < adapter.getCount() - 1){
				next_o = adapter.getItem(position + 1);
			}
			// Between two adjacent messages, draw the divider only if both have a non-negative user id
			if(cur_o instanceof Facebook.Message){
				if(next_o!=null && next_o instanceof Facebook.Message){
					Facebook.Message cur_msg = (Facebook.Message)cur_o;
					Facebook.Message next_msg = (Facebook.Message)next_o;				
					// For example, user ids 5 and -1 give false.
					shouldDraw = Long.valueOf(cur_msg.user_id)>=0 && Long.valueOf(next_msg.user_id)>=0;
				}
				else{					
					shouldDraw = super.shouldDrawSeperatorDivider(position);
				}	
			}
			else{			
				shouldDraw = super.shouldDrawSeperatorDivider(position);
			}
		}
		return shouldDraw;
	}
}
