package com.htc.tetheringguard.Generic;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Cancel listener shared by cancelable dialogs. It sets cancelled first so onStop does not send a
 * second result, then reports null and finishes.
 */
class GenericCancelListener implements android.content.DialogInterface.OnCancelListener {

    final HtcGenericUI owner;

    GenericCancelListener(HtcGenericUI current) {
        this.owner = current;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(HtcGenericUI.TAG, "CancelDialog " + owner.dialogId);
        owner.cancelled = true;

        owner.sendDialogResult(owner.dialogId, null);
        owner.finish();
    }
}
