/*
 * Shows an array of privacy option strings as radio rows in a list. The caller sets the public
 * privacySetting index, which marks the one checked row. Only that row is enabled and clickable
 * unless setEnableAll(true) has been called. Each row is tagged with an HtcListItemSeparable that
 * never asks for a separator.
 */
package com.htc.socialnetwork.facebook.upload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.htc.socialnetwork.facebook.R;
import com.htc.widget.HtcListItemSeparable;

class PrivacyAdapter extends BaseAdapter {

    LayoutInflater mInflater;
    String[] privacyArray;
    public int privacySetting;
    Context mContext;
    int mSeparator;
    boolean mEnableAll = false;
    public PrivacyAdapter(String[] list, Context context) {
        super();
        mContext = context;
        privacyArray = list;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return privacyArray.length;
    }
    @Override
    public String getItem(int position) {
        return privacyArray[position];
    }
    public void setEnableAll(boolean bEnable) {
        mEnableAll = bEnable;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView checkText;
        LinearLayout view;
        if (convertView == null) {
            // Inflating with parent but without attaching lets the parent's layout params apply.
            view = (LinearLayout) mInflater.inflate(R.layout.select_dialog_item, parent, false);
        } else {
            view = (LinearLayout) convertView;
        }
        checkText = (CheckedTextView) view.findViewById(android.R.id.text1);
        checkText.setCheckMarkDrawable(R.drawable.btn_radio);
        
        // The single | evaluates both sides, which here gives the same result as ||. For example,
        // with privacySetting 2 and mEnableAll false, only row 2 is enabled.
        checkText.setEnabled(position == privacySetting | mEnableAll);
        checkText.setChecked(position == privacySetting);
        checkText.setText(getItem(position));
        HtcListItemSeparable simpleSeparable = new HtcListItemSeparable(){
            public boolean shouldSeparate(Object previousItem) {
                return false;
            }

            public boolean shouldDrawOnThis() {
                return true;
            }
        };
        view.setTag(simpleSeparable);
        return view;
    }
    
    /**
     * Matches the enabled state set in getView, so the rows shown as disabled also ignore clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return position == privacySetting | mEnableAll;
    }
    
    /**
     * Differs from the anonymous separable in getView because shouldDrawOnThis returns false here.
     */
    class SimpleSeparable implements HtcListItemSeparable {
        public boolean shouldSeparate(Object previousItem) {
            return false;
        }
        public boolean shouldDrawOnThis() {
            return false;
        }
    }
}
