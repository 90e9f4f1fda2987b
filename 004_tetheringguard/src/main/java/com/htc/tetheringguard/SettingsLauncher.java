package com.htc.tetheringguard;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SettingsLauncher {
    private static final boolean debug = TetheringDefines.debugEnabled;

    //*****************************************************************************************************************
    /**
     * 
     * openWirelessSettings
     *  Open the Settings activity showing the Wireless page
     * @param tag        The tag for the logging
     * @param context    The context of the parent activity
     * @return open        true    the activity successfully
     *                    false    the activity failed to open the Settings
    **/
    public static final boolean openWirelessSettings(String tag, Context context) {
        FrameworkDetector config = mService.config;
        boolean iceCreamSdk = (FrameworkDetector.sdkInt >= FrameworkDetector.iceCreamSandwichCode);
        boolean open = false;
        Intent wiSet = new Intent();
        wiSet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The newer Settings class is tried only from iceCreamSandwichCode on.
        if (iceCreamSdk) {
            // Use newer class for 4.x version
            wiSet.setClassName("com.android.settings", "com.android.settings.Settings");
            try {
                context.startActivity(wiSet);
                open = true;
            } catch(Exception ex) {
                if (debug) Log.i(tag+"Start", "SDK "+config.sdkInt+" ex:"+ex);
            }
        }
        // Also reached when the newer class fails to start. setClassName replaces the component on
        // the same intent and keeps FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs.
        if (!open) {
            // Use older class for backdated version, or failed to use newer
            wiSet.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
            try {
                context.startActivity(wiSet);
                open = true;
            } catch(Exception ex) {
                if (debug) Log.d(tag+"Start", "SDK "+config.sdkInt+" ex:"+ex);
            }
        }

        // True if either start call returned without throwing.
        return open;
    } // openWirelessSettings

} // class
