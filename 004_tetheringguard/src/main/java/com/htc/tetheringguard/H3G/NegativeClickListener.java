/*
 * Dialog button handler that reports FALSE for the owning HtcH3GUI's dialogId through its
 * sendDialogResult, then finishes that HtcH3GUI.
 */
package com.htc.tetheringguard.H3G;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
   
   final HtcH3GUI gui;
   
   NegativeClickListener(HtcH3GUI gui)
   {
      this.gui = gui;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      gui.sendDialogResult(gui.dialogId, Boolean.FALSE);
      gui.finish();
   }
}
