package com.htc.b.a;

import android.app.Activity;

/** Stand-in for the maker's theme helper; the stock theme is kept, so it does nothing. */
public class a {
    public static void b(Activity activity) {
    }
}
