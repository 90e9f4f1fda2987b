/*
 * Dialog button handler: a click reports result code 5 with true through the owning activity's
 * sendDialogResult, then finishes that activity.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class DialogCloseListener implements DialogInterface.OnClickListener {
    final HtcVerizonUI activity;

    DialogCloseListener(HtcVerizonUI activity_) {
        this.activity = activity_;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.sendDialogResult(5, Boolean.valueOf(true));
        activity.finish();
    }
}
