/*
 * Receives data-connection error broadcasts for KddiConnectionHandler, which registers it with
 * itself as scheduler, so onReceive runs on the handler's thread. Replayed sticky broadcasts are
 * ignored. The first live broadcast clears the handler's stickyIntent, and only broadcasts whose
 * action equals the handler's dataErrorAction reach handleDataErrorIntent.
 */
package com.htc.tetheringguard.Kddi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

/**
 * Data connection error report receiver class.
 */
class DataErrorReceiver extends BroadcastReceiver {

    final KddiConnectionHandler handler;

    DataErrorReceiver (KddiConnectionHandler handler) {
        this.handler = handler;
    }

    public void onReceive(Context context, Intent intent) {
        // getStickyBroadcastやregisterReceiverでsticky intentを受信した場合にtrue
        if (isInitialStickyBroadcast()) return;
        if (TetheringDefines.isRuleSix()) {
            if (handler.stickyIntent != null) {
                handler.stickyIntent = null;
            }
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(handler.dataErrorAction)) {
                    Log.d(handler.logPrefix + "Kddi", "onReceive:" + action);
                    handler.handleDataErrorIntent(intent);
                }
            }
        }
    }
};
