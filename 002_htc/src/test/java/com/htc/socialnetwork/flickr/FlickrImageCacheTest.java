/*
 * Checks that a remote image is downloaded over HTTP once and afterwards served from
 * FlickrCacheImageProvider. serveImage starts an HttpServer on loopback that answers /photo.jpg
 * with a 20×10 PNG and counts requests in hits. load builds a RemoteUrlDrawable for that URL and
 * polls until its width reaches 20. The first test loads twice and reads the cached file through
 * the ContentResolver in between; the second checks what the provider refuses.
 */
package com.htc.socialnetwork.flickr;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.plugin.flickr.graphics.drawable.RemoteUrlDrawable;
import com.htc.socialnetwork.flickr.provider.FlickrCacheImageProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** An image is fetched once by RemoteUrlDrawable and then read back from FlickrCacheImageProvider. */
@RunWith(RobolectricTestRunner.class)
public class FlickrImageCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    /**
     * The handler runs on the server's own thread, so an AtomicInteger keeps the count visible to
     * the test thread.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String url;

    @Before
    public void serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, which is why url is built from
        // getAddress().getPort() after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.jpg", ex -> {
            hits.incrementAndGet();
            // The length is given as body.length, so the client reads exactly the PNG bytes and
            // the exchange then ends.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.jpg";
    }

    @After
    public void stop() {
        // A delay of 0 shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    private RemoteUrlDrawable load() throws InterruptedException {
        RemoteUrlDrawable d = new RemoteUrlDrawable(context, url, new UrlDrawable.Options());
        d.setStart();
        // At most 250 rounds of 20 ms, about 5 seconds, ending early once the width is 20 (the
        // PNG's width). Idling the main looper runs callbacks the drawable posts there. On timeout
        // the drawable is still returned, and the caller's width assertion fails.
        for (int i = 0; i < 250 && d.getIntrinsicWidth() != 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return d;
    }

    @Test
    public void imageIsFetchedOnceThenReadFromTheCache() throws Exception {
        // Takes the CloseGuard error count first, so the final assertion counts only errors added
        // by this test.
        int open = ShadowCloseGuard.getErrors().size();
        assertEquals(20, load().getIntrinsicWidth());
        // The cache name is url.hashCode() followed by ".png"; it must match the name the drawable
        // stored the image under.
        Uri cached = Uri.withAppendedPath(FlickrCacheImageProvider.CacheImage.CONTENT_URI, url.hashCode() + ".png");
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(cached, "r")) {
            assertTrue(pfd.getStatSize() > 0);
        }
        assertEquals(20, load().getIntrinsicWidth());
        // One request across two loads shows that the second load came from the cache.
        assertEquals(1, hits.get());
        // Writing the cache and reading it back leave no descriptor open; only the first load's
        // failed open of the missing file stays counted (Robolectric makes its descriptor first).
        assertEquals(open + 1, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void cacheRefusesMissingFilesAndPathsOutsideIt() {
        // A name that was never cached gives FileNotFoundException. A path under AUTHORITY_URI but
        // outside CacheImage's CONTENT_URI gives IllegalArgumentException instead.
        assertThrows(FileNotFoundException.class, () -> cr.openFileDescriptor(
                Uri.withAppendedPath(FlickrCacheImageProvider.CacheImage.CONTENT_URI, "none.png"), "r"));
        assertThrows(IllegalArgumentException.class, () -> cr.openFileDescriptor(
                Uri.withAppendedPath(FlickrCacheImageProvider.AUTHORITY_URI, "other/x.png"), "r"));
    }
}
