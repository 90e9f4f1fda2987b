/*
 * Builds and updates a two-layer window background. Layer 0 (id 100) is later clipped to a strip
 * as tall as the status bar at the top of the screen, and layer 1 is transparent and starts below
 * that strip. initStatusBarDrawable installs the layers on a window once. switchStatusBarBkg is
 * called after it to recompute layer 0's inset and choose its drawable by orientation. The status
 * bar height is cached in a static field shared by every caller.
 */
package com.htc.tetheringguard.Generic;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.htc.lib1.cc.d.c;
import com.htc.tetheringguard.TetheringDefines;

public class StatusBarHelper {
    private static final String TAG = StatusBarHelper.class.getSimpleName();
    private static final boolean DEBUG = TetheringDefines.debugEnabled;

    private static int statusBarHeight = 0;

    public static int getStatusBarColor(Context context) {
        return c.a(context, 8);
    }

    public static int getStatusBarHeight(Resources res) {
        // Values of zero or below are queried again. The fallback of 75 pixels is stored, so a
        // failed lookup is not retried. If getIdentifier finds nothing it returns 0, and
        // getDimensionPixelSize then throws, which leads to the fallback.
        if(statusBarHeight <= 0) {
            try {
                statusBarHeight = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
            } catch(Exception e) {
                if(DEBUG) Log.e(TAG, "getStatusBarHeight()... get status bar height failed: ", e);
                statusBarHeight = 75;
            }
        }
        if(DEBUG) Log.v(TAG, "getStatusBarHeight()... mStatusBarHeight = " + statusBarHeight);
        return statusBarHeight;
    }

    public static LayerDrawable initStatusBarDrawable(Context context, Window window) {
        if(DEBUG) Log.v(TAG, "initStatusBarColorByLayerDrawable()...");
        final int statusbarColor = getStatusBarColor(context);

        ColorDrawable[] colors = new ColorDrawable[] {
                new ColorDrawable(statusbarColor),
                new ColorDrawable(Color.TRANSPARENT)};
        LayerDrawable layers = new LayerDrawable(colors);
        // Layer 1 starts one status-bar height below the top, so only layer 0 fills that strip.
        layers.setLayerInset(1, 0, getStatusBarHeight(context.getResources()), 0, 0);
        // Id 100 lets switchStatusBarBkg swap layer 0 later.
        layers.setId(0, 100);

        window.setBackgroundDrawable(layers);
        // A translucent status bar lets the window draw under it, so the strip behind it shows
        // layer 0.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.getDecorView().setBackgroundResource(0);

        return layers;
    }

    public static void switchStatusBarBkg(int orientation, Resources res, LayerDrawable layerDrawable, Drawable windowBkg,
            Drawable statusbarTTDrawable) {
        if(DEBUG) Log.v(TAG, "switchStatusBarBkg()... orientation = " + orientation + ", windowBkg = " + layerDrawable + ", statusbarTTDrawable = " + statusbarTTDrawable);
        // Example: heightPixels 1920 and a status bar of 75 give a bottom inset of 1845, so layer
        // 0 covers only the top 75 pixels.
        layerDrawable.setLayerInset(0, 0, 0, 0, res.getDisplayMetrics().heightPixels - getStatusBarHeight(res));
        if(statusbarTTDrawable != null) {
            // With a second drawable, landscape restores windowBkg and portrait uses
            // statusbarTTDrawable. Without it, windowBkg goes back in if it is not null, and
            // otherwise layer 0 is left as it is.
            if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
                layerDrawable.setDrawableByLayerId(100, windowBkg);
            } else {
                layerDrawable.setDrawableByLayerId(100, statusbarTTDrawable);
            }
        } else if(windowBkg != null) {
            layerDrawable.setDrawableByLayerId(100, windowBkg);
        }
    }
}
