/*
 * Share-target screen that uploads one image. onCreate reads the shared URI, builds the album
 * spinner with its create and photostream entries, and fills the privacy list. onResume makes sure
 * an account exists, prompting sign-in or finishing otherwise, then starts the engine and loads
 * the user's photosets on a worker thread, adding them through the main-thread Handler.
 * onUploadClick posts the photo on another worker thread, then makes a new photoset with it or
 * adds it to the chosen one, and back on the main thread finishes or shows an error. A non-null
 * mEngine marks that loading has already begun.
 */
package com.htc.socialnetwork.flickr.upload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.htc.opensense.social.Album;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.flickr.FlickrConstants;
import com.htc.socialnetwork.flickr.FlickrEngine;
import com.htc.socialnetwork.flickr.FlickrException;
import com.htc.socialnetwork.flickr.FlickrUtils;
import com.htc.socialnetwork.flickr.R;
import com.htc.widget.HtcAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The upload screen, started by the share intent (SEND image/*): the photo goes to the signed-in
 * user's photostream, into one of his photosets or into a new one, with the chosen privacy.
 * Album ids in myAlbumList: "0" an album still to be created, "-1" the photostream.
 */
public class FlickrUploadActivity extends Activity implements Constants {
    private static final String LOG_TAG = "FlickrUploadActivity";

    /** Set while the account manager's sign-in runs, so that a return without an account finishes. */
    static boolean callLogin = false;

    AlbumSpinner spinner;
    int newCreateAlbumIndex = -1;
    /**
     * Each entry maps album_id, album_name and photo_count; onCreate adds the create and
     * photostream entries first, and onResume appends photosets after them.
     */
    List<HashMap<String, String>> myAlbumList = new ArrayList<HashMap<String, String>>();
    SocialNetworkClient snClient;

    private AlbumAdapter mAlbumAdapter;
    private PrivacyAdapter mPrivacyAdapter;
    private Uri mPhoto;
    private FlickrEngine mEngine;
    private Dialog mLoginDialog;
    private final Handler mHandler = new Handler();

    /** The album spinner; oldSelection is the album to go back to when creating one is called off. */
    static class AlbumSpinner extends Spinner {
        int oldSelection = PHOTOSTREAM_INDEX;

        AlbumSpinner(Context context) {
            // MODE_DIALOG makes the spinner show its choices in a dialog instead of a dropdown.
            super(context, MODE_DIALOG);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no EXTRA_STREAM there is nothing to upload, so the screen closes before any layout
        // is built; onResume checks mPhoto again for this case.
        mPhoto = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (mPhoto == null) {
            finish();
            return;
        }
        setContentView(R.layout.upload_screen);
        try {
            // On failure snClient stays null and the error is only logged.
            snClient = SocialNetworkFactory.getSNClientByName("flickr", this);
        } catch (SocialNetworkException e) {
            Log.e(LOG_TAG, "no flickr client", e);
        }

        myAlbumList.add(album("0", getString(R.string.crete_album), "0"));
        myAlbumList.add(album("-1", getString(R.string.flickr_photostream_upload), "0"));
        mAlbumAdapter = new AlbumAdapter(this, myAlbumList);
        spinner = new AlbumSpinner(this);
        spinner.setAdapter(mAlbumAdapter);
        spinner.setSelection(PHOTOSTREAM_INDEX);
        // Kept disabled until the photosets have been loaded in onResume.
        spinner.setEnabled(false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the create entry opens the name dialog; any other pick is saved in
                // oldSelection so that cancelling the dialog can return to it.
                if (position == CREATE_ALBUM_INDEX) {
                    showCreateAlbumDialog();
                } else {
                    spinner.oldSelection = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.album_spinner, null);
        // The spinner is inserted as child 1 of the inflated header, after the header's first
        // child.
        header.addView(spinner, 1);
        ((ViewGroup) findViewById(R.id.main)).addView(header, 0);

        // Private photos may still be shown to friends and/or family.
        PrivacyAdapter.Privacy[] privacy = { privacy(R.string.public_everyone, REGULAR_ITEM, -1),
                privacy(R.string.privacy_only_you, REGULAR_ITEM, -1),
                privacy(R.string.visible_friends, SUB_ITEM, 1), privacy(R.string.visible_family, SUB_ITEM, 1) };
        // The order matters: onUploadClick reads entries 2 and 3 by position as the friends and
        // family checks, and privacySetting 0 means public. Entries 2 and 3 are sub-items whose
        // depend_on is 1, the "only you" entry.
        mPrivacyAdapter = new PrivacyAdapter(privacy, this);
        ListView privacyList = (ListView) findViewById(R.id.privacy_list);
        privacyList.setAdapter(mPrivacyAdapter);
        privacyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrivacyAdapter.Privacy item = mPrivacyAdapter.getItem(position);
                // A regular item becomes the single privacySetting, while a sub-item flips its own
                // isCheck, so friends and family can both be on.
                if (item.item_type == REGULAR_ITEM) {
                    mPrivacyAdapter.privacySetting = position;
                } else {
                    item.isCheck = !item.isCheck;
                }
                mPrivacyAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds one spinner entry; the photo count is stored as a string, like the other fields.
     */
    private static HashMap<String, String> album(String id, String name, String count) {
        HashMap<String, String> album = new HashMap<String, String>();
        album.put("album_id", id);
        album.put("album_name", name);
        album.put("photo_count", count);
        return album;
    }

    private PrivacyAdapter.Privacy privacy(int title, int type, int dependOn) {
        PrivacyAdapter.Privacy privacy = new PrivacyAdapter.Privacy();
        privacy.title = getString(title);
        privacy.item_type = type;
        privacy.depend_on = dependOn;
        return privacy;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading runs once: after the engine is created, later resumes (for example after a
        // dialog closes) neither prompt again nor load the albums again.
        if (mPhoto == null || mEngine != null) {
            return;
        }
        Account[] accounts = AccountManager.get(this).getAccountsByType(FlickrConstants.ACCOUNT_TYPE);
        if (accounts.length == 0) {
            if (callLogin) {
                // back from the sign-in without an account
                callLogin = false;
                finish();
            } else if (mLoginDialog == null) {
                mLoginDialog = new HtcAlertDialog.Builder(this).setTitle(R.string.login_flickr)
                        .setMessage(R.string.login_upload_msg)
                        .setPositiveButton(R.string.login, new LoginClickListener(this))
                        .setOnCancelListener(new FinishOnCancelListener(this)).show();
            }
            return;
        }
        // An account now exists, so the sign-in flag is cleared for later visits.
        callLogin = false;
        try {
            mEngine = FlickrEngine.getInstance(this, accounts[0]);
        } catch (FlickrException e) {
            Log.e(LOG_TAG, "no engine", e);
            finish();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                List<Album> albums = new ArrayList<Album>();
                try {
                    // On failure the list stays empty, yet the spinner is still enabled, offering
                    // only the create and photostream entries.
                    albums = mEngine.getPhotosetsForUser(mEngine.getLoginUserId());
                } catch (FlickrException e) {
                    Log.e(LOG_TAG, "getPhotosetsForUser failed", e);
                }
                final List<Album> loaded = albums;
                // Posted to the Handler, which was created on the main thread, so the list,
                // adapter and spinner are changed only there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Album album : loaded) {
                            myAlbumList.add(album(album.getId(), album.getName(), String.valueOf(album.getCount())));
                        }
                        mAlbumAdapter.notifyDataSetChanged();
                        spinner.setEnabled(true);
                    }
                });
            }
        }.start();
    }

    private void showCreateAlbumDialog() {
        View view = getLayoutInflater().inflate(R.layout.create_album, null);
        EditText name = (EditText) view.findViewById(R.id.create_name);
        new HtcAlertDialog.Builder(this).setTitle(R.string.newalbum).setView(view)
                .setPositiveButton(R.string.ok, new CreateAlbumClickListener(this, name))
                .setNegativeButton(R.string.cancel, new RestoreSelectionClickListener(this))
                .setOnCancelListener(new RestoreSelectionCancelListener(this)).show();
    }

    /** The upload button: sends the photo, then puts it into the chosen album; finishes once done. */
    public void onUploadClick(final View button) {
        // The album and privacy choices are read on the UI thread before the worker starts; the
        // button stays disabled until the upload fails.
        final HashMap<String, String> album = myAlbumList.get(spinner.getSelectedItemPosition());
        final PrivacyAdapter.Privacy[] privacy = mPrivacyAdapter.privacyArray;
        // Example: "only you" with friends checked gives is_public 0, is_friend 1 and is_family 0;
        // with public chosen, both checks are ignored.
        final boolean isPublic = mPrivacyAdapter.privacySetting == 0;
        button.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                boolean uploaded = false;
                try {
                    HashMap<String, String> fields = new HashMap<String, String>();
                    fields.put("api_key", (String) mEngine.getParams().get("api_key"));
                    fields.put("auth_token", mEngine.getAuthenticatedToken());
                    // The title is the EXIF DateTime when present, otherwise the URI's last path
                    // segment.
                    String taken = ExifUtil.loadExifData(getPhotoPath()).get("DateTime");
                    fields.put("title", taken != null ? taken : mPhoto.getLastPathSegment());
                    fields.put("is_public", isPublic ? "1" : "0");
                    fields.put("is_friend", !isPublic && privacy[2].isCheck ? "1" : "0");
                    fields.put("is_family", !isPublic && privacy[3].isCheck ? "1" : "0");
                    String photoId = uploadPhoto(fields);

                    String albumId = album.get("album_id");
                    // Album id "0" means the create entry: a photoset is made with the entered
                    // name and the new photo id as its cover. For "-1", the photostream, nothing
                    // more is done, and any other id gets an add-photo call.
                    if (albumId.equals("0")) {
                        Album created = new Album();
                        created.setName(album.get("album_name"));
                        created.setCoverId(photoId);
                        mEngine.addPhotoset(created);
                    } else if (!albumId.equals("-1")) {
                        HashMap<String, Object> params = FlickrUtils.setParams(mEngine.getParams(),
                                FlickrConstants.API_METHOD_PHOTOSETS_ADD_PHOTO);
                        params.put("photoset_id", albumId);
                        params.put("photo_id", photoId);
                        FlickrUtils.postResult(params, mEngine.getSecret());
                    }
                    // Reached only if the upload and the album step both succeed; any exception on
                    // the way leaves this false.
                    uploaded = true;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "upload failed", e);
                }
                final boolean done = uploaded;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success closes the screen, while failure shows an error and enables the
                        // button again so the user can retry.
                        if (done) {
                            finish();
                        } else {
                            Toast.makeText(FlickrUploadActivity.this, R.string.connection_error_msg,
                                    Toast.LENGTH_LONG).show();
                            button.setEnabled(true);
                        }
                    }
                });
            }
        }.start();
    }

    /** The file of the shared photo, for its EXIF data. */
    private String getPhotoPath() {
        // A file URI gives its path directly; other URIs are looked up in MediaStore's DATA
        // column, and the result is an empty string when no row or path is found.
        if (ContentResolver.SCHEME_FILE.equals(mPhoto.getScheme())) {
            return mPhoto.getPath();
        }
        String path = "";
        Cursor cursor = getContentResolver().query(mPhoto, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /** Posts the photo with the signed fields to the upload URL, as multipart/form-data; returns its id. */
    private String uploadPhoto(HashMap<String, String> fields) throws Exception {
        // The signature covers only the text fields, because the photo part is never put into this
        // map.
        fields.put("api_sig", FlickrUtils.getSignature(fields, mEngine.getSecret()));
        // Each part starts with "--" and the boundary, and the body ends with "--", the boundary
        // and "--"; the timestamp makes the boundary vary between uploads.
        String boundary = "----FlickrUpload" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(FlickrUtils.sUploadUrl).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
        }
        // The file part takes the URI's last segment as its filename and the sharing intent's MIME
        // type as its content type.
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"")
                .append(mPhoto.getLastPathSegment()).append("\"\r\nContent-Type: ").append(getIntent().getType())
                .append("\r\n\r\n");
        OutputStream out = conn.getOutputStream();
        out.write(head.toString().getBytes("UTF-8"));
        InputStream in = getContentResolver().openInputStream(mPhoto);
        byte[] buffer = new byte[8192];
        // Copies the image in 8 KB chunks until read stops returning bytes, then closes the input
        // before the closing boundary is written.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();

        // <rsp stat="ok"><photoid>ID</photoid></rsp>, or <rsp stat="fail"><err code="N" msg="..."/></rsp>
        Scanner reply = new Scanner(conn.getInputStream(), "UTF-8");
        // With the start-of-input delimiter, next() returns the whole reply as a single token.
        String rsp = reply.useDelimiter("\\A").next();
        reply.close();
        // Only a run of word characters counts as the id; a failed reply has no photoid element,
        // so a FlickrException is thrown carrying the reply text.
        Matcher photoId = Pattern.compile("<photoid>(\\w+)</photoid>").matcher(rsp);
        if (!photoId.find()) {
            throw new FlickrException(2022, "upload failed: " + rsp);
        }
        return photoId.group(1);
    }
}
