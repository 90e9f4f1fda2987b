/*
 * Handles the accept button of the UI activity: marks the result sent, reports dialog 1 as TRUE,
 * then closes the activity.
 */
package com.htc.tetheringguard.CSpire;

import android.content.DialogInterface;

class AcceptClickListener implements DialogInterface.OnClickListener {
	final HtcCSpireUI ui;
	AcceptClickListener(final HtcCSpireUI ui) {
		this.ui = ui;
	}
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		ui.dialogResultSent = true;
		ui.sendDialogResult(1, Boolean.TRUE);
		ui.finish();
	}
}
