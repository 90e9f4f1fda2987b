/*
 * Runs the comments page for one post. onCreate draws the post from the intent, shows the comments
 * already in FacebookDB at once, then starts loadComments. loadComments fetches on a worker
 * thread, stores each comment and posts back to the main thread through mHandler to refresh the
 * list and count. The send button reuses the same path with the typed text, so one background run
 * both adds a comment and reloads the list.
 */
package com.htc.socialnetwork.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.plugin.facebook.FB_Comment;
import com.htc.plugin.facebook.Facebook;
import com.htc.plugin.facebook.FormatStrUtils;
import com.htc.plugin.facebook.text.html.UrlImageGetter;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.ui.FacebookCommonAdapter;
import com.htc.widget.HtcListView;

/**
 * The comments page of one post, opened by a card of the stream (FacebookAdapter) or a post on a
 * profile wall with the post in the intent's extras (Facebook.Message). It shows the post, its
 * comments from FacebookDB and then from Facebook (stored back), and sends the one written in the
 * box; a blank one is not sent. Each load sets the post's comment count in FacebookDB and tells
 * it with UPDATE_COMMENT_COUNT_END, whose extras are the post.
 */
public class FacebookCommentActivity extends Activity implements Constants {
    private static final String LOG_TAG = "FacebookCommentActivity";

    private Facebook.Message mMessage;
    private FacebookCommonAdapter mAdapter;
    private EditText mInput;
    private Handler mHandler;
    private SocialNetworkDataHelper mHelper;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.comment_page);
        mHandler = new Handler();
        mMessage = new Facebook.Message(getIntent());
        try {
            // mHelper supplies the session token for every load; if no client is found it stays
            // null and only the log records why.
            mHelper = SocialNetworkFactory.getSNClientByName("facebook", this).getDataHelper();
        } catch (SocialNetworkException e) {
            Log.e(LOG_TAG, "no facebook client", e);
        }

        mAdapter = new FacebookCommonAdapter(this, true, true);
        mAdapter.mTab = TAB_FB_COMMENT;
        mAdapter.mShowMoreButton = false;
        HtcListView list = (HtcListView) findViewById(R.id.listView);
        // The empty view shows while the adapter has no rows, before any comment is known.
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(mAdapter);

        SpannableStringBuilder text = new SpannableStringBuilder();
        FormatStrUtils.formatStr(this, text, mMessage, new UrlImageGetter(this), false,
                getResources().getColor(R.color.Facebook_User_Link_Color), false);
        ((TextView) findViewById(R.id.content)).setText(text);
        UrlDrawable avatar = new UrlDrawable(this, mMessage.avatar, FacebookCommonAdapter.sAvatarOptions);
        ((ImageView) findViewById(R.id.avatar)).setImageDrawable(avatar);
        // The avatar is drawn from mMessage.avatar with the adapter's avatar options and starts
        // loading here.
        avatar.setStart();

        mInput = (EditText) findViewById(R.id.input);
        findViewById(R.id.updateText).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String comment = mInput.getText().toString();
                // The blank check trims, but the text sent keeps its surrounding spaces.
                if (comment.trim().length() > 0) {
                    loadComments(comment);
                }
            }
        });

        // The cached comments are shown before the network load so the page is not empty while it
        // runs.
        showComments(FacebookUtils.getComments(this, mMessage.post_id));
        loadComments(null);
    }

    private void showComments(FB_Comment[] comments) {
        mAdapter.updateListGroupByTime(FacebookUtils.getFacebookCommentList(comments), true);
    }

    /**
     * Off the main thread: sends the new comment (when not null), then fetches the comments, stores
     * them and shows them with the new count. A failure is told in a toast.
     */
    private void loadComments(final String newComment) {
        new Thread() {
            @Override
            public void run() {
                // The message starts as "add failed" only while a comment is being sent. Once
                // addComment returns, it switches to "loading failed", so a thrown error reports
                // the step that failed.
                int error = newComment != null ? R.string.add_comment_failed : R.string.loading_comment_failed;
                boolean added = false;
                FB_Comment[] comments = null;
                try {
                    FacebookEngine engine = FacebookEngine.getInstance(FacebookCommentActivity.this,
                            mHelper.getSessionToken());
                    if (newComment != null) {
                        // A null id counts as not added but is not an error: the input is kept and
                        // loading goes on.
                        added = engine.addComment(mMessage.post_id, newComment) != null;
                    }
                    error = R.string.loading_comment_failed;
                    comments = engine.getComments(mMessage.post_id);
                    // Each fetched comment is inserted under Facebook.Comment's content URI with
                    // the post id, so the next opening shows it from the database.
                    for (FB_Comment c : comments) {
                        getContentResolver().insert(Facebook.Comment.CONTENT_URI,
                                Facebook.Comment.getInsertValues(c, mMessage.post_id));
                    }
                    // Zero marks full success; any other value is a string resource for the toast.
                    error = 0;
                } catch (SocialNetworkException e) {
                    Log.e(LOG_TAG, "comments of " + mMessage.post_id, e);
                } catch (AuthenticationException e) {
                    Log.e(LOG_TAG, "comments of " + mMessage.post_id, e);
                }
                // Copied into finals because the Runnable posted below reads them on the main
                // thread.
                final int failed = error;
                final boolean clear = added;
                final FB_Comment[] result = comments;
                mHandler.post(new Runnable() {
                    public void run() {
                        // The box is emptied only after a comment was accepted, so text that
                        // failed stays for another try.
                        if (clear) {
                            mInput.setText("");
                        }
                        // result is null when fetching failed, so the list and count stay as they
                        // were.
                        if (result != null) {
                            showComments(result);
                            updateCommentCount(result.length);
                        }
                        if (failed != 0) {
                            Toast.makeText(FacebookCommentActivity.this, failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }.start();
    }

    private void updateCommentCount(int count) {
        // Setting the count on mMessage first makes putMessageToIntent carry the new value to the
        // broadcast's listeners.
        mMessage.comment_count = count;
        FacebookUtils.updCommentCount(this, mMessage);
        Intent intent = new Intent(UPDATE_COMMENT_COUNT_END);
        mMessage.putMessageToIntent(intent);
        sendBroadcast(intent);
    }
}
