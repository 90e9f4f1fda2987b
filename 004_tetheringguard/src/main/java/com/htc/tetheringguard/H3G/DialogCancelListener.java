/*
 * A cancel listener for HtcH3GUI's dialogs that, under rule seven, marks the activity cancelled,
 * reports a null result for its current dialogId and finishes it.
 */
package com.htc.tetheringguard.H3G;

import android.content.DialogInterface;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

class DialogCancelListener implements DialogInterface.OnCancelListener {
   
   final HtcH3GUI gui;
   
   DialogCancelListener(HtcH3GUI gui)
   {
      this.gui = gui;
   }
   
   @Override
   public void onCancel(DialogInterface dialog)
   {
      // Outside rule seven, a cancel is neither reported nor closes the activity.
      if (TetheringDefines.isRuleSeven())
      {
         Log.d("ThrGudUi", "CancelDialog " + gui.dialogId);
         gui.cancelled = true;
         // Null rather than FALSE, so a cancel stays distinguishable from pressing the negative
         // button.
         gui.sendDialogResult(gui.dialogId, null);
         // Finishing comes last, after the result for the dialog has been sent.
         gui.finish();
      }
   }
}
