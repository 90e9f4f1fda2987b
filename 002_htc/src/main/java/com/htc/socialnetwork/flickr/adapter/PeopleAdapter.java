/*
 * Binds a list of User objects to rows that show an avatar and a name. It highlights the search
 * keyword inside each name and, in group mode, flags where the first letter changes so a separator
 * can be drawn. Row data comes only from the list given to updateList. The Cursor given to the
 * constructor and to changeCursor feeds only the alphabet indexer behind the SectionIndexer
 * methods.
 */
package com.htc.socialnetwork.flickr.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.SpannableStringBuilder;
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

import com.htc.socialnetwork.flickr.R;
import com.htc.graphics.drawable.UrlDrawable;
import com.htc.socialnetwork.User;
import com.htc.widget.HtcAlphabetIndexer;
import com.htc.widget.HtcListItemSeparable;

import java.util.ArrayList;
import java.util.List;

public class PeopleAdapter extends SimpleCursorAdapter implements SectionIndexer {

	/**
	 * Static, so the first adapter built reads the pixel size from resources and every later
	 * instance in the process reuses it.
	 */
	private static int AVATAR_DIMENSION = 0;
	String keyword;
	private   List<User> userlist = new ArrayList<User>();
	private String TAG = "PeopleAdapter";

	boolean mGroup = false;
	Handler mHandler;
	Context mContext;
	LayoutInflater mInflater;
	private int mWordColIndex;

	private Bitmap mIcon;
	private Bitmap mDefaultAvatar;

	private AlphabetIndexer mIndexer; // for SectionIndexer
	private Resources mRes;
	SpannableStringBuilder builder;
	public PeopleAdapter(Context context, int layout, Cursor c,  String[] from, int[] to, Handler handler, boolean bGroup) {
		super(context, layout, c, from, to);
		// Throws if the cursor has no user_name column; the same index is reused when the indexer
		// is rebuilt for a new cursor.
		mWordColIndex = c.getColumnIndexOrThrow("user_name");
		mIndexer = new HtcAlphabetIndexer(context, c, mWordColIndex );
		mRes = context.getResources();

		mHandler = handler;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
		builder = new SpannableStringBuilder();
		mGroup = bGroup;

		if(AVATAR_DIMENSION == 0)
			AVATAR_DIMENSION = mRes.getDimensionPixelSize(R.dimen.avatar_size);

		mDefaultAvatar = BitmapFactory.decodeResource(mRes, R.drawable.default_avatar);
		// Scaled once to the avatar size and passed as the default bitmap in every row's
		// UrlDrawable options, so rows do not decode it again.
		mDefaultAvatar = Bitmap.createScaledBitmap(mDefaultAvatar, AVATAR_DIMENSION, AVATAR_DIMENSION, true);
	}

	/**
	 * A null list keeps the current rows, but the keyword is always replaced and the view
	 * refreshed.
	 */
	public void updateList(List<User> list, String k) {
		if ( null != list) {
			userlist = list;
		}
		this.keyword = k;
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return userlist.size();
	}

	@Override
	public User getItem(int position) {
		// An empty list yields null instead of calling get; on a non-empty list an out-of-range
		// position still reaches List.get.
		return (userlist != null && userlist.size() != 0)? userlist.get(position): null;
	}

