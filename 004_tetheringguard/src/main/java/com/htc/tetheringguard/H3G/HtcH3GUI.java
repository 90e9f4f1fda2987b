/*
 * Shows a tethering confirmation dialog with OK and Cancel, chosen by the "id" extra, and sends
 * answers to mService. The flow matches HtcGenericUI: applyIntent reads the id, onResume shows it,
 * onNewIntent swaps dialogs, and onDestroy removes the dialog. Every step past the base-class
 * setup is gated on TetheringDefines.isRuleSeven(). When that returns false, no intent is read, no
 * dialog is built and no answer is sent. Ids 1 and 2 pick the home or roaming message, and any
 * other id finishes the activity.
 */
package com.htc.tetheringguard.H3G;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;

import com.htc.tetheringguard.DialogFactory;
import com.htc.tetheringguard.Generic.HtcBaseActivity;
import com.htc.tetheringguard.R;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

public class HtcH3GUI extends HtcBaseActivity {
    private static final boolean DEBUG = TetheringDefines.debugEnabled;

    static final String TAG = "ThrGudUi";

    private boolean resumed;

    int dialogId;
    private String[] dialogArgs;

    /**
     * Without rule seven nothing is sent and the activity is not finished here. Otherwise the
     * answer goes out as a one-element array such as {"true"}, {"false"} or {null}.
     */
    final void sendDialogResult(int id, Boolean ok) {
        if (!TetheringDefines.isRuleSeven()) {
            return;
        }
        String[] result = new String[] {(ok != null) ? ok.toString() : null};

        Context ctx = this.getApplicationContext();
        Intent svr = new Intent();
        svr.setClass(ctx, mService.class);
        svr.putExtra("pId",
                android.os.Process.myPid());
        svr.putExtra("dlgId", id);
        svr.putExtra("response", result);

        if (ctx.startService(svr) == null) {
            Log.d(TAG, "Fail to send dialog " + id + " result back - " + ok);
            this.finish();
        }
    }

