/*
 * Builds the shared fixture for the Flickr tests. The constructor resets static singletons, reads
 * the app's API key and secret, starts a FlickrServer with them, points every FlickrUtils endpoint
 * at it and seeds users, contacts and photos. signIn drives Flickr_login_webview and posts the
 * approval a browser would; sync binds a sync service and runs it as the system does. until is the
 * wait loop that pumps the main looper while background threads work. The nested Contacts provider
 * backs the contacts writers with an in-memory SQLite database.
 */
package com.htc.socialnetwork.flickr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.webkit.WebView;

import com.htc.stub.flickr.FlickrServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Flickr stand-in for the tests, started with the key and secret of res/raw/initvalues and with
 * FlickrUtils pointed at it. Member "me" lists ann (friend) and bob (family); bob lists me as
 * family. Photos: me one, ann two ten minutes apart and one for her family, bob one for his family.
 */
final class FlickrStandIn {
    /**
     * The account type account() looks up, and the one tests filter Contacts rows by.
     */
    static final String TYPE = "com.htc.socialnetwork.flickr";
    /**
     * The stream provider's authority, passed to sync and to ShadowContentResolver.getStatus.
     */
    static final String STREAM = "com.htc.socialnetwork.flickr.provider.StreamProvider";

    final Application context = RuntimeEnvironment.getApplication();
    final FlickrServer server;
    final FlickrServer.User me, ann, bob;

