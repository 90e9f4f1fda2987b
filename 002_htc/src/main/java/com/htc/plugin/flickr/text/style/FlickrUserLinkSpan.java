/*
 * Marks a run of text as a link to a Flickr user. A tap starts the album activity named by
 * PKG_ALBUM_AP and CLASS_ALBUM_AP, passing the user's id and, when known, the display name and
 * avatar URL as extras. The static performClick lets callers open the same screen without a span.
 */
package com.htc.plugin.flickr.text.style;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.htc.socialnetwork.flickr.FlickrConstants;

public class FlickrUserLinkSpan extends ClickableSpan implements FlickrConstants {
    private String mUsername;
    private String mUserId;
    private int mColor;
    private boolean mBold;
    private boolean mClickable;
    private String mAvatarUrl;

    /**
     * The shorter constructors default bold and clickable to true and leave the name and avatar
     * null.
     */
    public FlickrUserLinkSpan(String uid, int color) {
        this(uid, color, true);
    }

    public FlickrUserLinkSpan(String uid, int color, boolean bold) {
        this(uid, color, bold, true);
    }

    public FlickrUserLinkSpan(String uid, int color, boolean bold, boolean clickable) {
        mUserId = uid;
        mColor = color;
        mBold = bold;
        mClickable = clickable;
    }
    
    public FlickrUserLinkSpan(String uid, int color, boolean bold, boolean clickable, String user_display_name, String buddy_icon_url) {
      this(uid, color, bold, clickable);
      mUsername = user_display_name;
      mAvatarUrl = buddy_icon_url;
  }

    public static void performClick(View widget, String uid) {
        performClick(widget, uid, null, null);
    }
    
    public static void performClick(View widget, String uid, String username, String avatar) {
        Context context = widget.getContext();
        Intent intent = new Intent();
        intent.putExtra(KEY_SERVICE_TYPE, "flickr");
        intent.putExtra(KEY_USER_ID, uid);
        // A null or empty name or avatar is left out of the intent rather than sent as an empty
        // extra.
        if (!TextUtils.isEmpty(username)) {
            intent.putExtra(KEY_ITEM_NAME, username);
        }
        if (!TextUtils.isEmpty(avatar)) {
            intent.putExtra(KEY_ITEM_THUMB_URL, avatar);
        }
        intent.setClassName(PKG_ALBUM_AP,
                CLASS_ALBUM_AP);
        // Required because the widget's context may not be an Activity, and starting an activity
        // from any other context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View widget) {
        // A non-clickable span still receives taps but does nothing with them.
        if (mClickable) {
            performClick(widget, mUserId, mUsername, mAvatarUrl);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The color comes from the paint's link color, not from the constructor's color, and super
        // is not called, so the parent's underline is not applied.
        ds.setColor(ds.linkColor);
        if (mBold) {
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

}
