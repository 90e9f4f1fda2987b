/*
 * Handles cancellation of the activity's dialog by marking the HtcTetherActivity as cancelled,
 * setting a RESULT_CANCELED result with no data and finishing it.
 */
package com.htc.tetheringguard;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

class CancelListener implements DialogInterface.OnCancelListener {
	final HtcTetherActivity activity;
	CancelListener(HtcTetherActivity app) { activity = app; }

	@Override
	public void onCancel(DialogInterface arg0) {
		Log.d("HtcTetherActivity","CancelDialog ");
		activity.checkCancelled = true;
		activity.setResult(Activity.RESULT_CANCELED, null);
		activity.finish();
	}
}
