/*
 * Closes the owning HtcSprintUI activity whenever this click listener fires, whichever button or
 * dialog triggered it.
 */
package com.htc.tetheringguard.Sprint;

import android.content.DialogInterface;

class ErrorOkFinishListener implements DialogInterface.OnClickListener {

  final HtcSprintUI activity;

  ErrorOkFinishListener(HtcSprintUI activity) {
    this.activity = activity;
  }

  public final void onClick(DialogInterface dialoginterface, int i) {
    activity.finish();
  }
}
