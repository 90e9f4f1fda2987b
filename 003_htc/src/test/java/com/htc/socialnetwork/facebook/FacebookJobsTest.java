/*
 * Runs the plug-in end to end under Robolectric against a local FacebookServer. setUp seeds users,
 * friendships, posts, a comment and link attachments, and points FacebookEngine at the server
 * through a system property. The helpers act as the platform would: login binds the authenticator
 * and fills the sign-in form, sync binds a sync service and calls startSync, and syncStream sends
 * the host's broadcast and then runs the sync it requested. The tests then check stored rows, host
 * broadcasts, card content and menus, contact and calendar rows written into FakeProvider, and the
 * friends screen. All asynchronous work is awaited through waitFor.
 */
package com.htc.socialnetwork.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.htc.opensense.plugin.ExteriorListAdapter.ExteriorContextMenuItem;
import com.htc.plugin.facebook.Facebook;
import com.htc.plugin.facebook.FacebookAdapter;
import com.htc.plugin.facebook.Post;
import com.htc.plugin.facebook.Profile;
import com.htc.plugin.facebook.text.style.FacebookAlbumLinkSpan;
import com.htc.plugin.facebook.text.style.FacebookDeepLinkSpan;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.remote.FacebookSyncService;
import com.htc.socialnetwork.facebook.remote.FacebookSyncStreamService;
import com.htc.stub.facebook.FacebookServer;
import com.htc.text.style.HtcURLSpan;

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
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, stream sync and cards, posting, contacts, sign-out and friends, against the Facebook API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {
    /**
     * Serves both as the account type and as the authority of the stream sync.
     */
    private static final String TYPE = "com.htc.socialnetwork.facebook";
    private final Context context = RuntimeEnvironment.getApplication();
    private FacebookServer server;
    /**
     * Server-assigned ids of the seeded users; bobPost is the friend's own post, the one that is
     * commented on and liked.
     */
    private String ann, bob, cafe, bobPost;

    @Before
    public void setUp() throws Exception {
        server = new FacebookServer().start();
        // Set before any engine is made, so every request goes to this test's server.
        System.setProperty(FacebookEngine.API_URL_PROPERTY, server.url());
        // Both services keep sSyncAdapter in a static field; nulling it means each test starts
        // without an adapter left by an earlier test.
        FacebookSyncService.sSyncAdapter = null;
        FacebookSyncStreamService.sSyncAdapter = null;
        ann = server.addUser("ann@example.com", "secret", "Ann Lee", "user");
        bob = server.addUser("bob@example.com", "pw", "Bob Roe", "user");
        cafe = server.addUser("cafe@example.com", "pw", "Corner Cafe", "page");
        // The signed-in user has exactly two friends, the person and the page, which the contacts
        // and friends tests count.
        server.addFriends(ann, bob);
        server.addFriends(ann, cafe);
        server.setField(bob, "birthday_date", "04/12/1980");
        server.setField(bob, "cell", "555-0101");
        // Times are in seconds, relative to now, so the four posts sort newest first as: "In the
        // news" 300 s ago, "Our event" 600, "Hello from Bob" 3600, "New menu" 7200.
        long now = System.currentTimeMillis() / 1000;
        bobPost = server.addPost(bob, bob, "Hello from Bob", now - 3600).id;
        // The only seeded comment; the feed test expects one comment row.
        server.addComment(bobPost, ann, "Hi Bob", now - 3000);
        // The one photo attachment. Its album link carries aid a9, so the "photos" filter yields
        // one card, and the album span opens album a9 named "Menu".
        String album = "http://www.facebook.com/album.php?aid=a9&id=" + cafe;
        server.addPost(cafe, cafe, "New menu", now - 7200).attachment = new JSONObject()
                .put("name", "Menu").put("href", album).put("media", new org.json.JSONArray().put(new JSONObject()
                        .put("type", "photo").put("src", server.url() + "/photo/p9").put("href", album)
                        .put("photo", new JSONObject("{aid:'a9',pid:'p9',width:48,height:48,owner:'" + cafe + "'}"))));
        // A facebook.com link, which the card turns into a deep link through login.php.
        server.addPost(bob, ann, "Our event", now - 600).attachment =
                new JSONObject("{name:'Picnic',href:'http://www.facebook.com/events/1'}");
        // A link outside facebook.com, which keeps a plain URL span and gets no deep link.
        server.addPost(cafe, cafe, "In the news", now - 300).attachment =
                new JSONObject("{name:'News',href:'http://example.org/news'}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls at most 1200 times with 25 ms sleeps, about 30 seconds, idling the main looper each
     * round so posted work can finish. The final assertTrue fails the test when the condition
     * never held.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Signs in through the authenticator's intent and Facebook_login's form; the account, or null. */
    private Account login(String email, String password) throws Exception {
        // The account manager binds FacebookSyncService's authenticator and asks it to add an account.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // ACTION_AUTHENTICATOR_INTENT is the action the account manager binds authenticators with.
        // The one-element array lets the anonymous response object hand its result out.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        final Bundle[] answer = new Bundle[1];
        // answer[0] is read right after this call, so the authenticator must reply through
        // onResult before addAccount returns. Only the first reply is kept.
        IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(FacebookSyncService.class, bind).create().get()
                .onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub() {
                    public void onResult(Bundle b) {
                        if (answer[0] == null) answer[0] = b;
                    }

                    public void onRequestContinued() {
                    }

                    public void onError(int code, String message) {
                    }
                }, TYPE, null, null, null);
        // The reply's KEY_INTENT starts Facebook_login; setup runs the activity through create,
        // start and resume.
        Intent intent = answer[0].getParcelable(AccountManager.KEY_INTENT);
        Facebook_login activity = Robolectric.buildActivity(Facebook_login.class, intent).setup().get();
        // The form is the content view's first child; children 1 and 2 are the email and password
        // fields and child 3 is the sign-in button, so changing the layout's child order breaks
        // this.
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(email);
        ((EditText) form.getChildAt(2)).setText(password);
        // Clears earlier toasts so an old one cannot end the wait early; success finishes the
        // activity and a refusal shows a toast.
        ShadowToast.reset();
        form.getChildAt(3).performClick();
        waitFor(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        Account[] accounts = AccountManager.get(context).getAccountsByType(TYPE);
        // Returns the first account of the type, or null when the sign-in was refused.
        return accounts.length > 0 ? accounts[0] : null;
    }

    private SocialNetworkDataHelper helper() throws Exception {
        return SocialNetworkFactory.getSNClientByName("facebook", context).getDataHelper();
    }

    private int count(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Keeps overwriting found, so the latest matching broadcast wins; null if none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    /** Runs a sync adapter as the sync manager does: binds its service and starts a sync on the binder. */
    private static void sync(Class<? extends android.app.Service> service, Account account, String authority,
            Bundle extras) throws Exception {
        // "android.content.SyncAdapter" is the action a sync adapter service is bound with.
        Intent bind = new Intent("android.content.SyncAdapter");
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(service, bind).create().get().onBind(bind));
        final SyncResult[] result = new SyncResult[1];
        // startSync runs under the system uid, as the sync manager calls it; the app uid is
        // restored right after so later binder calls come from the app.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult r) {
                result[0] = r;
            }
        }, authority, account, extras);
        ShadowBinder.setCallingUid(Process.myUid());
        // onFinished may arrive later from the sync thread, so the helper waits for it.
        waitFor(() -> result[0] != null);
    }

    /** SYNC_STREAM to the receiver, then the sync that it requested, as the sync manager runs it. */
    private Account syncStream() throws Exception {
        // Signs in first so the sync has an account; the host package is installed before its
        // broadcast is sent.
        Account account = login("ann@example.com", "secret");
        PackageInfo friendStream = new PackageInfo();
        friendStream.packageName = "com.htc.friendstream";
        shadowOf(context.getPackageManager()).installPackage(friendStream);
        // Reload token 42 has to come back unchanged in the response broadcast.
        context.sendBroadcast(new Intent("com.htc.friendstream.intent.action.SYNC_STREAM")
                .putExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", 42));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must have requested exactly one sync for the account under TYPE; its extras
        // are passed on to the real run.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, TYPE);
        assertEquals(1, status.syncRequests);
        sync(FacebookSyncStreamService.class, account, TYPE, status.syncExtras);
        return account;
    }

    @Test
    public void loginMakesTheAccountAndAWrongPasswordIsRefused() throws Exception {
        // A refused sign-in makes no account and leaves no active user.
        assertNull(login("ann@example.com", "wrong"));
        assertNull(helper().getActiveUserId());

        Account account = login("ann@example.com", "secret");
        assertEquals("Ann Lee", account.name);
        assertEquals("true", AccountManager.get(context).getUserData(account, "CanRemove"));
        assertEquals(ann, helper().getActiveUserId());
        assertNotNull(helper().getSessionToken());
    }

    @Test
    public void feedSyncStoresPostsAndCommentsAndAnswersTheHost() throws Exception {
        syncStream();
        // Four messages, one per seeded post, and the one seeded comment.
        assertEquals(4, count(Facebook.Message.CONTENT_URI));
        assertEquals(1, count(Facebook.Comment.CONTENT_URI));
        Intent answer = lastBroadcast("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE");
        assertTrue(answer.getBooleanExtra("com.htc.friendstream.intent.EXTRA_RESULT", false));
        assertEquals(42, answer.getIntExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", 0));
        try (Cursor c = context.getContentResolver().query(Facebook.Message.CONTENT_URI, null, "post_id=?",
                new String[] {bobPost}, null)) {
            assertTrue(c.moveToFirst());
            Facebook.Message m = new Facebook.Message(c);
            assertEquals("Bob Roe", m.username);
            assertEquals("Hello from Bob", m.message);
        }

        // with the server gone the sync fails and says so
        server.stop();
        // Runs with empty extras. The default of true in the check means a missing EXTRA_RESULT
        // also fails the assertion.
        sync(FacebookSyncStreamService.class, helperAccount(), TYPE, new Bundle());
        assertFalse(lastBroadcast("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE")
                .getBooleanExtra("com.htc.friendstream.intent.EXTRA_RESULT", true));
    }

    private Account helperAccount() {
        return AccountManager.get(context).getAccountsByType(TYPE)[0];
    }

    /**
     * The same host activity serves as both constructor arguments; the bundle's datatype and
     * groupby choose the cards before loadData.
     */
    private FacebookAdapter adapter(String datatype, int groupBy) {
        // the host app's screen, which both inflates the cards and starts what they open
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        FacebookAdapter adapter = new FacebookAdapter(host, host);
        Bundle b = new Bundle();
        b.putString("datatype", datatype);
        b.putInt("groupby", groupBy);
        adapter.setDataBundle(b);
        adapter.loadData();
        return adapter;
    }

    /**
     * Index of the first card with this exact message, or -1.
     */
    private int position(FacebookAdapter adapter, String message) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (message.equals(((Facebook.Message) adapter.getItem(i)).message)) return i;
        }
        return -1;
    }

    private TextView content(FacebookAdapter adapter, int position) {
        // A new parent and no recycled view force a fresh card; R.id.content is the text with the
        // message and spans.
        View card = adapter.getView(position, null, new FrameLayout(context));
        return (TextView) card.findViewById(R.id.content);
    }

    @Test
    public void cardsAreFilteredGroupedFilledAndOpenTheComments() throws Exception {
        syncStream();
        // "photos" keeps only the post with photo media: one card.
        FacebookAdapter adapter = adapter("photos", 1);
        assertEquals(1, adapter.getCount());
        // A bundle with no datatype must load nothing and throw nothing.
        adapter.setDataBundle(new Bundle()); // no datatype: nothing to load, and no failure
        Bundle all = new Bundle();
        all.putString("datatype", "all");
        all.putInt("groupby", 1);
        adapter.setDataBundle(all);
        // Unloads before loading with "all" so the four posts replace the old list rather than
        // adding to it.
        adapter.unloadData();
        adapter.loadData();
        assertEquals(4, adapter.getCount());
        // With groupby 1 the newest post, the page's, comes first, and its separation key is the
        // page name.
        assertEquals("In the news", ((Facebook.Message) adapter.getItem(0)).message);
        assertEquals("Corner Cafe", adapter.getItemSeparationKey(0));

        int i = position(adapter, "Hello from Bob");
        assertTrue(content(adapter, i).getText().toString().contains("Hello from Bob"));
        // Clicking opens the comment screen; the Message rebuilt from that intent carries the
        // clicked post's id.
        adapter.onItemClick(i);
        Intent comments = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.htc.socialnetwork.facebook.FacebookCommentActivity", comments.getComponent().getClassName());
        assertEquals(bobPost, new Facebook.Message(comments).post_id);
    }

    /**
     * The last menu item's title is the like toggle's label, "Like" or "Unlike".
     */
    private String menuTitle(FacebookAdapter adapter, int position) {
        List<ExteriorContextMenuItem> items = adapter.getExteriorContextMenuItems(position);
        return items.get(items.size() - 1).title;
    }

    /** Polls the card's like state without building its menu. */
    private static boolean likes(FacebookAdapter adapter, int position) {
        // The item can be null while the cards reload; that counts as not liked.
        Facebook.Message m = (Facebook.Message) adapter.getItem(position);
        return m != null && m.userLikes;
    }

    @Test
    public void cardMenuLikesUnlikesAndShowsTheProfile() throws Exception {
        syncStream();
        FacebookAdapter adapter = adapter("all", 0);
        int i = position(adapter, "Hello from Bob");
        // Menu item 1 is the like toggle; the title check on the last item confirms its state
        // before and after.
        assertEquals("Like", menuTitle(adapter, i));
        adapter.onContextItemSelected(adapter.getExteriorContextMenuItems(i).get(1).id, null);
        // Waits for the reloaded card to show the like, then checks that the server recorded it.
        waitFor(() -> likes(adapter, i));
        assertTrue(server.getPost(bobPost).likes.contains(ann));
        assertEquals("Unlike", menuTitle(adapter, i));

        adapter.onContextItemSelected(adapter.getExteriorContextMenuItems(i).get(1).id, null);
        // Unliking must clear both the card state and the server's list.
        waitFor(() -> adapter.getItem(i) != null && !likes(adapter, i));
        assertFalse(server.getPost(bobPost).likes.contains(ann));

        int page = position(adapter, "New menu");
        // On the page's card, item 0 opens the profile with profile type "page".
        adapter.onContextItemSelected(adapter.getExteriorContextMenuItems(page).get(0).id, null);
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.htc.socialnetwork.facebook.VIEW_PROFILE", profile.getAction());
        assertEquals("page", profile.getStringExtra("com.facebook.theprofiletype"));
    }

    @Test
    public void likeReloadsTheCardsOnTheHostThread() throws Exception {
        syncStream();
        // Records the thread of every loadData call: first the explicit one, then the reload after
        // the like, which must run on the main looper's thread.
        final List<Thread> loads = new java.util.ArrayList<Thread>();
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        FacebookAdapter adapter = new FacebookAdapter(host, host) {
            @Override
            public void loadData() {
                loads.add(Thread.currentThread());
                super.loadData();
            }
        };
        Bundle all = new Bundle();
        all.putString("datatype", "all");
        adapter.setDataBundle(all);
        adapter.loadData();
        int i = position(adapter, "Hello from Bob");
        adapter.onContextItemSelected(adapter.getExteriorContextMenuItems(i).get(1).id, null);
        waitFor(() -> loads.size() == 2);
        assertSame(Looper.getMainLooper().getThread(), loads.get(1));
    }

    @Test
    public void likeWithoutAnEngineFailsWithItsToast() throws Exception {
        // A likable post inserted directly, with no sync and no server data behind it.
        Post post = new Post();
        post.post_id = "7_1";
        post.message = "Hello";
        post.canLike = true;
        post.setProfile(new Profile());
        FacebookUtils.insertFacebookPost(context, post);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // a host whose class loader does not know the plug-in's client, so no engine is made
        Context host = new android.content.ContextWrapper(activity) {
            @Override
            public ClassLoader getClassLoader() {
                // The platform class loader cannot see app classes, so the client cannot be loaded
                // through this host.
                return ClassLoader.getPlatformClassLoader();
            }
        };
        FacebookAdapter adapter = new FacebookAdapter(host, activity);
        Bundle all = new Bundle();
        all.putString("datatype", "all");
        adapter.setDataBundle(all);
        adapter.loadData();
        ShadowToast.reset();
        // The only card is at position 0; the like fails and the set_like_failed toast must
        // appear.
        adapter.onContextItemSelected(adapter.getExteriorContextMenuItems(0).get(1).id, null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.set_like_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenTheAlbumTheDeepLinkOrTheBrowser() throws Exception {
        syncStream();
        FacebookAdapter adapter = adapter("all", 0);
        TextView album = content(adapter, position(adapter, "New menu"));
        ((Spanned) album.getText()).getSpans(0, album.length(), FacebookAlbumLinkSpan.class)[0].onClick(album);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.htc.HTCAlbum.ONLINE_ALBUM", started.getAction());
        assertEquals("a9", started.getStringExtra("albumId"));
        assertEquals("Menu", started.getStringExtra("itemName"));

        TextView event = content(adapter, position(adapter, "Our event"));
        ClickableSpan deep = ((Spanned) event.getText()).getSpans(0, event.length(), FacebookDeepLinkSpan.class)[0];
        // A facebook.com link opens login.php with the original address in the next parameter.
        deep.onClick(event);
        Uri uri = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertEquals("/login.php", uri.getPath());
        assertEquals("http://www.facebook.com/events/1", uri.getQueryParameter("next"));

        TextView news = content(adapter, position(adapter, "In the news"));
        // An outside link has only the plain URL span, and clicking it opens the address itself.
        HtcURLSpan plain = ((Spanned) news.getText()).getSpans(0, news.length(), HtcURLSpan.class)[0];
        assertEquals(0, ((Spanned) news.getText()).getSpans(0, news.length(), FacebookDeepLinkSpan.class).length);
        plain.onClick(news);
        assertEquals("http://example.org/news",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    private Intent compose(String text) throws Exception {
        // Counts broadcasts first so an older response cannot satisfy the wait; it then waits for
        // the newest broadcast to be the response.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        context.sendBroadcast(new Intent("com.htc.friendstream.intent.action.COMPOSE_MESSAGE")
                .putExtra("com.htc.friendstream.intent.EXTRA_MESSAGE", text));
        waitFor(() -> {
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            return sent.size() > before && "com.htc.friendstream.intent.action.COMPOSE_MESSAGE_RESPONSE"
                    .equals(sent.get(sent.size() - 1).getAction());
        });
        return lastBroadcast("com.htc.friendstream.intent.action.COMPOSE_MESSAGE_RESPONSE");
    }

    @Test
    public void statusIsPublishedStoredAndAnswered() throws Exception {
        // Composing with no account answers false.
        assertFalse(compose("No account").getBooleanExtra("com.htc.friendstream.intent.EXTRA_RESULT", true));
        login("ann@example.com", "secret");
        Intent answer = compose("Posted from my phone");
        assertTrue(answer.getBooleanExtra("com.htc.friendstream.intent.EXTRA_RESULT", false));
        // The newest post of the signed-in user is the new status, and it is also stored locally
        // under the server's id.
        List<FacebookServer.Post> mine = server.getPosts(ann);
        assertEquals("Posted from my phone", mine.get(mine.size() - 1).message);
        try (Cursor c = context.getContentResolver().query(Facebook.Message.CONTENT_URI, null, "post_id=?",
                new String[] {mine.get(mine.size() - 1).id}, null)) {
            assertEquals(1, c.getCount());
        }

        server.stop();
        // With the server stopped, publishing answers false.
        assertFalse(compose("Never sent").getBooleanExtra("com.htc.friendstream.intent.EXTRA_RESULT", true));
    }

    @Test
    public void logoutWipesTheLocalData() throws Exception {
        Account account = syncStream();
        AccountManager.get(context).removeAccountExplicitly(account);
        // The removal broadcast is sent by hand with the account type; the wait then requires both
        // tables to be empty.
        context.sendBroadcast(new Intent(AccountManager.ACTION_ACCOUNT_REMOVED).putExtra(AccountManager.KEY_ACCOUNT_TYPE, TYPE));
        waitFor(() -> count(Facebook.Message.CONTENT_URI) == 0 && count(Facebook.Comment.CONTENT_URI) == 0);
        assertNull(helper().getActiveUserId());
    }

    @Test
    public void contactsSyncWritesFriendsBirthdaysEventsAndTheLoginRow() throws Exception {
        // One FakeProvider class is registered under both authorities, giving two separate
        // in-memory databases.
        FakeProvider contacts = Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
        FakeProvider calendar = Robolectric.setupContentProvider(FakeProvider.class, CalendarContract.AUTHORITY);
        long now = System.currentTimeMillis() / 1000;
        // An event for the friend a day ahead, lasting 3600 seconds.
        server.addEvent(bob, "Bob's party", "bring cake", now + 86400, now + 90000);
        Account account = login("ann@example.com", "secret");
        sync(FacebookSyncService.class, account, ContactsContract.AUTHORITY, new Bundle());

        // The contacts sync reports its outcome in the finish broadcast's SYNC_RESULT.
        assertEquals("SYNC_SUCCESS", lastBroadcast(SocialNetworkDataHelper.ACTION_SYNC_FINISH).getStringExtra("SYNC_RESULT"));
        // friend='F' marks friends in the user table: the person and the page.
        try (Cursor c = helper().rawQuery("SELECT user_name FROM user WHERE friend='F' ORDER BY user_name")) {
            assertEquals(2, c.getCount());
        }
        // Each friend gets one raw contact whose sourceid is the user id.
        assertEquals(2, contacts.count("raw_contacts", "sourceid IN (?,?)", bob, cafe));
        long bobRaw = contacts.id("raw_contacts", "sourceid=?", bob);
        assertEquals(1, contacts.count("data", "raw_contact_id=? AND mimetype=? AND data1=?", "" + bobRaw,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Bob Roe"));
        // The seeded cell number is written as a data row on the friend's raw contact.
        assertEquals(1, contacts.count("data", "raw_contact_id=? AND data1=?", "" + bobRaw, "555-0101"));
        // the birthday (data2 1) and the party (data2 3) on Bob's contact, the birthday in the calendar too
        assertEquals(1, contacts.count("data", "raw_contact_id=? AND mimetype=? AND data2=1", "" + bobRaw,
                "vnd.android.cursor.item/htc_event_v2"));
        assertEquals(1, contacts.count("data", "raw_contact_id=? AND data2=3 AND data6=?", "" + bobRaw, "Bob's party"));
        // The calendar event's title is the friend's name plus "'s Birthday".
        assertEquals(1, calendar.count("events", "title=?", "Bob Roe's Birthday"));
        // the login row sits on the me-contact's raw contact (1), not on its contact id (7)
        assertEquals(1, contacts.count("data", "raw_contact_id=1 AND mimetype=? AND data1=?",
                FacebookContactDbWriter.MIMETYPE_LOGIN, ann));
    }

    @Test
    public void contactsSyncKeepsAFriendsEventBeforeOneWithoutAContact() throws Exception {
        FakeProvider contacts = Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(FakeProvider.class, CalendarContract.AUTHORITY);
        long now = System.currentTimeMillis() / 1000;
        server.addEvent(bob, "Bob's party", "bring cake", now + 86400, now + 90000);
        server.addEvent(ann, "Ann's talk", "slides", now + 86400, now + 90000); // Ann has no raw contact
        sync(FacebookSyncService.class, login("ann@example.com", "secret"), ContactsContract.AUTHORITY, new Bundle());
        // The friend's event is written even though an event for a user without a raw contact is
        // also synced.
        assertEquals(1, contacts.count("data", "raw_contact_id=? AND data2=3 AND data6=?",
                "" + contacts.id("raw_contacts", "sourceid=?", bob), "Bob's party"));
    }

    @Test
    public void friendsScreenOpensTheLoginThenListsSearchesRefreshesAndOpensProfiles() throws Exception {
        // With no account, the friends screen starts Facebook_login; that instance is then
        // destroyed before signing in.
        org.robolectric.android.controller.ActivityController<FacebookUserActivity> signedOut =
                Robolectric.buildActivity(FacebookUserActivity.class).setup();
        assertEquals(Facebook_login.class.getName(),
                shadowOf(signedOut.get()).getNextStartedActivity().getComponent().getClassName());
        signedOut.pause().stop().destroy();

        login("ann@example.com", "secret");
        FacebookUserActivity activity = Robolectric.buildActivity(FacebookUserActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST); // Refresh
        shadowOf(Looper.getMainLooper()).idle();
        // The list's adapter is wrapped in a HeaderViewListAdapter because of the search header;
        // the wrapped PeopleAdapter holds the friends.
        com.htc.widget.HtcListView list = (com.htc.widget.HtcListView) activity.findViewById(R.id.listView);
        android.widget.HeaderViewListAdapter rows = (android.widget.HeaderViewListAdapter) list.getAdapter();
        com.htc.socialnetwork.facebook.adapter.PeopleAdapter people =
                (com.htc.socialnetwork.facebook.adapter.PeopleAdapter) rows.getWrappedAdapter();
        // Both friends load, sorted by name with the person first.
        waitFor(() -> people.getCount() == 2);
        assertEquals("Bob Roe", people.getItem(0).getUserName());

        // Header row 0 is the search box; typing "Cor" narrows the list to the page.
        com.htc.widget.SearchBoxView search = (com.htc.widget.SearchBoxView) rows.getView(0, null, list);
        search.getTextField().setText("Cor");
        waitFor(() -> people.getCount() == 1);
        assertEquals("Corner Cafe", people.getItem(0).getUserName());

        // The position just past the headers is the first friend row, which opens
        // FacebookProfileTab for that user.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookProfileTab.class.getName(), profile.getComponent().getClassName());
        assertEquals(cafe, profile.getStringExtra("com.facebook.theuserid"));
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 1); // My profile
        assertEquals(ann, shadowOf(activity).getNextStartedActivity().getStringExtra("com.facebook.theuserid"));
    }

    @Test
    public void friendsScreenListsAFriendWithoutAName() throws Exception {
        // Adds a third friend with a null name.
        server.addFriends(ann, server.addUser("eve@example.com", "pw", null, "user"));
        login("ann@example.com", "secret");
        FacebookUserActivity activity = Robolectric.buildActivity(FacebookUserActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST); // Refresh
        com.htc.widget.HtcListView list = (com.htc.widget.HtcListView) activity.findViewById(R.id.listView);
        com.htc.socialnetwork.facebook.adapter.PeopleAdapter people = (com.htc.socialnetwork.facebook.adapter.PeopleAdapter)
                ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor(() -> people.getCount() == 3);
        // the nameless friend sorts first, above Bob, in the grouped list
        View row = people.getView(0, null, list);
        // The missing name is shown as empty text.
        assertEquals("", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }

    /** The device's contacts or calendar provider: tables made from what is written; raw contact 1 is the me-contact 7. */
    public static class FakeProvider extends ContentProvider {
        /**
         * In-memory database made in onCreate; SQLiteDatabase.create(null) keeps nothing on disk.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // raw_contacts and data exist from the start because count and id query them directly,
            // without table().
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER)");
            db.execSQL("INSERT INTO raw_contacts (_id, contact_id) VALUES (1, 7)");
            return true;
        }

        /**
         * Returns the number of rows matching where, for the assertions.
         */
        int count(String table, String where, String... args) {
            return (int) android.database.DatabaseUtils.queryNumEntries(db, table, where, args);
        }

        /**
         * Returns the _id of the first match, or -1 when none matches.
         */
        long id(String table, String where, String... args) {
            try (Cursor c = db.query(table, new String[] {"_id"}, where, args, null, null, null)) {
                return c.moveToFirst() ? c.getLong(0) : -1;
            }
        }

        /**
         * Creates the table named by the first path segment and adds each written key as an
         * untyped column, ignoring the SQLException for a column that exists. The schema therefore
         * grows from writes: inserting mimetype and data1 into data adds those two columns.
         */
        private String table(Uri uri, ContentValues values) {
            String t = uri.getPathSegments().get(0);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (_id INTEGER PRIMARY KEY)");
            for (String key : values == null ? new java.util.HashSet<String>() : values.keySet()) {
                try {
                    db.execSQL("ALTER TABLE " + t + " ADD COLUMN " + key);
                } catch (SQLException exists) {
                }
            }
            return t;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> seg = uri.getPathSegments();
            // Profile URIs: with more segments, returns the raw contact ids of contact 7; bare,
            // returns contact 7 itself as _id.
            if (seg.get(0).equals("profile")) {
                return db.rawQuery(seg.size() > 1 ? "SELECT _id FROM raw_contacts WHERE contact_id = 7"
                        : "SELECT contact_id AS _id FROM raw_contacts WHERE _id = 1", null);
            }
            // A query naming a column not yet written throws SQLException; an empty cursor with
            // the asked columns is returned instead.
            try {
                return db.query(table(uri, null), projection, selection, args, null, null, sort);
            } catch (SQLException e) {
                return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String t = table(uri, values);
            // Data rows copy contact_id from their raw contact, so queries by contact id find
            // them.
            if (values.containsKey("raw_contact_id")) {
                try (Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id=?",
                        new String[] {values.getAsString("raw_contact_id")})) {
                    if (c.moveToFirst()) values.put("contact_id", c.getLong(0));
                }
            }
            long id = db.insert(t, null, values);
            // Each new raw contact gets contact_id = _id + 100. The first one the sync writes is
            // _id 2, since 1 is seeded, so it gets contact 102, distinct from the seeded 7.
            if (t.equals("raw_contacts")) db.execSQL("UPDATE raw_contacts SET contact_id = _id + 100 WHERE _id = ?", new Object[] {id});
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            List<String> seg = uri.getPathSegments();
            // A URI with an id segment updates that row and ignores the selection; otherwise the
            // selection and args apply.
            return db.update(table(uri, values), values, seg.size() > 1 ? "_id=" + seg.get(1) : selection,
                    seg.size() > 1 ? null : args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // table() creates a missing table first, so deleting from an unknown table returns 0
            // rather than failing.
            return db.delete(table(uri, null), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
