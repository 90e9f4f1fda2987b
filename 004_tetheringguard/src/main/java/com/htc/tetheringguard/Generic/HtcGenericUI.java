/*
 * Hosts one managed dialog chosen by the "id" extra and reports the user's answer back to
 * mService. applyIntent reads the id in onCreate or onNewIntent, onResume shows it with
 * showDialog, and onCreateDialog builds it. Only id 1, a cancelable progress dialog, is handled;
 * any other id finishes the activity. Answers leave through sendDialogResult as a started-service
 * intent. dialogId, resumed and the inherited cancelled flag link the lifecycle callbacks, and a
 * dialogId of 0 means there is nothing to show or remove.
 */
package com.htc.tetheringguard.Generic;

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

import com.htc.tetheringguard.DialogFactory;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.mService;

public class HtcGenericUI extends HtcBaseActivity {
    private static final boolean DEBUG = TetheringDefines.debugEnabled;

    static final String TAG = "ThrGudGenUi";

    private boolean resumed;

    int dialogId;
    private String[] dialogArgs;

    /**
     * The answer is always sent as a one-element array: ok=TRUE gives {"true"}, FALSE gives
     * {"false"}, and null (cancel or leaving) gives {null}. startService returns null when the
     * service cannot be found, and then the activity finishes because the answer has no receiver.
     */
    final void sendDialogResult(int id, Boolean ok) {
        String[] result = new String[] {(ok != null) ? ok.toString() : null};

        Context ctx = this.getApplicationContext();
        Intent svr = new Intent();
        svr.setClass(ctx, mService.class);
        svr.putExtra("pId",
                android.os.Process.myPid());
        svr.putExtra("dlgId", id);
        svr.putExtra("response", result);

        ComponentName cn = ctx.startService(svr);
        if (cn == null) {
            Log.d(TAG, "Fail to send dialog " + id + " result back - " + ok);
            this.finish();
        }
    }

    /**
     * Returns false for a null intent or one relaunched from recents; the relaunch case leaves
     * dialogId as it is. A missing "id" gives -1, which passes onCreate, and onCreateDialog's
     * default branch then finishes.
     */
    private boolean applyIntent(Intent in) {
        boolean good = true;
        if (in == null) {
            good = false;
            Log.d(TAG, "Unable to create/change dialog, org=" + dialogId);
        } else {
            // A relaunch from history would replay an old request, so it is refused and the shown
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
        // Returning true without calling super keeps touches on the activity's own window away
        // from its views; the dialog has its own window and gets its touches separately.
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
        if(DEBUG) Log.d(TAG, "onCreate, Sense - " + TetheringDefines.getSenseVersionString() + ".");

        // Starting from 0 means that an intent applyIntent refuses leaves 0, which the check below
        // finishes on and onDestroy skips.
        dialogId = 0;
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
        // Reached through showDialog from onResume or onNewIntent, and only when no instance for
        // this id is cached.
        Log.d(TAG, "CreateDialog " + id + "(" + dialogId + ")");
        Dialog dia = null;
        switch (id) {
        case 1: // asynchronous permission check in progress
            dia = DialogFactory.createProgressDialog(this);
            // Cancelable so that the back key runs GenericCancelListener, which sends a null
            // answer before finishing.
            dia.setCancelable(true);
            dia.setOnCancelListener(new GenericCancelListener(this));
            break;

        default:
            this.finish();
            break;
        }

        if (dia != null) {
            // A touch outside the dialog does not cancel it, so back is the only cancel path.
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
        if(DEBUG) Log.d(TAG, "onDestroy " + dialogId);
        if (dialogId != 0) {
            try {
                // Dropping the managed dialog for this id clears its cached instance; a failure is
                // only logged, and dialogId goes back to 0 either way.
                removeDialog(dialogId);
            } catch (Exception e) {
                Log.d(TAG, "Dialog " + dialogId + " already removed : " + e);
            }

            dialogId = 0;
        }
    }

    @Override
    protected void onNewIntent(Intent new_intent) {
        // The old id is kept because applyIntent overwrites dialogId.
        int original = this.dialogId;
        if (! applyIntent(new_intent)) return;

        if(DEBUG) {
            Log.d(TAG, "onNewIntent " + original + " -> " + this.dialogId
                    + ", on=" + resumed );
        }
        // The old dialog is dismissed first, the new one is shown only while resumed (otherwise
        // onResume shows it later), and the old instance is removed last.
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
            // Not on top and nothing new to show, so no later onResume would show anything.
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
        // onNewIntent reads this to decide whether to show the new dialog now or leave it to
        // onResume.
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        if(DEBUG) Log.d(TAG, "onResume " + dialogId);
        super.onResume();
        this.resumed = true;
        // Runs on every resume; an id of -1 reaches onCreateDialog's default branch, which
        // finishes.
        this.showDialog(dialogId, null);
    }

    @Override
    protected void onStop() {
        boolean isScreenOn = false;
        boolean isKeyguardRestrictedInputMode = false;
        try {
            // The screen counts as on unless the display state is STATE_UNKNOWN or STATE_OFF. If
            // an exception is thrown, both flags stay false and the cancel below is skipped.
            int state = getWindowManager().getDefaultDisplay().getState();
            isScreenOn = (state != Display.STATE_UNKNOWN && state != Display.STATE_OFF);
            KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            isKeyguardRestrictedInputMode = km.inKeyguardRestrictedInputMode();
        } catch (Exception e) {
            Log.d(TAG, "Get device screen state exception",e);
        }
        if(DEBUG) Log.d(TAG, "onStop " + dialogId + "," + cancelled + ", isScreenOn="+isScreenOn + ", isLocked="+isKeyguardRestrictedInputMode);
        super.onStop();

        // cancelled is set by the cancel listener, which has already sent its result, so this
        // skips a second one.
        if (dialogId == 1 &&
                !cancelled && isScreenOn && !isKeyguardRestrictedInputMode ) {
            // Example: pressing Home during the check (screen on, no keyguard) sends a null answer
            // and finishes. Turning the screen off or locking the device leaves the check running.
            Log.d(TAG, "User leave when progressing, cancel premission check.");
            cancelled = false;
            // A null answer is sent, the same one the cancel listener sends.
            sendDialogResult(1, null);
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(DEBUG) Log.d(TAG, "onWindowFocusChanged " + dialogId + "(" + hasFocus + ")");
        super.onWindowFocusChanged(hasFocus);
    }
}
