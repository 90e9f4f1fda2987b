/*
 * Handles a broadcast carrying a tether type and forwards it to the guard service with a status
 * array marking that type as in progress and runonui set to false. For a missing type (-1) it
 * instead broadcasts an entitlement response with result 0, using the action named by the system
 * config string or that string's resource name when the resource is absent. It then still starts
 * the service, with no status array built.
 */
package com.htc.tetheringguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

public class HtcTetherReceiver extends BroadcastReceiver {
    private Integer mWifiIndex = 0;
    private Integer mUsbIndex = 1;
    private Integer mBtIndex = 2;
    
    private int status[];
    
    /**
     * Same slot mapping as the activity: type 1 marks the Wi-Fi slot 0, type 0 the USB slot 1,
     * type 2 the Bluetooth slot 2; other types leave all slots not requested.
     */
    private void setStatus(int type) {
        FrameworkDetector constants = new FrameworkDetector();
        status = new int[constants.tetherTypeAll];
        for (int i = 0; i < constants.tetherTypeAll; i++) {
            status[i] = constants.permittedTetherNotRequested;
        }
        if (type == 1) {
            status[mWifiIndex] = constants.permittedTetherProgressing;
        } else if (type == 0) {
            status[mUsbIndex] = constants.permittedTetherProgressing;
        } else if (type == 2) {
            status[mBtIndex] = constants.permittedTetherProgressing;
        }
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        Intent newintent = new Intent();
        int type = intent.getIntExtra("TETHER_TYPE", -1);
        if (type == -1) {
            Resources sys = Resources.getSystem();
            // getIdentifier returns 0 when the framework lacks this string, and the action then
            // falls back to the resource name.
            int id = sys.getIdentifier("config_mobile_hotspot_provision_response", "string", "android");
            Resources res = context.getResources();
            String ER_RES = (id != 0) ? res.getString(id) : null;
            Log.d("HtcTetherReceiver", "Unrecognized type" + "provisionResponse = "+ ER_RES);
            if (ER_RES == null) {ER_RES = "config_mobile_hotspot_provision_response";}
            Intent responseIntent = new Intent(ER_RES);
            responseIntent.putExtra("EntitlementResult", 0);
            context.sendBroadcast(responseIntent);
        } else {
            setStatus(type);
        }
        newintent.putExtra("runonui", false);
        newintent.putExtra("status", status);
        newintent.setClassName("com.htc.tetheringguard", "com.htc.tetheringguard.mService");
        int rc ;
        if ( context.startService(newintent) == null) {
            rc = -1;
            Log.d("HtcTetherReceiver", "Fail to send startService " + rc);
        }
    }
}
