/*
 * Turns a SIM-state broadcast into TmoSimCheckHandler's simPresent flag and a message 407 to that
 * handler.
 */
package com.htc.tetheringguard.TMO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Writes the SIM state into the owning handler and asks it to go on with step 407. It runs on the
 * handler's thread because it was registered with that handler.
 */
class SimStateReceiver extends BroadcastReceiver {
    // Owning handler.
    final TmoSimCheckHandler handler;

    SimStateReceiver(TmoSimCheckHandler owner) {
        handler = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the handler's own action name counts; any other or null intent changes no state and
        // sends nothing.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(handler.simStateAction)) {
            // A missing ICC state extra is treated as an absent SIM.
            String sim = intent.getStringExtra(handler.iccStateKey);
            // simPresent is written before the message is queued, so step 407 sees it.
            handler.simPresent = (sim != null && !sim.equals(handler.iccAbsentValue));
            handler.sendEmptyMessage(407);
        }
    }
}
