/*
 * Runs both sync paths against the server from FlickrStandIn after signing in as me. The contacts
 * test runs FlickrService into the Contacts provider, then swaps in a refused token and checks
 * that nothing changes. The stream test sends SYNC_STREAM and takes the extras of the sync request
 * this schedules. It runs FlickrSyncStreamService with those extras, then checks the media and the
 * answer broadcast. column and syncFinished gather cursor values and SYNC_FINISH results.
 */
package com.htc.socialnetwork.flickr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.htc.socialnetwork.flickr.provider.FlickrStreamProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Contacts sync (FlickrService) and stream sync (FlickrReceiver's SYNC_STREAM, FlickrSyncStreamService). */
@RunWith(RobolectricTestRunner.class)
public class FlickrSyncTest {
    private FlickrStandIn flickr;
    private Account account;

    @Before
    public void setUp() throws Exception {
        flickr = new FlickrStandIn();
        // Every test starts signed in as "me"; both sync paths use this account.
        account = flickr.signIn(new Intent(), "me");
    }

    @After
    public void tearDown() {
        flickr.server.stop();
    }

    /**
     * Reads the column from every remaining row and closes the cursor even when
     * getColumnIndexOrThrow throws.
     */
    private List<String> column(Cursor c, String column) {
        List<String> values = new ArrayList<String>();
        try {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        } finally {
            c.close();
        }
        return values;
    }

    /**
     * Scans every broadcast sent so far in order, so within one test the list grows with each
     * sync.
     */
    private List<String> syncFinished() {
        List<String> results = new ArrayList<String>();
        for (Intent i : shadowOf(flickr.context).getBroadcastIntents()) {
            if ("com.htc.socialnetwork.action.SYNC_FINISH".equals(i.getAction())) results.add(i.getStringExtra("SYNC_RESULT"));
        }
        return results;
    }

    @Test
    public void contactsSyncWritesFriendsUnderTheAccountAndTheLoginRowOnTheMeContact() throws Exception {
        FlickrStandIn.sync(FlickrService.class, account, ContactsContract.AUTHORITY, new Bundle());
        ContentResolver cr = flickr.context.getContentResolver();
        // Friends' raw contacts under account "me" are sorted by sourceid so the comparison with
        // List.of is stable.
        List<String> friends = column(cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
                "account_type=? AND account_name=?", new String[] {FlickrStandIn.TYPE, "me"}, "sourceid"), "sourceid");
        assertEquals(List.of(flickr.ann.nsid, flickr.bob.nsid), friends);
        // Nickname rows hold the friends' usernames.
        assertEquals(List.of("ann", "bob"), column(cr.query(ContactsContract.Data.CONTENT_URI, null, "mimetype=?",
                new String[] {ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE}, "data1"), "data1"));
        // The login row sits on the me-contact's raw contact (900 in the stand-in Contacts).
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, "mimetype=?",
                new String[] {FlickrContactDbWriter.MIMETYPE_LOGIN}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(900, c.getLong(c.getColumnIndexOrThrow("raw_contact_id")));
            assertEquals(flickr.me.nsid, c.getString(c.getColumnIndexOrThrow("data1")));
        }
        assertEquals(List.of("SYNC_SUCCESS"), syncFinished());

        // A token that the server refuses leaves Contacts as they are and reports the failure.
        AccountManager.get(flickr.context).setUserData(account, "authtoken", "refused-token");
        FlickrStandIn.sync(FlickrService.class, account, ContactsContract.AUTHORITY, new Bundle());
        assertEquals(List.of("SYNC_SUCCESS", "SYNC_FAIL"), syncFinished());
        // Still two raw contacts of the Flickr type: the failed sync deleted nothing.
        assertEquals(2, column(cr.query(ContactsContract.RawContacts.CONTENT_URI, null, "account_type=?",
                new String[] {FlickrStandIn.TYPE}, null), "_id").size());
    }

    @Test
    public void syncStreamBroadcastSyncsOwnAndContactsPhotosAndAnswersTheHost() throws Exception {
        // Reload token 7 must come back unchanged in the answer.
        flickr.context.sendBroadcast(new Intent("com.htc.friendstream.intent.action.SYNC_STREAM")
                .putExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", 7));
        // The receiver requests a sync instead of syncing directly. Once one request is recorded
        // for STREAM, its extras are reused so the sync carries the same token.
        FlickrStandIn.until(() -> ShadowContentResolver.getStatus(account, FlickrStandIn.STREAM).syncRequests == 1);
        Bundle extras = ShadowContentResolver.getStatus(account, FlickrStandIn.STREAM).syncExtras;

        FlickrStandIn.sync(FlickrSyncStreamService.class, account, FlickrStandIn.STREAM, extras);
        ContentResolver cr = flickr.context.getContentResolver();
        // Ann's family-only photo is not for me; Bob's is, as he lists me as family.
        assertEquals(List.of("birthday", "garden", "harbour", "harbour at dusk"),
                column(cr.query(FlickrStreamProvider.Media.CONTENT_URI, null, "medium_type=1", null, "name"), "name"));
        Intent answer = null;
        // Keeps the last SYNC_STREAM_RESPONSE sent, in case several were sent.
        for (Intent i : shadowOf(flickr.context).getBroadcastIntents()) {
            if ("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE".equals(i.getAction())) answer = i;
        }
        assertTrue(answer.getBooleanExtra("com.htc.friendstream.intent.EXTRA_RESULT", false));
        assertEquals(7, answer.getIntExtra("com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN", -1));
        assertEquals(FlickrStandIn.TYPE, answer.getStringExtra("com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE"));
    }
}
