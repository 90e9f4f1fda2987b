/*
 * Supplies drawables for inline images in HTML text. Each requested URL becomes a
 * RemoteUrlDrawable that shows a shared default bitmap, is held between two plug-in dimension
 * resources, and is tied to the scroll state most recently set.
 */
package com.htc.plugin.facebook.text.html;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.opensense.plugin.HtcScrollState;
import com.htc.plugin.facebook.graphics.drawable.RemoteUrlDrawable;
import com.htc.socialnetwork.facebook.R;
import com.htc.text.HtcHtml;

public class UrlImageGetter implements HtcHtml.ImageGetter {
	private Context mContext = null;
	private Bitmap mDefaultBitmap;
	private Resources pluginResources;
	private HtcScrollState mScrollState;
	/**
	 * Decodes the default bitmap once, here, so every drawable this getter makes later shares that
	 * one Bitmap.
	 */
	public UrlImageGetter(Context contxt) {
		mContext = contxt;
		pluginResources = contxt.getResources();
		// Default bitmap is the plug-in's own link logo
		mDefaultBitmap  = BitmapFactory.decodeResource(
				pluginResources, R.drawable.facebook_default_link_logo);
	}
	public UrlImageGetter (Context context, Resources res, Bitmap defaultBitmap) {
		mContext = context;
		pluginResources = res;
		mDefaultBitmap  = defaultBitmap;
	}

	protected void finalize() throws Throwable {
		try { 
		    mDefaultBitmap = null;
		    mContext = null;
		} finally {
			super.finalize();
		}
	}

	/**
	 * Options are rebuilt on each call, so the minimum and maximum sizes are read from the plug-in
	 * resources every time.
	 */
	@Override
	public Drawable getDrawable(String url) {
		final UrlDrawable.Options options = new UrlDrawable.Options();
		options.defaultBitmap = mDefaultBitmap;
		options.minDim = pluginResources.getDimensionPixelSize(R.dimen.inline_image_min_dimension);
		options.maxDim = pluginResources.getDimensionPixelSize(R.dimen.inline_image_max_dimension);
		RemoteUrlDrawable d = new RemoteUrlDrawable(mContext, url, options, mScrollState);  
		// The drawable is returned already bounded to its intrinsic size at the moment it is
		// created.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
	/**
	 * Only drawables created after this call get the new state, because it is passed to their
	 * constructor. A getter used before setState passes null.
	 */
	public void setState(HtcScrollState scrollState) {
		this.mScrollState = scrollState;
	}
}
