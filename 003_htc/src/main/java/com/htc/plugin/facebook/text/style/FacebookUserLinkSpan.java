/*
 * Marks a user's name in text as a clickable span that opens that user's profile screen in the
 * com.htc.socialnetwork.facebook package, passing id, name, icon and profile type as intent
 * extras. Clicks act only when the span was built as clickable, and the static performClick lets
 * other code open the same screen without a span. matchesName separately checks whether a whole
 * string is an @-handle.
 */
package com.htc.plugin.facebook.text.style;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.htc.socialnetwork.facebook.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookUserLinkSpan extends ClickableSpan implements Constants {

    static final String TAG = "FacebookUserLinkSpan";

    private static final String USERNAME_PATTERN = "(^|\\s+)@((?:[A-Za-z0-9]_?)*[A-Za-z](?:_?[A-Za-z0-9])*)\\b";
    private static final Pattern sUsernamePattern = Pattern.compile(USERNAME_PATTERN);

    private String mUserId;
    private String mUserIcon;
    private String mUserName;
    private int mColor;
    private boolean mBold;
    private boolean mClickable;
    private String profileType;

    public FacebookUserLinkSpan(String id, String username, String usericon, String ptype,int color, boolean bold, boolean clickable) {
        mUserId = id;
        mUserName = username;
        mColor = color;
        mBold = bold;
        mUserIcon = usericon;
        mClickable = clickable;
        profileType = ptype;
    }

    /**
     * Static so other callers can open a profile screen directly; each argument is passed as an
     * intent extra unchanged, even when null.
     */
    public static void performClick(View widget, String user_id, String user_name, String user_icon,String ptype) {

        Context context = widget.getContext();

        Intent intent = new Intent();
        Log.d("FacebookUserLinkSpan", " username = " + user_name+", id = "+user_id+", avatar = "+user_icon);
        intent.setComponent(new ComponentName("com.htc.socialnetwork.facebook",
                "com.htc.socialnetwork.facebook.FacebookProfileTab"));
        intent.putExtra ("com.facebook.theusername", user_name); 
        intent.putExtra ("com.facebook.theuserid", user_id);
        intent.putExtra ("com.facebook.theusericon", user_icon);
        intent.putExtra ("com.facebook.theprofiletype", ptype);
        // A View's context need not be an Activity, and starting an activity from a non-Activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View widget) {

        if (mClickable) {
            performClick(widget, mUserId, mUserName, mUserIcon, profileType);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The text color comes from the paint's linkColor; only boldness is decided by this span.
        ds.setColor(ds.linkColor);
        if (mBold) {
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public static boolean matchesName(CharSequence input) {
        Matcher m = sUsernamePattern.matcher(input);
        return m.matches();
    }
}
