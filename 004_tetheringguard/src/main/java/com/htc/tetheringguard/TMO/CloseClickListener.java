/*
 * Finishes the owning HtcTmoUI activity when a dialog button using this listener is pressed,
 * whichever button it is.
 */
package com.htc.tetheringguard.TMO;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {
    final HtcTmoUI activity;

    CloseClickListener(HtcTmoUI owner) {
        activity = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
