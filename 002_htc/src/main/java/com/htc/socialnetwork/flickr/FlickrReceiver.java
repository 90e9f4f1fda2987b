/*
 * Handles account broadcasts for the Flickr account type: a login request has its username turned
 * into an Account before the base AccountReceiver handles it, then the action picks the follow-up
 * work. Boot restarts the sync alarm, a stream-sync request starts an expedited manual sync,
 * unlocking the device starts stream and contact syncs that are overdue, and the get and set sync
 * interval actions answer with a SyncInterval broadcast. Logout cleanup runs on a background
 * AsyncTask.
 */
package com.htc.socialnetwork.flickr;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.htc.plugin.flickr.FriendStreamConstants;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.account.AccountReceiver;
import com.htc.socialnetwork.flickr.provider.FlickrStreamProvider;

public class FlickrReceiver extends AccountReceiver implements FlickrConstants,FriendStreamConstants {
    private static final String LOG_TAG = "FlickrReceiver";

    @Override
    public String getAccountType() {
        return ACCOUNT_TYPE;
    }

    @Override
    public String[] getSyncableProviders() {
        return SYNCABLE_PROVIDERS;
    }
    
    private class AccountLogoutTask extends AsyncTask<Context, Void, Void> {
        
        /**
         * Removes the active account only when a user id is active, then clears the stored login
         * user id and the stream provider's private data; if getting the client throws
         * SocialNetworkException, the later steps are skipped and the error is only logged.
         */
        protected void accountLogout(Context context) {
            try {
                SocialNetworkClient snClient = SocialNetworkFactory
                        .getSNClientByName("flickr", context);
                SocialNetworkDataHelper snHelper = snClient.getDataHelper();
                if (snHelper.getActiveUserId() != null) {
                    Log.d(LOG_TAG, "remove flickr account");
                    snHelper.removeActiveAccount();
                }
                FlickrContactDbWriter.removeLoginUserId(context.getContentResolver());
                FlickrStreamProvider.FlickrDatabaseHelper.clearPrivateData(context);
            } catch (SocialNetworkException e) {
                Log.e(LOG_TAG, "accountLogout failed!", e);
            }
        }

        @Override
        protected Void doInBackground(Context... params) {
            // Only the first Context passed to execute is used.
            accountLogout(params[0]);
            return null;
        }

    }

