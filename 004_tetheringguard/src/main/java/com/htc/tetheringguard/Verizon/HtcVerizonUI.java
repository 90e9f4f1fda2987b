/*
 * Activity that exists only to show one managed dialog at a time, chosen by the "id" extra of its
 * launching intent, with optional texts from the "obj" string array. Listeners report back through
 * sendDialogResult, which starts mService with this process id, the dialog id and a one-element
 * response. onResume shows the current dialogId, onNewIntent swaps to a newly requested one and
 * onDestroy removes it; ids outside the handled set finish the activity. Everything except touch,
 * menu and stop handling is gated on isRuleOne.
 */
package com.htc.tetheringguard.Verizon;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.htc.lib1.cc.widget.am;
import com.htc.tetheringguard.DialogFactory;
import com.htc.tetheringguard.Generic.HtcBaseActivity;
import com.htc.tetheringguard.R;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

public class HtcVerizonUI extends HtcBaseActivity {

    private static final boolean debugEnabled = TetheringDefines.debugEnabled;
    private static final String TAG = "ThrGudUi";

    /**
     * True between onResume and onPause; onNewIntent shows a new dialog at once only while this is
     * set, otherwise onResume shows it later.
     */
    private boolean resumed;
    /**
     * Id of the dialog this activity stands for; 0 means none, and -1 comes from an intent without
     * an "id" extra.
     */
    int dialogId;
    /**
     * Strings from the intent's "obj" extra; each dialog id reads its own slots, described where
     * that dialog is built.
     */
    private String[] dialogParams;

    /**
     * rstMsg travels as "true", "false" or null in a one-element array. startService returns null
     * when the service cannot be found; in that case the result is only logged and the activity
     * finishes.
     */
    final void sendDialogResult(int id, Boolean rstMsg)
    {
        if (TetheringDefines.isRuleOne()){
            String rpmsg[] = new String[1];
            rpmsg[0] = (rstMsg != null) ? rstMsg.toString() : null;
            Context ctx = getApplicationContext();
            Intent intent = new Intent();
            intent.setClass(ctx, mService.class);
            intent.putExtra("pId", android.os.Process.myPid());
            intent.putExtra("dlgId", id);
            intent.putExtra("response", rpmsg);
            ComponentName rc = ctx.startService(intent);
            if (rc == null) {
                Log.d(TAG, "Fail to send dialog " + id + " result back - " + rstMsg);
                finish();
            }
        }
    }

