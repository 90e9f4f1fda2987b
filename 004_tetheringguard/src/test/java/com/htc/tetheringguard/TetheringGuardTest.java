/*
 * Covers the request path with no rule, the provisioning broadcast without UI, the choice of
 * carrier flow by rule, the permission provider and the generic progress UI. Requests enter
 * through HtcTetherActivity, read back by result code, or through the PROVISION_NO_UI broadcast,
 * read back through the collected provisioning responses. In both cases runService must run before
 * the answer exists. Permission rows start as 3 in every column and are read in (usb, wifi, bt)
 * order.
 */
package com.htc.tetheringguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.htc.tetheringguard.Att.AttHandler;
import com.htc.tetheringguard.Generic.HtcGenericUI;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TetheringGuardTest {
    private TetherTestSupport support;

    @Before
    public void setUp() {
        support = new TetherTestSupport();
    }

    @After
    public void tearDown() {
        TetherTestSupport.setRule(null);
    }

    // With no carrier rule the request is allowed at once, and the activity returns RESULT_OK.
    @Test
    public void activityRequestWithoutRuleIsAllowed() {
        Intent request = new Intent(support.app, HtcTetherActivity.class).putExtra("TETHER_TYPE", 1);
        ActivityController<HtcTetherActivity> activity = Robolectric.buildActivity(HtcTetherActivity.class, request).setup();
        // The activity's start of mService is only queued until runService delivers it; the answer
        // comes from the service.
        support.runService();
        assertTrue(activity.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity.get()).getResultCode());
        // An allow with no rule writes 0 to all three rows, not just the requested USB one.
        assertArrayEquals(new int[] {0, 0, 0}, support.permissions());
    }

    // A request without TETHER_TYPE is refused and starts nothing.
    @Test
    public void activityRequestWithoutTypeIsCancelled() {
        ActivityController<HtcTetherActivity> activity = Robolectric.buildActivity(HtcTetherActivity.class, new Intent(support.app, HtcTetherActivity.class)).setup();
        // Checked with no runService: the refusal happens in the activity itself.
        assertTrue(activity.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity.get()).getResultCode());
        // Nothing was queued for any service, which shows mService was never asked.
        assertNull(shadowOf(support.app).getNextStartedService());
    }

    private static final String PROVISION = "com.htc.tetheringguard.action.PROVISION_NO_UI";

    // The broadcast without UI is answered by the provisioning response, -1 = allowed.
    @Test
    public void receiverRequestWithoutRuleIsAllowed() {
        // The part's receiver takes the broadcast and starts mService, which runService then
        // delivers.
        support.app.sendBroadcast(new Intent(PROVISION).putExtra("TETHER_TYPE", 0));
        support.runService();
        assertEquals(1, support.responses.size());
        // The default 1 differs from both -1 and 0, so a response missing the extra fails this
        // check.
        assertEquals(-1, support.responses.get(0).getIntExtra("EntitlementResult", 1));
        assertArrayEquals(new int[] {0, 0, 0}, support.permissions());
    }

    // Without TETHER_TYPE the answer is 0, refused.
    @Test
    public void receiverRequestWithoutTypeIsRefused() {
        support.app.sendBroadcast(new Intent(PROVISION));
        support.runService();
        assertEquals(1, support.responses.size());
        assertEquals(0, support.responses.get(0).getIntExtra("EntitlementResult", 1));
        // Every row still reads 3, its starting value.
        assertArrayEquals(new int[] {3, 3, 3}, support.permissions());
    }

    // The rule from the customisation reader hands the request to that carrier's flow.
    @Test
    public void carrierRuleHandsRequestToItsFlow() {
        TetherTestSupport.setRule(3);
        support.app.sendBroadcast(new Intent(PROVISION).putExtra("TETHER_TYPE", 1));
        support.runService();
        // The rule read back equals the property that setRule wrote.
        assertEquals(3, TetheringDefines.getRule());
        // The running service's uiHandler shows which flow got the request.
        assertTrue(support.service.get().uiHandler instanceof AttHandler);
        assertEquals(1, support.responses.size());
        assertNotEquals(-1, support.responses.get(0).getIntExtra("EntitlementResult", 0));
    }

    // A permission row is written through the provider, with the state-change broadcast.
    @Test
    public void providerUpdatesRowAndBroadcasts() {
        final List<Intent> changes = new ArrayList<>();
        support.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter("com.htc.intent.action.TETHERINGGUARD_STATE_CHANGE"), Context.RECEIVER_EXPORTED);
        // The starting value 3 is checked first, so the update below is shown to change the wifi
        // column alone.
        assertArrayEquals(new int[] {3, 3, 3}, support.permissions());
        ContentValues values = new ContentValues();
        values.put("wifi", 1);
        assertEquals(1, support.app.getContentResolver().update(PermissionProvider.wifiUri, values, null, null));
        // Idling the main looper delivers the state-change broadcast before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] {3, 1, 3}, support.permissions());
        assertEquals(1, changes.size());
    }

    // A caller without the TETHER_GUARD permission is refused.
    @Test(expected = SecurityException.class)
    public void providerRefusesCallerWithoutPermission() {
        // Revokes the grant made in the TetherTestSupport constructor, so the query in
        // permissions() throws.
        shadowOf(support.app).denyPermissions(TetherTestSupport.GUARD);
        support.permissions();
    }

    // While the framework prepares, HtcGenericUI shows its progress; cancelling it denies every type.
    @Test
    public void preparingShowsProgressAndCancelDenies() {
        // With no activity behind the request, the progress comes from an HtcGenericUI activity
        // that the service starts with id 1.
        support.app.startService(new Intent(support.app, mService.class)
                .putExtra("status", new int[] {-1, 3, 3}).putExtra("runonui", false));
        support.runService();
        Intent ui = shadowOf(support.app).getNextStartedActivity();
        assertEquals(HtcGenericUI.class.getName(), ui.getComponent().getClassName());
        assertEquals(1, ui.getIntExtra("id", 0));
        Robolectric.buildActivity(HtcGenericUI.class, ui).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // runService after the cancel lets the cancel reach the flow; every row then reads 1.
        progress.cancel();
        support.runService();
        assertArrayEquals(new int[] {1, 1, 1}, support.permissions());
    }
}
