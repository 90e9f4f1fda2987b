package com.htc.tetheringguard.Kddi;

import android.content.DialogInterface;

class QuitClickListener implements DialogInterface.OnClickListener {

    final HtcKddiUI ui;

    QuitClickListener (HtcKddiUI ui) {
        this.ui = ui;
    }

    /**
     * Only closes the activity; no dialog result is sent.
     */
    public void onClick (DialogInterface dialog, int which) {
        ui.finish ();
    }

};
