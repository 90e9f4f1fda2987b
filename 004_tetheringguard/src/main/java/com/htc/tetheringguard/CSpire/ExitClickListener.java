package com.htc.tetheringguard.CSpire;

import android.content.DialogInterface;

/**
 * Closes the activity without sending any dialog result.
 */
class ExitClickListener implements DialogInterface.OnClickListener {
	final HtcCSpireUI ui;
	ExitClickListener(final HtcCSpireUI ui) {
		this.ui = ui;
		}
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
        ui.finish();
	}
    }
