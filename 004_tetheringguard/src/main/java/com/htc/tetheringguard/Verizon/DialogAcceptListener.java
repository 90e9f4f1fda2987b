/*
 * Dialog button handler: a click reports result code 8 with true through the owning activity's
 * sendDialogResult, then finishes that activity.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class DialogAcceptListener implements DialogInterface.OnClickListener {
    final HtcVerizonUI activity;

    DialogAcceptListener(HtcVerizonUI activity_) {
        this.activity = activity_;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.sendDialogResult(8, Boolean.valueOf(true));
        activity.finish();
    }
}
