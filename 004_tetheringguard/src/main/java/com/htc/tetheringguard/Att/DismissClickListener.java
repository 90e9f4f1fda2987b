package com.htc.tetheringguard.Att;

import android.content.DialogInterface;

/**
 * Closes the dialog activity without sending a result.
 */
class DismissClickListener implements android.content.DialogInterface.OnClickListener{

	final HtcAttUI activity;
	
	DismissClickListener(HtcAttUI parent){
		activity=parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
