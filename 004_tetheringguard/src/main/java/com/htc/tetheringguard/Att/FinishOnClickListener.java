/*
 * Click handler that finishes the given HtcAttUI activity, whichever dialog button was pressed.
 */
package com.htc.tetheringguard.Att;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {

	final HtcAttUI activity;
	
	FinishOnClickListener(HtcAttUI act)
	{
		activity = act;
	}

	@Override
	
	public void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}
	
	
}
