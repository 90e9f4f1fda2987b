/*
 * When TetheringDefines.isRuleOne() holds, flags the HtcVerizonUI as cancelled, sends it a null
 * result and finishes it; otherwise cancelling does nothing here.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;
import android.util.Log;

import com.htc.tetheringguard.TetheringDefines;

class CancelDialogListener implements DialogInterface.OnCancelListener
{
    final HtcVerizonUI ui;
    CancelDialogListener(HtcVerizonUI ui) {this.ui = ui;}

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (TetheringDefines.isRuleOne()) {
            Log.d("ThrGudUi","CancelDialog "+ui.dialogId);
            ui.cancelled = true;

            // Dialog 7 reports under code 6, the code the accept button also uses, while any other
            // dialog reports under its own id.
            switch (ui.dialogId) {
            case 7:
                ui.sendDialogResult(6,
                                    null);
                ui.finish();
                break;

            default:
                ui.sendDialogResult(ui.dialogId, null);
                ui.finish();
                break;
            }
        }
    }
}
