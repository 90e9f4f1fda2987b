/*
 * A dialog click handler that hands the user to another installed app and then closes HtcSprintUI.
 */
package com.htc.tetheringguard.Sprint;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

/**
 * The OK click of the DUN failure dialogs when the carrier's account app (com.sprint.dsa) is
 * installed: it opens that app, where the plan can be changed, and ends the activity.
 */
class DssOkClickListener implements DialogInterface.OnClickListener {

  final HtcSprintUI activity;

  DssOkClickListener(HtcSprintUI activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialoginterface, int i) {
    Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.sprint.dsa");
    if (intent != null) {
      // NEW_TASK puts the other app in its own task, since this activity finishes right after.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
    } else {
      Log.d("ThrGudUi", "No launcher for com.sprint.dsa");
    }
    // Reached on both branches, so a missing launcher still closes the activity.
    activity.finish();
  }
}
