/*
 * Cancel handler for HtcAttUI dialogs: when either TetheringDefines rule check passes, it marks
 * the activity cancelled, sends a null result for the current dialog and finishes the activity;
 * otherwise cancelling does nothing here.
 */
package com.htc.tetheringguard.Att;

import android.content.DialogInterface;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

class CancelFinishListener implements DialogInterface.OnCancelListener {
	
	final HtcAttUI activity;
	
	CancelFinishListener(HtcAttUI act)
	{
		activity = act;
	}

	@Override
	
	public void onCancel(DialogInterface dialog)
	{
		if (TetheringDefines.isRuleUnsupportedB() || TetheringDefines.isRuleThree())
		{
			Log.d("ThrGudUi", "CancelDialog " + activity.dialogId);		
			activity.cancelled = true;			
			activity.sendDialogResult(activity.dialogId, null);
			activity.finish();			
		}
	}
	
	
}
