/*
 * Handles acceptance of dialog 1: it marks the dialog answered, saves the don't-show-again choice
 * when the box is checked, sends true for id 1, and closes the activity.
 */
package com.htc.tetheringguard.Kddi;

import android.content.DialogInterface;

import com.htc.lib1.cc.widget.HtcCheckBox;

class RememberChoiceClickListener implements DialogInterface.OnClickListener {

    final HtcKddiUI ui;
    final HtcCheckBox checkBox;

    RememberChoiceClickListener (HtcKddiUI ui, HtcCheckBox checkBox) {
        this.ui = ui;
        this.checkBox = checkBox;
    }

    public void onClick (DialogInterface dialog, int which) {
        ui.dialogConfirmed = true;
        // An unchecked box leaves any earlier saved choice untouched.
        if (checkBox != null && checkBox.isChecked ())
            ui.setDontShowAgain (ui, checkBox.isChecked ());
        ui.sendDialogResult (1, Boolean.TRUE);
        ui.finish ();
    }

};
