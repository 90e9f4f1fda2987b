/*
 * Adds a disk cache to UrlDrawable by storing bitmaps as PNG files behind
 * FacebookCacheImageProvider's content URI, keyed by the hash code of the image URL. Reads and
 * writes go through the content resolver, each guarded by an inherited static lock, and failures
 * are logged or ignored so callers get null or nothing instead of an exception.
 */
package com.htc.plugin.facebook.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.opensense.plugin.HtcScrollState;
import com.htc.socialnetwork.facebook.provider.FacebookCacheImageProvider;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class RemoteUrlDrawable extends UrlDrawable {

    private static final String LOG_TAG = "RemoteUrlDrawable";

    public RemoteUrlDrawable(Context context, String url, Options options) {
        super(context, url, options);
    }

    public RemoteUrlDrawable(Context context, String url, Options options, HtcScrollState state) {
        super(context, url, options, state);
    }

    @Override
    public void setStart() {
        super.setStart();
    }

    /**
     * Returns null when the file is missing or cannot be decoded; only an interrupt while waiting
     * for the lock escapes as an exception.
     */
    public Bitmap getBitmapFromDiskCache() throws Exception {

        // The file name is the URL's hash code plus ".png", so a URL hashing to -123 maps to
        // "-123.png" under the cache URI.
        Uri uri = Uri.withAppendedPath(FacebookCacheImageProvider.CacheImage.CONTENT_URI, mUrl.hashCode() + ".png");
        Bitmap bitmap = null;

        // The lock is taken before the try so that an interrupted wait throws without reaching the
        // finally block's unlock.
        sFileReadLock.lockInterruptibly();
        try {
            ParcelFileDescriptor f = mContext.getContentResolver().openFileDescriptor(uri, "r");
            bitmap = BitmapFactory.decodeFileDescriptor(f.getFileDescriptor());
            f.close();
            return bitmap;

        } catch (FileNotFoundException err) {
            // the file not in disk 
        } catch (Exception err) {
            Log.e(LOG_TAG, "getBitmapFromDiskCache failed!  url=" + mUrl, err);
        } finally {
            sFileReadLock.unlock();
        }

        return bitmap;
    }

    /**
     * Does nothing unless the options allow disk writes; an existing file at the same URI is
     * opened in "w" mode and written over.
     */
    public void writeBitmapToDiskCache(Bitmap bitmap) throws Exception {

        if (!mOptions.writeDisk)
            return;

        Uri uri = Uri.withAppendedPath(FacebookCacheImageProvider.CacheImage.CONTENT_URI, mUrl.hashCode() + ".png");
        FileOutputStream fos = null;

        sFileWriteLock.lockInterruptibly();

        try {
            ParcelFileDescriptor f = mContext.getContentResolver().openFileDescriptor(uri, "w");

            fos = new FileOutputStream(f.getFileDescriptor());

            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            f.close();

        } catch (FileNotFoundException err) {
        } catch (Exception err) {
            Log.e(LOG_TAG, "writeBitmapToDiskCache failed!  url=" + mUrl, err);

        } finally {
            if (fos != null) {
                fos.close();
            }

            sFileWriteLock.unlock();

        }

    }
}
