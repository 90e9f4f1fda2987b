package com.htc.tetheringguard.TMO;

import android.content.DialogInterface;

/**
 * Closes the dialog activity, whichever button was pressed.
 */
class ExitClickListener implements DialogInterface.OnClickListener {
    final HtcTmoUI activity;

    ExitClickListener(HtcTmoUI arg) {
        activity = arg;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
