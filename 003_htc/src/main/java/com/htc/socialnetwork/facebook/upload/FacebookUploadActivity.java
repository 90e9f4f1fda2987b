/*
 * Builds the upload screen in onCreate: the album spinner backed by myAlbumList, the privacy list
 * and the upload button. Once an account exists, it loads the albums on a thread. Each album is a
 * map of album_id, album_name, photo_count and visible. Spinner positions index straight into
 * myAlbumList, so fetched albums are only appended after the two fixed entries. Network work runs
 * on new threads and returns through mHandler, which is created on the main thread. upload reads
 * the shared photo URI from the starting intent and finishes the screen only on success.
 */
package com.htc.socialnetwork.facebook.upload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.FacebookEngine;
import com.htc.socialnetwork.facebook.R;
import com.htc.widget.HtcAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Uploads the photo that another app shares (ACTION_SEND, image/*, EXTRA_STREAM) to an album. The
 * spinner's first entry names a new album in a dialog, the second is the default album (Mobile
 * Uploads), the rest are the user's albums with their photo counts. The privacy list sets the new
 * album's privacy; an album that exists shows its own. Without an account the login is offered
 * first. In myAlbumList "visible" is the index of the album's privacy in that list.
 */
public class FacebookUploadActivity extends Activity implements Constants,
        AdapterView.OnItemSelectedListener {
    private static final String LOG_TAG = "FacebookUploadActivity";
    /** The album privacy values that Facebook takes, in the order of the privacy list. */
    private static final String[] PRIVACY_VALUES = {"everyone", "friends-of-friends", "friends"};

    /** Set while the account manager's login runs; the screen checks the account when it comes back. */
    static boolean callLogin = false;
    SocialNetworkClient snClient;
    AlbumSpinner spinner;
    /**
     * Index 0 is the create entry and index 1 the default album; the fetched albums follow in the
     * order the server returns them.
     */
    List<HashMap<String, String>> myAlbumList = new ArrayList<HashMap<String, String>>();
    /**
     * Stays -1 while no new album entry exists. upload and showPrivacy compare the selected
     * position with it.
     */
    int newCreateAlbumIndex = -1;

    private AlbumAdapter mAlbumAdapter;
    private PrivacyAdapter mPrivacyAdapter;
    private Handler mHandler;

    /** The album spinner; oldSelection is the album to go back to when no new album is named. */
    public static class AlbumSpinner extends Spinner {
        /**
         * Starts on the default album's index, the spinner's first selection.
         */
        int oldSelection = PHOTOSTREAM_INDEX;

        public AlbumSpinner(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** An entry that the new-album dialog just added is counted before it is selected. */
        @Override
        public void setSelection(int position) {
            ((AlbumAdapter) getAdapter()).notifyDataSetChanged();
            super.setSelection(position);
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.upload_screen);
        mHandler = new Handler();
        // Both fixed entries have a null album_id and visible "-1", so showPrivacy sets
        // privacySetting to -1 for them.
        myAlbumList.add(album(null, getString(R.string.crete_album), "-1"));
        myAlbumList.add(album(null, getString(R.string.facebook_mobile_upload), "-1"));
        mAlbumAdapter = new AlbumAdapter(this, myAlbumList);
        // Inflated from its own layout to get an AlbumSpinner, then inserted at index 1 of the
        // main layout.
        spinner = (AlbumSpinner) getLayoutInflater().inflate(R.layout.album_spinner, null);
        ((LinearLayout) findViewById(R.id.main)).addView(spinner, 1);
        spinner.setAdapter(mAlbumAdapter);
        spinner.setSelection(PHOTOSTREAM_INDEX);
        // The listener is attached only after the first selection is set.
        spinner.setOnItemSelectedListener(this);

        mPrivacyAdapter = new PrivacyAdapter(new String[] {getString(R.string.public_to_everyone),
                getString(R.string.public_to_friends_friends), getString(R.string.public_to_friends)}, this);
        ListView privacy = (ListView) findViewById(R.id.privacy_list);
        privacy.setAdapter(mPrivacyAdapter);
        privacy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's index is stored as the selected album's privacy, and the list
                // is redrawn from it.
                myAlbumList.get(spinner.getSelectedItemPosition()).put("visible", String.valueOf(position));
                showPrivacy(spinner.getSelectedItemPosition());
            }
        });
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                upload();
            }
        });

        try {
            snClient = SocialNetworkFactory.getSNClientByName("facebook", this);
        } catch (SocialNetworkException e) {
            Log.e(LOG_TAG, "no facebook client", e);
            finish();
            return;
        }
        // Without an active user the login dialog comes first, and cancelling it finishes the
        // screen; onResume handles the return from the login.
        if (TextUtils.isEmpty(snClient.getDataHelper().getActiveUserId())) {
            new HtcAlertDialog.Builder(this)
                    .setTitle(R.string.login_facebook)
                    .setMessage(R.string.login_upload_msg)
                    .setPositiveButton(R.string.login, new LoginOnClickListener(this))
                    .setOnCancelListener(new FinishOnCancelListener(this))
                    .show();
        } else {
            loadAlbums();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the login: the albums load, or without an account the screen closes.
        if (callLogin) {
            callLogin = false;
            if (TextUtils.isEmpty(snClient.getDataHelper().getActiveUserId())) {
                finish();
            } else {
                loadAlbums();
            }
        }
    }

    private static HashMap<String, String> album(String id, String name, String visible) {
        HashMap<String, String> album = new HashMap<String, String>();
        album.put("album_id", id);
        album.put("album_name", name);
        album.put("photo_count", "0");
        album.put("visible", visible);
        return album;
    }

    private FacebookEngine getEngine() {
        return FacebookEngine.getInstance(this, snClient.getDataHelper().getSessionToken());
    }

    private void toastOnUi(final int rid) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(FacebookUploadActivity.this, rid, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Adds the user's albums after the two fixed entries. */
    private void loadAlbums() {
        new Thread() {
            @Override
            public void run() {
                try {
                    final List<HashMap<String, String>> albums = getEngine().getAlbums("me");
                    for (HashMap<String, String> album : albums) {
                        // The privacy strings become indexes into PRIVACY_VALUES off the main
                        // thread; a value not in the array gives "-1".
                        album.put("visible", String.valueOf(Arrays.asList(PRIVACY_VALUES).indexOf(album.get("visible"))));
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            // myAlbumList, the list handed to mAlbumAdapter, is changed only here
                            // on the main thread, where the spinner reads it.
                            myAlbumList.addAll(albums);
                            mAlbumAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (SocialNetworkException e) {
                    Log.e(LOG_TAG, "albums", e);
                    // On failure only the two fixed entries remain in the spinner.
                    toastOnUi(R.string.connectionerror);
                } catch (AuthenticationException e) {
                    Log.e(LOG_TAG, "albums", e);
                    toastOnUi(R.string.connectionerror);
                }
            }
        }.start();
    }

    /** The create entry asks for the new album's name; any other album is kept as the one to go back to. */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == CREATE_ALBUM_INDEX) {
            EditText newAlbum = (EditText) getLayoutInflater().inflate(R.layout.create_album, null);
            if (newCreateAlbumIndex >= 0) {
                // The dialog is prefilled with the new album's name when one was named before.
                newAlbum.setText(myAlbumList.get(newCreateAlbumIndex).get("album_name"));
            }
            new HtcAlertDialog.Builder(this)
                    .setTitle(R.string.newalbum)
                    .setView(newAlbum)
                    .setPositiveButton(R.string.alert_dialog_ok, new NewAlbumOnClickListener(this, newAlbum))
                    .setNegativeButton(R.string.alert_dialog_cancel, new RestoreSpinnerOnClickListener(this))
                    .setOnCancelListener(new RestoreSpinnerOnCancelListener(this))
                    .show();
        } else {
            spinner.oldSelection = position;
            showPrivacy(position);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** Only the new album's privacy can be changed. */
    private void showPrivacy(int position) {
        // Example: visible "2" marks the friends row, while the fixed entries give -1.
        mPrivacyAdapter.privacySetting = Integer.parseInt(myAlbumList.get(position).get("visible"));
        // Rows are enabled only for the new album, because upload uses visible only when it
        // creates that album.
        mPrivacyAdapter.setEnableAll(position == newCreateAlbumIndex);
        mPrivacyAdapter.notifyDataSetChanged();
    }

    /** Creates the new album when it is the one picked, uploads the photo into the album, and closes. */
    private void upload() {
        // The position, the album and the photo URI are captured on the main thread before the
        // work starts.
        final int position = spinner.getSelectedItemPosition();
        final HashMap<String, String> album = myAlbumList.get(position);
        final Uri photo = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
        new Thread() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    FacebookEngine engine = getEngine();
                    String albumId = album.get("album_id");
                    if (position == newCreateAlbumIndex) {
                        // The new album is created first with the chosen privacy, and its returned
                        // album_id replaces the id stored in the entry.
                        albumId = engine.createAlbum(album.get("album_name"), null,
                                PRIVACY_VALUES[Integer.parseInt(album.get("visible"))]).get("album_id");
                    }
                    // The shared photo is read whole into memory from the EXTRA_STREAM URI.
                    byte[] bytes = FacebookEngine.readAll(getContentResolver().openInputStream(photo));
                    // Success means uploadPhoto returned non-null. The fixed entries pass their
                    // null album_id.
                    done = engine.uploadPhoto(albumId, bytes, null) != null;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "photo not read", e);
                } catch (SocialNetworkException e) {
                    Log.e(LOG_TAG, "upload failed", e);
                } catch (AuthenticationException e) {
                    Log.e(LOG_TAG, "upload failed", e);
                }
                final boolean uploaded = done;
                // On failure the screen stays open with the album and privacy still chosen, so the
                // upload can be tried again.
                mHandler.post(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        Toast.makeText(FacebookUploadActivity.this,
                                uploaded ? R.string.facebook_success : R.string.facebook_fail, Toast.LENGTH_LONG).show();
                        if (uploaded) {
                            finish();
                        }
                    }
                });
            }
        }.start();
    }
}
