package com.htc.tetheringguard.CSpire;

import android.content.DialogInterface;

/**
 * Closes the activity without sending any dialog result.
 */
class QuitClickListener implements DialogInterface.OnClickListener {
	final HtcCSpireUI ui;
	QuitClickListener(final HtcCSpireUI ui) {
		this.ui = ui;
		}
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
        ui.finish();
	}
}