    /**
     * Returns false and leaves dialogId and dialogParams unchanged for a null intent, or for one
     * relaunched from recents, whose extras would replay an earlier request. Otherwise it copies
     * the id and obj extras. Without isRuleOne it changes nothing and returns true.
     */
    private boolean applyIntent(Intent intent)
    {
        boolean rc = true;
        if (TetheringDefines.isRuleOne()){
            if (intent == null) {
                Log.d(TAG, "Unable to create/change dialog, org=" + dialogId);
                rc = false;
            }
            else {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                    Log.d(TAG, "Launched from history: " + intent.getIntExtra("id", -1));
                    rc = false;
                }
                else {
                    dialogId = intent.getIntExtra("id", -1);
                    dialogParams = intent.getStringArrayExtra("obj");
                    Log.d(TAG, "ChangeDialog " + dialogId);
                }
            }
        }
        return rc;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (debugEnabled) Log.d(TAG, "dispatchTouchEvent " + dialogId + "(" + ev + ")");
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (debugEnabled) Log.d(TAG, "onConfigChange " + dialogId);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (TetheringDefines.isRuleOne()){
            if (debugEnabled) Log.d(TAG, "onCreate, Sense - " + TetheringDefines.getSenseVersionString() + ".");
            dialogId = 0;
            // Finishes when the intent is rejected or carries id 0. An intent with no "id" extra
            // sets -1, passes this check, and is finished later by onCreateDialog's default branch
            // when onResume shows it.
            if (!applyIntent(getIntent()) || dialogId == 0) {
                finish();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (TetheringDefines.isRuleOne()){
            Log.d(TAG, "CreateDialog " + id + "(" + dialogId + ")");
            if (TetheringDefines.isRuleOne()) {
                // Every built dialog is cancelable and uses CancelDialogListener for cancels; each
                // button label is paired with its own listener in the same builder call.
                switch (id) {
                case 1:
                case 9:
                    dialog = DialogFactory.createProgressDialog(this);
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new CancelDialogListener(this));
                    break;
                case 2:
                    // Id 2 pairs settings_app with DialogAgreeListener and the platform cancel
                    // label with DialogDeclineListener.
                    dialog = DialogFactory.createAlertBuilder(this,
                            android.R.drawable.ic_dialog_alert)
                            .a(R.string.conn_fail)
                            .b(R.string.vzw_no_mobile_network)
                            .a(R.string.settings_app, new DialogAgreeListener(this))
                            .b(android.R.string.cancel, new DialogDeclineListener(this))
                            .a();
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new CancelDialogListener(this));
                    break;
                case 3:
                    dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
                            .a(R.string.vzw_no_sim_title)
                            .b(R.string.vzw_no_sim_message)
                            .a(android.R.string.ok, new DialogOkListener(this))
                            .a();
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new CancelDialogListener(this));
                    break;
                // Ids 3, 4 and 5 differ only in texts and in the listener behind their single OK
                // label: DialogOkListener, DialogProceedListener and DialogCloseListener.
                case 4:
                    dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
                            .a(R.string.vzw_no_lte_sim_title)
                            .b(R.string.vzw_no_lte_sim_message)
                            .a(android.R.string.ok, new DialogProceedListener(this))
                            .a();
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new CancelDialogListener(this));
                    break;
                case 5:
                    dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
                            .a(R.string.warning)
                            .b(R.string.vzw_mobile_network_error)
                            .a(android.R.string.ok, new DialogCloseListener(this))
                            .a();
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new CancelDialogListener(this));
                    break;
                // Ids 6 and 7 are two forms of one subscription dialog; only in 7 does the check
                // box start checked. dialogParams needs at least four entries: [1] is the message
                // (default text when null), [2] the subscribe_detail text and [3] the cancel label
                // (platform cancel when empty).
                case 6:
                case 7:
                    if (dialogParams != null) {
                        View layout = null;
                        CheckBox chkbox = null;
                        // The check box layout is used only when [2] is non-empty; if the inflated
                        // layout lacks the detail view, both are dropped, so no check box is
                        // attached.
                        if (dialogParams[2] != null && dialogParams[2].length() > 0) {
                            View root = getLayoutInflater().inflate(R.layout.vzw_subscribe, null);
                            chkbox = (CheckBox)root.findViewById(R.id.confirm_subscribe);
                            if (chkbox != null) {
                                // Set before the listener is attached, so the initial state does
                                // not trigger ConfirmCheckListener; later toggles re-show the
                                // dialog under the other id.
                                chkbox.setChecked(id == 7);
                                chkbox.setOnCheckedChangeListener(new ConfirmCheckListener(this));
                            }
                            TextView dtl = (TextView)root.findViewById(R.id.subscribe_detail);
                            if (dtl != null) {
                                dtl.setText(dialogParams[2]);
                                layout = root;
                            }
                            else {
                                chkbox = null;
                            }
                        }
                        CharSequence cancel;
                        if (dialogParams[3] != null && dialogParams[3].length() > 0) {
                            cancel = dialogParams[3].subSequence(0, dialogParams[3].length());
                        }
                        else {
                            cancel = getText(android.R.string.cancel);
                        }
                        am b = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
                                .a(R.string.vzw_subscription_title)
                                .a(R.string.next, new AcceptClickListener(this)).b(cancel, new SubscriptionCancelListener(this));
                        b = (dialogParams[1] != null) ? b.b(dialogParams[1]) : b.b(R.string.vzw_subscription_text);
                        if (layout != null) {
                            b = b.a(layout);
                            if (chkbox != null && id == 6) {
                                b = b.a(true);
                            }
                        }
                        dialog = b.a();
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new CancelDialogListener(this));
                        // Removing the other id keeps only one of 6 and 7 managed, so toggling
                        // back rebuilds that form from scratch with its own box state.
                        if (dialogId == 6) {
                            try {removeDialog(7);}
                            catch (Exception e) {
                                Log.d(TAG, "Dialog2 7 has removed : " + e);
                            }
                        }
                        else {
                            try {removeDialog(6);}
                            catch (Exception e) {
                                Log.d(TAG, "Dialog2 6 has removed : " + e);
                            }
                        }
                        break;
                    }
                    // Reached with no dialogParams: nothing is built, null is returned, and the
                    // managed entry for the current form is removed.
                    Log.w(TAG, "Unexpected CreateDialog " + id + "(" + dialogId + ")");
                    if (dialogId == 6) {
                        try {removeDialog(6);}
                        catch (Exception e) {
                            Log.d(TAG, "Dialog3 6 has removed : " + e);
                        }
                    }
                    else {
                        try {removeDialog(7);}
                        catch (Exception e) {
                            Log.d(TAG, "Dialog3 7 has removed : " + e);
                        }
                    }
                    break;
                // Id 8 takes all four texts from dialogParams [0] to [3], with [2] paired with
                // DialogAcceptListener and [3] with RejectClickListener.
                case 8:
                    if (dialogParams != null) {
                        dialog = DialogFactory.createAlertBuilder(this, R.drawable.ic_dialog_menu_generic).a(dialogParams[0])
                                .b(dialogParams[1]).a(dialogParams[2], new DialogAcceptListener(this))
                                .b(dialogParams[3], new RejectClickListener(this)).a();
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new CancelDialogListener(this));
                        break;
                    }
                    Log.w(TAG, "Unexpected CreateDialog " + id + "(" + dialogId + ")");
                    try {removeDialog(8);}
                    catch (Exception e) {
                        Log.d(TAG, "Dialog4 8 has removed : " + e);
                    }
                    break;
                // Id 10 uses [0] and [1] and an OK label wired to DialogContinueListener.
                case 10:
                    if (dialogParams != null) {
                        dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(dialogParams[0])
                                .b(dialogParams[1]).a(android.R.string.ok, new DialogContinueListener(this)).a();
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new CancelDialogListener(this));
                        break;
                    }
                    Log.w(TAG, "Unexpected CreateDialog " + id + "(" + dialogId + ")");
                    try {removeDialog(10);}
                    catch (Exception e) {
                        Log.d(TAG, "Dialog5 10 has removed : " + e);
                    }
                    break;
                // Id 11 shows [1] in the multi-line detail view with the check box hidden; when
                // [1] is empty or the view is absent, no custom layout is added.
                case 11:
                    if (dialogParams != null) {
                        View root = null;
                        if (dialogParams[1] != null && dialogParams[1].length() > 0) {
                            root = getLayoutInflater().inflate(R.layout.vzw_subscribe, null);
                            CheckBox chkbox = (CheckBox)root.findViewById(R.id.confirm_subscribe);
                            if (chkbox != null) {
                                chkbox.setVisibility(View.GONE);
                            }
                            TextView dtl = (TextView)root.findViewById(R.id.subscribe_detail);
                            if (dtl != null) {
                                dtl.setSingleLine(false);
                                dtl.setText(dialogParams[1]);
                            }
                            else {
                                root = null;
                            }
                        }
                        am bd = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert);
                        if (root != null)
                            bd = bd.a(root);
                        bd = bd.a(R.string.warning)
                                  .a(android.R.string.ok, new DialogConfirmListener(this));
                        dialog = bd.a();
                        dialog.setCancelable(true);
                        dialog.setOnCancelListener(new CancelDialogListener(this));
                        break;
                    }
                    Log.w(TAG, "Unexpected CreateDialog " + id + "(" + dialogId + ")");
                    try {removeDialog(11);}
                    catch (Exception e) {
                        Log.d(TAG, "Dialog6 11 has removed : " + e);
                    }
                    break;
                // Id 12 needs no params: [0] is used only when present and non-null, otherwise
                // vzw_subscribing_failure.
                case 12:
                    am bd = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(R.string.warning)
                            .a(android.R.string.ok,
                                new DialogRetryListener(this));
                    bd = (dialogParams != null && dialogParams.length > 0 && dialogParams[0] != null)
                            ? bd.b(dialogParams[0]) : bd.b(R.string.vzw_subscribing_failure);
                    dialog = bd.a();
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new CancelDialogListener(this));
                    break;
                case 13:
                    dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert).a(R.string.entitlement_check_hotspot_conn_fail)
                            .b(R.string.vzw_not_provisioned_v2)
                            .a(R.string.vzw_dialog_button_learn_more, new DialogOpenWebListener(this))
                            .b(android.R.string.cancel, new DialogSkipListener(this)).a();
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(new CancelDialogListener(this));
                    break;
                // Any other id, including 0 and -1, builds nothing and finishes the activity.
                default:
                    finish();
                    break;
                }
                if (dialog != null) {
                    // Taps outside a dialog never cancel it; only back or a button closes it.
                    dialog.setCanceledOnTouchOutside(false);
                }
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (debugEnabled) Log.d(TAG, "onCreateOptionsMenu " + dialogId);
        return false;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {

        if (debugEnabled) Log.d(TAG, "onCreatePanelMenu " + dialogId + "(" + featureId + ")");
        return false;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (TetheringDefines.isRuleOne()){
            if (debugEnabled) Log.d(TAG, "onDestroy " + dialogId);
            // Removing drops the managed dialog entry for this id; an exception for one already
            // gone is only logged.
            if (dialogId != 0) {
                try {removeDialog(dialogId);}
                catch (Exception e) {
                    Log.d(TAG, "Dialog6 " + dialogId + " already removed : " + e);
                }
                dialogId = 0;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (TetheringDefines.isRuleOne()){
            int orgId = dialogId;
            // A rejected intent (null or relaunched from recents) leaves the current dialog in
            // place.
            if (applyIntent(intent)) {
                if (debugEnabled) Log.d(TAG, "onNewIntent " + orgId + " -> " + dialogId + ", on=" + resumed);
                if (orgId != 0) {
                    // The old dialog is dismissed before the new one is shown and removed only
                    // afterwards, so the two are never on screen together.
                    try {dismissDialog(orgId);}
                    catch (Exception e) {
                        Log.d(TAG, "Dialog " + orgId + " has removed : " + e);
                    }
                }
                // While paused nothing is shown here; onResume shows the new dialogId later,
                // except that id 0 finishes at once.
                if (resumed) {
                    showDialog(dialogId, null);
                }
                else if (dialogId == 0) {
                    finish();
                }
                if (orgId != 0) {
                    try {removeDialog(orgId);}
                    catch (Exception e) {
                        Log.d(TAG, "Dialog " + orgId + " has removed : " + e);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {

        if (debugEnabled) Log.d(TAG, "onPause " + dialogId);
        super.onPause();
        if (TetheringDefines.isRuleOne()) {
            resumed = false;
        }
    }

    @Override
    protected void onResume() {

        if (debugEnabled) Log.d(TAG, "onResume " + dialogId);
        super.onResume();
        if (TetheringDefines.isRuleOne()) {
            // Shows the current dialogId every time the activity comes back; an already managed
            // dialog is reshown, and an unknown id finishes via onCreateDialog.
            resumed = true;
            showDialog(dialogId, null);
        }
    }

    @Override
    protected void onStop() {

        // Screen and lock state default to false, so if reading them throws, the check below is
        // skipped.
        boolean isScreenOn = false, isLocked = false;
        try {
            Display dp = getWindowManager().getDefaultDisplay();
            int dpState = dp.getState();
            isScreenOn = (dpState != Display.STATE_OFF && dpState != Display.STATE_UNKNOWN);
            KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            isLocked = km.inKeyguardRestrictedInputMode();
        }
        catch (Exception e) {Log.d(TAG, "Get device screen state exception", e);}
        if (debugEnabled) Log.d(TAG, "onStop " + dialogId + "," + cancelled
                + ", isScreenOn=" + isScreenOn + ", isLocked=" + isLocked);
        super.onStop();
        // Only the progress dialog (id 1), left by the user with the screen on and unlocked and
        // not already cancelled, is reported with a null result for id 1 before finishing. Stops
        // caused by the screen turning off or the lock screen keep the activity open.
        if (dialogId == 1 &&
                !cancelled && isScreenOn && !isLocked) {
            Log.d(TAG, "User leave when progressing, cancel premission check.");
            cancelled = false;
            sendDialogResult(1, null);
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (debugEnabled) Log.d(TAG, "onWindowFocusChanged " + dialogId + "(" + hasFocus + ")");
        super.onWindowFocusChanged(hasFocus);
    }
}
