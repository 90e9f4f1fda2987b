/*
 * Handles the deny button of the UI activity: marks the result sent, reports dialog 1 as FALSE,
 * then closes the activity.
 */
package com.htc.tetheringguard.CSpire;

import android.content.DialogInterface;

class DenyClickListener implements DialogInterface.OnClickListener {
	final HtcCSpireUI ui;
	DenyClickListener(final HtcCSpireUI ui) {
		this.ui = ui;
	}
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		ui.dialogResultSent = true;
		ui.sendDialogResult(1, Boolean.FALSE);
    	ui.finish();
	}
}
