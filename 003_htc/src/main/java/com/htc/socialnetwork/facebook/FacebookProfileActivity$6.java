package com.htc.socialnetwork.facebook;

import android.content.DialogInterface;

class FacebookProfileActivity$6 implements DialogInterface.OnClickListener {
    final FacebookProfileActivity activity;

    FacebookProfileActivity$6(FacebookProfileActivity facebookprofileactivity) {
        activity = facebookprofileactivity;
    }

    /**
     * Takes no action; the click only lets the dialog close.
     */
    public void onClick(DialogInterface dialog, int which) {
    }
}
