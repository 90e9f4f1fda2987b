/*
 * Dialog button handler: a click reports code 2 with true, then finishes the activity; the decline
 * handler sends the same code with false.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class DialogAgreeListener implements DialogInterface.OnClickListener {
    final HtcVerizonUI activity;

    DialogAgreeListener(HtcVerizonUI activity_) {
        this.activity = activity_;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.sendDialogResult(2, Boolean.valueOf(true));
        activity.finish();
    }
}
