/*
 * Listens for broadcasts on behalf of the handler service and passes a data-error intent to its
 * handleNetworkIntent. Before that, it clears the service's registeredIntent on every broadcast
 * sent after registration.
 */
package com.htc.tetheringguard.Verizon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import com.htc.tetheringguard.TetheringDefines;

class ActionReceiver extends BroadcastReceiver {
    final VzwDialogHandler service;

    ActionReceiver(VzwDialogHandler main_service) {
        this.service = main_service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(service.logPrefix +"Carrier",
                new StringBuilder().append("onReceive: ").append(intent == null ? "" : intent.getAction()).toString());
        // The sticky replay delivered at registration is ignored, so only later broadcasts clear
        // registeredIntent or reach the handler.
        if (!isInitialStickyBroadcast()) {
            if (service.registeredIntent != null) {
                service.registeredIntent = null;
            }
            if (TetheringDefines.isRuleOne() && intent != null) {
                String action = intent.getAction();
                // The action is checked for null first because getAction can return null.
                if (action != null &&  action .equals(service.dataErrorCodeAction)) {
                    service.handleNetworkIntent(intent);
                }
            }
        }
    }
}
