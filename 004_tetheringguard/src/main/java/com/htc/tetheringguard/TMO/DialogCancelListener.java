/*
 * When a HtcTmoUI dialog is cancelled, marks the activity cancelled, reports the current dialog id
 * with a null result through sendDialogResult and finishes the activity, all only while isRuleFour
 * holds.
 */
package com.htc.tetheringguard.TMO;

import android.content.DialogInterface;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final HtcTmoUI activity;

    DialogCancelListener(HtcTmoUI owner) {
        activity = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (TetheringDefines.isRuleFour()) {
            Log.d("ThrGudUi", "CancelDialog " + activity.dialogId);
            activity.cancelled = true;
            // Every id, listed or not, falls through to the same report-and-finish path.
            switch (activity.dialogId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            default:
                activity.sendDialogResult(activity.dialogId, null);
                activity.finish();
            }
        }
    }
}
