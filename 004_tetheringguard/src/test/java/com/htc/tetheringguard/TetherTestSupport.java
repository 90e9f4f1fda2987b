/*
 * A fresh instance per test clears the rule property, grants the guard permission and starts
 * recording provisioning responses. Tests then alternate their own actions with runService, which
 * plays the platform's part of delivering service starts and running the main looper. setRule sets
 * the input and permissions reads the verdict rows.
 */
package com.htc.tetheringguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared by the tests of 004: chooses the carrier rule through the customisation reader's
 * setting, runs mService for the start intents that the part sends, as Android would, and
 * collects the provisioning-response broadcasts.
 */
public class TetherTestSupport {
    static final String RULE = "htc.cust.Tethering_provision.TetheringGuard_Rule";
    static final String GUARD = "com.htc.tetheringguard.permission.TETHER_GUARD";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every provisioning response, in arrival order; tests count them and read EntitlementResult.
     */
    final List<Intent> responses = new ArrayList<>();
    ServiceController<mService> service;
    /**
     * Counts starts across service lifetimes, so every startCommand gets a new id.
     */
    private int startId;

    TetherTestSupport() {
        System.clearProperty(RULE);
        // Granted at install on a device: the part declares it and holds it.
        shadowOf(app).grantPermissions(GUARD);
        Resources sys = Resources.getSystem();
        // The response action name comes from the platform's config string, looked up by name in
        // the system resources.
        String action = app.getString(sys.getIdentifier("config_mobile_hotspot_provision_response", "string", "android"));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
    }

    /** The carrier rule that the customisation reader gives, or none (-1) when null. */
    static void setRule(Integer rule) {
        if (rule == null)
            System.clearProperty(RULE);
        else
            System.setProperty(RULE, rule.toString());
        // Called after the property changes, so the rule TetheringDefines reports follows it.
        TetheringDefines.resetAccInt();
    }

    /**
     * Delivers every start intent sent to mService so far, creating the service when it is not
     * running, and runs the main looper after each, until no start is left.
     */
    void runService() {
        // Idled first, so starts queued by pending main-thread work are in the queue before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Starts for other services are taken off the queue and dropped.
            if (!mService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            // A service that stopped itself is destroyed and built anew, as the platform would
            // create it again for the next start.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null)
                    service.destroy();
                service = Robolectric.buildService(mService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Running the looper can queue further starts, which the same loop then delivers.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Permission rows (usb, wifi, bt) through the provider. */
    int[] permissions() {
        try (android.database.Cursor c = app.getContentResolver().query(PermissionProvider.permissionUri, null, null, null, null)) {
            c.moveToFirst();
            return new int[] {c.getInt(c.getColumnIndexOrThrow("usb")), c.getInt(c.getColumnIndexOrThrow("wifi")), c.getInt(c.getColumnIndexOrThrow("bt"))};
        }
    }
}
