/*
 * Button handler that only finishes the UI activity; it reports no dialog result and sets no
 * flags.
 */
package com.htc.tetheringguard.CSpire;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {
	final HtcCSpireUI ui;
	CloseClickListener(final HtcCSpireUI ui) {
		this.ui = ui;
		}
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
        ui.finish();
	}
}
