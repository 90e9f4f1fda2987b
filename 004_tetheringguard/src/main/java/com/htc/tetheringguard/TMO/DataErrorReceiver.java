/*
 * Forwards data connection error broadcasts to TmoSimCheckHandler.handleDataErrorIntent, but only
 * while isRuleFour holds and never for the sticky copy delivered at registration.
 */
package com.htc.tetheringguard.TMO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.tetheringguard.TetheringDefines;

class DataErrorReceiver extends BroadcastReceiver {
    final TmoSimCheckHandler handler;

    DataErrorReceiver(TmoSimCheckHandler owner) {
        super();
        handler = owner;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context vc, Intent intent) {
        // The sticky copy is replayed when the receiver is registered, so it is not a new error;
        // only broadcasts that arrive afterwards are acted on.
        if (isInitialStickyBroadcast() || !TetheringDefines.isRuleFour()) {
            return;
        }
        // The first live broadcast makes the sticky intent kept by the handler stale.
        if (handler.lastIntent != null) {
            handler.lastIntent = null;
        }
        if (intent != null) {
            String recvAction = intent.getAction();
            if (recvAction != null && recvAction.equals(handler.dataErrorAction)) {
                handler.handleDataErrorIntent(intent);
            }
        }
    }
}
