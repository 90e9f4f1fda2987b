/*
 * Reads and updates Facebook posts and comments through content providers, reads and writes the
 * sync interval in system settings, checks connectivity, and queries the contacts provider.
 * Message queries turn each cursor row into a Facebook.Message, and comment queries return
 * FB_Comment arrays, which getFacebookCommentList maps onto Message objects so comments can be
 * shown like posts. SetCommentLikeView writes its summary into static builders and spans that
 * every call reuses. The contact helpers chain together: getContactId maps a Facebook user id to a
 * contact id, which IsContactLinked and getSuggestionCount then take.
 */
package com.htc.socialnetwork.facebook;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.htc.plugin.facebook.FB_Comment;
import com.htc.plugin.facebook.Facebook;
import com.htc.plugin.facebook.Post;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static helpers over the Facebook message and comment providers and the contacts provider. The
 * static fields below are shared by every caller in the process.
 */
public class FacebookUtils implements Constants{
    final static String LOG_TAG = "FacebookUtils";
    private static StringBuilder mLikeCountContent = null;
    private static SpannableStringBuilder mCommentBuilder = null;
    private static ImageSpan mLikeSpan = null;
    private static ImageSpan mCommentSpan = null;
    /**
     * Holds the isWidget value the cached spans were created with. It is compared on the next call
     * to decide whether to recreate them.
     */
    private static boolean mSpansForWidget = false;

    /**
     * Passes where as a raw selection with no arguments and orders rows newest first by post_time.
     * Returns an empty list, not null, when the query yields no cursor.
     */
    public static List<Facebook.Message> getFacebookList(Context context,String where)
    {
        final Cursor cursor = context.getContentResolver().query(Facebook.Message.CONTENT_URI,null, where,null,"post_time DESC");
        List<Facebook.Message> facebookList = new ArrayList<Facebook.Message>();
        if(cursor!=null)
        {
            while(cursor.moveToNext())
            {
                facebookList.add(new Facebook.Message(cursor));
            }
            cursor.close();
        }
        Log.d(LOG_TAG,"facebookList.size()="+facebookList.size());
        return facebookList;
    }

    /**
     * The setting is stored in seconds and returned in milliseconds. A missing or non-numeric
     * value falls back to 7200 seconds. Long.parseLong throws NumberFormatException on null as
     * well, so an unset key also gets the default: 7200 becomes 7,200,000.
     */
    public static long getSyncInterval(Context context) {
        long sync_interval = 7200;
        String sync_interval_str = Settings.System.getString(context.getContentResolver(), "SOCIAL_NETWORK_SYNC_INTERVAL");
        try {
            sync_interval = Long.parseLong(sync_interval_str);
        }
        catch(NumberFormatException ex) {}

        return sync_interval * 1000;
    }

    /**
     * Stores seconds as text under the same key that getSyncInterval reads. The reader multiplies
     * by 1000, so pass seconds here, not milliseconds.
     */
    public static void setSyncInterval(Context context,int sync_interval) {
        Settings.System.putString(context.getContentResolver(), "SOCIAL_NETWORK_SYNC_INTERVAL", String.valueOf(sync_interval));
    }

    /**
     * Copies sender id, comment id, avatar, name, text and time from each comment into a new
     * Message. The time is handed to Date as epoch milliseconds. The array must not be null; an
     * empty array yields an empty list.
     */
    public static List<Facebook.Message> getFacebookCommentList(FB_Comment[] comments)
    {
        List<Facebook.Message> facebookList = new ArrayList<Facebook.Message>();
        Facebook.Message facebook;
        for(int i=0;i<comments.length;i++)
        {
            facebook = new Facebook.Message();
            facebook.user_id = comments[i].fromid;
            facebook.post_id = comments[i].id;
            facebook.avatar = comments[i].pic_square;
            facebook.username = comments[i].user_name;
            facebook.message = comments[i].text;
            facebook.posted = new Date(comments[i].time);
            facebookList.add(facebook);
        }
        Log.d(LOG_TAG,"facebookList.size()="+facebookList.size());
        return facebookList;
    }
    /**
     * The insert URI comes from the Constants interface this class implements, and the column
     * values come from Facebook.Message.getInsertValues.
     */
    public static void insertFacebookPost(Context context,Post post) {
        context.getContentResolver().insert(FACEBOOKS_CONTENT_URI, Facebook.Message.getInsertValues(post));
    }
    /**
     * True only when isNetworkAvailableExt reports 1.
     */
    public static boolean isNetworkAvailable(Context context) {
        return (isNetworkAvailableExt(context) == -1) ? false : true;
    }

