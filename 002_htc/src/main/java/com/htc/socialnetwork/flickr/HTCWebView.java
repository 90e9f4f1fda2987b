/*
 * WebView that builds its own zoom buttons: the first getZoomControls call creates a ZoomControls
 * whose buttons call zoomIn and zoomOut, and later calls return that same instance.
 */
package com.htc.socialnetwork.flickr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomControls;

/**
 * The WebView of layout flickr_login_webview (id web), in which Flickr_login_webview shows the
 * sign-in and approval page.
 */
public class HTCWebView extends WebView {

    private ZoomControls mZoomControls;

    public HTCWebView(Context context) {
        super(context);
    }

    public HTCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The zoom buttons that Flickr_login_webview places under the page. */
    @Override
    public View getZoomControls() {
        // Created lazily and kept, so a second call does not make another view with separate
        // listeners.
        if (mZoomControls == null) {
            mZoomControls = new ZoomControls(getContext());
            mZoomControls.setOnZoomInClickListener(v -> zoomIn());
            mZoomControls.setOnZoomOutClickListener(v -> zoomOut());
        }
        return mZoomControls;
    }
}
