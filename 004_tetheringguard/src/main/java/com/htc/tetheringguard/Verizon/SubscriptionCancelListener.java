/*
 * Click handler paired with the subscription dialog's cancel label: always reports false under id
 * 6, whichever of 6 or 7 is shown, then finishes.
 */
package com.htc.tetheringguard.Verizon;

import android.content.DialogInterface;

class SubscriptionCancelListener implements DialogInterface.OnClickListener {
    final HtcVerizonUI owner;

    SubscriptionCancelListener(HtcVerizonUI owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dif, int id) {
        owner.sendDialogResult(6, Boolean.FALSE);
        owner.finish();
    }

}
