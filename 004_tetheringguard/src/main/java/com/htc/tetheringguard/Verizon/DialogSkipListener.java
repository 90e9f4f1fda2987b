/*
 * Dialog button handler: a click reports code 13 with false, then finishes the activity; the
 * open-web handler sends code 13 with true.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class DialogSkipListener implements DialogInterface.OnClickListener {
    final HtcVerizonUI activity;

    DialogSkipListener(HtcVerizonUI activity_) {
        this.activity = activity_;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.sendDialogResult(13, Boolean.valueOf(false));
        activity.finish();
    }
}
