package com.htc.socialnetwork.facebook;

import android.content.DialogInterface;

class FacebookProfileActivity$7 implements DialogInterface.OnClickListener {
    final FacebookProfileActivity activity;

    FacebookProfileActivity$7(FacebookProfileActivity facebookprofileactivity) {
        activity = facebookprofileactivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Item 0 opens the camera and item 1 the gallery picker; any other index is ignored.
        switch (which) {
            case 0:
                activity.startcamera();
                break;

            case 1:
                activity.startgallerypicker();
                break;

        }
    }
}
