/*
 * Shows the wall tab of a Facebook profile and keeps its posts' counts current. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, copies the comment, like and
 * user-likes values from a finished count update onto the matching posts in mMsgAdapter.
 * showFacebooks clears the list and requests a load, and a long press on a likeable post offers a
 * single Like or Unlike option.
 */
package com.htc.socialnetwork.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.collect.Lists;
import com.htc.plugin.facebook.Facebook;
import com.htc.socialnetwork.facebook.ui.FacebookCommonAdapter;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;

import java.util.List;

public class FacebookProfileRecentActivity extends FacebookProfileActivity {
    static final String LOG_TAG = FacebookProfileRecentActivity.class.getSimpleName();

    private BackgroundReceiver backgroundReceiver;
    private IntentFilter mFilter;

    /**
     * Only the UPDATE_COMMENT_COUNT_END action is handled; the intent is read into a
     * Facebook.Message to get the updated post's id and counts.
     */
    class BackgroundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "com.htc.socialnetwork.facebook.UPDATE_COMMENT_COUNT_END")) {
                Facebook.Message facebook = new Facebook.Message(intent);
                Log.d(LOG_TAG, "BroadcastReceiver getCount=" + mMsgAdapter.getCount());
                Log.d(LOG_TAG, "BroadcastReceiver facebook.post_id=" + facebook.post_id);
                for (int i = 0; i < mMsgAdapter.getCount(); i++) {
                    Facebook.Message currFacebook = mMsgAdapter.getItem(i);
                    // Long.valueOf throws NumberFormatException if user_id is not numeric; entries
                    // with an id of zero or less are skipped and never updated.
                    if (Long.valueOf(currFacebook.user_id) > 0) {
                        // Every item whose post_id matches is updated, so duplicates of one post
                        // all get the new counts.
                        if (currFacebook.post_id.equals(facebook.post_id)) {
                            Log.d(LOG_TAG, "BroadcastReceiver currFacebook.post_id[" + i + "]="
                                    + currFacebook.post_id);
                            currFacebook.comment_count = facebook.comment_count;
                            currFacebook.like_count = facebook.like_count;
                            currFacebook.userLikes = facebook.userLikes;
                            Log.d(LOG_TAG, "BroadcastReceiver comment_count=" + currFacebook.comment_count);
                            Log.d(LOG_TAG, "BroadcastReceiver like_count=" + currFacebook.like_count);
                            Log.d(LOG_TAG, "BroadcastReceiver userLikes=" + currFacebook.userLikes);
                        }
                    }
                }
                // The items were changed in place, so the adapter is refreshed with null rather
                // than with a new list.
                if (mMsgAdapter != null)
                    mMsgAdapter.updateListGroupByTime(null, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        backgroundReceiver = new BackgroundReceiver();
        mFilter = new IntentFilter("com.htc.socialnetwork.facebook.UPDATE_COMMENT_COUNT_END");
        // This registration must be paired with the unregister in onDestroy, or the receiver stays
        // registered after the activity is gone.
        registerReceiver(backgroundReceiver, mFilter);

        setTitle(R.string.title_wall);

        mProfileImage = (ImageView) findViewById(R.id.user_image);
        mProfileImage.setBackgroundResource(R.drawable.photo_frame_friendstream);
        mProfileImage.setPadding(0, 0, 0, 0);

        showFacebooks();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        unregisterReceiver(backgroundReceiver);
        super.onDestroy();
    }

    @Override
    protected void showFacebooks() {
        super.showFacebooks();
        mProfileImage.setImageBitmap(FacebookCommonAdapter.sRoundDefaultAvatar);
        // Initial messages
        if (mMsgAdapter != null) {
            List<Facebook.Message> msgList = Lists.newArrayList();
            // An empty list clears any posts shown before MSG_LOAD fills it again.
            mMsgAdapter.updateListGroupByTime(msgList, false);
        }
        if (!FacebookUtils.isNetworkAvailable(getApplicationContext())) {
            showDialog(DIALOG_NONETWORK);
        } else {
            mUiHandler.sendEmptyMessage(MSG_LOAD);
        }
        mTab = TAB_PROFILE_RECENT_MSG;
    }

    @Override
    public boolean handleLongClick(HtcAdapterView<?> adapter, View view, int position, long id) {
        // The pressed post is kept in mCurrentUser and the choices in mOptions for the dialog's
        // click callback, which is this activity.
        mCurrentUser = mMsgAdapter.getItem(position);
        if (mCurrentUser.canLike) {
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
            builder.setTitle(R.string.options);
            // Only one option is offered: Unlike if the user already likes the post, Like
            // otherwise.
            if (mCurrentUser.userLikes)
                mOptions = new String[] {
                    getString(R.string.Unlike)
                };
            else
                mOptions = new String[] {
                    getString(R.string.Like)
                };
            builder.setItems(mOptions, this);
            // The dialog is shown only while the window has focus; otherwise the long press shows
            // nothing but is still consumed by returning true.
            if (this.hasWindowFocus())
                builder.show();
        }
        return true;
    }
}