	@Override
	public long getItemId(int position) {
		return (userlist != null && userlist.size() != 0)? position:-1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		User nowUser = getItem(position);
		if (v == null) {
			v = mInflater.inflate(R.layout.people_item, null, false);
			ViewHolder tag = new ViewHolder();
			tag.icon = (ImageView)v.findViewById(R.id.people_avatar);
			tag.name = (TextView)v.findViewById(R.id.people_name);
			v.setTag(tag);
		}
		ViewHolder tag = (ViewHolder)v.getTag();
        // A row is separated from the next one unless both names start with the same letter,
        // ignoring case, so "Anna" then "adam" share a section while "adam" then "Bob" do not. The
        // last row always keeps the separator. When mGroup is false the holder's flag is left as
        // it was.
        if( mGroup ) {
			tag.setShouldSeparate(true);
			if( position != getCount() - 1 ){
				User nextUser = getItem(position + 1);
				if( nextUser.getUserName().substring(0, 1).equalsIgnoreCase(nowUser.getUserName().substring(0,1)) )
					tag.setShouldSeparate(false);
			}
		}
        v.setTag(tag);

		UrlDrawable.Options options = new UrlDrawable.Options();
		options.forceDim.width = options.forceDim.height = AVATAR_DIMENSION;
		options.defaultBitmap = mDefaultAvatar;
		UrlDrawable d = new UrlDrawable(mContext, nowUser.getBuddyIconURL(), options);
		tag.icon.setImageDrawable(d);
		// highlight the keyword in the name
		synchronized(builder) {
    		// The builder is shared by all rows, so it is cleared before each name is appended,
    		// and the lock guards that reuse.
    		builder.clear();
    		builder.append(nowUser.getUserName());
    		if(keyword.length() > 0){
    			BackgroundColorSpan bSpan = new BackgroundColorSpan(0xFF7FB118);
    			ForegroundColorSpan fSpan = new ForegroundColorSpan(0xFFFFFFFF);
    			String wholeName = builder.toString().toLowerCase();
    			int idx = wholeName.indexOf(keyword.toLowerCase());
    			Log.d(TAG, "wholeName = " + wholeName);
    			Log.d(TAG, "keyword idx " + keyword + " " + idx);
    			// If the first match is not at the start and not right after '[', a match that
    			// directly follows '[' is preferred. For "cab [ab]" and keyword "ab", the first
    			// match is at 1 and "[ab" is at 4, so 5 to 7 is highlighted.
    			if(idx > 0 && (wholeName.charAt(idx-1) != '[')){ // prefer a match right after '['
    				int bracketIdx = wholeName.indexOf("[" + keyword.toLowerCase());
    				if (bracketIdx >= 0) {
    					idx = bracketIdx + 1;
    				}
    			}
    			// idx is -1 when the keyword does not occur, and then no span is added.
    			if ( idx >=  0 ) {
    				builder.setSpan(fSpan, idx, idx + keyword.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    				builder.setSpan(bSpan, idx, idx + keyword.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    			}
    		}
		}
		tag.name.setText(builder.subSequence(0, builder.length()));
		return v;
	}

	/**
	 * Recycles mIcon and drops the list and helper references; mDefaultAvatar and the indexer are
	 * kept.
	 */
	public void release() {
		if (mIcon != null) {
			mIcon.recycle();
			mIcon = null;
		}
		if(userlist != null){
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
		// Section positions come from the cursor's user_name column, not from userlist.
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

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// A null cursor replaces the adapter's cursor but leaves the indexer on the previous one.
		if(cursor != null)
			updateIndexer(cursor);
	}

	private void updateIndexer(Cursor cursor){
		if(mIndexer == null){
			mIndexer = new HtcAlphabetIndexer(mContext, cursor, mWordColIndex);
		}else{

			mIndexer.setCursor(cursor);
		}
	}

	class ViewHolder implements HtcListItemSeparable{
		ImageView icon;
		TextView name;
		View topSeparator;
		View bottomSeparator;
		boolean shouldDrawOnThis = true;
		boolean shouldSeparate = false;
		public void setShouldDrawOnThis(boolean shouldDrawOnThis){
			this.shouldDrawOnThis = shouldDrawOnThis;
		}

		public void setShouldSeparate(boolean shouldSeparate){
			this.shouldSeparate = shouldSeparate;
		}

		public boolean shouldDrawOnThis() {
			return shouldDrawOnThis;
		}

		/**
		 * The separator argument is ignored; the answer is the flag set in getView.
		 */
		public boolean shouldSeparate(Object separator){
			return shouldSeparate;
		}
	}
}
