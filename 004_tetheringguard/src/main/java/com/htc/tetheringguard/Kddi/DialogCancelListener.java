/*
 * Treats dismissing a dialog without a button as an answer with no value: it marks the activity
 * cancelled, sends a null result for the current dialog id, and closes the activity.
 */
package com.htc.tetheringguard.Kddi;

import android.content.DialogInterface;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

class DialogCancelListener implements DialogInterface.OnCancelListener {

    final HtcKddiUI ui;

    DialogCancelListener (HtcKddiUI ui) {
        this.ui = ui;
    }

    public void onCancel (DialogInterface dialog) {
        if (TetheringDefines.isRuleSix()) {
            Log.d ("ThrGudUi", "CancelDialog " + ui.dialogId);
            ui.cancelled = true;
            // Cancelling dialog 1 also counts as confirming it; any other id only sets cancelled.
            switch (ui.dialogId) {
                case 1: {
                    ui.dialogConfirmed = true;
                    break;
                }
            }
            ui.sendDialogResult (ui.dialogId, null);
            ui.finish ();
        }
    }

};
