/*
 * Shows one Facebook profile tab. onCreate takes the profile from the hosting FacebookProfileTab,
 * then sets up the list and the buttons that fit whose profile it is. The content itself arrives
 * when MSG_LOAD reaches mUiHandler. Every network call (loading, liking, friend request, picture
 * upload) runs on a new Thread and hands its results or errors back through mUiHandler, because
 * views may only be touched on the main thread. mTab, mProfileImage, mOptions and mCurrentUser are
 * read here but set nowhere in this class, so they must hold values before load or onClick uses
 * them.
 */
package com.htc.socialnetwork.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.plugin.facebook.Facebook;
import com.htc.plugin.facebook.Post;
import com.htc.plugin.facebook.Profile;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.adapter.ProfileInfoAdapter;
import com.htc.socialnetwork.facebook.ui.FacebookCommonAdapter;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the profile tabs that FacebookProfileTab hosts (FacebookProfileInfoActivity,
 * FacebookProfileRecentActivity), for the user or page that the tab host read from its intent.
 * MSG_LOAD on mUiHandler loads the tab from Facebook off the main thread: the picture and name,
 * then the info (TAB_PROFILE_INFO) or the wall (TAB_PROFILE_RECENT_MSG), whose posts open their comments. The long-press
 * options (Like or Unlike) come back to onClick. Someone who is not a friend gets an add-friend
 * button that sends a request with a message; on one's own profile the picture, when clicked, is
 * replaced from the camera or the gallery.
 */
