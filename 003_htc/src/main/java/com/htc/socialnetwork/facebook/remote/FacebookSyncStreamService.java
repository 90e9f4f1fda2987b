/*
 * Hosts the Facebook stream sync adapter, which fetches the news feed through FacebookEngine and
 * writes posts and their comments into the plugin's message and comment tables. The adapter is
 * created once, in a static field, and only when the com.htc.friendstream package is installed;
 * otherwise binding yields a plain Binder. Each sync ends with a response broadcast carrying the
 * result and any reload token. Successful runs record the time that FacebookReceiver checks when
 * deciding whether to sync again.
 */
package com.htc.socialnetwork.facebook.remote;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.htc.plugin.facebook.FB_Comment;
import com.htc.plugin.facebook.Facebook;
import com.htc.plugin.facebook.Post;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.Constants;
import com.htc.socialnetwork.facebook.FacebookEngine;
import com.htc.socialnetwork.facebook.FacebookPreferences;
import com.htc.socialnetwork.facebook.FriendStreamConstants;

public class FacebookSyncStreamService extends Service implements Constants, FriendStreamConstants {
	private static final String LOG_TAG = "FacebookSyncStreamService";
		
	// SyncAdapter object
	public static SyncAdapterImpl sSyncAdapter = null;
	
	private static final String FACEBOOK_MIMETYPE = "com.htc.socialnetwork.facebook/login";
	/**
	 * Guards the package check and adapter creation in onCreate.
	 */
	private Object syncLock = new Object();
	
	/**
	 * Cleared in onCreate when com.htc.friendstream is not installed; onBind then returns mBinder
	 * instead of the sync adapter binder.
	 */
	boolean mFriendStreamEnable = true;

	public static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;
		private FacebookPreferences prefs;		
		
		public SyncAdapterImpl(Context context) {
			// The true argument asks the framework to auto-initialize the adapter.
			super(context, true);
			mContext = context;
			prefs= new FacebookPreferences(context);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {

			boolean result = true;
			try {
				SocialNetworkClient snClient = SocialNetworkFactory.getSNClientByName("facebook", mContext);
				SocialNetworkDataHelper snHelper = snClient.getDataHelper();
				FacebookEngine facebookEngine = FacebookEngine.getInstance(mContext, snHelper.getSessionToken());
				// The last stream sync time is saved only after syncPosts succeeds, so after a
				// failed sync the user-present check in FacebookReceiver can request another.
				syncPosts(provider, facebookEngine, snHelper.getActiveUserId());
				prefs.setlastStreamSyncTime(System.currentTimeMillis());
			} catch (Exception e) {
				Log.e(LOG_TAG, "sync stream error", e);
				result = false;
			} finally {
				// The response is broadcast in every case, with result false after any exception,
				// and echoes the reload token from the sync extras when present.
				Intent intent = new Intent(ACTION_PLUGIN_SYNC_STREAM_RESPONSE);
				Bundle data = new Bundle();
				data.putBoolean(EXTRA_RESULT, result);
				data.putString(EXTRA_ACCOUNT_TYPE, "com.htc.socialnetwork.facebook");
				if (extras.containsKey(EXTRA_RELOAD_TOKEN)) {
					data.putInt(EXTRA_RELOAD_TOKEN,
							extras.getInt(EXTRA_RELOAD_TOKEN));
				}
				intent.putExtras(data);
				mContext.sendBroadcast(intent);
			}
			
		}

		private void syncPosts(ContentProviderClient providerClient, FacebookEngine facebookEngine, String loginId) throws RemoteException {
			// Fetches the "nf" stream for the login id up to now; each post is inserted, then each
			// of its comments keyed by the post's id. A RemoteException from any insert stops the
			// loop and fails the sync.
			Post[] posts = facebookEngine.getStream(loginId, null, 0, System.currentTimeMillis(), "nf", false);
			for(Post post : posts){
				providerClient.insert(Facebook.Message.CONTENT_URI, Facebook.Message.getInsertValues(post));
				if(null != post.comments && post.comments.length > 0){
					for(FB_Comment comment : post.comments){
						providerClient.insert(Facebook.Comment.CONTENT_URI, Facebook.Comment.getInsertValues(comment, post.post_id));
					}
				}
			}	
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (syncLock) {
			PackageManager packageManager = this.getPackageManager();
			try {
				packageManager.getPackageInfo("com.htc.friendstream", 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(LOG_TAG, "com.htc.friendstream Not Found");
				mFriendStreamEnable = false; 
			}
			if (sSyncAdapter == null && mFriendStreamEnable)
				sSyncAdapter = new SyncAdapterImpl(getBaseContext());
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		Log.d(LOG_TAG, "try to bind " +action);
		// A bind for android.content.SyncAdapter gets the adapter's binder only while friend
		// stream support is enabled; any other bind gets mBinder.
		if (action.equals("android.content.SyncAdapter") && mFriendStreamEnable) {
			return sSyncAdapter.getSyncAdapterBinder();
		} else {
			return mBinder;
		}
	}
	/**
	 * Plain Binder that hands every transaction to the base class.
	 */
	private final IBinder mBinder = new Binder() {

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }

    };	
	
}
