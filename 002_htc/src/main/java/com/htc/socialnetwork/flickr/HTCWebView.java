package com.htc.socialnetwork.flickr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of layout flickr_login_webview (id web), in which Flickr_login_webview shows the
 * sign-in and approval page.
 */
public class HTCWebView extends WebView {

    public HTCWebView(Context context) {
        super(context);
    }

    public HTCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