public class FacebookProfileActivity extends Activity implements Constants,
        DialogInterface.OnClickListener {
    private static final String LOG_TAG = "FacebookProfileActivity";
    /**
     * The only message mUiHandler acts on. Each one reruns load, for example after a new profile
     * picture has been sent.
     */
    protected static final int MSG_LOAD = 1000;

    protected ImageView mProfileImage;
    protected ProfileInfoAdapter mProfileInfoAdapter;
    protected FacebookCommonAdapter mMsgAdapter;
    protected Handler mUiHandler;
    /**
     * Picks between the info rows and the wall in load, and limits the comment click to
     * TAB_PROFILE_RECENT_MSG.
     */
    protected int mTab;
    /**
     * The post that a like or unlike from the options dialog applies to; onClick copies it before
     * its thread starts.
     */
    protected Facebook.Message mCurrentUser;
    /**
     * Labels of the long-press options. onClick compares the chosen label with the Like string, so
     * any other label means unlike.
     */
    protected String[] mOptions;

    private String mUserId;
    private String mUserName;
    private String mProfileType;
    private HtcListView mListView;
    private SocialNetworkDataHelper mHelper;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);
        // The tabs are started without extras: the profile is the one the tab host read.
        FacebookProfileTab tab = (FacebookProfileTab) getParent();
        mUserId = tab.mUserId;
        mUserName = tab.mUserName;
        mProfileType = tab.mProfileType;
        try {
            // The data helper gives the active user id, the session token for FacebookEngine and
            // the stored friend rows.
            mHelper = SocialNetworkFactory.getSNClientByName("facebook", this).getDataHelper();
        } catch (SocialNetworkException e) {
            Log.e(LOG_TAG, "no facebook client", e);
        }

        mProfileInfoAdapter = new ProfileInfoAdapter(this);
        mMsgAdapter = new FacebookCommonAdapter(this, false, true);
        // Created on the main thread, so its messages and posted Runnables run there; the worker
        // threads rely on that when they update views.
        mUiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_LOAD) {
                    load();
                }
            }
        };

        mListView = (HtcListView) findViewById(R.id.listView);
        mListView.setEmptyView(findViewById(R.id.empty));
        // handleLongClick returns false in this class, so by default the long press is not
        // consumed.
        mListView.setOnItemLongClickListener(new HtcAdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id) {
                return handleLongClick(parent, view, position, id);
            }
        });
        // A post on the wall opens its comments, as a card of the stream does.
        mListView.setOnItemClickListener(new HtcAdapterView.OnItemClickListener() {
            public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
                // Only posts whose canComment is set open FacebookCommentActivity, and the post
                // travels in the intent.
                Facebook.Message facebook = mMsgAdapter.getItem(position);
                if (mTab == TAB_PROFILE_RECENT_MSG && facebook.canComment) {
                    Intent i = new Intent(FacebookProfileActivity.this, FacebookCommentActivity.class);
                    facebook.putMessageToIntent(i);
                    startActivity(i);
                }
            }
        });

        // On one's own profile the picture opens the photo choice. On another user's profile that
        // is not among the stored friends, the add-friend button shows. Pages and friends get
        // neither.
        String me = mHelper.getActiveUserId();
        if (mUserId.equals(me)) {
            findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_SELECT_PHOTO);
                }
            });
        } else if (FACEBOOK_PROFILE_TYPE_USER.equals(mProfileType) && !isFriend(me)) {
            View add = findViewById(R.id.add_friend_button);
            add.setVisibility(View.VISIBLE);
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_ADD_FRIEND);
                }
            });
        }
    }

    /** Whether the profile is in the friends list that the last friends sync stored. */
    private boolean isFriend(String me) {
        // A null active user has no row, so the profile counts as not a friend. The profile's row
        // is looked up with the active user's row as the second argument, so a match needs both
        // rows.
        String myRow = me == null ? null : mHelper.getUserRowId(me, null);
        return myRow != null && mHelper.getUserRowId(mUserId, myRow) != null;
    }

    private FacebookEngine getEngine() {
        // Looked up on each call with the helper's current session token, rather than kept in a
        // field.
        return FacebookEngine.getInstance(this, mHelper.getSessionToken());
    }

    protected void showFacebooks() {
        ((TextView) findViewById(R.id.username)).setText(mUserName);
    }

    /**
     * Default for the list's long press: nothing happens and the press is not consumed.
     */
    public boolean handleLongClick(HtcAdapterView<?> adapter, View view, int position, long id) {
        return false;
    }

    /** The info rows: a label line and its value, for each field the profile fills. */
    private List<CharSequence> getInfoList(Profile p) {
        // Example: a profile with only a birthday and networks [A, B] gives two rows, the birthday
        // label over its date and the networks label over "A, B". The row order comes from these
        // calls, not from the profile.
        List<CharSequence> list = new ArrayList<CharSequence>();
        addInfo(list, R.string.about_me, p.about_me);
        addInfo(list, R.string.birthday, p.birthday);
        addInfo(list, R.string.relationship_status, p.relationship_status);
        addInfo(list, R.string.current_location, p.current_location);
        addInfo(list, R.string.hometown_location, p.hometown_location);
        addInfo(list, R.string.networks, p.networks == null ? null : TextUtils.join(", ", p.networks));
        addInfo(list, R.string.activity, p.activities);
        addInfo(list, R.string.interest, p.interests);
        addInfo(list, R.string.fav_music, p.music);
        addInfo(list, R.string.fav_tv, p.tv);
        addInfo(list, R.string.fav_movie, p.movies);
        addInfo(list, R.string.fav_book, p.books);
        addInfo(list, R.string.fav_quote, p.quotes);
        addInfo(list, R.string.religious, p.religion);
        addInfo(list, R.string.political, p.political);
        return list;
    }

    private void addInfo(List<CharSequence> list, int label, String value) {
        // Null or empty values are dropped, so no label appears without a value.
        if (!TextUtils.isEmpty(value)) {
            list.add(getString(label) + "\n" + value);
        }
    }

    /** Loads the profile, and its info or its wall after mTab; a failure shows the connection error. */
    private void load() {
        final boolean info = mTab == TAB_PROFILE_INFO;
        // The adapter is set at once, before the data arrives, so the empty view or that adapter's
        // earlier rows show in the meantime.
        mListView.setAdapter(info ? mProfileInfoAdapter : mMsgAdapter);
        new Thread() {
            @Override
            public void run() {
                try {
                    FacebookEngine engine = getEngine();
                    final Profile profile = engine.getProfile(mUserId);
                    // getInfoList runs on this worker thread; only the finished list crosses to
                    // the main thread.
                    final List<CharSequence> infoList = info ? getInfoList(profile) : null;
                    final List<Facebook.Message> msgList = new ArrayList<Facebook.Message>();
                    if (!info) {
                        for (Post post : engine.getStream(mHelper.getActiveUserId(), mUserId, 0,
                                System.currentTimeMillis(), null, false)) {
                            // Each Post is wrapped in a Facebook.Message, the type that
                            // mMsgAdapter and FacebookCommentActivity take.
                            msgList.add(new Facebook.Message(post));
                        }
                    }
                    // All view updates wait until both the profile and its list are fetched, so
                    // the name, picture and rows appear together.
                    mUiHandler.post(new Runnable() {
                        public void run() {
                            ((TextView) findViewById(R.id.username)).setText(profile.user_name);
                            UrlDrawable picture = new UrlDrawable(FacebookProfileActivity.this,
                                    profile.pic_square, FacebookCommonAdapter.sAvatarOptions);
                            mProfileImage.setImageDrawable(picture);
                            picture.setStart();
                            ((TextView) findViewById(R.id.empty)).setText(info ? R.string.info_empty
                                    : R.string.empty_posts);
                            if (info) {
                                mProfileInfoAdapter.updateList(infoList);
                            } else {
                                mMsgAdapter.updateListGroupByTime(msgList, false);
                            }
                        }
                    });
                } catch (SocialNetworkException e) {
                    // A failure leaves the list as it was. The dialog goes through mUiHandler
                    // because showDialog must run on the main thread.
                    Log.e(LOG_TAG, "load failed", e);
                    showDialogOnUi(DIALOG_CONNECTION_ERROR);
                } catch (AuthenticationException e) {
                    Log.e(LOG_TAG, "load failed", e);
                    showDialogOnUi(DIALOG_CONNECTION_ERROR);
                }
            }
        }.start();
    }

    private void showDialogOnUi(final int id) {
        mUiHandler.post(new Runnable() {
            public void run() {
                showDialog(id);
            }
        });
    }

    private void toastOnUi(final int rid) {
        mUiHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(FacebookProfileActivity.this, rid, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The buttons of FacebookDialogHelper's dialogs close the profile; an item of the long-press
     * options likes or unlikes mCurrentUser, on Facebook and in FacebookDB.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Dialog buttons pass negative indexes (BUTTON_POSITIVE is -1) and list items pass 0 and
        // up. That difference lets the error dialogs and the options list share this listener.
        if (which < 0) {
            finish();
            return;
        }
        // Any label other than the Like string, such as an Unlike entry, sends like = false.
        final boolean like = mOptions[which].equals(getString(R.string.Like));
        // Copied now, so a later long press that changes mCurrentUser cannot redirect this
        // thread's update.
        final Facebook.Message facebook = mCurrentUser;
        new Thread() {
            @Override
            public void run() {
                try {
                    // The local post changes only after Facebook accepts the change. A failure
                    // leaves the count untouched and only shows a toast.
                    getEngine().setLike(facebook.post_id, like);
                    mUiHandler.post(new Runnable() {
                        public void run() {
                            facebook.userLikes = like;
                            // Example: a like_count of 3 becomes 4 on a like and 2 on an unlike.
                            facebook.like_count += like ? 1 : -1;
                            FacebookUtils.updLikeData(FacebookProfileActivity.this, facebook, like);
                            // Called with null instead of a new list, after the post in place has
                            // changed.
                            mMsgAdapter.updateListGroupByTime(null, false);
                        }
                    });
                } catch (SocialNetworkException e) {
                    toastOnUi(like ? R.string.set_like_failed : R.string.set_unlike_failed);
                } catch (AuthenticationException e) {
                    toastOnUi(like ? R.string.set_like_failed : R.string.set_unlike_failed);
                }
            }
        }.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final FacebookProfileActivity activity = this;
        switch (id) {
            case DIALOG_ADD_FRIEND:
                // Managed dialogs are created once per id and kept, so this EditText and its text
                // persist across later openings of the dialog.
                final EditText newMsg = new EditText(this);
                newMsg.setHint(R.string.hint_editor_add_as_friend);
                return new HtcAlertDialog.Builder(this)
                        .setTitle(R.string.add_as_a_friend)
                        .setView(newMsg)
                        .setPositiveButton(R.string.txt_send, new DialogInterface.OnClickListener() {
                            /**
                             * Reads the field text at click time and passes it to becomeFriend; the button index is
                             * ignored.
                             */
                            public void onClick(DialogInterface dialog, int which) {
                                activity.becomeFriend(newMsg.getText().toString());
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            /**
                             * Takes no action; the click only lets the dialog close.
                             */
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();

            case DIALOG_SELECT_PHOTO:
                return new HtcAlertDialog.Builder(this)
                        .setTitle(R.string.update_profile_image)
                        .setItems(new CharSequence[] {
                                getString(R.string.select_from_camera), getString(R.string.select_from_album)
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 opens the camera and item 1 the gallery picker; any other index is ignored.
                                switch (which) {
                                    case 0:
                                        activity.startcamera();
                                        break;

                                    case 1:
                                        activity.startgallerypicker();
                                        break;

                                }
                            }
                        })
                        .create();

            default:
                // Other ids, such as DIALOG_CONNECTION_ERROR, are built by FacebookDialogHelper
                // for this activity.
                return FacebookDialogHelper.onCreateDialog(id, this);
        }
    }

    /** Sends the profile a friend request with the message; once sent, the button goes. */
    void becomeFriend(final String message) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // A false result and every exception fall through to the same connection-error
                    // toast; the return after success skips it.
                    if (getEngine().addFriend(mUserId, message)) {
                        mUiHandler.post(new Runnable() {
                            public void run() {
                                findViewById(R.id.add_friend_button).setVisibility(View.GONE);
                            }
                        });
                        toastOnUi(R.string.become_friend_msg);
                        return;
                    }
                } catch (SocialNetworkException e) {
                    Log.e(LOG_TAG, "friend request failed", e);
                } catch (AuthenticationException e) {
                    Log.e(LOG_TAG, "friend request failed", e);
                }
                toastOnUi(R.string.connectionerror);
            }
        }.start();
    }

    void startcamera() {
        // Without an output extra, the camera app returns only a small bitmap in the result. Both
        // pickers share ACTIVITY_SELECT_PICTURE, so onActivityResult tells them apart by whether a
        // URI came back.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ACTIVITY_SELECT_PICTURE);
    }

    void startgallerypicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image MIME type is accepted.
        intent.setType("image/*");
        startActivityForResult(intent, ACTIVITY_SELECT_PICTURE);
    }

    /**
     * The gallery answers with the picture's address, the camera with a small bitmap under "data".
     * The picture becomes the profile picture, and the tab loads again to show it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled pick, another request code or a result without data does nothing.
        if (requestCode != ACTIVITY_SELECT_PICTURE || resultCode != RESULT_OK || data == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] picture;
                    if (data.getData() != null) {
                        // The gallery's content URI is read whole into memory through the content
                        // resolver.
                        picture = FacebookEngine.readAll(getContentResolver().openInputStream(data.getData()));
                    } else {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                        picture = out.toByteArray();
                    }
                    getEngine().setProfilePicture(picture);
                    // MSG_LOAD runs load on the main thread. load fetches the profile again, so
                    // the new pic_square is shown.
                    mUiHandler.sendEmptyMessage(MSG_LOAD);
                    return;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "picture not read", e);
                } catch (SocialNetworkException e) {
                    Log.e(LOG_TAG, "picture not sent", e);
                } catch (AuthenticationException e) {
                    Log.e(LOG_TAG, "picture not sent", e);
                }
                toastOnUi(R.string.connectionerror);
            }
        }.start();
    }
}
