/*
 * Dialog button handler that reports TRUE for the owning HtcH3GUI's dialogId through its
 * sendDialogResult, then finishes that HtcH3GUI.
 */
package com.htc.tetheringguard.H3G;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
   
   final HtcH3GUI gui;
   
   PositiveClickListener(HtcH3GUI gui)
   {
      this.gui = gui;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      gui.sendDialogResult(gui.dialogId, Boolean.TRUE);
      gui.finish();
   }
}
