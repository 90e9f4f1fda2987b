/*
 * Shows one of four numbered dialogs, chosen by the launching intent's "id" extra. It reports the
 * user's answer by starting mService with the process id, the dialog id and a one-element response
 * array. Most steps act only when TetheringDefines.isRuleFour() holds. onCreate reads the intent,
 * onResume shows the current dialog, onNewIntent swaps in a new one, and onStop reports a null
 * answer if the progress dialog is left; dialogId, the resumed flag and the inherited cancelled
 * flag carry state between these calls.
 */
package com.htc.tetheringguard.TMO;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;

import com.htc.lib1.cc.app.m;
import com.htc.tetheringguard.DialogFactory;
import com.htc.tetheringguard.TetheringDefines;
import com.htc.tetheringguard.Generic.HtcBaseActivity;
import com.htc.tetheringguard.R;
import com.htc.tetheringguard.mService;

public class HtcTmoUI extends HtcBaseActivity {

  /**
   * Id of the dialog being shown; 0 means none, the value onCreate starts from and onDestroy
   * resets to.
   */
  int dialogId;
  private String[] dialogExtras;
  /**
   * True between onResume and onPause; tells onNewIntent whether it may show the new dialog at
   * once.
   */
  private boolean resumed;
  private static final boolean debugEnabled = TetheringDefines.debugEnabled;

  /**
   * The answer travels as one string, "true", "false" or null, so sendDialogResult(3,
   * Boolean.TRUE) sends dlgId 3 with response ["true"]. A null return from startService means no
   * service took the intent, so the activity finishes instead of waiting.
   */
  final void sendDialogResult(int i, Boolean flag) {
    if (TetheringDefines.isRuleFour()) {
      Context ctx = getApplicationContext();
      Intent intent = new Intent();
      String[] result = new String[1];
      result[0] = ((flag != null) ? flag.toString() : null);
      intent.setClass(ctx, mService.class);
      intent.putExtra("pId", android.os.Process.myPid());
      intent.putExtra("dlgId", i);
      intent.putExtra("response", result);
      if (ctx.startService(intent) == null) {
        Log.d("ThrGudUi", "Fail to send dialog " + i + " result back - " + flag);
        finish();
      }
    }
  }

