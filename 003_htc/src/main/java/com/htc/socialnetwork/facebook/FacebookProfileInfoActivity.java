/*
 * Shows the information tab of a Facebook profile. On create it sets the title and frames the
 * profile picture, then showFacebooks resets the picture to the shared round default avatar and
 * empties the info list before a load is requested through the parent's handler, and records
 * TAB_PROFILE_INFO in mTab.
 */
package com.htc.socialnetwork.facebook;

import android.os.Bundle;
import android.widget.ImageView;

import com.google.android.collect.Lists;
import com.htc.socialnetwork.facebook.ui.FacebookCommonAdapter;

import java.util.List;

public class FacebookProfileInfoActivity extends FacebookProfileActivity {
    static final String TAG = FacebookProfileInfoActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.title_information);

        mProfileImage = (ImageView) findViewById(R.id.user_image);
        mProfileImage.setBackgroundResource(R.drawable.photo_frame_friendstream);
        // Applied after the background so that any padding the frame drawable brings is cleared.
        mProfileImage.setPadding(0, 0, 0, 0);

        showFacebooks();
    }

    @Override
    protected void showFacebooks() {
        super.showFacebooks();
        mProfileImage.setImageBitmap(FacebookCommonAdapter.sRoundDefaultAvatar);
        if (mProfileInfoAdapter != null) {
            List<CharSequence> infoList = Lists.newArrayList();
            mProfileInfoAdapter.updateList(infoList);
        }
        // Without network, only DIALOG_NONETWORK is shown. MSG_LOAD is sent only when a
        // network is available.
        if (!FacebookUtils.isNetworkAvailable(getApplicationContext())) {
            showDialog(DIALOG_NONETWORK);
        } else {
            mUiHandler.sendEmptyMessage(MSG_LOAD);
        }
        mTab = TAB_PROFILE_INFO;
    }
}
