/*
 * Swaps the subscription dialog between id 7 (box checked) and id 6 (unchecked) by setting the
 * owner's dialogId and showing that dialog.
 */
package com.htc.tetheringguard.Verizon;

import android.widget.CompoundButton;

class ConfirmCheckListener implements CompoundButton.OnCheckedChangeListener {
    final HtcVerizonUI owner;

    ConfirmCheckListener(HtcVerizonUI owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton btView, boolean isChk) {
        owner.dialogId = (isChk) ? 7
            : 6;
        owner.showDialog(owner.dialogId, null);
    }
}
