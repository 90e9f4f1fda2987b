/*
 * Receives data-connection broadcasts for a CSpireHandler while the carrier rule holds. It ignores
 * the sticky replay delivered at registration and passes only broadcasts whose action equals the
 * handler's dataErrorAction to handleDataIntent.
 */
package com.htc.tetheringguard.CSpire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

class ApnStateReceiver extends BroadcastReceiver {
    final CSpireHandler owner;
    ApnStateReceiver(final CSpireHandler owner) {
	super();
	this.owner = owner;
	}

	@Override
    public void onReceive(final Context context, final Intent intent) {
        if (!isInitialStickyBroadcast() && TetheringDefines.isRuleEightOrAcgCarrier()) {
            // Cleared on every live delivery, even when the action does not match.
            if (owner.stickyIntent != null) {
                owner.stickyIntent = null;
            }
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    if (action.equals(owner.dataErrorAction)) {
                        Log.d(owner.tagPrefix + "CSpire", "onReceive:" + action);
                        owner.handleDataIntent(intent);
                    }
                }
            }
        }
    }
}
