/*
 * Maps each SIM state broadcast to the handler's simStateValue: FALSE for an absent SIM or a
 * missing state extra, TRUE once loaded, and null for any other state. If the handler is waiting
 * on the SIM and the value is known, it posts MSG_SPC_DID_CHECK_SIM.
 */
package com.htc.tetheringguard.Sprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class SimStateReceiver extends BroadcastReceiver
{
	// Owning handler.
	final SprintSetupHandler handler;

	SimStateReceiver(SprintSetupHandler owner)
	{
		handler = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (action != null && action.equals(handler.simStateAction))
			{
				String sim = intent.getStringExtra(handler.iccStateKey);

				if (sim == null)
				{
					handler.simStateValue = Boolean.FALSE;
					Log.d(handler.logTag + SprintSetupHandler.TAG_SPC, "Incorrect ICC state intent");
				}
				else if (handler.iccAbsentValue.equals(sim))
					handler.simStateValue = Boolean.FALSE;
				else if (handler.iccLoadedValue.equals(sim))
					handler.simStateValue = Boolean.TRUE;
				else
					handler.simStateValue = null;

				// An intermediate state leaves the value null, so a pending check keeps waiting
				// for a later broadcast.
				if (handler.simStatePending && handler.simStateValue != null)
					handler.sendEmptyMessage(SprintSetupHandler.MSG_SPC_DID_CHECK_SIM);
			}
		}
	}
}
