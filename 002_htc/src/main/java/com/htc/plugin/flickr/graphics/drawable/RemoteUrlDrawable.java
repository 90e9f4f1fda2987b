/*
 * Loads and stores the bitmap for mUrl in a disk cache reached through the Flickr cache-image
 * content provider, on top of the URL loading in UrlDrawable. Reads and writes build the same
 * content URI from the hash code of mUrl plus ".png", so a later read for the same URL finds a
 * bitmap written earlier. Reads hold sFileReadLock and writes hold sFileWriteLock while the file
 * is open.
 */
package com.htc.plugin.flickr.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.opensense.plugin.HtcScrollState;
import com.htc.socialnetwork.flickr.provider.FlickrCacheImageProvider;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class RemoteUrlDrawable extends UrlDrawable {
	private static final String LOG_TAG = "RemoteUrlDrawable";
	public RemoteUrlDrawable(Context context, String imageUrl, Options options) {
		super(context, imageUrl, options);
	}

	public RemoteUrlDrawable(Context context, String imageUrl, Options options, HtcScrollState scrollState) {
		super(context, imageUrl, options, scrollState);
	}

	@Override
	public void setStart() {
		super.setStart();
	}

	public Bitmap getBitmapFromDiskCache() throws Exception {
		// handle the image from disk cache
		Bitmap bitmap = null;
		// For example, a URL whose hashCode() is -42 maps to the entry "-42.png"; negative hashes
		// keep their minus sign.
		Uri CacheImageUri = Uri.withAppendedPath(
				FlickrCacheImageProvider.CacheImage.CONTENT_URI,
				mUrl.hashCode() + ".png");
		// The lock is taken before the try block, so an interrupted wait throws out of the method
		// and finally never unlocks a lock that was not held.
		sFileReadLock.lockInterruptibly();
		try {
			ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(CacheImageUri, "r");
			bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
			pfd.close();
		} catch (FileNotFoundException e) {
			// ignore file not found exception, the image is not in disk cache
		} catch (Exception e) {
            Log.e(LOG_TAG, "getBitmapFromDiskCache failed!  url=" + mUrl, e);
		} finally {
			sFileReadLock.unlock();
		}
		// Null means no cached file or a failed decode; other failures are logged, not thrown.
		return bitmap;
	}

	public void writeBitmapToDiskCache(Bitmap bitmap) throws Exception {
		// Nothing is written unless the options ask for disk writes.
		if (mOptions.writeDisk) {
			Uri CacheImageUri = Uri.withAppendedPath(FlickrCacheImageProvider.CacheImage.CONTENT_URI,
					mUrl.hashCode() + ".png");
			FileOutputStream fos = null;
			sFileWriteLock.lockInterruptibly();
			try {
				ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(CacheImageUri, "w");
				fos = new FileOutputStream(pfd.getFileDescriptor());
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				pfd.close();
			} catch (FileNotFoundException e) {
				// ignore file not found exception
			} catch (Exception e) {
				Log.e(LOG_TAG, "writeBitmapToDiskCache failed!  url=" + mUrl, e);
			} finally {
				if (fos != null) {
					fos.close();
				}
				sFileWriteLock.unlock();
			}
		}
	}
}
