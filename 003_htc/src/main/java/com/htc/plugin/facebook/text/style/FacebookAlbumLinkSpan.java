/*
 * A clickable text span for a Facebook album link. A click launches an online-album activity with
 * the album id, user id and name as extras. Drawing uses the paint's link colour and optional
 * bold. A static check tells whether a string is an album URL.
 */
package com.htc.plugin.facebook.text.style;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookAlbumLinkSpan extends ClickableSpan{

     private Context mContext; 
     private String mAlbumId;
     private String mUserId;
     private String mAlbumName;
     private int mColor;
     private boolean mBold;
     private boolean mClickable;
     /**
      * Explicit package, action and activity of the album app, and the extra keys it reads; the
      * user id travels under the itemId key.
      */
     private static final String PKG_ALBUM_AP    = "com.htc.album";
     private static final String ACTION_ONLINE_ALBUM    = "com.htc.HTCAlbum.ONLINE_ALBUM";
     private static final String CLASS_ALBUM_AP_RECENT_PHOTOS     = "com.htc.album.MainActivity";
     private static final String KEY_SERVICE_TYPE = "servicetype";
     private static final String KEY_USER_ID = "itemId";
     private static final String KEY_ITEM_NAME = "itemName";
     private static final String KEY_ALBUM_ID = "albumId";
	/**
	 * The first placeholder takes the album id (aid) and the second takes the user id (id).
	 */
	public static final String ALBUM_LINK_FORMAT = "http://www.facebook.com/album.php?aid=%s&id=%s";
	private static final String ALBUM_LINK_PATTERN = "^(http://www.facebook.com/album.php)(.*)";
    private static final Pattern sAlbumLinkPattern = Pattern.compile(ALBUM_LINK_PATTERN);

    public FacebookAlbumLinkSpan(Context context, String aId, String uId, String name, int color, boolean bold, boolean clickable) {
        mContext = context;
        mAlbumId = aId;
        mUserId = uId;
        mAlbumName = name;
        mColor=color;
        mBold=bold;
        mClickable=clickable;
    }

    @Override 
    public void onClick(View widget) {
    	// A click is ignored when the span is not clickable, has no context, or lacks either id;
    	// an empty album name still launches.
    	if (mClickable && mContext!=null && !TextUtils.isEmpty(mAlbumId) && !TextUtils.isEmpty(mUserId) ) {
    		Log.d("jdoe", String.format("onClick: %s %s", mAlbumId, mUserId) );
    		final Intent intent = new Intent(ACTION_ONLINE_ALBUM);  
            intent.setClassName(PKG_ALBUM_AP, CLASS_ALBUM_AP_RECENT_PHOTOS);
            intent.putExtra(KEY_ALBUM_ID, mAlbumId);
            intent.putExtra(KEY_SERVICE_TYPE, "facebook");
            intent.putExtra(KEY_ITEM_NAME, mAlbumName);
            intent.putExtra(KEY_USER_ID, mUserId);
    		mContext.startActivity(intent);
    	}
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Overriding without calling super drops ClickableSpan's default underline, so only the
        // colour and optional bold apply.
        ds.setColor(ds.linkColor);
        if(mBold)
        ds.setTypeface(android.graphics.Typeface.DEFAULT_BOLD );
    }	
    
	public static boolean matchesAlbumLink(String aString) {
		boolean ret=false;
		if (aString != null) {
    	    Matcher m = sAlbumLinkPattern.matcher(aString);
    	    ret = m.matches();
		} 
		return ret;
	}
}
