package com.htc.tetheringguard.Kddi;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

    final HtcKddiUI ui;

    RetryClickListener (HtcKddiUI ui) {
        this.ui = ui;
    }

    /**
     * Only closes the activity; no dialog result is sent.
     */
    public void onClick (DialogInterface dialog, int which) {
        ui.finish ();
    }

};
