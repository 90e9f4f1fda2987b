/*
 * Dialog button listener for HtcAttUI; a click only finishes the activity and sends no dialog
 * result.
 */
package com.htc.tetheringguard.Att;

import android.content.DialogInterface;

class CloseClickListener implements android.content.DialogInterface.OnClickListener{

	final HtcAttUI activity;
	
	CloseClickListener(HtcAttUI parent){
		activity=parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		activity.finish();
	}
}
