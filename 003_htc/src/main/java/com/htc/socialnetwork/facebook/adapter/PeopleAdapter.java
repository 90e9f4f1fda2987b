/*
 * Shows a list of users, each with an avatar loaded from a URL and a name whose first match of the
 * search keyword is highlighted. Rows come from the User list passed to updateList, while the
 * cursor given to the constructor only feeds the alphabet indexer behind the SectionIndexer
 * methods. In group mode each row is flagged to separate from the next when their names start with
 * different letters. release drops the list and context, so the adapter must not draw rows
 * afterwards.
 */
package com.htc.socialnetwork.facebook.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.socialnetwork.User;
import com.htc.widget.HtcAlphabetIndexer;
import com.htc.socialnetwork.facebook.R;
import com.htc.widget.HtcListItemSeparable;

import java.util.ArrayList;
import java.util.List;

public class PeopleAdapter extends SimpleCursorAdapter implements SectionIndexer {
    private Bitmap mIcon;
    Handler mHandler;
    Context mContext;
    LayoutInflater mInflater;
    private List<User> userlist = new ArrayList<User>();
    private AlphabetIndexer mIndexer;
    private Resources mRes;
    private int mWordColIndex;
    SpannableStringBuilder builder;
    String keyword;
    private String TAG = "PeopleAdapter";
    boolean mGroup = false;
    private Bitmap mDefaultAvatar;
    /**
     * Shared by all instances. It is read from resources by the first adapter created, with 0
     * meaning not yet read.
     */
    private static int AVATAR_DIMENSION = 0;

    public PeopleAdapter(Context context, int layout,Cursor c,String[] from,int[] to, Handler handler,boolean bGroup) {

        super(context, layout,c,from,to);
        // The cursor must be non-null and have a user_name column, or this throws. The same column
        // index is reused when the indexer is rebuilt for a new cursor.
        mWordColIndex = c.getColumnIndexOrThrow("user_name");
        mIndexer = new HtcAlphabetIndexer(context, c, mWordColIndex);

        mRes = context.getResources();

        mHandler = handler;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.status_text_friendstream_contact_default);
        builder = new SpannableStringBuilder();
        mGroup = bGroup;

        if (AVATAR_DIMENSION == 0) {
            AVATAR_DIMENSION = mRes.getDimensionPixelSize(R.dimen.avatar_size);
        }

