/*
 * Opens links in text, and for any URL containing "facebook.com" first asks FacebookEngine for a
 * deep link built from the signed-in user's session token and id, then views it in an ACTION_VIEW
 * intent. URLs without that substring, and any failure along the way, fall back to the normal
 * HtcURLSpan click handling.
 */
package com.htc.plugin.facebook.text.style;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.view.View;

import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.FacebookEngine;
import com.htc.text.style.HtcURLSpan;

public class FacebookDeepLinkSpan extends HtcURLSpan {

    private static final String LOG_TAG = "FacebookDeepLinkSpan";

    public FacebookDeepLinkSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {

        try {
            // check if need the deep link URL
            if (getURL().contains("facebook.com")) {

                Context context = widget.getContext();

                SocialNetworkClient client = SocialNetworkFactory.getSNClientByName("facebook", context);

                SocialNetworkDataHelper dataHelper = client.getDataHelper();

                FacebookEngine engine = FacebookEngine.getInstance(context, dataHelper.getSessionToken());
                String deepLinkURL = engine.getDeepLink(getURL(), dataHelper.getActiveUserId());
                // create the browser intent
                Uri uri = Uri.parse(deepLinkURL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Passing this app's package name as the browser application id lets the browser
                // reuse one window for links from this app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                // and start the activity
                context.startActivity(intent);
                // Returning here skips the default handling, so the link is not opened a second
                // time.
                return;
            }
        } catch (Exception err) {
            Log.e(LOG_TAG, "onClick failed to getDeepLink! " + getURL(), err);
        }

        // if deep link URL should not be used, or if we have got exception, use
        // normal handling
        super.onClick(widget);
    }
}
