/*
 * Dialog button handler that reports result code 8 with Boolean.FALSE to the owning HtcVerizonUI
 * and then finishes it.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class RejectClickListener implements DialogInterface.OnClickListener
{
    final HtcVerizonUI ui;

    RejectClickListener(HtcVerizonUI ui) {this.ui = ui;}

    @Override
    public void onClick(DialogInterface dialog,int which)
    {
        ui.sendDialogResult(8,
                            Boolean.FALSE);
        ui.finish();
    }
}
