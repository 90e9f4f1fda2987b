/*
 * Dialog button handler: a click reports code 2 with false, then finishes the activity; the agree
 * handler sends code 2 with true.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class DialogDeclineListener implements DialogInterface.OnClickListener {
    final HtcVerizonUI activity;

    DialogDeclineListener(HtcVerizonUI activity_) {
        this.activity = activity_;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.sendDialogResult(2, Boolean.valueOf(false));
        activity.finish();
    }
}
