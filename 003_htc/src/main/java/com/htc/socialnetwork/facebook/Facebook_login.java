/*
 * Login activity for the "facebook" social network client. onCreate gets the client from
 * SocialNetworkFactory, turns off password storage and trims the sync provider list when a
 * companion package is not installed. The overridden getters give BaseLoginActivity the account
 * type, service name, providers and sync interval. The inner login task authenticates through the
 * shared snClient field, so it depends on onCreate having set it; if the factory throws, the
 * activity finishes instead.
 */
package com.htc.socialnetwork.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Window;

import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.account.BaseLoginActivity;
import com.htc.socialnetwork.account.LoginTasks;

public class Facebook_login extends BaseLoginActivity {

    public static final String LOG_TAG = "Facebook_login";
    public static final String FACEBOOK_ACCOUNT_TYPE ="com.htc.socialnetwork.facebook";
    /**
     * Static and mutable: onCreate may replace it with a contacts-only array, and since nothing
     * restores it, later instances in the same process keep the reduced list.
     */
    public static String[] SYNC_PROVIDERS = new String[]{ContactsContract.AUTHORITY, "com.htc.socialnetwork.facebook"};

    /**
     * The social network client used to log in
     */
    SocialNetworkClient snClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any window content is set, so it comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        try {
            snClient = SocialNetworkFactory.getSNClientByName("facebook", getApplicationContext());
            setStorePassword(false);


            // without Friend Stream installed only contacts are synced
            PackageManager pkgMgr = this.getPackageManager();
            // getPackageInfo with flags 0 serves only as an existence check; its result is
            // discarded and NameNotFoundException is the only signal used.
            try {
                pkgMgr.getPackageInfo(
                    "com.htc.friendstream", 
                    0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(LOG_TAG,"com.htc.friendstream Not Found");
                SYNC_PROVIDERS = new String[]{ContactsContract.AUTHORITY};
            }
        } catch (SocialNetworkException e) {
            e.printStackTrace();
            // No client to log in with.
            finish();
        }
    }

    @Override
    public String getAccountType() {
        return FACEBOOK_ACCOUNT_TYPE;
    }

    @Override
    public LoginTasks getLoginTask() {
        // The task is built with getServiceName(), which is "facebook", and reads snClient from
        // this activity, so it relies on onCreate having succeeded.
        return new FacebookLoginTask(this, getServiceName());
    }

    @Override
    public String getLoginUserName() {
        // Returning null supplies no preset user name.
        return null;
    }

    @Override
    public String[] getProviderNames() {
      return SYNC_PROVIDERS;
    }

    @Override
    public String getProviderName() {
      return ContactsContract.AUTHORITY;
    }

    @Override
    public String getServiceName() {
        return "facebook";
    }

    @Override
    public String getServiceTitle() {
        return this.getString(R.string.facebook);
    }

    @Override
    public long getSyncInterval() {
        return FacebookUtils.getSyncInterval(this.getApplicationContext());
    }

    @Override
    public String getLoginTextHint(){
        return this.getString(R.string.tv_facebook_email);
    }

    class FacebookLoginTask extends LoginTasks {

        private static final String LOG_TAG = "Facebook";

        public FacebookLoginTask(Context context, String name) {
            super(context, name);
        }

        /**
         * Returns the active user name when doAuth succeeds and null when it returns false;
         * SocialNetworkException from the client propagates to the caller. setActiveAccount runs
         * before getActiveUserName so the name is read from the newly activated account.
         */
        public String login(String username, String password, Bundle props)
                throws SocialNetworkException {
            String accountName = null;
            if (snClient.doAuth(username, password)) {
                snClient.getDataHelper().setActiveAccount();
                SetAccountExtras();
                accountName = snClient.getDataHelper().getActiveUserName();
            }

            return accountName;
        }

        @Override
        public boolean logout(String userId) {
            // Always returns false whatever userId is passed.
            return false;
        }
        
        private void SetAccountExtras()
        {
            Bundle account_extras = new Bundle();
            // Both flags are stored as the string "true" rather than booleans, and the bundle
            // reaches the activity through setData.
            account_extras.putString("MultipleLogin", "true");
            account_extras.putString("CanRemove", "true");
            Facebook_login.this.setData(account_extras);
        }

    }
}