    @Override
    public void onAccountLogout(Context context) {
        new AccountLogoutTask().execute(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.htc.socialnetwork.account.REQUEST_LOGIN")) {
            // The username comes from the "flickr" extra and the Account is stored with the
            // account type as its extra key, before super.onReceive so the base class can read it;
            // with no username the intent is passed on unchanged.
            String username = intent.getStringExtra("flickr");
            if (username != null) {
                String accountType = getAccountType();
                Account account = new Account(username, accountType);
                intent.putExtra(accountType, account);
            }
        }

        super.onReceive(context, intent);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)){
            Log.d(LOG_TAG,"on boot complete");
            // The alarm is restarted only while an account of this type is logged in.
            Account account = getSingleLoginAccountForType(context, getAccountType());
            if(account!=null){
                /* restart alarmManager */
                reScheduleAlarm(context,
                        FlickrUtils.getSyncInterval(context),true);
            }
    } else if (action.equals(ACTION_PLUGIN_SYNC_STREAM)) {
        Account account = getSingleLoginAccountForType(context, getAccountType());
        if (account != null) {
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            // The reload token is copied into the sync extras only when the intent carries one, so
            // a sync without it gets no token key.
            if (intent.hasExtra(EXTRA_RELOAD_TOKEN)) {
                extras.putInt(EXTRA_RELOAD_TOKEN,
                        intent.getIntExtra(EXTRA_RELOAD_TOKEN, -1));
            }

            ContentResolver.requestSync(account,
                    FlickrStreamProvider.AUTHORITY,
                    extras);
        }
    }
     else if(action.equals(Intent.ACTION_USER_PRESENT)){   
          long currTime = System.currentTimeMillis();
          long SyncInterval =getSyncInterval(context);
          FlickrPreferences prefs = new FlickrPreferences(context);
          long lastFriendSyncTime = prefs.getlastFriendSyncTime();
          long lastStreamSyncTime = prefs.getlastStreamSyncTime();
          Log.d(LOG_TAG,"Intent.ACTION_USER_PRESENT" +
                  " SyncInterval="+SyncInterval+",currTime="+currTime);
          Log.d(LOG_TAG,"Intent.ACTION_USER_PRESENT" +
                  " lastStreamSyncTime="+lastStreamSyncTime+
                  ",lastFriendSyncTime="+lastFriendSyncTime);
          Account account = getSingleLoginAccountForType(context, getAccountType());
          Bundle extras = new Bundle();
          // Times are milliseconds, so with an interval of 7,200,000 a sync is requested once more
          // than that has passed since the saved time; because a missing saved time defaults to
          // now, a stream or contact sync that was never recorded is not triggered here. Each
          // authority is checked on its own, and both share one empty extras bundle.
          if(currTime-lastStreamSyncTime>SyncInterval&&account!=null){
              
              /* trigger FlickrSync */
              ContentResolver.requestSync(account,
                      FlickrStreamProvider.AUTHORITY,
                      extras);
              Log.d(LOG_TAG,"start com.htc.socialnetwork.flickr.FlickrSyncStreamService");
          }
          if(currTime-lastFriendSyncTime>SyncInterval&&account!=null){
              /* trigger FriendSync */
              ContentResolver.requestSync(account,
                      "com.android.contacts",
                      extras);
              Log.d(LOG_TAG,"start com.htc.socialnetwork.flickr.FlickrService");
          }

        // for Setting interface
        } else if (action.equals("com.htc.social.getSyncInterval")) {
            String service = intent.getStringExtra("social_service");
            Intent intentResp = new Intent("com.htc.social.SyncInterval");
            intentResp.putExtra("social_service", "flickr");
            // A request naming another service returns without any reply being broadcast.
            if (!"flickr".equals(service)) {
                Log.d(LOG_TAG, "service=" + service);
                return;
            }
            // The interval is reported in seconds, so a stored 7,200,000 is sent back as "7200".
            String sSyncInterval = String.valueOf(getSyncInterval(context) / 1000);
            Log.d(LOG_TAG, "sSyncInterval=" + sSyncInterval);
            intentResp.putExtra("flickr", sSyncInterval);
            context.sendBroadcast(intentResp);
        } else if (action.equals("com.htc.social.setSyncInterval")) {
            String[] vals = context.getResources().getStringArray(
                    R.array.update_interval_values);
            Intent intentResp = new Intent("com.htc.social.SyncInterval");
            intentResp.putExtra("social_service", "flickr");
            String service = intent.getStringExtra("social_service");
            if (!"flickr".equals(service)) {
                Log.d(LOG_TAG, "service=" + service);
                return;
            }
            
            // The requested value, in seconds, is accepted only if it equals one of the
            // update_interval_values entries; a missing or non-numeric extra, a value not in the
            // list, or a missing array each answer "-1" instead of an interval.
            if (vals != null) {
                boolean illegal = true;
                String interval = intent.getStringExtra(service);
                int SyncInterval;
                try {
                    // Integer.valueOf on a null string also throws NumberFormatException, so a
                    // missing extra lands in the catch.
                    SyncInterval = Integer.valueOf(interval);
                } catch(NumberFormatException e) {
                    Log.e(LOG_TAG, "NumberFormatException interval ="+ interval);
                    intentResp.putExtra("flickr", "-1");
                    context.sendBroadcast(intentResp);
                    return;
                }
                Log.d(LOG_TAG, "SyncInterval="+SyncInterval+",interval=" + interval);
                for (String s : vals) {
                    if (Integer.valueOf(s) == SyncInterval) {
                        illegal = false;
                        break;
                    }
                }
                if (illegal) {
                    Log.e(LOG_TAG, "Illegal interval =" + interval);
                    intentResp.putExtra("flickr", "-1");
                    context.sendBroadcast(intentResp);
                } else {
                    /* do setSyncInterval */
                    setSyncInterval(context, SyncInterval);
                    // The alarm takes milliseconds, so a requested "3600" reschedules it at
                    // 3,600,000 while setSyncInterval gets the seconds value; the reply echoes the
                    // string as received.
                    reScheduleAlarm(context, SyncInterval * 1000,false);
                    intentResp.putExtra("flickr", interval);
                    context.sendBroadcast(intentResp);
                }
            } else {
                Log.e(LOG_TAG, "vals == null");
                intentResp.putExtra("flickr", "-1");
                context.sendBroadcast(intentResp);
            }
            
        }
    }

    /**
     * Delegates to FlickrUtils; the callers above treat the result as milliseconds.
     */
    public long getSyncInterval(Context context) {
        return FlickrUtils.getSyncInterval(context);
    }

    public void setSyncInterval(Context context, int interval) {
        FlickrUtils.setSyncInterval(context, interval);
    }
}
