/*
 * Hosts the Flickr account authenticator and sync adapter in one service: onCreate builds each
 * once into static fields shared by all instances, and onBind returns the authenticator binder,
 * the sync adapter binder, or a plain Binder depending on the bind action. Each sync run fetches
 * data through the social network client and then records the login user and the friend sync time.
 */
package com.htc.socialnetwork.flickr;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;

public class FlickrService extends Service implements FlickrConstants {
    private static final String LOG_TAG = "FlickrService";

    private static SyncAdapterImpl sSyncAdapter = null;

    private static FlickrAuthenticator fAuthenticator = null;

    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            // let the parent class handle it
            return super.onTransact(code, data, reply, flags);
        }
    };

    private Object syncLock = new Object();
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Both objects are created only while still null, so later service instances reuse the
        // ones made first.
        synchronized (syncLock) {
            if (sSyncAdapter == null)
                sSyncAdapter = new SyncAdapterImpl(getBaseContext());

            if (fAuthenticator == null) {
                fAuthenticator = new FlickrAuthenticator(getBaseContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        final String action = intent.getAction();
        Log.d(LOG_TAG, String.format("onBind action=%s",(action!=null? action : "null")));
        // Binding with any other action, or with none, gets mBinder, which only defers to Binder's
        // default handling.
        if ("android.accounts.AccountAuthenticator".equals(action))
            return fAuthenticator.getIBinder();
        else if ("android.content.SyncAdapter".equals(action))
            return sSyncAdapter.getSyncAdapterBinder();
        else
            return mBinder;
    }

    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context mContext;
        private FlickrPreferences prefs ;

        public SyncAdapterImpl(Context context) {
            // autoInitialize is true, so the framework marks accounts syncable without a separate
            // initialization sync.
            super(context, true);
            mContext = context;
            prefs = new FlickrPreferences(context);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult syncResult) {
            // The same work runs for every authority, including both the contacts and stream
            // authorities the receiver requests; the friend sync time is saved only after doSync
            // and saving the user id succeed, so a failed run keeps the old time and is only
            // logged.
            try {
                SocialNetworkClient snClient = SocialNetworkFactory.getSNClientByName(
                        "flickr", mContext);
                SocialNetworkDataHelper mHelper = snClient.getDataHelper();
                mHelper.doSync(mContext, "flickr", 65535, null);
                FlickrContactDbWriter writer = new FlickrContactDbWriter(mContext,account.name);
                // save login user to sp
                writer.saveLoginUserId(mHelper.getActiveUserId());
                prefs.setlastFriendSyncTime(System.currentTimeMillis());
            } catch (SocialNetworkException e) {
                Log.e(LOG_TAG, "onPerformSync failed!", e);
            }
        }
    }
}
