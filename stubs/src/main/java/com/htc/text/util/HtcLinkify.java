/*
 * Stand-in for the phone maker's Linkify (com.htc.text.util.HtcLinkify), which no registry
 * serves: links are found by android.text.util.Linkify with the same mask bits.
 */
package com.htc.text.util;

import android.text.Spannable;
import android.text.util.Linkify;

public final class HtcLinkify {
    private HtcLinkify() {
    }

    public static boolean addLinks(Spannable text, int mask) {
        return Linkify.addLinks(text, mask);
    }
}
