/*
 * Hosts the Facebook profile screen as tabs: an information tab, added only for profiles of type
 * "user", and a wall tab that is always added. The user name, id, icon and profile type come from
 * the launching intent and must be read before the tabs are built, since the tab choice depends on
 * the profile type. On the first resume without network it shows the no-network dialog, on a later
 * resume without network it finishes, and cancelling its dialogs also finishes it.
 */
package com.htc.socialnetwork.facebook;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

public class FacebookProfileTab extends TabSwitchActivity implements
        Constants, DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {

    static final String LOG_TAG = "FacebookProfileTab";
    private static final String PKG_ALBUM_AP = "com.htc.album";
    private static final String CLASS_ALBUM_AP = "com.htc.album.onlineAlbum.OnlineAlbumsActivity";
	private static final String FACEBOOK_INFO = "FacebookProfileInfo";
    private static final String FACEBOOK_PHOTOS = "FacebookProfilePhotos";
    private static final String FACEBOOK_RECENT_MESSAGE = "FacebookProfileRecent";

    private int mIndex = -1;
    private String INDEX_NAME = "object";
    private SocialNetworkClient mSoClient = null;
    private FacebookEngine mFBEngine = null;
    private SocialNetworkDataHelper mHelper = null;
    TabSwitchHost mTabHost;
    String mUserName;
    String mUserId;
    String mUserIcon;
    public String mProfileType;
    private boolean mMyProfile = false;
    /**
     * True until the first onResume has run; it separates the first resume from later ones.
     */
    private boolean mFirstIn=true;

    private static final String KEY_SERVICE_TYPE = "servicetype";

    private static final String KEY_USER_ID = "itemId";

    private static final String KEY_USER_NAME = "itemName";

    private static final String KEY_ITEM_THUMB_URL = "URL_Thumb";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(LOG_TAG, "onCreate");
        // The content view is set before the tab host is used in layoutAssignment.
        setMainLayout();

        Intent intent = getIntent();
        // On the first call mUserName is still null, so every field is set and mProfileType is
        // never null when initProfileTab calls equals on it.
        readFromIntent(intent);
        mFirstIn=true;
        layoutAssignment();
    }

	@Override
    protected void onResume() {
		super.onResume();
        // On the first resume without network, DIALOG_NONETWORK is shown. On a later resume without
        // network, the activity finishes. With network, nothing happens.
        if(!FacebookUtils.isNetworkAvailable(getApplicationContext()) || !mFirstIn){
            if(!FacebookUtils.isNetworkAvailable(getApplicationContext()) && !mFirstIn){
                finish();
            }else if(mFirstIn){
                showDialog(DIALOG_NONETWORK);
            }
        }
        // Cleared after the checks so the no-network dialog can appear only on the first resume.
        mFirstIn=false;
	}

	@Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "onNewIntent");
        // Only replaces the stored intent; the fields and tabs are not re-read or rebuilt here.
        setIntent(intent);
    }

    /**
     * Fields change when the name is missing or differs from the current mUserName. Otherwise they
     * keep their values and false is returned. A missing profile type counts as "user".
     */
    private boolean readFromIntent(Intent intent) {
        boolean updated = false;
        String name = intent.getStringExtra("com.facebook.theusername");
        String id = intent.getStringExtra("com.facebook.theuserid");
        String icon = intent.getStringExtra("com.facebook.theusericon");
        String ProfileType = intent.getStringExtra("com.facebook.theprofiletype");
        if(ProfileType==null){
        	ProfileType ="user";
        }
        // Example: with mUserName "Ann" and a new intent also named "Ann" but with a different id,
        // nothing is updated and the old id stays.
        if ((name == null) || !name.equals(mUserName)) {
            updated = true;
            setIntent(intent);
            mUserName = name;
            mUserId = id;
            mUserIcon = icon;
            mProfileType=ProfileType;
        }
        return updated;
    }

    private void setMainLayout() {
        View vw = LayoutInflater.from(this).inflate(R.layout.tab_facebook_profile, null,
                false);
        setContentView(vw);
    }

    private void layoutAssignment() {
        initProfileTab();
    }

    private void initProfileTab() {
        Intent intent;
        boolean AddInfo, AddWall;
        Resources r = getResources();
        mTabHost = getTabHost();

        // A type such as "page" gives only the wall tab; tabs appear in the order added, info
        // before wall.
        AddInfo = mProfileType.equals("user");
        AddWall = true;

        if (AddInfo) {
            intent = new Intent(this, FacebookProfileInfoActivity.class);
            mTabHost.addTab(mTabHost.newTabSpec(FACEBOOK_INFO)
                    .setIndicator(
                            r.getString(R.string.title_information),
                            r.getDrawable(R.drawable.icon_menu_profile),
                            r.getDrawable(R.drawable.icon_tab_info_selected),
                            r.getDrawable(R.drawable.icon_tab_info_pressed))
                    .setContent(intent));
        }

        if (AddWall) {
            intent = new Intent(this, FacebookProfileRecentActivity.class);
            mTabHost.addTab(mTabHost.newTabSpec(FACEBOOK_RECENT_MESSAGE)
                    .setIndicator(
                            r.getString(R.string.title_wall),
                            r.getDrawable(R.drawable.icon_indicator_replies_white),
                            r.getDrawable(R.drawable.icon_tab_wall_selected),
                            r.getDrawable(R.drawable.icon_tab_wall_pressed))
                    .setContent(intent));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Any button of a dialog that uses this listener closes the profile.
     */
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    public void showDialogAndCatchException(int dialog) {
        try {
            showDialog(dialog);
        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, " showDialog BadTokenException error", e);
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 5 gets an indeterminate, cancelable wait spinner built here, and cancelling it
        // finishes the activity.
        if (id == 5) {
            ProgressDialog ProgDlg = new ProgressDialog(this);
            ProgDlg.setMessage(getString(R.string.please_wait));
            ProgDlg.setCancelable(true);
            ProgDlg.setIndeterminate(true);
            ProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    FacebookProfileTab.this.finish();
                }
            });
            dialog = ProgDlg;
        } else {
            // Every other id is built by FacebookDialogHelper and gets this activity as its cancel
            // listener, so cancelling it finishes the activity too.
            dialog = FacebookDialogHelper.onCreateDialog(id, this);
            dialog.setOnCancelListener(this);
        }
        return dialog;
    }

    private static final int MSG_LOAD_BASIC_CONFIG_START = 1000;
    private static final int MSG_LOAD_BASIC_CONFIG_FINISH = 1001;
    private Thread mLoadBasicConfigThread = null;

}
