/*
 * Dialog button listener for HtcAttUI that reports Boolean.TRUE for the activity's current
 * dialogId through sendDialogResult, then finishes the activity.
 */
package com.htc.tetheringguard.Att;

import android.content.DialogInterface;

class ConfirmClickListener implements android.content.DialogInterface.OnClickListener{

	final HtcAttUI activity;
	ConfirmClickListener(HtcAttUI parent){
		activity=parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
			
		activity.sendDialogResult(activity.dialogId,Boolean.TRUE);
		
		activity.finish();
	}
}
