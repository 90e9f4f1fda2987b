/*
 * Shows a list of text items, one per standard single-line row. Web addresses, email addresses and
 * phone numbers in each item become links. updateList replaces the items and redraws, and release
 * clears them.
 */
package com.htc.socialnetwork.facebook.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.socialnetwork.facebook.R;
import com.htc.widget.HtcListItemSeparable;

import java.util.ArrayList;
import java.util.List;

public class ProfileInfoAdapter extends BaseAdapter {

    LayoutInflater mInflater;
    Handler mHandler;
    Context mContext;
    private static final String TAG = "FacebookProfileInfoAdapter";
    List<CharSequence> mInfoList = new ArrayList<CharSequence>();

    public ProfileInfoAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A null list keeps the current items but still triggers a redraw.
     */
    public void updateList(List<CharSequence> list) {
        if(list != null) {
            mInfoList = list;
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return mInfoList.size();
    }

    /**
     * Returns null for an empty list. A position outside the list throws.
     */
    @Override
    public CharSequence getItem(int position) {
        return mInfoList != null && mInfoList.size() != 0 ? mInfoList.get(position) : null;
    }

    public long getItemId(int position) {
        return mInfoList != null && mInfoList.size() != 0 ? position : -1;
    }

    class ViewHolder implements HtcListItemSeparable {
        TextView info;
        boolean shouldDrawOnThis = true;
        boolean shouldSeparate = false;

        @Override
        public void setShouldDrawOnThis(boolean on) {
            shouldDrawOnThis = on;
        }

        @Override
        public void setShouldSeparate(boolean on) {
            shouldSeparate = on;
        }

        @Override
        public boolean shouldDrawOnThis() {
            return shouldDrawOnThis;
        }

        @Override
        public boolean shouldSeparate(Object item) {
            return shouldSeparate;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;

        // The text view is styled only when it is first inflated. Recycled rows keep that setup
        // and get only new text.
        if (convertView == null) {
            v = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            holder = new ViewHolder();

            holder.info = (TextView) v.findViewById(android.R.id.text1);
            holder.info.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            holder.info.setLinkTextColor(mContext.getResources().getColor(R.color.Facebook_User_Link_Color));
            holder.info.setTextColor(mContext.getResources().getColor(R.color.facebook_text));
            // Keeps the linkified text view from taking focus away from the list row.
            holder.info.setFocusable(false);
            holder.info.setFocusableInTouchMode(false);
        }
        else {
            holder = (ViewHolder)v.getTag();
        }

        holder.info.setText(getItem(position));
        v.setTag(holder);

        return v;
    }

    /**
     * Leaves mInfoList null, so getCount would throw if the adapter were used after this.
     */
    public void release() {
        mContext = null;
        mInflater = null;
        if(mInfoList != null) {
            mInfoList.clear();
            mInfoList = null;
        }
    }
}
