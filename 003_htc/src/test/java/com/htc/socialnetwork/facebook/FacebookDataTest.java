/*
 * Checks the post and comment tables through the content resolver, and the image disk cache that
 * RemoteUrlDrawable fills and FacebookCacheImageProvider serves. The row test builds Post and
 * FB_Comment objects with the two helpers and stores them through the getInsertValues maps, so it
 * covers both the column mapping and the rule that a repeated id replaces a row. The image tests
 * start their own FacebookServer and load a picture URL through load(), which polls the drawable
 * while draining the main looper. They then open the cached file, whose name is the URL's hashCode
 * followed by ".png".
 */
package com.htc.socialnetwork.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.plugin.facebook.FB_Comment;
import com.htc.plugin.facebook.Facebook;
import com.htc.plugin.facebook.Post;
import com.htc.plugin.facebook.Profile;
import com.htc.plugin.facebook.graphics.drawable.RemoteUrlDrawable;
import com.htc.socialnetwork.facebook.provider.FacebookCacheImageProvider;
import com.htc.stub.facebook.FacebookServer;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

/** FacebookDB and the image cache, through the manifest's providers. */
@RunWith(RobolectricTestRunner.class)
public class FacebookDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    /**
     * The profile is attached because the stored row takes its user name from it; the upsert test
     * reads "Ann" back as Message.username.
     */
    private static Post post(String id, String message) {
        Profile p = new Profile();
        p.user_id = "7";
        p.user_name = "Ann";
        Post post = new Post();
        post.post_id = id;
        post.message = message;
        post.setProfile(p);
        return post;
    }

    /**
     * Only id, fromid and text are set here; the owning post id is passed separately to
     * Comment.getInsertValues.
     */
    private static FB_Comment comment(String id, String text) {
        FB_Comment c = new FB_Comment();
        c.id = id;
        c.fromid = "8";
        c.text = text;
        return c;
    }

    @Test
    public void postsAndCommentsAreUpsertedQueriedAndDeleted() {
        // Two distinct post ids give two rows; after 7_2 is deleted below, exactly one message
        // must remain.
        assertNotNull(cr.insert(Facebook.Message.CONTENT_URI, Facebook.Message.getInsertValues(post("7_1", "hello"))));
        assertNotNull(cr.insert(Facebook.Message.CONTENT_URI, Facebook.Message.getInsertValues(post("7_2", "it's"))));
        // the same post_id again updates the row in place
        assertNotNull(cr.insert(Facebook.Message.CONTENT_URI, Facebook.Message.getInsertValues(post("7_1", "edited"))));
        // A count of 1 shows the second insert of 7_1 added no row, and "edited" shows the later
        // values won.
        try (Cursor c = cr.query(Facebook.Message.CONTENT_URI, null, "post_id=?", new String[] {"7_1"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            Facebook.Message m = new Facebook.Message(c);
            assertEquals("edited", m.message);
            assertEquals("Ann", m.username);
        }
        cr.insert(Facebook.Comment.CONTENT_URI, Facebook.Comment.getInsertValues(comment("c1", "first"), "7_1"));
        // Repeats comment id c1, so only "changed" may remain under 7_1, matching the post upsert.
        cr.insert(Facebook.Comment.CONTENT_URI, Facebook.Comment.getInsertValues(comment("c1", "changed"), "7_1"));
        // The quote in "c'2", and in the message "it's" above, checks that values holding a single
        // quote are stored and can be matched through a bound argument.
        cr.insert(Facebook.Comment.CONTENT_URI, Facebook.Comment.getInsertValues(comment("c'2", "second"), "7_2"));
        try (Cursor c = cr.query(Facebook.Comment.CONTENT_URI, new String[] {"text"}, "post_id=?", new String[] {"7_1"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("changed", c.getString(0));
        }
        // Each delete returns its affected row count: one comment left under 7_1 after the upsert,
        // and one post 7_2.
        assertEquals(1, cr.delete(Facebook.Comment.CONTENT_URI, "post_id=?", new String[] {"7_1"}));
        assertEquals(1, cr.delete(Facebook.Message.CONTENT_URI, "post_id=?", new String[] {"7_2"}));
        try (Cursor c = cr.query(Facebook.Message.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // The comment of the deleted post 7_2 is still there, so deleting a message does not
        // remove its comments.
        try (Cursor c = cr.query(Facebook.Comment.CONTENT_URI, null, "id=?", new String[] {"c'2"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** Loads the URL as the cards do, and waits until the drawable shows it; returns its width. */
    private int load(String url) throws Exception {
        // setStart begins the fetch, and the intrinsic width stays negative until a bitmap
        // arrives. The loop runs at most 200 times with 25 ms sleeps, about 5 seconds, idling the
        // main looper so posted callbacks run. On a timeout the negative width is returned, so
        // callers assert that it is positive.
        RemoteUrlDrawable d = new RemoteUrlDrawable(context, url, new UrlDrawable.Options());
        d.setStart();
        for (int i = 0; i < 200 && d.getIntrinsicWidth() < 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return d.getIntrinsicWidth();
    }

    @Test
    public void imageIsFetchedOnceAndReadBackFromTheCache() throws Exception {
        FacebookServer server = new FacebookServer().start();
        String url = server.url() + "/pic/" + server.addUser("ann@example.com", "pw", "Ann", "user");
        // The test finds the drawable's cache entry only by this naming rule: the URL's hashCode
        // plus ".png", under the CacheImage URI.
        Uri file = Uri.withAppendedPath(FacebookCacheImageProvider.CacheImage.CONTENT_URI, url.hashCode() + ".png");
        try {
            // Before any load the open must throw FileNotFoundException; fail runs only if a file
            // opens.
            cr.openFileDescriptor(file, "r");
            fail("nothing is cached before the first load");
        } catch (FileNotFoundException expected) {
        }
        int width = load(url);
        assertTrue(width > 0);
        // Stopping the server first means the second load can only get its image from the cache.
        server.stop();
        // with the server gone, a new drawable of the same URL still shows the image, from the cache
        assertEquals(width, load(url));
        try (ParcelFileDescriptor f = cr.openFileDescriptor(file, "r")) {
            // Decoding the cached file gives the same width, which shows the file holds the whole
            // image.
            assertEquals(width, BitmapFactory.decodeFileDescriptor(f.getFileDescriptor()).getWidth());
        }
    }

    @Test
    public void cacheFilesAreClosedOnceWrittenOrRead() throws Exception {
        FacebookServer server = new FacebookServer().start();
        String url = server.url() + "/pic/" + server.addUser("ann@example.com", "pw", "Ann", "user");
        load(url); // not in the cache yet: fetched and written
        // ShadowCloseGuard collects errors for resources released without close; the count is
        // taken after the first load, and the second load must add none.
        int open = ShadowCloseGuard.getErrors().size();
        load(url); // read back from the cache
        server.stop();
        assertEquals(open, ShadowCloseGuard.getErrors().size());
        // No recorded error may come through writeBitmapToDiskCache, which covers the write made
        // by the first load too.
        for (Throwable t : ShadowCloseGuard.getErrors()) {
            assertFalse(android.util.Log.getStackTraceString(t).contains("writeBitmapToDiskCache"));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void cacheRefusesNamesOutsideItsDirectory() throws Exception {
        // "%2F" is an encoded "/", so the name decodes to "../x.png". The provider must throw
        // IllegalArgumentException for a name leaving its cache directory, here in write mode.
        cr.openFileDescriptor(Uri.parse("content://" + FacebookCacheImageProvider.AUTHORITY + "/cache/..%2Fx.png"), "w");
    }
}
