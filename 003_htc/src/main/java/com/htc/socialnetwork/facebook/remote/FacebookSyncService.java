/*
 * Hosts the Facebook account authenticator and contacts sync adapter in one bound service.
 * onCreate builds both as static objects the first time, and later instances of the service reuse
 * them. onBind hands out the binder that matches the intent's action. A sync run looks up the
 * facebook client and records the active user id through the contact writer. It then runs the data
 * helper's sync and, only if that returns normally, stamps the last friend sync time in
 * preferences.
 */
package com.htc.socialnetwork.facebook.remote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.Constants;
import com.htc.socialnetwork.facebook.FacebookAuthenticator;
import com.htc.socialnetwork.facebook.FacebookContactDbWriter;
import com.htc.socialnetwork.facebook.FacebookPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FacebookSyncService extends Service implements Constants {

    private final static String LOG_TAG = "FacebookSyncService";
    /**
     * One shared pattern for log timestamps, applied in the default time zone; for example 0 ms
     * prints as 1970-01-01 00:00:00 only where that zone is UTC.
     */
    private static final DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Static so the adapter outlives any single service instance; onCreate fills it only while it
     * is still null.
     */
    public static SyncAdapterImpl sSyncAdapter = null;

    private static FacebookAuthenticator fAuthenticator = null;

    /**
     * Returned for any action other than the authenticator and sync adapter ones; its onTransact
     * adds nothing to the base Binder handling.
     */
    private final IBinder mBinder = new Binder() {
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    private Object syncLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        // Because of the null checks, the static adapter and authenticator are built at most once
        // and keep the base context of the instance that created them.
        synchronized (syncLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapterImpl(getBaseContext());
            }
            if (fAuthenticator == null) {
                fAuthenticator = new FacebookAuthenticator(getBaseContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "try to bind " + action);

        // The authenticator action gets the authenticator's binder and the sync adapter action
        // gets the adapter's binder, so the system reaches both through this one service.
        if (action.equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            return fAuthenticator.getIBinder();
        }
        else if (action.equals("android.content.SyncAdapter")) {
            return sSyncAdapter.getSyncAdapterBinder();
        }

        return mBinder;
    }

    public static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context mContext;
        private FacebookPreferences prefs;

        public SyncAdapterImpl(Context context) {
            // With autoInitialize set to true, the base class answers initialize-only sync
            // requests itself by marking the account syncable.
            super(context, true);
            mContext = context;
            prefs = new FacebookPreferences(mContext);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            Log.d(LOG_TAG,"onPerformSync start="+getFormatedTime(System.currentTimeMillis()));
            try {
                SocialNetworkClient snClient = SocialNetworkFactory.getSNClientByName("facebook",mContext);
                SocialNetworkDataHelper helper = snClient.getDataHelper();
                FacebookContactDbWriter writer = new FacebookContactDbWriter(mContext, account.name);
                // The login user id is stored only when the helper reports one; the sync below
                // runs either way.
                if(helper.getActiveUserId() != null){
                    writer.saveLoginUserId(helper.getActiveUserId());
                }
                // Exceptions other than SocialNetworkException are not caught here and leave
                // onPerformSync without updating the sync time or syncResult.
                helper.doSync(mContext,"facebook",65535,null);
                // Reached only when every step above returned normally. A SocialNetworkException
                // leaves the previous sync time in place and counts as an error in syncResult.
                prefs.setlastFriendSyncTime(System.currentTimeMillis());
            } catch (SocialNetworkException e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
            }
        }
    }

    public static String getFormatedTime(long time){
        return dateformat.format(new Date(time));
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER=true to a contacts URI so the contacts provider treats the change
     * as coming from a sync adapter rather than the user; for example .../raw_contacts becomes
     * .../raw_contacts?caller_is_syncadapter=true.
     */
    static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .build();
    }
}
