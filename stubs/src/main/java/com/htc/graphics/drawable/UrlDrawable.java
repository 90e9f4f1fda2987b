/* Stand-in for the maker's framework URL image (com.htc.graphics.drawable.UrlDrawable): a Drawable that shows a
 * default bitmap until setStart() has loaded its URL (disk cache first, through the overridable hooks, then an HTTP
 * GET whose image is written back to the cache), scaled to the options' sizes. */
package com.htc.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.AbsListView;

import com.htc.opensense.plugin.HtcScrollState;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class UrlDrawable extends Drawable {
    private static final String TAG = "UrlDrawable";
    protected static final ReentrantLock sFileReadLock = new ReentrantLock();
    protected static final ReentrantLock sFileWriteLock = new ReentrantLock();
    private static final ExecutorService sLoader = Executors.newFixedThreadPool(2);
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    protected final Context mContext;
    protected final String mUrl;
    protected final Options mOptions;
    private final HtcScrollState mScrollState;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private volatile Bitmap mBitmap;
    private boolean mStarted;
    private boolean mDimChanged;

    public static class Dimension {
        public int width;
        public int height;

        public Dimension() {
        }

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Options {
        /** A size the image is scaled to; 0 leaves it. */
        public Dimension forceDim = new Dimension();
        /** Bounds for the longer and shorter side when forceDim is not set; 0 leaves them. */
        public int maxDim;
        public int minDim;
        public Bitmap defaultBitmap;
        public Bitmap overlayBitmap;
        public int overlayPos = Gravity.CENTER;
        public boolean writeDisk = true;
    }

    public UrlDrawable(Context context, String url, Options options) {
        this(context, url, options, null);
    }

    public UrlDrawable(Context context, String url, Options options, HtcScrollState scrollState) {
        mContext = context;
        mUrl = url;
        mOptions = options != null ? options : new Options();
        mScrollState = scrollState;
    }

    /** Loads the image once, off the main thread (not while the host's list flings); it redraws itself when loaded.
     * A drawable that nobody starts starts itself when it is first drawn. */
    public void setStart() {
        if (mStarted || mUrl == null) return;
        if (mScrollState != null && mScrollState.getState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING) return;
        mStarted = true;
        sLoader.execute(() -> {
            Bitmap b = null;
            try {
                b = getBitmapFromDiskCache();
                if (b == null) {
                    b = fetch();
                    if (b != null) writeBitmapToDiskCache(b);
                }
            } catch (Exception e) {
                Log.w(TAG, "load failed: " + mUrl, e);
            }
            if (b == null) {
                mStarted = false;
                return;
            }
            final Bitmap shown = decorate(scale(b));
            sMain.post(() -> {
                Bitmap old = mBitmap != null ? mBitmap : mOptions.defaultBitmap;
                mDimChanged = old == null || old.getWidth() != shown.getWidth() || old.getHeight() != shown.getHeight();
                mBitmap = shown;
                invalidateSelf();
            });
        });
    }

    /** True when the loaded image has another size than the one shown before. */
    public boolean isDimChanged() {
        return mDimChanged;
    }

    /** The image from a disk cache, or null; subclasses keep the cache. */
    protected Bitmap getBitmapFromDiskCache() throws Exception {
        return null;
    }

    /** Stores a fetched image in the disk cache; subclasses keep the cache. */
    protected void writeBitmapToDiskCache(Bitmap bitmap) throws Exception {
    }

    private Bitmap fetch() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } finally {
            c.disconnect();
        }
    }

    private Bitmap scale(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        if (mOptions.forceDim != null && mOptions.forceDim.width > 0 && mOptions.forceDim.height > 0) {
            return Bitmap.createScaledBitmap(b, mOptions.forceDim.width, mOptions.forceDim.height, true);
        }
        float f = 1f;
        if (mOptions.maxDim > 0 && Math.max(w, h) > mOptions.maxDim) f = (float) mOptions.maxDim / Math.max(w, h);
        else if (mOptions.minDim > 0 && Math.min(w, h) < mOptions.minDim) f = (float) mOptions.minDim / Math.min(w, h);
        return f == 1f ? b : Bitmap.createScaledBitmap(b, Math.max(1, (int) (w * f)), Math.max(1, (int) (h * f)), true);
    }

    private Bitmap decorate(Bitmap b) {
        Bitmap o = mOptions.overlayBitmap;
        if (o == null) return b;
        Bitmap out = b.copy(Bitmap.Config.ARGB_8888, true);
        Rect r = new Rect();
        Gravity.apply(mOptions.overlayPos, o.getWidth(), o.getHeight(), new Rect(0, 0, b.getWidth(), b.getHeight()), r);
        new Canvas(out).drawBitmap(o, null, r, null);
        return out;
    }

    /** A copy of the bitmap cut to a circle (the first argument, a context, is not needed). */
    public static Bitmap roundifyBitmap(Context context, Bitmap bitmap, boolean recycle) {
        if (bitmap == null) return null;
        int d = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawCircle(d / 2f, d / 2f, d / 2f, p);
        if (recycle) bitmap.recycle();
        return out;
    }

    private Bitmap shown() {
        return mBitmap != null ? mBitmap : mOptions.defaultBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) setStart();
        Bitmap b = shown();
        if (b != null && !b.isRecycled()) canvas.drawBitmap(b, null, getBounds(), mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap b = shown();
        return b != null ? b.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap b = shown();
        return b != null ? b.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
