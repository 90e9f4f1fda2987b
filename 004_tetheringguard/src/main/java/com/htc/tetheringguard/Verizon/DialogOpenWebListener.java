/*
 * Dialog button handler: a click reports code 13 with true, opens a fixed web page with an
 * ACTION_VIEW intent, then finishes the activity.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class DialogOpenWebListener implements DialogInterface.OnClickListener {
    final HtcVerizonUI activity;

    DialogOpenWebListener(HtcVerizonUI activity_) {
        this.activity = activity_;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.sendDialogResult(13, Boolean.valueOf(true));
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse("https://mobile.carrier.example/hotspot"));
        // The result is sent before the page is started, and the skip handler reports the same
        // code 13 with false.
        activity.startActivity(intent);
        activity.finish();
    }
}
