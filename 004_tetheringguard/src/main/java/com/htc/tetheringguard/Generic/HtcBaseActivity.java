/*
 * Gives every dialog activity in the app a layered window background whose top strip gets its own
 * drawable, and re-applies it on each orientation change. onCreate builds the layers through
 * StatusBarHelper and saves layer 0's first drawable. onConfigurationChanged reuses those saved
 * fields, so it depends on onCreate having run first. onResume collapses the status bar panels
 * through reflection, and only logs if that fails. The public cancelled flag is shared with
 * subclasses and their cancel listeners.
 */
package com.htc.tetheringguard.Generic;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;

import com.htc.lib1.cc.d.c;
import com.htc.tetheringguard.TetheringDefines;

import java.lang.reflect.Method;

public class HtcBaseActivity extends Activity {
    private static final String TAG = HtcBaseActivity.class.getSimpleName();
    private static final boolean DEBUG = TetheringDefines.debugEnabled;

    private Resources mResources = null;
    private LayerDrawable mStatusBarLayers = null;
    private Drawable mWindowBackground = null;
    private Drawable mStatusbarTTDrawable = null;
    public boolean cancelled = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        com.htc.b.a.a.b(this);
        c.a(this);
        StatusBarHelper.switchStatusBarBkg(newConfig.orientation, getResources(), mStatusBarLayers, mWindowBackground, mStatusbarTTDrawable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.htc.b.a.a.b(this);
        c.a(this, 0);

        mResources = getResources();

        mStatusBarLayers = StatusBarHelper.initStatusBarDrawable(this, getWindow());
        // Saved before switchStatusBarBkg can replace layer 0 (id 100), so the landscape case can
        // put this original drawable back.
        mWindowBackground = mStatusBarLayers.getDrawable(0);
        mStatusbarTTDrawable = c.b(this, 0);
        StatusBarHelper.switchStatusBarBkg(mResources.getConfiguration().orientation, mResources, mStatusBarLayers, mWindowBackground, mStatusbarTTDrawable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // StatusBarManager is reached by name and reflection because the code does not link
            // against that class; any missing service or method ends in the catch below.
            Object sbservice = this.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusbarManager.getMethod("collapsePanels");
            collapse.setAccessible(true);
            collapse.invoke(sbservice);
        } catch (Exception e) {
            Log.e(TAG, "onResume()... android.app.StatusBarManager collapsePanels failed: ", e);
        }
    }
}
