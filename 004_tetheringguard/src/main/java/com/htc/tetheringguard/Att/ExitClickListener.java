/*
 * Dialog button listener for HtcAttUI that finishes the activity on any button without reporting a
 * result.
 */
package com.htc.tetheringguard.Att;

import android.content.DialogInterface;

class ExitClickListener implements android.content.DialogInterface.OnClickListener{

	final HtcAttUI activity;
	
	ExitClickListener(HtcAttUI parent){
		activity=parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