        // Scaled once to the avatar size and handed to every row's UrlDrawable as its default
        // bitmap.
        mDefaultAvatar = BitmapFactory.decodeResource(mRes, R.drawable.status_text_friendstream_contact_default);
        mDefaultAvatar = Bitmap.createScaledBitmap(mDefaultAvatar, AVATAR_DIMENSION, AVATAR_DIMENSION, true);

    }

    /**
     * A null list keeps the current rows but still replaces the keyword. getView calls
     * keyword.length(), so a non-null keyword must be set here before rows are drawn.
     */
    public void updateList(List<User> list,String k) {
        if(list != null) {
            userlist = list;
        }

        keyword = k;
        notifyDataSetChanged();
    }

    public int getCount() {
        return userlist.size();
    }

    /**
     * Returns null for an empty list. A position outside the list throws.
     */
    public User getItem(int position) {
        return userlist != null && userlist.size() != 0 ? userlist.get(position) : null;
    }

    public long getItemId(int position) {
        return userlist != null && userlist.size() != 0 ? position : -1;
    }

    /**
     * Carries the separator flags read through HtcListItemSeparable. shouldSeparate ignores its
     * argument and returns the stored flag.
     */
    class ViewHolder implements HtcListItemSeparable {
        ImageView icon;
        TextView name;
        View topSeparator;
        View bottomSeparator;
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
        final User nowUser = getItem(position);
        ViewHolder holder;
        View v = convertView;

        if (convertView == null) {
            v = mInflater.inflate(R.layout.message_common, null, false);
            holder = new ViewHolder();

            holder.icon = (ImageView)v.findViewById(android.R.id.icon);
            holder.name = (TextView)v.findViewById(android.R.id.text1);
        }
        else {
            // A recycled view gets its holder back from the tag set below on every call.
            holder = (ViewHolder)v.getTag();
        }

        // Only applies in group mode. A row separates from the next unless both names share a
        // first letter, ignoring case ("anna" then "Alex" join), or either name is null or empty.
        // The last row always separates.
        if (mGroup) {
            holder.setShouldSeparate(true);
            if (position != getCount()-1) {
                User nextUser = getItem(position+1);
                if ((nextUser.getUserName() == null || nextUser.getUserName().length() < 1) || (nowUser.getUserName() == null  || nowUser.getUserName().length() < 1)) {
                    holder.setShouldSeparate(false);
                }
                else if (nextUser.getUserName().substring(0, 1).equalsIgnoreCase(nowUser.getUserName().substring(0, 1))) {
                    holder.setShouldSeparate(false);
                }
            }
        }
        v.setTag(holder);
        UrlDrawable.Options options = new UrlDrawable.Options();
        // Forces the loaded image to the same square size as the default avatar.
        options.forceDim.width = options.forceDim.height = AVATAR_DIMENSION;
        options.defaultBitmap = mDefaultAvatar;
        UrlDrawable d = new UrlDrawable(mContext, nowUser.getBuddyIconURL(), options);
        holder.icon.setImageDrawable(d);

        // The one builder is reused for every row, so it is cleared before the current name is
        // written.
        synchronized (builder) {
            builder.clear();
            builder.append(nowUser.getUserName() != null ? nowUser.getUserName() : "");
            if (keyword.length() >0 ) {
                BackgroundColorSpan bSpan;
                int idx;
                // highlight background for the matched keyword
                bSpan = new BackgroundColorSpan(0xFF7FB118);

                ForegroundColorSpan fSpan;
                fSpan = new ForegroundColorSpan(Color.WHITE);

                // Matches without regard to case. Spans are applied at the index found in the
                // lowercased copy.
                String wholeName = builder.toString().toLowerCase();
                idx = wholeName.indexOf(keyword.toLowerCase());
                Log.d(TAG,"wholeName = "+wholeName);
                Log.d(TAG,"keyword idx "+keyword+" "+idx);
                // A match not at the start and not right after '[' moves to the first "[keyword"
                // occurrence. For "tom jo [jo]" and "jo", 4 becomes 8. With no such occurrence the
                // match stays where it was found.
                if (idx > 0 && wholeName.charAt(idx-1) != '[' && wholeName.contains("[" + keyword.toLowerCase())) {
                    idx = wholeName.indexOf("[" + keyword.toLowerCase())+1;
                }

                // With no match (-1), the name is shown without highlight. Otherwise the white
                // text on a green background spans keyword.length() characters from idx.
                if (idx >= 0) {
                    builder.setSpan(fSpan,idx,idx+keyword.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(bSpan,idx,idx+keyword.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }
        }

        // subSequence copies the text and spans into a new object, so the TextView isn't left
        // holding the builder the next row clears.
        holder.name.setText(builder.subSequence(0, builder.length()));
        return v;
    }

    public void release() {
        if(mIcon != null) {
            mIcon.recycle();
            mIcon = null;
        }
        if(userlist != null) {
            userlist.clear();
            userlist = null;
        }
        mHandler = null;
        mContext = null;
        mInflater = null;
        builder = null;
    }

    @Override
    public int getPositionForSection(int section) {
        return mIndexer.getPositionForSection(section);
    }
    @Override
    public int getSectionForPosition(int position) {
        return mIndexer.getSectionForPosition(position);
    }
    @Override
    public Object[] getSections() {
        return mIndexer.getSections();
    }

    /**
     * Keeps the section indexer pointed at the new cursor. A null cursor leaves the indexer on the
     * old one.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        if (cursor != null) {
            updateIndexer(cursor);
        }
    }

    private void updateIndexer(Cursor cursor) {
        if (mIndexer == null) {
            mIndexer = new HtcAlphabetIndexer(mContext, cursor, mWordColIndex);
        } else {
            mIndexer.setCursor(cursor);
        }
    }
}