    FlickrStandIn() throws Exception {
        // Android starts every test in a new process; these statics would keep the last test's context.
        for (String field : new String[] {"FlickrService.sSyncAdapter", "FlickrService.fAuthenticator",
                "FlickrSyncStreamService.sSyncAdapter", "FlickrUserActivity.sIsFirstLogin"}) {
            // Each entry is "Class.field": the text before the dot is joined to this package to
            // load the class, and the rest names the static field.
            java.lang.reflect.Field f = Class.forName(getClass().getPackage().getName() + "."
                    + field.substring(0, field.indexOf('.'))).getDeclaredField(field.substring(field.indexOf('.') + 1));
            f.setAccessible(true);
            // Boolean fields go back to false and all others to null; setting null on a primitive
            // boolean field would throw.
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        String key = null, secret = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.initvalues)))) {
            for (String line; (line = in.readLine()) != null;) {
                // "api_key " is 8 characters and "secret " is 7, so each substring keeps just the
                // value. A missing line leaves that value null.
                if (line.startsWith("api_key ")) key = line.substring(8);
                if (line.startsWith("secret ")) secret = line.substring(7);
            }
        }
        // The server gets the same key and secret the app reads from initvalues, so the requests
        // the app signs check out on the server.
        server = new FlickrServer(key, secret).start();
        FlickrUtils.sRestUrl = server.url() + "/services/rest/";
        FlickrUtils.sAuthUrl = server.url() + "/services/auth/";
        FlickrUtils.sUploadUrl = server.url() + "/services/upload/";
        // The static URL keeps a %s placeholder after /farm for the caller to fill.
        FlickrUtils.sStaticUrl = server.url() + "/farm%s";
        FlickrUtils.sWwwUrl = server.url();

        me = server.addUser("me", "Me Myself");
        ann = server.addUser("ann", "Ann Archer");
        bob = server.addUser("bob", "Bob Baker");
        server.addContact(me.nsid, ann.nsid, true, false);
        server.addContact(me.nsid, bob.nsid, false, true);
        // Contacts are one-way: this reverse link is what lets me see Bob's family-only photo,
        // while Ann, who does not list me, keeps hers hidden.
        server.addContact(bob.nsid, me.nsid, false, true);
        // Times are in seconds before now. Garden is at now-600, the harbour photos at now-3600
        // and now-3300 (300 s apart), diary at now-60 and birthday at now-7200, which gives the
        // stream's newest-first order.
        long now = System.currentTimeMillis() / 1000;
        // One small PNG serves as the bytes of every photo.
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
        server.addPhoto(me.nsid, "garden", png, now - 600);
        server.addPhoto(ann.nsid, "harbour", png, now - 3600);
        server.addPhoto(ann.nsid, "harbour at dusk", png, now - 3300);
        FlickrServer.Photo diary = server.addPhoto(ann.nsid, "diary", png, now - 60);
        diary.isPublic = false;
        diary.isFamily = true;
        FlickrServer.Photo birthday = server.addPhoto(bob.nsid, "birthday", png, now - 7200);
        birthday.isPublic = false;
        birthday.isFamily = true;
        // Registers Contacts under com.android.contacts, so the app's ContentResolver calls for
        // contacts reach this database.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    /** Runs the main looper until done holds; background work (HTTP, AsyncTask, sync threads) goes on meanwhile. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds. Both the final idle and the check run
        // after the loop, so work posted in the last round still counts before "timed out" fails
        // the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns the first account of TYPE, or null when none exists; signIn waits on that null.
     */
    Account account() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** What the user does on the approval page that the login WebView shows: signs in and authorizes. */
    void approve(String authUrl, String username) throws IOException {
        // The frob comes from the auth URL the WebView loaded. It is posted with the URL-encoded
        // username as a form body, and the reply must contain "authorized".
        String frob = Uri.parse(authUrl).getQueryParameter("frob");
        HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "/services/auth/").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("frob=" + frob + "&username=" + URLEncoder.encode(username, "UTF-8")).getBytes("UTF-8"));
        }
        // Reading the input stream sends the request, so the approval is done before
        // onPageFinished is fired.
        assertTrue(new String(post.getInputStream().readAllBytes(), "UTF-8").contains("authorized"));
    }

    /** Signs in through Flickr_login_webview as the web flow does; returns the account it made. */
    Account signIn(Intent intent, String username) throws Exception {
        // setup() runs the activity through create, start and resume. The auth URL may load into
        // the WebView asynchronously, hence the wait.
        ActivityController<Flickr_login_webview> login = Robolectric.buildActivity(Flickr_login_webview.class, intent).setup();
        WebView web = login.get().findViewById(R.id.web);
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        String authUrl = shadowOf(web).getLastLoadedUrl();
        approve(authUrl, username);
        // Fires the activity's own WebViewClient as the WebView would once the page finishes. The
        // account then appears from background work, so the next step waits for it.
        shadowOf(web).getWebViewClient().onPageFinished(web, authUrl);
        until(() -> account() != null);
        return account();
    }

    /** Runs a sync adapter as the system's sync manager does: binds its service and starts a sync on the binder. */
    static SyncResult sync(Class<? extends Service> service, Account account, String authority, Bundle extras)
            throws Exception {
        // onBind receives the intent action the sync manager binds with, and returns the binder
        // that ISyncAdapter.Stub.asInterface wraps.
        Intent bind = new Intent("android.content.SyncAdapter");
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(service, bind).create().get().onBind(bind));
        // A one-element array lets the anonymous callback hand its result back to this method.
        final SyncResult[] result = new SyncResult[1];
        // The calling uid is set to SYSTEM_UID only around startSync, so the adapter sees the
        // system as its caller. It is put back to this process's uid afterwards for later binder
        // calls.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult r) {
                result[0] = r;
            }
        }, authority, account, extras);
        ShadowBinder.setCallingUid(Process.myUid());
        // The sync finishes on another thread, so this waits until onFinished has stored the
        // result.
        until(() -> result[0] != null);
        return result[0];
    }

    /** The phone's Contacts as far as the writers use it: raw contacts, data rows and the me-contact (profile). */
    public static class Contacts extends ContentProvider {
        /**
         * One in-memory database per provider instance; it is lost when the test's application
         * goes.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT,"
                    + " account_name TEXT, sourceid TEXT, sync1 TEXT, deleted INTEGER DEFAULT 0, is_profile INTEGER DEFAULT 0)");
            mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
            // The view adds each data row's contact_id through a join on raw_contacts, so /data
            // queries can select by contact.
            mDb.execSQL("CREATE VIEW data_view AS SELECT data.*, contact_id FROM data JOIN raw_contacts"
                    + " ON raw_contacts._id = raw_contact_id");
            // The profile raw contact has _id 900 and contact_id 800; FlickrSyncTest expects the
            // login row on 900.
            mDb.execSQL("INSERT INTO raw_contacts (_id, contact_id, is_profile) VALUES (900, 800, 1)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // /profile answers with the profile's contact_id (800) as _id, and
            // /profile/raw_contacts with its raw contact _id (900).
            if (path.equals("/profile")) {
                return mDb.rawQuery("SELECT contact_id AS _id FROM raw_contacts WHERE is_profile = 1", null);
            } else if (path.equals("/profile/raw_contacts")) {
                return mDb.rawQuery("SELECT _id FROM raw_contacts WHERE is_profile = 1", null);
            }
            // Any other path reads /data from data_view and everything else from raw_contacts,
            // passing the caller's projection, selection and order through.
            return mDb.query(path.equals("/data") ? "data_view" : "raw_contacts", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first path segment names the table, so inserts work for both raw_contacts and
            // data.
            String table = uri.getPathSegments().get(0);
            long id = mDb.insert(table, null, values);
            if (table.equals("raw_contacts")) {
                // A new raw contact becomes its own contact: contact_id is set to its _id.
                mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
            }
            // The returned URI drops the query string and appends the new row's id.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Selection and args are ignored; only the row whose _id is the last path segment is
            // updated.
            return mDb.update(uri.getPathSegments().get(0), values, "_id = ?", new String[] {uri.getLastPathSegment()});
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String table = uri.getPathSegments().get(0);
            if (table.equals("raw_contacts")) {
                // The caller's selection and args are reused inside a subquery, so a raw contact's
                // data rows go before the raw contact itself.
                mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", args);
            }
            return mDb.delete(table, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
