/*
 * Handles refusal of dialog 1: marks the dialog answered, sends false for id 1, then closes the
 * activity.
 */
package com.htc.tetheringguard.Kddi;

import android.content.DialogInterface;

class DeclineClickListener implements DialogInterface.OnClickListener {

    final HtcKddiUI ui;

    DeclineClickListener (HtcKddiUI ui) {
        this.ui = ui;
    }

    public void onClick (DialogInterface dialog, int which) {
        ui.dialogConfirmed = true;
        ui.sendDialogResult (1, Boolean.FALSE);
        ui.finish ();
    }

};
