/*
 * Tracks whether a SIM is present and whether its type matches, storing both in fields of the
 * handler service from two kinds of broadcast. The plain SIM-state broadcast sets simPresent from
 * TelephonyManager. The extra broadcast sets simTypeOk by comparing an ICC type extra with
 * uicc4gType. Because both fields live on the service, either broadcast may come first, and
 * message 5 is posted only once the awaited state is complete.
 */
package com.htc.tetheringguard.Verizon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

class SimStateReceiver extends BroadcastReceiver {
    final VzwDialogHandler service;

    SimStateReceiver(VzwDialogHandler main_service) {
        this.service = main_service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(this.service.logPrefix + "Carrier", "intent=" + intent
                + ", mWaitingForSimStatus=" + this.service.waitingForSimStatus);
        if (intent != null) {
            String action = intent.getAction();
            Log.d(this.service.logPrefix + "Carrier", "action=" + action
                    + ", mWaitingForSimStatus=" + this.service.waitingForSimStatus);
            if (action != null) {
                TelephonyManager telephonyMgr;
                if (action.equals(this.service.actionSimStateChanged)) {
                    // If no TelephonyManager is returned, the SIM is counted as absent rather than
                    // left unknown.
                    telephonyMgr = (TelephonyManager) context
                            .getSystemService("phone");
                    if (telephonyMgr != null) {
                        this.service.simPresent = Boolean.valueOf(telephonyMgr
                                .getSimState() != TelephonyManager.SIM_STATE_ABSENT);
                    } else {
                        this.service.simPresent = false;
                    }
                } else if (action.equals(this.service.actionExtraSimStateChanged)) {
                    // A missing extra reads as 0, so simTypeOk becomes false unless uicc4gType is
                    // also 0.
                    int iccType = intent.getIntExtra(
                            this.service.iccTypeKey, 0);
                    if (iccType == this.service.uicc4gType) {
                        this.service.simTypeOk = true;
                    } else {
                        this.service.simTypeOk = false;
                    }
                }
                Log.d(this.service.logPrefix + "Carrier",
                        "mSimExisted="
                                + String.valueOf(this.service.simPresent)
                                + ", mIsLteSim="
                                + String.valueOf(this.service.simTypeOk));
                // Nothing is posted unless waitingForSimStatus is set. An absent SIM reports at once. A
                // present SIM also needs simTypeOk to have a value from the type broadcast.
                if (this.service.waitingForSimStatus) {
                    // Both assignments above store the shared Boolean instances, so == compares
                    // values here, and a null simPresent matches neither branch.
                    // waitingForSimStatus is not cleared here, so each qualifying broadcast posts
                    // again.
                    if (this.service.simPresent == Boolean.valueOf(false)) {
                        this.service.sendEmptyMessage(5);
                    } else if (this.service.simPresent == Boolean
                            .valueOf(true) && this.service.simTypeOk != null) {
                        this.service.sendEmptyMessage(5);
                    }
                }
            }
        }
    }
}
