/*
 * Handles cancellation of a UI dialog while the carrier rule holds. It flags the activity
 * cancelled, marks the result sent only for dialog 1, reports the current dialog id with a null
 * response, then finishes the activity.
 */
package com.htc.tetheringguard.CSpire;

import android.content.DialogInterface;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

class CancelListener implements DialogInterface.OnCancelListener {
	final HtcCSpireUI ui;
	CancelListener(final HtcCSpireUI ui) {
		this.ui = ui;
		}
	@Override
	public void onCancel(final DialogInterface dialog) {
		if (TetheringDefines.isRuleEightOrAcgCarrier()) {
			final String tag = "ThrGudUi";
			Log.d(tag, "CancelDialog " + ui.dialogId);
			ui.cancelled = true;
			switch (ui.dialogId) {
			case 1:
				ui.dialogResultSent = true;
				break;
			default:
				break;
			}
			ui.sendDialogResult(ui.dialogId, null);
			ui.finish();
		}
	}
}
