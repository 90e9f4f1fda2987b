/*
 * Each test sets a rule, sets up HtcTetherActivity with one tether type, and then plays the user
 * and the radio by hand. It opens the dialog activities the flow started, clicks their buttons,
 * and raises DUN or broadcasts a DUN error. runService after each step delivers new starts of
 * mService and runs the main looper, so the flow moves on before the next assertion. The verdict
 * comes from the activity finishing with its result code, plus the failure dialog the flow opened.
 * setUp lists a DUN network as available but disconnected, which one test replaces.
 */
package com.htc.tetheringguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.htc.tetheringguard.CSpire.HtcCSpireUI;
import com.htc.tetheringguard.H3G.HtcH3GUI;
import com.htc.tetheringguard.Kddi.HtcKddiUI;
import com.htc.tetheringguard.Sprint.HtcSprintUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The Sprint, KDDI, C Spire and H3G flows run from HtcTetherActivity on
 * Robolectric's radio: a CDMA phone with mobile data on and a DUN network that comes up on request,
 * or reports a data-connection error.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrierFlowsTest {
    private TetherTestSupport support;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        support = new TetherTestSupport();
        cm = (ConnectivityManager) support.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) support.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A CDMA phone with mobile data on; subscription 1, the default for data, maps back to
        // this TelephonyManager.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(tm).setDataEnabled(true);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        // Marked available but DISCONNECTED, so DUN exists and still has to be brought up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE_DUN, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @After
    public void tearDown() {
        TetherTestSupport.setRule(null);
    }

    /** The caller's request for one tether type (0 Wi-Fi, 1 USB, 2 BT), as the settings send it. */
    private ActivityController<HtcTetherActivity> request(int rule, int type) {
        // Set before the activity starts, so the request goes to this rule's flow.
        TetherTestSupport.setRule(rule);
        ActivityController<HtcTetherActivity> activity = Robolectric.buildActivity(HtcTetherActivity.class,
                new Intent(support.app, HtcTetherActivity.class).putExtra("TETHER_TYPE", type)).setup();
        support.runService();
        return activity;
    }

    /** Opens the carrier dialog that the flow started with this id, and returns its dialog. */
    private AlertDialog dialog(Class<? extends Activity> ui, int id) {
        Intent intent;
        // Non-matching intents are taken off the queue for good, so dialogs must be opened in the
        // order the flow started them.
        while ((intent = shadowOf(support.app).getNextStartedActivity()) != null)
            if (ui.getName().equals(intent.getComponent().getClassName()) && intent.getIntExtra("id", 0) == id) {
                // Setting up the UI activity shows the dialog, which is then Robolectric's latest
                // one.
                Robolectric.buildActivity(ui, intent).setup();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        throw new AssertionError("no dialog " + id + " of " + ui.getSimpleName());
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click may report back to mService; running it lets the flow take its next step
        // before the test checks.
        support.runService();
    }

    /** The requested DUN network comes up. */
    private void dunAvailable() {
        // Only callbacks already registered are told the network is up, so this must follow the
        // flow's DUN request.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(7));
        support.runService();
    }

    /** The radio reports that the DUN connection failed. */
    private void dunError(int networkType, int failCause) {
        // apnType dun ties the error to DUN; networkType and failCause are passed as the test
        // gives them.
        support.app.sendBroadcast(new Intent(TetheringDefines.CONSTANT_DATA_ERROR_INTENT)
                .putExtra("apnType", "dun").putExtra("networkType", networkType).putExtra("failCause", failCause));
        support.runService();
    }

    private static void assertResult(int code, ActivityController<HtcTetherActivity> activity) {
        // Finishing is checked first because an activity that has set no result still reports
        // RESULT_CANCELED, which alone would pass a deny check.
        assertTrue(activity.get().isFinishing());
        assertEquals(code, shadowOf(activity.get()).getResultCode());
    }

    // A CDMA phone brings up DUN, and the request is allowed.
    @Test
    public void sprintAllowsWhenDunComesUp() {
        ActivityController<HtcTetherActivity> activity = request(2, 1);
        // Still open: the flow is waiting for DUN, so the allow must come from dunAvailable.
        assertFalse(activity.get().isFinishing());
        dunAvailable();
        assertResult(Activity.RESULT_OK, activity);
    }

    // A data-connection error denies; the hotspot failure dialog's OK opens the DSA app.
    @Test
    public void sprintDataErrorDeniesAndOffersDsaApp() {
        // A MAIN/LAUNCHER entry for the package lets getLaunchIntentForPackage return an intent,
        // so the OK click takes its launching branch.
        installLauncher("com.sprint.dsa");
        ActivityController<HtcTetherActivity> activity = request(2, 0);
        dunError(14, 33);
        assertResult(Activity.RESULT_CANCELED, activity);
        click(dialog(HtcSprintUI.class, 10), AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.sprint.dsa", shadowOf(support.app).getNextStartedActivity().getComponent().getPackageName());
    }

    // Backing out of the check's progress dialog denies and ends the check; a later data error shows no failure.
    @Test
    public void sprintCancelledCheckIgnoresLaterDataError() {
        ActivityController<HtcTetherActivity> activity = request(2, 0);
        dialog(HtcSprintUI.class, 2).cancel();
        // Delivers the cancel to the flow before the result is checked.
        support.runService();
        assertResult(Activity.RESULT_CANCELED, activity);
        // The error arrives after the deny; the loop below checks that no failure dialog 10 was
        // started for it.
        dunError(14, 33);
        Intent next;
        while ((next = shadowOf(support.app).getNextStartedActivity()) != null)
            assertNotEquals(10, next.getIntExtra("id", 0));
    }

    // Consent with "don't show again" is kept, then the DUN test passes.
    @Test
    public void kddiConsentThenDunAllows() {
        ActivityController<HtcTetherActivity> activity = request(6, 1);
        AlertDialog consent = dialog(HtcKddiUI.class, 1);
        ((CheckBox) consent.findViewById(R.id.dont_show_again)).setChecked(true);
        // The box is ticked before the click, so the choice is stored together with the consent.
        click(consent, AlertDialog.BUTTON_POSITIVE);
        assertTrue(HtcKddiUI.getDontShowAgain(support.app));
        dunAvailable();
        assertResult(Activity.RESULT_OK, activity);
    }

    // Declining the consent denies without any connection.
    @Test
    public void kddiConsentDeclinedDenies() {
        ActivityController<HtcTetherActivity> activity = request(6, 1);
        click(dialog(HtcKddiUI.class, 1), AlertDialog.BUTTON_NEGATIVE);
        assertResult(Activity.RESULT_CANCELED, activity);
        // An empty callback list shows the flow never asked for a DUN network.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    // Consent, DUN available, mobile data on, DUN up: allowed.
    @Test
    public void cspireConsentThenDunAllows() {
        ActivityController<HtcTetherActivity> activity = request(8, 0);
        // Consent first; the flow then asks for DUN, which dunAvailable raises.
        click(dialog(HtcCSpireUI.class, 1), AlertDialog.BUTTON_POSITIVE);
        dunAvailable();
        assertResult(Activity.RESULT_OK, activity);
    }

    // A data-connection error denies with the failure dialog.
    @Test
    public void cspireDataErrorDenies() {
        ActivityController<HtcTetherActivity> activity = request(8, 0);
        click(dialog(HtcCSpireUI.class, 1), AlertDialog.BUTTON_POSITIVE);
        dunError(13, 33);
        assertResult(Activity.RESULT_CANCELED, activity);
        assertNotNull(dialog(HtcCSpireUI.class, 6));
    }

    // Without a DUN network the check ends denied with the availability dialog.
    @Test
    public void cspireWithoutDunDenies() {
        // Null info for TYPE_MOBILE_DUN replaces setUp's available entry.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN, null);
        ActivityController<HtcTetherActivity> activity = request(8, 0);
        click(dialog(HtcCSpireUI.class, 1), AlertDialog.BUTTON_POSITIVE);
        assertResult(Activity.RESULT_CANCELED, activity);
        assertNotNull(dialog(HtcCSpireUI.class, 3));
    }

    // Without a PDP limit the DUN healing run brings DUN up and allows.
    @Test
    public void h3gHealingRunAllows() {
        // No pdplimit property is set, so the test raises DUN without answering any dialog.
        ActivityController<HtcTetherActivity> activity = request(7, 1);
        dunAvailable();
        assertResult(Activity.RESULT_OK, activity);
    }

    // On a PDP-limited phone the home confirmation is asked; declining it denies.
    @Test
    public void h3gConfirmationDeclinedDenies() {
        // Set before the request, so the flow sees a PDP limit of 1 when it starts.
        ShadowSystemProperties.override("ril.gsm.pdplimit", "1");
        ActivityController<HtcTetherActivity> activity = request(7, 1);
        click(dialog(HtcH3GUI.class, 1), AlertDialog.BUTTON_NEGATIVE);
        assertResult(Activity.RESULT_CANCELED, activity);
    }

    // The skip check passes Sprint's check at once only when the bypass package is signed like the phone app.
    @Test
    public void skipCheckIsGatedOnPhoneSignature() {
        install("com.android.phone", "01");
        // Same signature as the phone app, so the request is allowed without waiting for DUN.
        install("com.tetheringguard.disable", "01");
        assertResult(Activity.RESULT_OK, request(2, 1));
        // Reinstalled with a different signature; the request now waits for DUN and does not
        // finish.
        install("com.tetheringguard.disable", "02");
        assertFalse(request(2, 1).get().isFinishing());
    }

    private void install(String packageName, String signature) {
        // One package with a single signature; installing the same name again is how the test
        // changes its signature.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(signature)};
        shadowOf(support.app.getPackageManager()).installPackage(info);
    }

    private void installLauncher(String packageName) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(support.app.getPackageManager()).addResolveInfoForIntent(main, info);
        android.content.pm.PackageInfo pkg = new android.content.pm.PackageInfo();
        pkg.packageName = packageName;
        shadowOf(support.app.getPackageManager()).installPackage(pkg);
    }
}
