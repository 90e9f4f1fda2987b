/*
 * Re-derives TetheringGuard_Rule when the SIM changes. For an intent whose action equals the
 * service's simActionName or simExtraName, it resets the stored values and maps getSimType to a
 * rule, as case 1 of InitHandler does.
 */
package com.htc.tetheringguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class SimStateReceiver extends BroadcastReceiver
{
    final mService service;

    SimStateReceiver(mService srv)
    {
        service = srv;
    }

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        Log.d("SrvGenTetherGuard", (new StringBuilder()).append("intent=").append(intent).toString());
        if(intent != null)
        {
            String action = intent.getAction();
            Log.d("SrvGenTetherGuard", (new StringBuilder()).append("action=").append(action).toString());
            // Null intents and any other actions are only logged.
            if(action != null && (action.equals(service.simActionName) || action.equals(service.simExtraName)))
            {
                TetheringDefines.resetAccInt();
                SimType simType = service.getSimType();
                if(simType == SimType.SIM_ATT)
                    TetheringDefines.setAccInt("TetheringGuard_Rule", 3);
                else if(simType == SimType.SIM_VZW)
                    TetheringDefines.setAccInt("TetheringGuard_Rule", 1);
                else if(simType == SimType.SIM_TMO)
                    TetheringDefines.setAccInt("TetheringGuard_Rule", 4);
            }
        }
    }
}
