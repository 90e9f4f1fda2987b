/*
 * Dialog button handler: a click reports result code 11 with true through the owning activity's
 * sendDialogResult, then finishes that activity.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class DialogConfirmListener implements DialogInterface.OnClickListener {
    final HtcVerizonUI activity;

    DialogConfirmListener(HtcVerizonUI activity_) {
        this.activity = activity_;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.sendDialogResult(11, Boolean.valueOf(true));
        activity.finish();
    }
}
