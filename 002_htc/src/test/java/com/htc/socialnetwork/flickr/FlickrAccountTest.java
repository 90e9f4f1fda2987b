/*
 * Robolectric tests of sign-in and sign-out against FlickrStandIn and its local server. The first
 * test binds FlickrService's authenticator, follows the intent it returns into
 * Flickr_login_webview, and calls the WebView client's onPageFinished by hand. It checks that an
 * account appears only after approval, and that the token and nsid reach the account data, the
 * stream provider and the data helper. The second test removes an account, broadcasts the removal,
 * and waits for the provider values, the Contacts login row and the stored media to be cleared.
 */
package com.htc.socialnetwork.flickr;

import static com.htc.socialnetwork.flickr.FlickrStandIn.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.flickr.provider.FlickrStreamProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Sign-in (from the authenticator's addAccount) and sign-out, against the Flickr stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlickrAccountTest {
    private FlickrStandIn flickr;

    @Before
    public void setUp() throws Exception {
        flickr = new FlickrStandIn();
    }

    @After
    public void tearDown() {
        flickr.server.stop();
    }

    /**
     * Reads one key/value row of UserValues by its _id and returns null when that key is absent.
     */
    private String value(String name) {
        try (Cursor c = flickr.context.getContentResolver().query(FlickrStreamProvider.UserValues.CONTENT_URI,
                null, "_id=?", new String[] {name}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("value")) : null;
        }
    }

    private SocialNetworkDataHelper helper() throws Exception {
        return SocialNetworkFactory.getSNClientByName("flickr", flickr.context).getDataHelper();
    }

    @Test
    public void addAccountLeadsToTheWebSignInWhichMakesTheActiveAccount() throws Exception {
        // The account manager binds FlickrService's authenticator and asks it to add an account.
        shadowOf(flickr.context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent("android.accounts.AccountAuthenticator");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(FlickrService.class, bind).create().get().onBind(bind));
        // The authenticator answers twice: first with addAccount's intent, then, once the sign-in
        // screen finishes, through the response carried in that intent; the second answer goes
        // into slot 1.
        final Bundle[] answers = new Bundle[2];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle b) {
                answers[answers[0] == null ? 0 : 1] = b;
            }

            public void onRequestContinued() {
            }

            public void onError(int code, String message) {
            }
        }, FlickrStandIn.TYPE, null, null, null);
        Intent login = answers[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(Flickr_login_webview.class.getName(), login.getComponent().getClassName());

        ActivityController<Flickr_login_webview> activity = Robolectric.buildActivity(Flickr_login_webview.class, login).setup();
        WebView web = activity.get().findViewById(R.id.web);
        // Waits until the activity has loaded a URL into the WebView, then checks that it points
        // at the server's auth path.
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        String authUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(authUrl, authUrl.startsWith(flickr.server.url() + "/services/auth/?"));

        // The page has loaded but the frob is not approved yet: getToken is refused, no account.
        shadowOf(web).getWebViewClient().onPageFinished(web, authUrl);
        // The pause gives the refused token request time to run, so that "no account" is not seen
        // merely because nothing has happened yet.
        Thread.sleep(500);
        until(() -> flickr.account() == null);

        // Once the frob is approved for "me", calling onPageFinished again retries the token
        // request, and this time it creates the account.
        flickr.approve(authUrl, "me");
        shadowOf(web).getWebViewClient().onPageFinished(web, authUrl);
        until(() -> flickr.account() != null);
        Account account = flickr.account();
        AccountManager am = AccountManager.get(flickr.context);
        assertEquals("me", account.name);
        assertEquals(flickr.me.nsid, am.getUserData(account, "nsid"));
        String token = am.getUserData(account, "authtoken");
        assertNotNull(token);
        // The same token is stored both in the account's user data and in the provider's values.
        assertEquals(token, value("authtoken"));
        assertEquals(flickr.me.nsid, value("nsid"));
        assertEquals(flickr.me.nsid, helper().getActiveUserId());
        assertTrue(ContentResolver.getSyncAutomatically(account, FlickrStandIn.STREAM));
        // The sign-in screen closes, and the response still waiting from addAccount gets the new
        // account's name.
        assertTrue(activity.get().isFinishing());
        assertEquals("me", answers[1].getString(AccountManager.KEY_ACCOUNT_NAME));

        // The engine signs its calls with the account's token, and the stand-in takes it.
        assertTrue(FlickrEngine.getInstance(flickr.context, account).checkToken());
        // The calls' parameters reach the log by name only, never the token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every captured log message is checked for the raw token string.
            assertFalse(item.msg, item.msg.contains(token));
        }
        // With the stored token swapped for one the server refuses, checkToken fails, which shows
        // the engine signs with the account's current user data.
        am.setUserData(account, "authtoken", "refused-token");
        assertFalse(FlickrEngine.getInstance(flickr.context, account).checkToken());
    }

    @Test
    public void removingTheAccountSignsOutAndClearsTheLocalData() throws Exception {
        Account account = flickr.signIn(new Intent(), "me");
        // A media row and a Contacts login row give the sign-out something to clear.
        ContentValues medium = new ContentValues();
        medium.put("_id", "42");
        medium.put("owner_id", flickr.ann.nsid);
        flickr.context.getContentResolver().insert(FlickrStreamProvider.Media.CONTENT_URI, medium);
        new FlickrContactDbWriter(flickr.context, account.name).saveLoginUserId(flickr.me.nsid);
        assertEquals(1, loginRows());

        AccountManager.get(flickr.context).removeAccountExplicitly(account);
        // The removal broadcast, naming the account type, is sent by hand to start the cleanup.
        flickr.context.sendBroadcast(new Intent(AccountManager.ACTION_ACCOUNT_REMOVED)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, FlickrStandIn.TYPE));
        // The cleanup finishes after the broadcast returns, so the test polls until each store is
        // empty.
        until(() -> value("nsid") == null);
        until(() -> loginRows() == 0);
        assertNull(helper().getActiveUserId());
        try (Cursor c = flickr.context.getContentResolver().query(FlickrStreamProvider.Media.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Counts the Contacts data rows that carry the login MIME type.
     */
    private int loginRows() {
        try (Cursor c = flickr.context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + "=?", new String[] {FlickrContactDbWriter.MIMETYPE_LOGIN}, null)) {
            return c.getCount();
        }
    }
}