    private boolean applyIntent(Intent in) {
        boolean good = true;
        if (!TetheringDefines.isRuleSeven()) {
            // Reports success without reading the intent, so dialogId keeps whatever value it had.
            return true;
        }
        if (in == null) {
            good = false;
            Log.d(TAG, "Unable to create/change dialog, org=" + dialogId);
        } else {
            // A relaunch from recents would replay an old request, so it is refused and the shown
            // dialog keeps its id.
            if ((in.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                good = false;
                Log.d(TAG, "Launched from history: " + in.getIntExtra("id", -1));
            } else {
                dialogId = in.getIntExtra("id", -1);
                dialogArgs = in.getStringArrayExtra("obj");
                Log.d(TAG, "ChangeDialog " + dialogId);
            }
        }
        return good;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(DEBUG) Log.d(TAG, "dispatchTouchEvent " + dialogId + "(" + ev + ")");
        // swallow every touch event
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(DEBUG) Log.d(TAG, "onConfigChange " + dialogId);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips the intent and the finish checks below, so dialogId stays at its
        // default of 0.
        if (!TetheringDefines.isRuleSeven()) {
            return;
        }
        if(DEBUG) Log.d(TAG, "onCreate, Sense - " + TetheringDefines.getSenseVersionString() + ".");

        dialogId = 0;
        // A refused intent leaves dialogId at 0, and both branches then finish.
        if (! applyIntent(getIntent())) {
            // nothing left
            finish();
        } else if (dialogId == 0) {
            // nothing left
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dia = null;
        if (!TetheringDefines.isRuleSeven()) {
            return dia;
        }
        Log.d(TAG, "CreateDialog " + id + "(" + dialogId + ")");
        switch (id) {
        case 1: // home tethering confirmation
        case 2: // roaming tethering confirmation
            // Example: id 2 selects the roaming message and id 1 the home message; both use the
            // same title and buttons.
            int message = (id == 2)
                ? R.string.h3g_roaming_tethering_confirm_msg
                : R.string.h3g_home_tethering_confirm_msg;
        dia = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
        .a(R.string.kddi_tethering_title)
        .b(message)
        .a(android.R.string.ok, new PositiveClickListener(this))
        .b(android.R.string.cancel, new NegativeClickListener(this))
        .a();
        // OK and Cancel have their own listeners; the back key goes through DialogCancelListener.
        dia.setCancelable(true);
        dia.setOnCancelListener(new DialogCancelListener(this));
        break;
        default:
            this.finish();
            break;
        }

        if (dia != null) {
            // A touch outside the dialog does not cancel it.
            dia.setCanceledOnTouchOutside(false);
        }

        return dia;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(DEBUG) Log.d(TAG, "onCreateOptionsMenu " + dialogId);
        return false;
    }

    @Override
    public boolean onCreatePanelMenu(int featureid,  Menu menu) {
        if(DEBUG) Log.d(TAG, "onCreatePanelMenu " + dialogId + "(" + featureid + ")");
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The gate comes after super.onDestroy, so the base class always finishes its teardown.
        if (!TetheringDefines.isRuleSeven()) {
            return;
        }
        if(DEBUG) Log.d(TAG, "onDestroy " + dialogId);
        if (dialogId != 0) {
            try {
                // Clears the cached dialog instance; a failure is only logged, and dialogId is
                // reset to 0 either way.
                removeDialog(dialogId);
            } catch (Exception e) {
                Log.d(TAG, "Dialog " + dialogId + " already removed : " + e);
            }

            dialogId = 0;
        }
    }

    @Override
    protected void onNewIntent(Intent new_intent) {
        if (!TetheringDefines.isRuleSeven()) {
            return;
        }
        // Kept because applyIntent overwrites dialogId.
        int original = this.dialogId;
        if (! applyIntent(new_intent)) return;

        if(DEBUG) {
            Log.d(TAG, "onNewIntent " + original + " -> " + this.dialogId
                    + ", on=" + resumed );
        }
        // The old dialog is dismissed, the new one is shown at once only while resumed (otherwise
        // onResume shows it), and the old instance is removed last.
        if (original != 0) {
            try {
                this.dismissDialog(original);
            } catch (Exception e) {
                Log.d(TAG, "Dialog " + original + " has removed : " + e);
            }
        }

        if (resumed) {
            // replace with new dialog only if we'are on top
            this.showDialog(dialogId, null);
        } else if (dialogId == 0) {
            // Not on top and no new dialog, so no later resume would show anything.
            finish();
        }

        if (original != 0) {
            try {
                this.removeDialog(original);
            } catch (Exception e) {
                Log.d(TAG, "Dialog " + original + " has removed : " + e);
            }
        }
    }

    @Override
    protected void onPause() {
        if(DEBUG) Log.d(TAG, "onPause " + dialogId);
        super.onPause();
        // resumed changes only under rule seven, so without it the flag stays false.
        if (TetheringDefines.isRuleSeven()) {
            this.resumed = false;
        }
    }

    @Override
    protected void onResume() {
        if(DEBUG) Log.d(TAG, "onResume " + dialogId);
        super.onResume();
        if (TetheringDefines.isRuleSeven()) {
            this.resumed = true;
            // Shown on every resume; an unknown id such as -1 reaches the default branch and
            // finishes.
            this.showDialog(dialogId, null);
        }
    }

    @Override
    protected void onStop() {
        if(DEBUG) Log.d(TAG, "onStop " + dialogId + "," + cancelled);
        // Leaving the screen sends no answer here, unlike the progress dialog in HtcGenericUI.
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(DEBUG) Log.d(TAG, "onWindowFocusChanged " + dialogId + "(" + hasFocus + ")");
        super.onWindowFocusChanged(hasFocus);
    }
}
