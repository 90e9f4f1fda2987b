package com.htc.lib1.cc.d;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** Stand-in for the maker's theme library: the stock theme and a plain dark status-bar colour. */
public class c {
    public static void a(Activity activity) {
    }

    public static void a(Activity activity, int category) {
    }

    /** The status-bar colour of a theme category. */
    public static int a(Context context, int category) {
        return Color.DKGRAY;
    }

    /** The status-bar texture of a theme category. */
    public static Drawable b(Context context, int category) {
        return new ColorDrawable(a(context, category));
    }
}
