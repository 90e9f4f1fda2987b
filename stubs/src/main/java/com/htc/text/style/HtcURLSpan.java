/*
 * Stand-in for the phone maker's URL span (com.htc.text.style.HtcURLSpan), which no registry
 * serves: a plain android.text.style.URLSpan, opening its URL with ACTION_VIEW on a click.
 */
package com.htc.text.style;

import android.text.style.URLSpan;

public class HtcURLSpan extends URLSpan {
    public HtcURLSpan(String url) {
        super(url);
    }
}
