/*
 * Passes data connection error broadcasts to the owning handler's handleDataError while either
 * rule holds. It clears the handler's saved sticky intent first, and drops intents that have
 * another action or none.
 */
package com.htc.tetheringguard.Sprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

class DataErrorReceiver extends BroadcastReceiver
{
	// Owning handler.
	final SprintSetupHandler handler;

	DataErrorReceiver(SprintSetupHandler owner)
	{
		handler = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The replay of the last sticky broadcast at registration is ignored, so only new errors
		// count.
		if (isInitialStickyBroadcast())
			return ;

		if (TetheringDefines.isRuleUnsupportedA() || TetheringDefines.isRuleTwo())
		{
			if (handler.stickyIntent != null)
				handler.stickyIntent = null;

			if (intent != null)
			{
				String action = intent.getAction();

				if (action != null && action.equals(handler.dataErrorAction))
				{
					Log.d(handler.logTag + SprintSetupHandler.TAG_SPC, "onReceive:" + action);
					handler.handleDataError(intent);
				}
			}
		}
	}
}
