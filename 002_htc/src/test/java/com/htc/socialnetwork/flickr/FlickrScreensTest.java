/*
 * Drives the Flickr UI against the server from FlickrStandIn. The stream tests sign in, run a
 * stream sync to fill StreamProvider, then build a FlickrAdapter the way the host does and check
 * its grouped cards, search and album click. The friends-screen tests start FlickrUserActivity,
 * refresh it through the menu, filter it with the search box and check the album intent. Without
 * an account, that screen must go to sign-in instead.
 */
package com.htc.socialnetwork.flickr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.htc.plugin.flickr.FlickrAdapter;
import com.htc.socialnetwork.flickr.adapter.PeopleAdapter;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Stream cards (FlickrAdapter as the host creates it) and the friends screen (FlickrUserActivity). */
@RunWith(RobolectricTestRunner.class)
public class FlickrScreensTest {
    private FlickrStandIn flickr;

    @Before
    public void setUp() throws Exception {
        // A new FlickrStandIn per test resets the app's statics and starts a fresh server with the
        // same seeded users and photos.
        flickr = new FlickrStandIn();
    }

    @After
    public void tearDown() {
        // Each test's server is stopped so the next test's server starts on its own.
        flickr.server.stop();
    }

    @Test
    public void streamCardsGroupTheSyncedPhotosAndAClickOpensTheAlbum() throws Exception {
        // Signing in as "me" creates the account; the stream sync then fills StreamProvider with
        // the photos the adapter reads.
        Account account = flickr.signIn(new Intent(), "me");
        FlickrStandIn.sync(FlickrSyncStreamService.class, account, FlickrStandIn.STREAM, new Bundle());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The host activity is the one that starts the album intent later; flickr.context supplies
        // the plugin's resources and provider.
        FlickrAdapter adapter = new FlickrAdapter(host, flickr.context);
        Bundle bundle = new Bundle();
        bundle.putString("datatype", "all");
        // With groupby 1, one owner's photos taken close together share a card. The four synced
        // photos (birthday, garden and Ann's two harbour ones) give three cards.
        bundle.putInt("groupby", 1);
        adapter.setDataBundle(bundle);
        adapter.loadData();
        // Newest first: mine, Ann's two (five minutes apart, one card), Bob's.
        assertEquals(3, adapter.getCount());
        assertEquals("me", adapter.getItemSeparationKey(0));
        assertEquals("ann", adapter.getItemSeparationKey(1));
        assertEquals("bob", adapter.getItemSeparationKey(2));

        // Position 1 is Ann's card; a FrameLayout parent is passed so the card can be inflated
        // with layout params.
        View card = adapter.getView(1, null, new FrameLayout(host));
        String content = ((TextView) card.findViewById(R.id.status_content)).getText().toString();
        assertTrue(content, content.startsWith("ann"));
        // The text ends with the plural photo-count string formatted with 2, matching the two
        // photos on Ann's card.
        assertTrue(content, content.endsWith(flickr.context.getString(R.string.number_photos_multiple, 2)));
        assertEquals(View.GONE, card.findViewById(R.id.status_subcontent2).getVisibility());

        // The click starts the album intent on the host, so it is read from shadowOf(host). It
        // carries Ann's nsid and the ids of both grouped photos.
        adapter.onItemClick(1);
        Intent album = shadowOf(host).getNextStartedActivity();
        assertEquals("com.htc.HTCAlbum.ONLINE_ALBUM", album.getAction());
        assertEquals(flickr.ann.nsid, album.getStringExtra("itemId"));
        assertEquals(2, album.getStringArrayExtra("photoIds").length);
    }

    @Test
    public void searchedStreamCardsStaySearchedWhenTheSyncAnswerReloadsThem() throws Exception {
        Account account = flickr.signIn(new Intent(), "me");
        FlickrStandIn.sync(FlickrSyncStreamService.class, account, FlickrStandIn.STREAM, new Bundle());
        FlickrAdapter adapter = new FlickrAdapter(Robolectric.buildActivity(Activity.class).setup().get(), flickr.context);
        Bundle bundle = new Bundle();
        bundle.putString("datatype", "all");
        bundle.putInt("groupby", 1);
        // search_query "ann" narrows the cards to Ann's single card before loading.
        bundle.putString("search_query", "ann");
        adapter.setDataBundle(bundle);
        adapter.loadData();
        assertEquals(1, adapter.getCount());

        // The sync answer makes the adapter reload. The count stays 1, showing the reload keeps
        // the search query from the data bundle.
        adapter.onReceiveIntent(new Intent("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE"));
        assertEquals(1, adapter.getCount());
        assertEquals("ann", adapter.getItemSeparationKey(0));
    }

    @Test
    public void friendsScreenRefreshesSearchesAndOpensAFriendsAlbums() throws Exception {
        flickr.signIn(new Intent(), "me");
        // With an account but no refresh yet, the people list starts empty.
        FlickrUserActivity screen = Robolectric.buildActivity(FlickrUserActivity.class).setup().get();
        HtcListView list = screen.findViewById(R.id.listView);
        // The list's adapter is a HeaderViewListAdapter because of a header row. Its view at
        // position 0 is the SearchBoxView used below.
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        PeopleAdapter people = (PeopleAdapter) rows.getWrappedAdapter();
        assertEquals(0, people.getCount());

        // The Menu.FIRST item triggers the refresh; the contacts arrive over HTTP in the
        // background, so until waits for both.
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        FlickrStandIn.until(() -> people.getCount() == 2);
        assertEquals("ann", people.getItem(0).getUserName());

        ((SearchBoxView) rows.getView(0, null, list)).getTextField().setText("b");
        assertEquals(1, people.getCount());
        assertEquals("bob", people.getItem(0).getUserName());

        // Position 1 is the first row after the header, which is Bob once the "b" filter applies.
        // Its click starts OnlineAlbumsActivity with his nsid and name.
        list.performItemClick(null, 1, 0);
        Intent albums = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.htc.album.onlineAlbum.OnlineAlbumsActivity", albums.getComponent().getClassName());
        assertEquals(flickr.bob.nsid, albums.getStringExtra("itemId"));
        assertEquals("bob", albums.getStringExtra("itemName"));
    }

    @Test
    public void friendsScreenWithoutAnAccountOpensTheSignIn() {
        // No signIn runs here, so no account of the Flickr type exists and the screen starts
        // Flickr_login_webview.
        FlickrUserActivity screen = Robolectric.buildActivity(FlickrUserActivity.class).setup().get();
        assertEquals(Flickr_login_webview.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
