package com.htc.tetheringguard.Sprint;

import android.content.DialogInterface;
import android.util.Log;

import com.htc.tetheringguard.FeatureConfig;

class CancelDialogListener implements DialogInterface.OnCancelListener {

  final HtcSprintUI activity;

  CancelDialogListener(HtcSprintUI activity) {
    this.activity = activity;
  }

  public final void onCancel(DialogInterface dialoginterface) {
    // Outside the Sprint modes a cancel does nothing. Inside them, cancelled is set and a null
    // result is sent before finishing.
    if (FeatureConfig.isSprintMode() || FeatureConfig.isSprintAltMode()) {
      Log.d("ThrGudUi", "CancelDialog " + activity.dialogId);
      activity.cancelled = true;
      activity.sendDialogResult(activity.dialogId, ((Boolean) (null)));
      activity.finish();
    }
  }
}