    /**
     * Returns 1 only when the active network is in the CONNECTED state. Every other case returns
     * -1: no connectivity manager, no active network, or a network that is connecting or
     * disconnected.
     */
    public static int isNetworkAvailableExt(Context context) {
        ConnectivityManager mConnManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == mConnManager) {
            Log.w(LOG_TAG, "couldn't get connectivity manager");
        } else {
            final NetworkInfo defaultNwInfo = mConnManager.getActiveNetworkInfo();
            if (null != defaultNwInfo &&
                defaultNwInfo.getState() == NetworkInfo.State.CONNECTED) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Returns the post's comments oldest first by time. The array is sized from getCount before
     * any row is read, and an empty array is returned when the query gives no cursor.
     */
    public static FB_Comment[] getComments(Context context, String post_id) {
        FB_Comment[] comment = null;
        Cursor cursor = null;
        cursor = context.getContentResolver().query(Facebook.Comment.CONTENT_URI, null,
                "post_id=?", new String[] {
                    post_id
                }, "time asc");
        if (cursor != null) {
            // Assumes each row read by moveToNext fits within the count taken here.
            comment = new FB_Comment[cursor.getCount()];
            int count =0;
            try {
                while (cursor.moveToNext()) {
                    comment[count++] = Facebook.Comment.getComment(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        else {
            comment = new FB_Comment[0];
        }
        return comment;
    }

    /**
     * When no row matches, returns a default-constructed Message rather than null, so callers must
     * check its fields. If several rows share the post_id, only the first is used.
     */
    public static Facebook.Message getFacebookPost(Context context,String post_id)
    {
        com.htc.plugin.facebook.Facebook.Message facebook = new com.htc.plugin.facebook.Facebook.Message();
        final Cursor cursor = context.getContentResolver().query(Facebook.Message.CONTENT_URI,null, "post_id=?", new String[] {post_id},null);
        if(cursor!=null)
        {
            try {
                if(cursor.getCount()>0) {
                    Log.d(LOG_TAG,"getFacebookPost success");
                    cursor.moveToNext();
                    facebook = new com.htc.plugin.facebook.Facebook.Message(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return facebook;
    }
    /**
     * Looks a post up by exact message text. It behaves like getFacebookPost: an empty Message
     * when nothing matches, and the first row when several do.
     */
    public static Facebook.Message getFacebookPostByMessage(Context context,String message)
    {
        com.htc.plugin.facebook.Facebook.Message facebook = new com.htc.plugin.facebook.Facebook.Message();
        final Cursor cursor = context.getContentResolver().query(Facebook.Message.CONTENT_URI,null, "message=?", new String[] {message},null);
        if(cursor!=null)
        {
            try {
                if(cursor.getCount()>0) {
                    Log.d(LOG_TAG,"getFacebookPostByMessage success");
                    cursor.moveToNext();
                    facebook = new com.htc.plugin.facebook.Facebook.Message(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return facebook;
    }
    /**
     * Returns null unless at least one count is positive. The returned builder is shared and
     * rebuilt on every call, so copy it before calling again. isWidget picks the icons; the spans
     * are reused while it stays the same.
     */
    public static SpannableStringBuilder SetCommentLikeView(Context context,Facebook.Message facebook, boolean isWidget) {
        if(facebook.comment_count > 0 || facebook.like_count > 0) {
            if (mCommentBuilder == null) {
                mCommentBuilder = new SpannableStringBuilder();
            }

            if (mCommentSpan == null || mSpansForWidget != isWidget) {
                mCommentSpan = new ImageSpan(context, isWidget ? R.drawable.icon_indicator_replies_white : R.drawable.icon_indicator_replies);
            }
            if (mLikeSpan == null || mSpansForWidget != isWidget) {
                mLikeSpan = new ImageSpan(context, isWidget ? R.drawable.icon_indicator_likes_white : R.drawable.icon_indicator_likes);
            }
            mSpansForWidget = isWidget;
            if (mLikeCountContent == null) {
                mLikeCountContent = new StringBuilder();
            }

            // Empties the shared builder so text and icons from the previous call don't carry
            // over.
            mCommentBuilder.clear();
            Boolean bHaveComentorLike = false;
            if(facebook.comment_count > 0) {
                bHaveComentorLike = true;
                // The comment icon replaces the single space at index 0. For 3 comments and 1
                // like, the text becomes icon, " 3 ", the link_comments string, two spaces, the
                // like icon, " ", then the one_like string.
                mCommentBuilder.append(" ").setSpan(mCommentSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mLikeCountContent.delete(0, mLikeCountContent.length());
                if (facebook.comment_count == 1) {
                    // Exactly one comment uses the singular string. Larger counts use the number
                    // followed by link_comments.
                    mLikeCountContent.append("1 ").append(context.getResources().getString(R.string.comment));
                } else {
                    mLikeCountContent.append(facebook.comment_count).append(" ").append(context.getResources().getString(R.string.link_comments));
                }
                mCommentBuilder.append(" ").append(mLikeCountContent);
            }


            if (facebook.like_count > 0) {
                if(bHaveComentorLike)
                {mCommentBuilder.append("  ");}
                
                bHaveComentorLike = true;
                // The like icon covers only the space just appended, at index length-1, so it
                // comes after any comment text and separator.
                mCommentBuilder.append(" ").setSpan(mLikeSpan, mCommentBuilder.length()-1, mCommentBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mLikeCountContent.delete(0, mLikeCountContent.length());
                if(facebook.like_count == 1) {
                    mLikeCountContent.append(context.getResources().getString(R.string.one_like));
                } else {
                    mLikeCountContent.append(facebook.like_count)
                    .append(" ").append(context.getResources().getString(R.string.two_likes));
                }
                mCommentBuilder.append(" ").append(mLikeCountContent);
            }
            if(bHaveComentorLike) {
                return mCommentBuilder;
            }
            else return null;
        }
        else return null;

    }

    /**
     * Stores the message's like_count as it stands, so the caller sets the new total first.
     * user_likes is written as 1 or 0. Returns true whenever update returns, even if no row
     * matched. Only NullPointerException is caught.
     */
    public static boolean updLikeData(Context context, Facebook.Message facebook,boolean bLike) {
        ContentValues cv = new ContentValues();
        boolean bResult = false;
        int rows = 0;
        cv.put("likes", facebook.like_count);
        cv.put("user_likes", (bLike?1:0));
        try {
            rows = context.getContentResolver().update(
                    Facebook.Message.CONTENT_URI, cv, "post_id=?", new String[] { facebook.post_id });
            Log.d(LOG_TAG,"updLikeData rows="+rows);
            bResult = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e(LOG_TAG,"updLikeData fail",e);
        }
        return bResult;
    }

    /**
     * Writes the message's comment_count to the row with the same post_id. The result means only
     * that the update call returned without a NullPointerException; the row count is logged, not
     * checked.
     */
    public static boolean updCommentCount(Context context, Facebook.Message facebook) {
        ContentValues cv = new ContentValues();
        boolean bResult = false;
        int rows = 0;
        cv.put("comment_count", facebook.comment_count);

        try {
            rows = context.getContentResolver().update(
                    Facebook.Message.CONTENT_URI, cv, "post_id=?", new String[] { facebook.post_id });
            Log.d(LOG_TAG,"updCommentCount rows="+rows);
            bResult = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e(LOG_TAG,"updCommentCount fail",e);
        }
        return bResult;
    }
    /**
     * Reads comment_count from the first matching post row. Returns 0 when no row matches or there
     * is no cursor, and getColumnIndexOrThrow throws if the column is missing.
     */
    public static int getCommentCount(Context context,String post_id)
    {
        int comment_count = 0;
        Cursor cursor = context.getContentResolver().query(Facebook.Message.CONTENT_URI, null,"post_id=?",new String[]{post_id},null);
        if(cursor!=null)
        {
            if(cursor.getCount()>0){
                cursor.moveToNext();
                comment_count = cursor.getInt(cursor.getColumnIndexOrThrow("comment_count"));
            }
            cursor.close();
        }
        return comment_count;
    }

    /**
     * Finds raw contacts of this app's account type whose source id is the Facebook user id. If
     * several match, the loop leaves the last row's contact id. Returns -1 when none match.
     */
    public static long getContactId(Context context,String UserId)
    {
        long contact_id = -1;
        Cursor c  = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts.CONTACT_ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.SOURCE_ID + "=?", new String[] {"com.htc.socialnetwork.facebook",UserId}, null);
        Log.d(LOG_TAG,"UserId="+UserId);
        if(c!=null){
            while (c.moveToNext())
            {
                contact_id = c.getLong(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
            }
            c.close();
        }
        return contact_id;
    }

    /**
     * Reports true when any row for the contact has a lookup key containing a '.'. A null key
     * counts as not linked, and so does a missing contact.
     */
    public static boolean IsContactLinked(Context context, long contact_id) {
        boolean isExist = false;
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                final int lookupColumn = c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                String lookupKey = c.getString(lookupColumn);
                Log.d(LOG_TAG,"lookupKey="+lookupKey);
                if ( lookupKey != null) {
                    if(lookupKey.contains("."))
                    {
                        isExist = true;
                    }
                }
            }
            c.close();
        }
        return isExist;
    }

    /**
     * Counts the rows of the contact's aggregation-suggestions directory. Returns 0 when the query
     * yields no cursor.
     */
    public static int getSuggestionCount(Context context, long contact_id) {
        Uri suggestionEditUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id), ContactsContract.Contacts.AggregationSuggestions.CONTENT_DIRECTORY);
        int SuggestCount = 0;
        Cursor c = context.getContentResolver().query(suggestionEditUri, null, null, null, null);
        if(c != null) {
            SuggestCount = c.getCount();
            c.close();
        }
        return SuggestCount;
    }
}
