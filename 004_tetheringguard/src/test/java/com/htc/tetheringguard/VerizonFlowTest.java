package com.htc.tetheringguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.htc.stub.vzw.EntitlementServer;
import com.htc.tetheringguard.Verizon.HtcVerizonUI;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Rule 1: the Verizon entitlement check from HtcTetherActivity to its answer, against the AM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VerizonFlowTest {
    static final String SETUP = "htc.tetheringguard.runtime_setup";
    static final String MDN = "5551234567";
    static final String ICCID = "89148000001234567890";

    private TetherTestSupport support;
    private EntitlementServer server;

    @Before
    public void setUp() throws Exception {
        support = new TetherTestSupport();
        TetherTestSupport.setRule(1);
        server = new EntitlementServer();
        System.setProperty(SETUP, "prod," + server.url());
        // The device: a 4G SIM with its number, mobile data on and a DUN connection up.
        TelephonyManager tm = support.app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setLine1Number("+1" + MDN);
        shadowOf(tm).setSimSerialNumber(ICCID);
        shadowOf(tm).setDataEnabled(true);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        shadowOf(support.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE_DUN, 0, true, NetworkInfo.State.CONNECTED));
        support.app.sendStickyBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        support.app.sendStickyBroadcast(new Intent("com.htc.tetheringguard.action.EXTRA_SIM_STATE_CHANGED").putExtra("iccType", 2));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(SETUP);
        TetherTestSupport.setRule(null);
    }

    /** Starts HtcTetherActivity for USB tethering and runs the service until the activity is answered. */
    private ActivityController<HtcTetherActivity> request() throws InterruptedException {
        Intent request = new Intent(support.app, HtcTetherActivity.class).putExtra("TETHER_TYPE", 1);
        final ActivityController<HtcTetherActivity> activity = Robolectric.buildActivity(HtcTetherActivity.class, request).setup();
        runUntil(() -> activity.get().isFinishing());
        return activity;
    }

    /** The service's work on other threads (the AM query) needs waiting, then running the main looper. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            support.runService();
        }
        support.runService();
    }

    /** The last HtcVerizonUI dialog that the flow opened, shown as Android would show it. */
    private AlertDialog lastDialog(int id) {
        Intent ui;	// the latest start comes first
        while (!HtcVerizonUI.class.getName().equals((ui = shadowOf(support.app).getNextStartedActivity()).getComponent().getClassName()));
        assertEquals(id, ui.getIntExtra("id", 0));
        Robolectric.buildActivity(HtcVerizonUI.class, ui).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    // The AM server says the number is entitled: the SOAP query is sent and the hotspot allowed.
    @Test
    public void entitledNumberIsAllowed() throws Exception {
        server.entitle(MDN, ICCID, "MHF");
        ActivityController<HtcTetherActivity> activity = request();
        assertEquals(1, server.queries);
        assertEquals(Activity.RESULT_OK, shadowOf(activity.get()).getResultCode());
        assertEquals(FrameworkDetector.permittedTetherAllow, support.permissions()[1]);
    }

    // A number the server has not provisioned is refused with dialog 13 ("learn more").
    @Test
    public void notProvisionedNumberGetsDialog13AndDeny() throws Exception {
        ActivityController<HtcTetherActivity> activity = request();
        assertEquals(1, server.queries);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        assertEquals(FrameworkDetector.permittedTetherDeny, support.permissions()[1]);
        AlertDialog dialog = lastDialog(13);
        assertEquals(support.app.getString(R.string.vzw_dialog_button_learn_more), dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
    }

    // Without UI the not-provisioned number is refused by the response broadcast, and no dialog opens.
    @Test
    public void receiverRequestIsRefusedWithoutDialog() throws Exception {
        support.app.sendBroadcast(new Intent("com.htc.tetheringguard.action.PROVISION_NO_UI").putExtra("TETHER_TYPE", 1));
        runUntil(() -> !support.responses.isEmpty());
        assertEquals(1, server.queries);
        assertEquals(0, support.responses.get(0).getIntExtra("EntitlementResult", -1));
        assertNull(shadowOf(support.app).getNextStartedActivity());
    }

    // Without a SIM the check stops before any query, with dialog 3.
    @Test
    public void noSimGetsDialog3() throws Exception {
        shadowOf(support.app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ActivityController<HtcTetherActivity> activity = request();
        assertEquals(0, server.queries);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        lastDialog(3);
    }

    // With the AM server out of reach the request is refused with the network error dialog 5.
    @Test
    public void unreachableServerGetsDialog5() throws Exception {
        server.entitle(MDN, ICCID, "MHF");
        server.stop();
        ActivityController<HtcTetherActivity> activity = request();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        lastDialog(5);
    }
}
