/*
 * Each test picks a carrier rule, points the checker's static host entry at a local server and
 * drives HtcTetherActivity until it finishes. request() sets up the activity, delivers its start
 * of mService, raises DUN and then polls. It must poll because the servers are asked off the main
 * thread, and the answer lands only when runService runs the main looper again. Verdicts are read
 * from the result code, the permission rows and, for denials, the dialog activity the flow
 * started. setUp and tearDown swap and restore the static host entries, the setup property and the
 * rule, which outlive a single test.
 */
package com.htc.tetheringguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.htc.stub.att.EntitlementServer;
import com.htc.stub.tmo.PlanCheckServer;
import com.htc.tetheringguard.Att.EntitlementChecker;
import com.htc.tetheringguard.Att.HtcAttUI;
import com.htc.tetheringguard.TMO.HtcTmoUI;
import com.htc.tetheringguard.TMO.TetheringOptionChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * The AT&T entitlement probe (rule 3) and the T-Mobile plan check (rule 4), from
 * HtcTetherActivity to its answer, against the carriers' stand-ins on 127.0.0.1. The device's
 * radio is Robolectric's shadows: mobile data on, the DUN network brought up when the flow asks.
 */
@RunWith(RobolectricTestRunner.class)
public class AttTmoTest {
    /**
     * TETHER_TYPE values for the request intent; permission rows are read separately, in (usb,
     * wifi, bt) order.
     */
    private static final int WIFI = 0, USB = 1;
    /**
     * The subscriber value that the servers are entitled for through entitle().
     */
    private static final String SUBSCRIBER = "127.0.0.1";
    private static final String SETUP = "htc.tetheringguard.runtime_setup";

    private TetherTestSupport support;
    private EntitlementServer att;
    private PlanCheckServer tmo;
    /**
     * Field initializers run before setUp, so these hold the checkers' own host entries; tearDown
     * writes them back because the arrays are static and would otherwise stay pointed at a stopped
     * server.
     */
    private final String attHost = EntitlementChecker.entitlementHosts[0];
    private final String tmoHost = TetheringOptionChecker.checkUrlParts[0];

    @Before
    public void setUp() throws Exception {
        support = new TetherTestSupport();
        att = new EntitlementServer().start();
        tmo = new PlanCheckServer().start();
        // From here on the checkers send their requests to the local servers.
        EntitlementChecker.entitlementHosts[0] = att.host();
        TetheringOptionChecker.checkUrlParts[0] = tmo.host();
        TelephonyManager tm = support.app.getSystemService(TelephonyManager.class);
        // Subscription 1 is the default data subscription and maps back to this TelephonyManager,
        // which has data enabled.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setDataEnabled(true);
    }

    @After
    public void tearDown() {
        att.stop();
        tmo.stop();
        EntitlementChecker.entitlementHosts[0] = attHost;
        TetheringOptionChecker.checkUrlParts[0] = tmoHost;
        System.clearProperty(SETUP);
        TetherTestSupport.setRule(null);
    }

    /** Asks for one tether type through HtcTetherActivity, brings up DUN when asked, and waits for the answer. */
    private ActivityController<HtcTetherActivity> request(int type) throws Exception {
        ActivityController<HtcTetherActivity> activity = Robolectric.buildActivity(HtcTetherActivity.class,
                new Intent(support.app, HtcTetherActivity.class).putExtra("TETHER_TYPE", type)).setup();
        // setup() only queues the start of mService; runService creates the service and delivers
        // it, so the flow can ask for DUN.
        support.runService();
        // dunUp reaches only callbacks registered so far, so it must follow runService.
        dunUp();
        await(activity.get());
        return activity;
    }

