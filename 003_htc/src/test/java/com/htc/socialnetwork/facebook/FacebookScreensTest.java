/*
 * Drives the profile, comment and upload activities end to end under Robolectric against a local
 * FacebookServer. setUp seeds the server with three users, one page, a friendship, posts and a
 * comment, then signs in as ann and syncs. Each test builds an activity from the intent another
 * screen would send. It lets background work finish through waitFor, then checks both the
 * on-screen adapters and what the server recorded. The order in setUp matters: the server starts
 * and its URL is published before doAuth, so every client request reaches it.
 */
package com.htc.socialnetwork.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.htc.plugin.facebook.Facebook;
import com.htc.plugin.facebook.FacebookAdapter;
import com.htc.plugin.facebook.Post;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.upload.FacebookUploadActivity;
import com.htc.stub.facebook.FacebookServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile, comments and upload screens, from their starts, against the Facebook API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FacebookServer server;
    private SocialNetworkClient client;
    private String ann, bob, dan, cafe, bobPost;

    @Before
    public void setUp() throws Exception {
        // start() returns the running server, which stays up until tearDown stops it.
        server = new FacebookServer().start();
        // Must be set before the client authenticates below, so that FacebookEngine sends its
        // requests to this server.
        System.setProperty(FacebookEngine.API_URL_PROPERTY, server.url());
        // addUser returns the new user's id, which the tests pass as profile ids and compare with
        // the ids the server records.
        ann = server.addUser("ann@example.com", "secret", "Ann Lee", "user");
        bob = server.addUser("bob@example.com", "pw", "Bob Roe", "user");
        dan = server.addUser("dan@example.com", "pw", "Dan Poe", "user");
        // Of type page, so its profile gets no info tab, only a wall.
        cafe = server.addUser("cafe@example.com", "pw", "Corner Cafe", "page");
        // Only ann and bob are friends, so dan's profile still shows the add-friend button.
        server.addFriends(ann, bob);
        server.setField(bob, "about_me", "Bakes bread");
        // Server times are Unix seconds, so the millisecond clock is divided by 1000; each item is
        // dated a little before now.
        long now = System.currentTimeMillis() / 1000;
        bobPost = server.addPost(bob, bob, "Hello from Bob", now - 60).id;
        // This one comment gives bobPost a comment_count of 1 and the comment screen one starting
        // row.
        server.addComment(bobPost, ann, "Hi Bob", now - 30);
        server.addPost(cafe, cafe, "New menu", now - 90);
        // signed in as Ann, with her friends synced
        client = SocialNetworkFactory.getSNClientByName("facebook", context);
        assertTrue(client.doAuth("ann@example.com", "secret"));
        // The account is made active before syncing, and the sync stores ann's friends locally,
        // which the profile screens consult for the friend check.
        client.getDataHelper().setActiveAccount();
        client.getDataHelper().doSync(context, "facebook", 1, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about ten seconds. Between polls it drains the main
     * looper, so results that background threads post back are delivered. The final assert fails
     * the test if the condition never became true.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** FacebookProfileTab from the intent that FacebookUserLinkSpan sends. */
    private FacebookProfileTab profile(String id, String name, String type) {
        Intent intent = new Intent("com.htc.socialnetwork.facebook.VIEW_PROFILE").setClassName(context,
                "com.htc.socialnetwork.facebook.FacebookProfileTab").putExtra("com.facebook.theusername", name)
                .putExtra("com.facebook.theuserid", id).putExtra("com.facebook.theprofiletype", type);
        // setup() takes the activity through create, start and resume, so the tab host is already
        // built when it is returned.
        return Robolectric.buildActivity(FacebookProfileTab.class, intent).setup().get();
    }

    /** The tab's activity, started from the tab's intent as the tab host's child; null without the tab. */
    private FacebookProfileActivity tab(FacebookProfileTab host, String tag) throws Exception {
        // getSpecByTag gives null when the host added no tab of that tag, as for a page's info
        // tab.
        TabHost.TabSpec spec = shadowOf((TabHost) host.findViewById(android.R.id.tabhost)).getSpecByTag(tag);
        if (spec == null) return null;
        // The tab's content is an intent; it is launched here by hand as its own activity.
        Intent intent = shadowOf(spec).getContentAsIntent();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // Setting the parent lets the child reach the host through getParent(), as a tab child
        // does.
        shadowOf(c.get()).setParent(host);
        // the shown tab's window is the host's, which has the focus
        return (FacebookProfileActivity) c.setup().windowFocusChanged(true).get();
    }

    /**
     * A linear scan over the wall adapter that returns -1 when absent. The tests use it both to
     * wait for a post to arrive and to prove a post is missing.
     */
    private int find(FacebookProfileActivity wall, String message) {
        for (int i = 0; i < wall.mMsgAdapter.getCount(); i++) {
            if (message.equals(wall.mMsgAdapter.getItem(i).message)) return i;
        }
        return -1;
    }

    @Test
    public void userProfileShowsInfoAndWallAndAPageOnlyItsWall() throws Exception {
        FacebookProfileTab host = profile(bob, "Bob Roe", "user");
        FacebookProfileActivity info = tab(host, "FacebookProfileInfo");
        waitFor(() -> info.mProfileInfoAdapter.getCount() > 0);
        // The first info row pairs a label with the about_me field set in setUp.
        assertEquals("About me\nBakes bread", info.mProfileInfoAdapter.getItem(0).toString());
        assertEquals("Bob Roe", ((TextView) info.findViewById(R.id.username)).getText().toString());
        // Bob is a friend: no add-friend button
        assertEquals(View.GONE, info.findViewById(R.id.add_friend_button).getVisibility());

        FacebookProfileActivity wall = tab(host, "FacebookProfileRecent");
        waitFor(() -> find(wall, "Hello from Bob") >= 0);
        // 1 is the comment added in setUp.
        assertEquals(1, wall.mMsgAdapter.getItem(find(wall, "Hello from Bob")).comment_count);
        // like from the wall's long press
        ListView list = (ListView) wall.findViewById(R.id.listView);
        // The listener is called directly with a null view; only the position, the adapter index
        // from find, matters.
        list.getOnItemLongClickListener().onItemLongClick(list, null, find(wall, "Hello from Bob"), 0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Like", options.getListView().getAdapter().getItem(0));
        // Item 0 is Like. The wait below needs both the server's like list and the wall's cached
        // userLikes flag to change.
        shadowOf(options).clickOnItem(0);
        waitFor(() -> server.getPost(bobPost).likes.contains(ann)
                && wall.mMsgAdapter.getItem(find(wall, "Hello from Bob")).userLikes);

        FacebookProfileTab page = profile(cafe, "Corner Cafe", "page");
        assertNull(tab(page, "FacebookProfileInfo"));
        FacebookProfileActivity pageWall = tab(page, "FacebookProfileRecent");
        waitFor(() -> find(pageWall, "New menu") >= 0);
        // A page's wall lists only the page's own posts, so bob's post never appears there.
        assertEquals(-1, find(pageWall, "Hello from Bob"));
    }

    @Test
    public void profileWithoutANameKeepsItsType() throws Exception {
        // With a null name the type extra alone still decides which tabs are built.
        FacebookProfileTab page = profile(cafe, null, "page");
        assertNull(tab(page, "FacebookProfileInfo"));
        FacebookProfileActivity wall = tab(page, "FacebookProfileRecent");
        waitFor(() -> find(wall, "New menu") >= 0);
    }

    @Test
    public void profileInfoShowsTheFavoriteMusic() throws Exception {
        server.setField(bob, "music", "Jazz");
        FacebookProfileActivity info = tab(profile(bob, "Bob Roe", "user"), "FacebookProfileInfo");
        // The music row comes second, after About me, so the wait needs more than one row.
        waitFor(() -> info.mProfileInfoAdapter.getCount() > 1);
        assertEquals("Favorite music\nJazz", info.mProfileInfoAdapter.getItem(1).toString());
    }

    @Test
    public void wallPostOfAnAlbumKeepsTheAlbumName() throws Exception {
        String album = "http://www.facebook.com/album.php?aid=a9&id=" + cafe;
        // The attachment is a single photo in album a9; the wall should take albumName from the
        // attachment's name, "Menu".
        server.addPost(cafe, cafe, "New photos", System.currentTimeMillis() / 1000 - 30).attachment = new JSONObject(
                "{name:'Menu',href:'" + album + "',media:[{type:'photo',src:'" + server.url() + "/photo/p9',href:'" + album
                        + "',photo:{aid:'a9',pid:'p9',width:48,height:48,owner:'" + cafe + "'}}]}");
        FacebookProfileActivity wall = tab(profile(cafe, "Corner Cafe", "page"), "FacebookProfileRecent");
        waitFor(() -> find(wall, "New photos") >= 0);
        assertEquals("Menu", wall.mMsgAdapter.getItem(find(wall, "New photos")).albumName);
    }

    @Test
    public void addFriendSendsTheRequestAndOwnPictureIsReplaced() throws Exception {
        FacebookProfileActivity info = tab(profile(dan, "Dan Poe", "user"), "FacebookProfileInfo");
        View add = info.findViewById(R.id.add_friend_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        // Opens a dialog whose view is an EditText for the request message.
        add.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("We met at the fair");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both effects: the request stored on the server and the button hidden on
        // screen.
        waitFor(() -> server.getFriendRequests(dan).size() == 1 && add.getVisibility() == View.GONE);
        assertEquals("We met at the fair", server.getFriendRequests(dan).get(0).getString("message"));
        assertEquals(ann, server.getFriendRequests(dan).get(0).getString("from"));

        FacebookProfileActivity mine = tab(profile(ann, "Ann Lee", "user"), "FacebookProfileInfo");
        // On ann's own profile, clicking the picture opens an options list. Item 1 starts an
        // ACTION_GET_CONTENT pick for result.
        mine.findViewById(R.id.user_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(mine).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked URI is returned as the result, and the upload is stored under "pic/" plus
        // ann's id.
        shadowOf(mine).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png()));
        waitFor(() -> server.getImage("pic/" + ann) != null);
    }

    /**
     * Writes a 40 by 30 PNG to a temp file and returns its file URI, giving the pick and share
     * flows a real image.
     */
    private Uri png() throws Exception {
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void commentIsWrittenStoredAndCounted() throws Exception {
        // the feed as the stream sync stores it, and its card clicked in the host
        for (Post post : FacebookEngine.getInstance(context, client.getSessionToken())
                .getStream(ann, null, 0, System.currentTimeMillis(), "nf", false)) {
            // Stores ann's feed locally so FacebookAdapter has rows; the click below expects
            // bobPost as row 0.
            FacebookUtils.insertFacebookPost(context, post);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookAdapter adapter = new FacebookAdapter(host, context);
        Bundle bundle = new Bundle();
        bundle.putString("datatype", "all");
        adapter.setDataBundle(bundle);
        adapter.loadData();
        // Clicking a row starts an activity with an intent that carries the post as a
        // Facebook.Message.
        adapter.onItemClick(0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(bobPost, new Facebook.Message(intent).post_id);
        FacebookCommentActivity page = Robolectric.buildActivity(FacebookCommentActivity.class, intent).setup().get();
        ListView list = (ListView) page.findViewById(R.id.listView);
        // One row, the comment added in setUp.
        waitFor(() -> list.getAdapter().getCount() == 1);

        EditText input = (EditText) page.findViewById(R.id.input);
        // A blank comment is submitted first; the size check below proves it was never sent.
        input.setText("   ");
        page.findViewById(R.id.updateText).performClick();
        input.setText("Looks great");
        page.findViewById(R.id.updateText).performClick();
        // Waits for the new row and for the input to be cleared after sending.
        waitFor(() -> list.getAdapter().getCount() == 2 && input.length() == 0);
        List<org.json.JSONObject> comments = server.getPost(bobPost).comments;
        assertEquals(2, comments.size()); // the blank one was not sent
        assertEquals("Looks great", comments.get(1).getString("text"));
        // The local store is updated as well as the server: both the count and the stored comments
        // are 2.
        assertEquals(2, FacebookUtils.getCommentCount(context, bobPost));
        assertEquals(2, FacebookUtils.getComments(context, bobPost).length);
        Intent count = null;
        // The last broadcast with this action wins, so the count checked is the most recent one.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Constants.UPDATE_COMMENT_COUNT_END.equals(i.getAction())) count = i;
        }
        assertEquals(2, new Facebook.Message(count).comment_count);
    }

    /** FacebookUploadActivity from the share intent of a photo, resolved through the manifest. */
    private FacebookUploadActivity share(Uri photo) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);
        // Resolving through the package manager proves the manifest's intent filter takes image
        // shares.
        ResolveInfo ri = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(FacebookUploadActivity.class.getName(), ri.activityInfo.name);
        FacebookUploadActivity upload = Robolectric.buildActivity(FacebookUploadActivity.class, intent).setup().get();
        // The album list has three entries once loading ends; later tests use position 0 to create
        // an album and position 2 for Trips.
        waitFor(() -> spinner(upload).getAdapter().getCount() == 3);
        return upload;
    }

    /** The album spinner, after the label of the upload screen. */
    private static Spinner spinner(Activity upload) {
        // Depends on layout order: the spinner is the second child of the main view.
        return (Spinner) ((ViewGroup) upload.findViewById(R.id.main)).getChildAt(1);
    }

    /**
     * Finds an album of the signed-in user by name through getAlbums("me"), returning null when
     * none matches.
     */
    private HashMap<String, String> album(String name) throws Exception {
        for (HashMap<String, String> a : FacebookEngine.getInstance(context, client.getSessionToken()).getAlbums("me")) {
            if (name.equals(a.get("album_name"))) return a;
        }
        return null;
    }

    @Test
    public void sharedPhotoIsUploadedIntoAnExistingAndANewAlbum() throws Exception {
        // Created with privacy friends before the screen opens, so it is among the loaded albums.
        FacebookEngine.getInstance(context, client.getSessionToken()).createAlbum("Trips", null, "friends");
        FacebookUploadActivity upload = share(png());
        spinner(upload).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView privacy = (ListView) upload.findViewById(R.id.privacy_list);
        // The privacy list enables only the row for the chosen album's privacy, which is row 2 for
        // friends.
        assertTrue(privacy.getAdapter().isEnabled(2)); // Trips is for friends, and only that is shown
        assertFalse(privacy.getAdapter().isEnabled(0));
        upload.findViewById(android.R.id.button1).performClick();
        // The activity finishes itself once the upload is done, so isFinishing marks completion.
        waitFor(upload::isFinishing);
        assertEquals("1", album("Trips").get("photo_count"));

        FacebookUploadActivity screen = share(png());
        Spinner albums = spinner(screen);
        // an empty name creates nothing and goes back to the album picked before
        albums.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, albums.getAdapter().getCount());
        // Selection returns to 1, the entry chosen before position 0 was picked.
        assertEquals(1, albums.getSelectedItemPosition());

        albums.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.create_name)).setText("Party");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new album is appended at position 3 and selected.
        assertEquals(3, albums.getSelectedItemPosition());
        privacy = (ListView) screen.findViewById(R.id.privacy_list);
        // Row 1 is the privacy that the album check below expects to read friends-of-friends.
        privacy.performItemClick(null, 1, 1);
        screen.findViewById(android.R.id.button1).performClick();
        waitFor(screen::isFinishing);
        HashMap<String, String> party = album("Party");
        assertEquals("1", party.get("photo_count"));
        assertEquals("friends-of-friends", party.get("visible"));
    }
}
