/*
 * Runs FlickrUploadActivity under Robolectric against a local FlickrServer. setUp starts the
 * server and points FlickrUtils' REST, auth and upload addresses at it, so every request the
 * activity makes lands there. Each test signs in through FlickrEngine, then opens the activity
 * with the same ACTION_SEND intent a share would carry. It drives the album spinner, the privacy
 * list and the upload button, then checks the photos and photosets the server recorded. The until
 * helper lets the activity's background work and the main looper both make progress while a test
 * waits.
 */
package com.htc.socialnetwork.flickr.upload;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.htc.socialnetwork.flickr.FlickrEngine;
import com.htc.socialnetwork.flickr.FlickrUtils;
import com.htc.socialnetwork.flickr.R;
import com.htc.stub.flickr.FlickrServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A photo shared to FlickrUploadActivity goes up to the Flickr stand-in, into an album, with its privacy. */
@RunWith(RobolectricTestRunner.class)
public class FlickrUploadActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FlickrServer server;
    private FlickrServer.User me;
    private FlickrServer.Photoset trips;
    private File photo;

    @Before
    public void setUp() throws Exception {
        // callLogin is static, so a value left by an earlier test (the sign-in test sets it) would
        // otherwise change how the activity starts.
        FlickrUploadActivity.callLogin = false;
        FlickrEngine engine = FlickrEngine.getInstance(app, null);
        // The server is built with the api_key and secret the engine already holds, so both sides
        // share them.
        server = new FlickrServer((String) engine.getParams().get("api_key"), engine.getSecret()).start();
        FlickrUtils.sRestUrl = server.url() + "/services/rest/";
        FlickrUtils.sAuthUrl = server.url() + "/services/auth/";
        FlickrUtils.sUploadUrl = server.url() + "/services/upload/";
        me = server.addUser("me", "Me Myself");
        // The user starts with one photoset, Trips, holding one photo, beach; the tests expect the
        // spinner to list it after "create album" and the photostream.
        trips = server.addPhotoset(me.nsid, "Trips", "", server.addPhoto(me.nsid, "beach", new byte[] {1}, 0).id);
        // a JPEG whose EXIF gives the date it was taken
        photo = new File(app.getCacheDir(), "harbour.jpg");
        Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        // Writing the DateTime tag lets the upload tests check that this exact string becomes the
        // uploaded photo's title.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2011:05:04 10:30:00");
        exif.saveAttributes();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 250 times, idling the main looper so posted results run and sleeping 20 ms
     * between tries; background work gets about 5 seconds before the assertion fails with "timed
     * out".
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The account that the sign-in makes, with the token the stand-in gave for "me". */
    private void signIn() throws Exception {
        FlickrEngine engine = FlickrEngine.getInstance(app, null);
        // Approving the frob from the login URL for "me" lets doAuth below exchange it for that
        // user's token, which then goes into the account's user data under "authtoken" and "nsid".
        server.approve(Uri.parse(engine.getLoginURL().toString()).getQueryParameter("frob"), "me");
        engine.doAuth();
        Bundle data = new Bundle();
        data.putString("authtoken", engine.getAuthenticatedToken());
        data.putString("nsid", engine.getLoginUserId());
        AccountManager.get(app).addAccountExplicitly(new Account("me", "com.htc.socialnetwork.flickr"), null, data);
    }

    /** What the gallery's share menu sends; the manifest routes it to FlickrUploadActivity. */
    private ActivityController<FlickrUploadActivity> share() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Checks the manifest's intent filter as well: if ACTION_SEND of image/jpeg stopped
        // resolving to this activity, the test fails here rather than later.
        assertEquals(FlickrUploadActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(FlickrUploadActivity.class, send).setup();
    }

    private FlickrUploadActivity shareSignedIn() throws Exception {
        signIn();
        FlickrUploadActivity activity = share().get();
        // The spinner is enabled once the albums are in, so the tests wait for it before touching
        // the list.
        until(() -> activity.spinner.isEnabled());
        return activity;
    }

    /** Picks "create album" and answers the dialog with name. */
    private static void createAlbum(FlickrUploadActivity activity, String name) {
        activity.spinner.setSelection(FlickrUploadActivity.CREATE_ALBUM_INDEX);
        // Idling after the selection lets the activity show its name dialog; idling after the
        // click lets it apply the answer to the spinner.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.create_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View uploadButton(FlickrUploadActivity activity) {
        // The upload button is taken as the last child of R.id.main, so reordering that layout
        // changes what this helper clicks.
        ViewGroup main = activity.findViewById(R.id.main);
        return main.getChildAt(main.getChildCount() - 1);
    }

    private static void upload(FlickrUploadActivity activity) throws InterruptedException {
        uploadButton(activity).performClick();
        // A successful upload finishes the activity, so isFinishing is the signal that it is done.
        until(activity::isFinishing);
    }

    @Test
    public void uploadsIntoANewAlbumWithTheChosenPrivacy() throws Exception {
        FlickrUploadActivity activity = shareSignedIn();
        assertEquals(3, activity.spinner.getCount()); // create album, photostream, Trips
        createAlbum(activity, "Harbours");
        // The new album is appended after the three existing entries, so it ends up selected at
        // index 3.
        assertEquals(3, activity.spinner.getSelectedItemPosition());
        ListView privacy = activity.findViewById(R.id.privacy_list);
        privacy.performItemClick(null, 1, 1); // private
        privacy.performItemClick(null, 3, 3); // but visible to family
        upload(activity);

        List<FlickrServer.Photoset> sets = server.getPhotosets(me.nsid);
        // The new album is the second photoset, after Trips, and its first photo is the upload.
        assertEquals(2, sets.size());
        assertEquals("Harbours", sets.get(1).title);
        FlickrServer.Photo uploaded = server.getPhoto(sets.get(1).photos.get(0));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded.bytes);
        // The title is the EXIF date written in setUp, not the file name.
        assertEquals("2011:05:04 10:30:00", uploaded.title);
        // Choosing private and then family gives not public, not friends, family.
        assertFalse(uploaded.isPublic);
        assertFalse(uploaded.isFriend);
        assertTrue(uploaded.isFamily);
    }

    @Test
    public void uploadsIntoAnExistingAlbumPublicByDefault() throws Exception {
        FlickrUploadActivity activity = shareSignedIn();
        // Index 2 is Trips; nothing is clicked in the privacy list, so its default applies.
        activity.spinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        upload(activity);

        assertEquals(1, server.getPhotosets(me.nsid).size());
        // Trips now holds beach plus the upload, and no photoset was created.
        assertEquals(2, trips.photos.size());
        FlickrServer.Photo uploaded = server.getPhoto(trips.photos.get(1));
        assertTrue(uploaded.isPublic);
        assertFalse(uploaded.isFriend || uploaded.isFamily);
    }

    @Test
    public void aFailedUploadKeepsTheScreenOpen() throws Exception {
        FlickrUploadActivity activity = shareSignedIn();
        // With the server stopped, the upload request cannot connect.
        server.stop();
        uploadButton(activity).performClick();
        // The failure is reported in a toast; the activity must then stay open with the button
        // enabled again so the user can retry.
        until(() -> ShadowToast.getLatestToast() != null);
        assertFalse(activity.isFinishing());
        assertTrue(uploadButton(activity).isEnabled());
    }

    @Test
    public void anEmptyAlbumNameIsRefused() throws Exception {
        FlickrUploadActivity activity = shareSignedIn();
        // A name of blanks only counts as empty: the spinner falls back to the photostream, no
        // entry is added and newCreateAlbumIndex stays -1.
        createAlbum(activity, "  ");
        assertEquals(FlickrUploadActivity.PHOTOSTREAM_INDEX, activity.spinner.getSelectedItemPosition());
        assertEquals(3, activity.spinner.getCount());
        assertEquals(-1, activity.newCreateAlbumIndex);
    }

    @Test
    public void withNoAccountItOffersTheSignInAndGoesOnOnceSignedIn() throws Exception {
        ActivityController<FlickrUploadActivity> controller = share();
        // With no account the activity opens with a sign-in dialog; accepting it sets callLogin.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(FlickrUploadActivity.callLogin);
        signIn(); // the account manager's sign-in
        // Pausing and resuming makes the activity look for the account again; it then clears
        // callLogin and loads the albums, with Trips again at index 2.
        controller.pause().resume();
        until(() -> controller.get().spinner.isEnabled());
        assertFalse(FlickrUploadActivity.callLogin);
        assertEquals("Trips", controller.get().myAlbumList.get(2).get("album_name"));
    }
}