    private void dunUp() {
        ConnectivityManager cm = (ConnectivityManager) support.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(100));
    }

    /** The server is asked on the checker's own thread: runs the service until the activity has its answer. */
    private void await(Activity activity) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before the assertion below fails.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            // Each round runs the main looper and any new service starts, which is where an answer
            // posted from the checker thread takes effect.
            support.runService();
        }
        assertTrue(activity.isFinishing());
    }

    /** The carrier dialog that the flow opened last, shown by its activity. */
    private AlertDialog carrierDialog(Class<? extends Activity> ui, int id) {
        // The whole started-activity queue is drained, so a later call sees only newer starts; the
        // first match in newest-first order is the last dialog that UI was asked for.
        Intent shown = null, next;
        // Newest first.
        while ((next = shadowOf(support.app).getNextStartedActivity()) != null)
            if (shown == null && ui.getName().equals(next.getComponent().getClassName()))
                shown = next;
        // The dialog id travels in the "id" extra, defaulting to 0 when absent.
        assertEquals(id, shown.getIntExtra("id", 0));
        // Setting up the UI activity with that intent shows its dialog, which Robolectric then
        // reports as the latest AlertDialog.
        Robolectric.buildActivity(ui, shown).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // A subscriber with the tethering plan gets USB tethering.
    @Test
    public void attEntitledSubscriberIsAllowed() throws Exception {
        TetherTestSupport.setRule(3);
        // Only the tethering entitlement is granted; the Wi-Fi test below uses the same grant and
        // gets a refusal.
        att.entitle(SUBSCRIBER, EntitlementServer.TETHERING);
        ActivityController<HtcTetherActivity> activity = request(USB);
        assertEquals(Activity.RESULT_OK, shadowOf(activity.get()).getResultCode());
        assertEquals(0, support.permissions()[0]);
    }

    // Without the hotspot plan, 403: the "not subscribed" dialog (7) and a deny.
    @Test
    public void attSubscriberWithoutPlanGetsDialogAndDeny() throws Exception {
        TetherTestSupport.setRule(3);
        att.entitle(SUBSCRIBER, EntitlementServer.TETHERING);
        // This is the same grant as in the allowed USB test, so the refusal comes from the
        // requested type alone.
        ActivityController<HtcTetherActivity> activity = request(WIFI);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        assertEquals(1, support.permissions()[1]);
        assertEquals(support.app.getString(R.string.entitlement_check_hotspot_fail),
                shadowOf(carrierDialog(HtcAttUI.class, 7)).getMessage().toString());
    }

    // A server that can't be reached gives -1, the "other failure" dialog (10) and a deny.
    @Test
    public void attServerDownDenies() throws Exception {
        TetherTestSupport.setRule(3);
        // Stopped before the request, so the checker cannot connect at all.
        att.stop();
        ActivityController<HtcTetherActivity> activity = request(USB);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        assertEquals(support.app.getString(R.string.entitlement_check_fail),
                shadowOf(carrierDialog(HtcAttUI.class, 10)).getMessage().toString());
    }

    // A data-connection error for DUN ends the check before the server is asked.
    @Test
    public void attDunErrorDenies() throws Exception {
        TetherTestSupport.setRule(3);
        att.entitle(SUBSCRIBER, EntitlementServer.TETHERING);
        // No dunUp here: DUN never comes up, and only the error broadcast below moves the flow on.
        ActivityController<HtcTetherActivity> activity = Robolectric.buildActivity(HtcTetherActivity.class,
                new Intent(support.app, HtcTetherActivity.class).putExtra("TETHER_TYPE", USB)).setup();
        support.runService();
        // apnType dun ties the error to the DUN connection the flow is waiting for.
        support.app.sendBroadcast(new Intent(TetheringDefines.CONSTANT_DATA_ERROR_INTENT)
                .putExtra("apnType", "dun").putExtra("failCause", 33));
        await(activity.get());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        carrierDialog(HtcAttUI.class, 10);
    }

    // USB and Wi-Fi asked at once, with only the tethering plan: each type gets its own answer.
    @Test
    public void attAnswersEachTypeFromItsOwnPath() throws Exception {
        TetherTestSupport.setRule(3);
        att.entitle(SUBSCRIBER, EntitlementServer.TETHERING);
        // With no activity and "runonui" false, the answers are observed as the
        // provisioning-response broadcasts that TetherTestSupport collects.
        support.app.startService(new Intent(support.app, mService.class)
                .putExtra("status", new int[] {2, 2, 3}).putExtra("runonui", false));
        support.runService();
        dunUp();
        // Polls as await does, until two responses have arrived.
        for (int i = 0; i < 1000 && support.responses.size() < 2; i++) {
            Thread.sleep(10);
            support.runService();
        }
        assertArrayEquals(new int[] {0, 1, 0}, support.permissions());
    }

    /** A T-Mobile SIM in the phone, as the telephony framework reports it. */
    private void tmoSim(String state) {
        shadowOf(support.app.getSystemService(TelephonyManager.class)).setSimOperator("310260");
        // A sticky broadcast is also delivered to a receiver that registers later, so the flow
        // sees the state whenever it starts listening; the state is in the "ss" extra.
        support.app.sendStickyBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state));
    }

    // A subscriber whose plan has tethering is allowed.
    @Test
    public void tmoEntitledSubscriberIsAllowed() throws Exception {
        TetherTestSupport.setRule(4);
        tmoSim("LOADED");
        tmo.entitle(SUBSCRIBER);
        ActivityController<HtcTetherActivity> activity = request(WIFI);
        assertEquals(Activity.RESULT_OK, shadowOf(activity.get()).getResultCode());
        // The single plan answer is written to all three rows, not only Wi-Fi.
        assertArrayEquals(new int[] {0, 0, 0}, support.permissions());
    }

    // A "no" gives the upgrade dialog (3) and a deny; Upgrade opens the carrier's page.
    @Test
    public void tmoSubscriberWithoutPlanGetsUpsellAndDeny() throws Exception {
        TetherTestSupport.setRule(4);
        tmoSim("LOADED");
        ActivityController<HtcTetherActivity> activity = request(WIFI);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        assertArrayEquals(new int[] {1, 1, 1}, support.permissions());
        AlertDialog upsell = carrierDialog(HtcTmoUI.class, 3);
        assertEquals(support.app.getString(R.string.tmo_tethering_soc_msg), shadowOf(upsell).getMessage().toString());
        // Idling the main looper lets the click's activity start happen before the queue is read.
        upsell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the next started activity because carrierDialog already drained the older ones.
        Intent page = shadowOf(support.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://offers.carrier.example/tethering/upsell.do", page.getDataString());
    }

    // The checker counts a server it can't reach as a plan with tethering, as written.
    @Test
    public void tmoServerDownIsAllowed() throws Exception {
        TetherTestSupport.setRule(4);
        tmoSim("LOADED");
        tmo.stop();
        ActivityController<HtcTetherActivity> activity = request(WIFI);
        assertEquals(Activity.RESULT_OK, shadowOf(activity.get()).getResultCode());
    }

    // A runtime setup whose retry field is no number leaves that field out, and the check runs on.
    @Test
    public void tmoRuntimeSetupWithNonNumericRetryIsIgnored() throws Exception {
        TetherTestSupport.setRule(4);
        // Set before the request and cleared again in tearDown.
        System.setProperty(SETUP, "mobile,0,m, 3");
        tmoSim("LOADED");
        tmo.entitle(SUBSCRIBER);
        assertEquals(Activity.RESULT_OK, shadowOf(request(WIFI).get()).getResultCode());
    }

    /** A T-Mobile check that waits for the SIM's state, which the phone has not reported yet. */
    private ActivityController<HtcTetherActivity> waitingForSim(Intent sim) {
        TetherTestSupport.setRule(4);
        // The operator is set but no SIM-state broadcast is sent, so the flow has no state to read
        // and keeps waiting.
        shadowOf(support.app.getSystemService(TelephonyManager.class)).setSimOperator("310260");
        ActivityController<HtcTetherActivity> activity = Robolectric.buildActivity(HtcTetherActivity.class,
                new Intent(support.app, HtcTetherActivity.class).putExtra("TETHER_TYPE", WIFI)).setup();
        support.runService();
        // The flow must be listening for the SIM intent before the test cancels it or switches it
        // off.
        assertTrue(shadowOf(support.app).hasReceiverForIntent(sim));
        return activity;
    }

    // Backing out of the progress dialog while the check waits for the SIM denies and stops listening for it.
    @Test
    public void tmoCancelWhileWaitingForSimReleasesSimReceiver() throws Exception {
        Intent sim = new Intent("android.intent.action.SIM_STATE_CHANGED");
        ActivityController<HtcTetherActivity> activity = waitingForSim(sim);
        // Dialog 1 is the progress dialog shown while waiting; cancel() runs its cancel listener,
        // which dismissing would not.
        carrierDialog(HtcTmoUI.class, 1).cancel();
        await(activity.get());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        assertFalse(shadowOf(support.app).hasReceiverForIntent(sim));
    }

    // The request switched off while the check waits for the SIM stops listening for it.
    @Test
    public void tmoSwitchedOffWhileWaitingForSimReleasesSimReceiver() {
        Intent sim = new Intent("android.intent.action.SIM_STATE_CHANGED");
        waitingForSim(sim);
        // A new start of mService with another status array reaches the waiting flow; no await
        // follows, as only the receiver's removal is checked.
        support.app.startService(new Intent(support.app, mService.class).putExtra("status", new int[] {3, 3, 3}));
        support.runService();
        assertFalse(shadowOf(support.app).hasReceiverForIntent(sim));
    }

    // With no SIM the check stops at the SIM step: the no-SIM dialog (2) and a deny.
    @Test
    public void tmoWithoutSimDenies() throws Exception {
        TetherTestSupport.setRule(4);
        tmoSim("ABSENT");
        ActivityController<HtcTetherActivity> activity = request(WIFI);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        assertEquals(support.app.getString(R.string.tmo_no_sim_msg),
                shadowOf(carrierDialog(HtcTmoUI.class, 2)).getMessage().toString());
    }
}
