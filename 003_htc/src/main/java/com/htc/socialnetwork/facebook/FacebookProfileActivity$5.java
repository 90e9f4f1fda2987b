package com.htc.socialnetwork.facebook;

import android.content.DialogInterface;
import android.widget.EditText;

class FacebookProfileActivity$5 implements DialogInterface.OnClickListener {
    final FacebookProfileActivity activity;
    final EditText newMsg;

    FacebookProfileActivity$5(FacebookProfileActivity facebookprofileactivity, EditText edittext) {
        activity = facebookprofileactivity;
        newMsg = edittext;
    }

    /**
     * Reads the field text at click time and passes it to becomeFriend; the button index is
     * ignored.
     */
    public void onClick(DialogInterface dialog, int which) {
        activity.becomeFriend(newMsg.getText().toString());
    }
}
