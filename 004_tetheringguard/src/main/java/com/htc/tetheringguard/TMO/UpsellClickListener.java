/*
 * Opens an offer page in whatever app handles ACTION_VIEW for the URI, choosing between two fixed
 * web addresses by TetheringDefines.isSkuEightyOne(), and then finishes the owning HtcTmoUI.
 */
package com.htc.tetheringguard.TMO;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.htc.tetheringguard.TetheringDefines;

class UpsellClickListener implements DialogInterface.OnClickListener {
    final HtcTmoUI activity;

    UpsellClickListener(HtcTmoUI owner) {
        activity = owner;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int button) {
        // A failed start, such as no app able to handle the link, is only printed, and the
        // activity still finishes below.
        try {
            String uri = null;
            if (TetheringDefines.isSkuEightyOne()) {
                uri = "http://prepaid.example/hot/";
            }
            else {
                uri = "http://offers.carrier.example/tethering/upsell.do";
            }

            Uri linkUri = Uri.parse(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
            activity.startActivity(intent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        activity.finish();
    }
}
