/*
 * Dialog button handler that reports result code 6 with Boolean.TRUE to the owning HtcVerizonUI
 * and then finishes it.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class AcceptClickListener implements DialogInterface.OnClickListener
{
    final HtcVerizonUI ui;
    AcceptClickListener(HtcVerizonUI ui) {this.ui = ui;}

    @Override
    public void onClick(DialogInterface dialog,int which)
    {
        ui.sendDialogResult(6,
                            Boolean.TRUE);
        ui.finish();
    }
}
