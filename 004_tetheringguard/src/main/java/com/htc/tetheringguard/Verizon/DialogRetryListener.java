/*
 * Dialog button handler: a click reports result code 12 with true through the owning activity's
 * sendDialogResult, then finishes that activity.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class DialogRetryListener implements DialogInterface.OnClickListener {
    final HtcVerizonUI activity;

    DialogRetryListener(HtcVerizonUI activity_) {
        this.activity = activity_;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.sendDialogResult(12, Boolean.valueOf(true));
        activity.finish();
    }
}