  /**
   * Returns false for a null intent or one relaunched from history, leaving dialogId and
   * dialogExtras unchanged; otherwise copies both from the intent. Without rule four it returns
   * true and changes nothing.
   */
  private boolean applyDialogIntent(Intent intent) {
    if (TetheringDefines.isRuleFour()) {
      if (intent == null) {
        Log.d("ThrGudUi", "Unable to create/change dialog, org=" + dialogId);
        return false;
      }
      // A relaunch from recents would replay a stale request, so it is refused and leaves dialogId
      // as it is.
      if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
        Log.d("ThrGudUi", "Launched from history: " + intent.getIntExtra("id", -1));
        return false;
      }
      // A missing "id" extra yields -1.
      dialogId = intent.getIntExtra("id", -1);
      dialogExtras = intent.getStringArrayExtra("obj");
      Log.d("ThrGudUi", "ChangeDialog " + dialogId);
    }
    return true;
  }

  /**
   * Returns true without calling super, so touches on the activity's own window are consumed and
   * never dispatched.
   */
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (debugEnabled) {
      Log.d("ThrGudUi", "dispatchTouchEvent " + dialogId + "(" + event + ")");
    }
    return true;
  }

  public void onConfigurationChanged(Configuration config) {
    if (debugEnabled) {
      Log.d("ThrGudUi", "onConfigChange " + dialogId);
    }
    super.onConfigurationChanged(config);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (TetheringDefines.isRuleFour()) {
      if (debugEnabled) {
        Log.d("ThrGudUi", "onCreate, Sense - " + TetheringDefines.getSenseVersionString() + ".");
      }
      // Reset first, so an intent whose id is 0 finishes here. A missing id gives -1, which passes
      // this test; onCreateDialog's default case then finishes the activity when onResume asks for
      // it.
      dialogId = 0;
      boolean applyOk = applyDialogIntent(getIntent());
      if (applyOk == true && dialogId != 0) {
        ///OK
      } else {
        finish();
      }
    }
  }

  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog dialog = null;
    if (TetheringDefines.isRuleFour()) {
      Log.d("ThrGudUi", "CreateDialog " + id + "(" + dialogId + ")");
      switch (id) {
      case 1:
        dialog = DialogFactory.createProgressDialog(this);
        // The processing text is set only when the factory returns an m, which guards the cast.
        if (dialog instanceof m) {
          ((m) dialog).a(getText(R.string.tmo_processing_msg));
        }
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogCancelListener(this));
        break;
      case 2:
        dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
            .a(R.string.error)
            .b(R.string.tmo_no_sim_msg)
            .a(android.R.string.ok, new CloseClickListener(this))
            .a();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogCancelListener(this));
        break;
      case 3:
        dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
            .a(R.string.tmo_tethering_soc_title)
            .b(TetheringDefines.isSkuEightyOne() ? R.string.metropcs_tethering_soc_msg : R.string.tmo_tethering_soc_msg)
            .a(R.string.tmo_btn_upgrade, new UpsellClickListener(this))
            .b(R.string.tmo_btn_later, new CloseClickListener(this))
            .a();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogCancelListener(this));
        break;
      case 4:
        dialog = DialogFactory.createAlertBuilder(this, android.R.drawable.ic_dialog_alert)
            .a(R.string.error)
            .b(R.string.generic_tethering_fail)
            .a(android.R.string.ok, new CloseClickListener(this))
            .a();
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogCancelListener(this));
        break;
      default:
        finish();
        break;
      }
      // Outside touches never cancel; the back key still does, since each dialog is cancellable.
      if (dialog != null) {
        dialog.setCanceledOnTouchOutside(false);
      }
    }
    return dialog;
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    if (debugEnabled) {
      Log.d("ThrGudUi", "onCreateOptionsMenu " + dialogId);
    }
    return false;
  }

  /**
   * Returns false for every feature id, so no panel menu is shown.
   */
  public boolean onCreatePanelMenu(int featureId, Menu menu) {
    if (debugEnabled) {
      Log.d("ThrGudUi", "onCreatePanelMenu " + dialogId + "(" + featureId + ")");
    }
    return false;
  }

  protected void onDestroy() {
    super.onDestroy();
    if (TetheringDefines.isRuleFour()) {
      if (debugEnabled) {
        Log.d("ThrGudUi", "onDestroy " + dialogId);
      }
      // Drops the cached dialog for the current id, logging and ignoring any failure, then returns
      // dialogId to 0.
      if (dialogId != 0) {
        try {
          removeDialog(dialogId);
        } catch (Exception e) {
          Log.d("ThrGudUi", "Dialog " + dialogId + " already removed : " + e);
        }
        dialogId = 0;
      }
    }
  }

  protected void onNewIntent(Intent intent) {
    if (TetheringDefines.isRuleFour()) {
      // The old id is kept so its dialog is dismissed before the new one shows and removed from
      // the cache afterwards.
      int oldId = dialogId;
      boolean applyOk = applyDialogIntent(intent);
      if (applyOk == true) {
        if (debugEnabled) {
          Log.d("ThrGudUi", "onNewIntent " + oldId + " -> " + dialogId + ", on=" + resumed);
        }
        if (oldId != 0) {
          try {
            dismissDialog(oldId);
          } catch (Exception e) {
            Log.d("ThrGudUi", "Dialog " + oldId + " has removed : " + e);
          }
        }
        // While paused, the new dialog is left for onResume to show; a 0 id while paused finishes
        // instead.
        if (resumed) {
          showDialog(dialogId, null);
        } else if (dialogId == 0) {
          finish();
        }
        if (oldId != 0) {
          try {
            removeDialog(oldId);
          } catch (Exception e) {
            Log.d("ThrGudUi", "Dialog " + oldId + " has removed : " + e);
          }
        }
      }
    }
  }
    protected void onPause() {
      if (debugEnabled) {
        Log.d("ThrGudUi", "onPause " + dialogId);
      }
        super.onPause();
        if (TetheringDefines.isRuleFour()) {
          // Clearing resumed makes later onNewIntent calls leave showing to onResume.
          resumed = false;
        }
    }

    protected void onResume() {
      if (debugEnabled) {
        Log.d("ThrGudUi", "onResume " + dialogId);
      }
        super.onResume();
        if (TetheringDefines.isRuleFour()) {
            resumed = true;
            // Shows dialogId on every resume; showDialog reuses a dialog already created by
            // onCreateDialog for that id.
            showDialog(dialogId, null);
        }
    }

  protected void onStop() {
    // Both start false, so if reading the display or keyguard throws, the progress cancel below is
    // skipped.
    boolean isScreenOn = false;
    boolean isLocked = false;
    try {
      int state = getWindowManager().getDefaultDisplay().getState();
      // STATE_UNKNOWN and STATE_OFF count as screen off; every other state, dozing included,
      // counts as on.
      if (state == Display.STATE_UNKNOWN || state == Display.STATE_OFF) {
        isScreenOn = false;
      } else {
        isScreenOn = true;
      }
      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      isLocked = keyguardManager.inKeyguardRestrictedInputMode();
    } catch (Exception e) {
      Log.d("ThrGudUi", "Get device screen state exception", e);
    }
    if (debugEnabled) {
      Log.d("ThrGudUi", "onStop " + dialogId + "," + cancelled + ", isScreenOn=" + isScreenOn + ", isLocked=" + isLocked);
    }
    super.onStop();
    // The user counts as leaving only when the progress dialog (id 1) is up, not already
    // cancelled, and the screen is on and unlocked. A stop caused by the screen turning off or by
    // locking keeps the request alive. Leaving sends a null answer for dialog 1 and finishes.
    if (dialogId == 1 && !cancelled && isScreenOn && !isLocked) {
      Log.d("ThrGudUi", "User leave when progressing, cancel premission check.");
      cancelled = false;
      sendDialogResult(1, null);
      finish();
    }
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    if (debugEnabled) {
      Log.d("ThrGudUi", "onWindowFocusChanged " + dialogId + "(" + hasFocus + ")");
    }
    super.onWindowFocusChanged(hasFocus);
  }
}
