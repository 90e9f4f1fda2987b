/*
 * Closes the owning HtcSprintUI activity whenever this click listener fires, whichever button or
 * dialog triggered it.
 */
package com.htc.tetheringguard.Sprint;

import android.content.DialogInterface;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

/**
 * Handles a cancelled HtcSprintUI dialog. When isRuleTwo or isRuleUnsupportedA holds, it marks the
 * activity cancelled, reports a null result for its current dialog id and finishes it; otherwise
 * it does nothing.
 */
class CancelDialogListener implements DialogInterface.OnCancelListener {

  final HtcSprintUI activity;

  CancelDialogListener(HtcSprintUI activity) {
    this.activity = activity;
  }

  public final void onCancel(DialogInterface dialoginterface) {
    if (TetheringDefines.isRuleTwo() || TetheringDefines.isRuleUnsupportedA()) {
      Log.d("ThrGudUi", "CancelDialog " + activity.dialogId);
      activity.cancelled = true;
      activity.sendDialogResult(activity.dialogId, null);
      activity.finish();
    }
  }
}
