/*
 * Handles broadcasts for the Facebook account plugin, turning stream-sync, boot, user-present and
 * sync-interval intents into sync requests, alarm rescheduling or reply broadcasts, and posting
 * composed status messages. Login and account handling go to the AccountReceiver superclass; an
 * explicit login name is first wrapped as an Account extra. Posting runs on a one-shot
 * HandlerThread whose handler publishes the status, stores a local copy and reports back to a
 * Handler on the receiving thread, which broadcasts the result and shows a toast. Logout removes
 * the active account and clears the stored messages and comments on an AsyncTask.
 */
package com.htc.socialnetwork.facebook.remote;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.htc.plugin.facebook.Facebook;
import com.htc.plugin.facebook.Post;
import com.htc.plugin.facebook.Profile;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.account.AccountReceiver;
import com.htc.socialnetwork.facebook.Constants;
import com.htc.socialnetwork.facebook.FacebookContactDbWriter;
import com.htc.socialnetwork.facebook.FacebookEngine;
import com.htc.socialnetwork.facebook.FacebookPreferences;
import com.htc.socialnetwork.facebook.FacebookUtils;
import com.htc.socialnetwork.facebook.Facebook_login;
import com.htc.socialnetwork.facebook.FriendStreamConstants;
import com.htc.socialnetwork.facebook.R;

import java.util.Date;
import java.util.HashMap;

public class FacebookReceiver extends AccountReceiver implements Constants, FriendStreamConstants {
	private static final String LOG_TAG = "FacebookReceiver";
	private Handler mHandler;
	/**
	 * Replaced by a new handler on a new thread for each compose request; that thread quits after
	 * handling one message.
	 */
	protected addFacebookWorkingHandler mAddFacebookHandler;
	/**
	 * Code handled by mHandler; it shares the value 1 space with nothing else because
	 * EVENT_ADD_FACEBOOK goes to a different handler.
	 */
	private static final int MSG_FACEBOOK_FINISH = 1;
	private static final int EVENT_ADD_FACEBOOK = 1200;
	
	/**
	 * Runs the logout cleanup off the caller's thread, taking the Context as its only parameter.
	 */
	private class AccountLogoutTask extends AsyncTask<Context, Void, Void> {

		protected void accountLogout(Context context) {
			try {
				SocialNetworkClient snClient = SocialNetworkFactory.getSNClientByName("facebook", context);
				SocialNetworkDataHelper snHelper = snClient.getDataHelper();
				// Removes the active account only when one is recorded; a failure here is logged
				// and the local cleanup below still runs.
				if(null != snHelper.getActiveUserId()){
					snHelper.removeActiveAccount();
				}
			} catch (SocialNetworkException e) {
				Log.e(LOG_TAG, "accountLogout failed!", e);
			}
			// Runs whether or not the account removal succeeded, clearing the stored login id and
			// deleting every cached stream message and comment, since a null selection matches all
			// rows.
			FacebookContactDbWriter.removeLoginUserId(context.getContentResolver());
			context.getContentResolver().delete(Facebook.Message.CONTENT_URI, null, null);
			context.getContentResolver().delete(Facebook.Comment.CONTENT_URI, null, null);
		}
		
		@Override
        protected Void doInBackground(Context... params) {
        	accountLogout(params[0]);
            return null;
        }
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Created on each broadcast with no explicit Looper, so it binds to the thread running
		// onReceive; the worker thread posts MSG_FACEBOOK_FINISH here so the reply broadcast and
		// toast happen on this thread.
		mHandler = new Handler(){
	    	@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case MSG_FACEBOOK_FINISH:
						int stringId;
						// The worker sets a Boolean that is true only when publishing returned a
						// post id.
						final boolean res = (Boolean) msg.obj;
						if(res){
							stringId = R.string.facebook_success;
						}else{
							stringId = R.string.facebook_fail;
						}
						
						// Replies to the compose request with the account type, the result flag
						// and the localized success or failure text.
						Intent intent = new Intent(ACTION_PLUGIN_COMPOSE_MESSAGE_RESPONSE);
						intent.putExtra(EXTRA_ACCOUNT_TYPE, getAccountType());
						intent.putExtra(EXTRA_RESULT, res);
						intent.putExtra(EXTRA_MESSAGE, context.getString(stringId));
						context.sendBroadcast(intent);
						Toast.makeText(context, context.getResources().getString(stringId), Toast.LENGTH_LONG).show();
						break;

					default:
	    				break;
				}
	    	}
	    };
		String action = intent.getAction();
		
		// Must run before super.onReceive: the name from the "facebook" extra becomes an Account
		// stored under the account-type key, so the superclass sees an explicit account for this
		// login.
		if (action.equals("com.htc.socialnetwork.account.REQUEST_LOGIN")) {
			String accName = intent.getStringExtra("facebook");
			if (accName != null) {
				String accountType = getAccountType();
				Account account = new Account(accName, accountType);
				// For an explicit login request, pass the account as an extra.
				intent.putExtra(accountType, account);
			}
		}
		
		super.onReceive(context, intent);
		
		// An explicit stream refresh asks for an expedited, manual sync of the stream authority,
		// handled by FacebookSyncStreamService's adapter; nothing happens without a logged-in
		// account.
		if(action.equals(ACTION_PLUGIN_SYNC_STREAM)){
			Account account = getSingleLoginAccountForType(context, getAccountType());
    		if(null != account){
    			Bundle b = new Bundle();
	    		b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
	    		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
	    		// The reload token is copied only when present, so the sync adapter can echo it in
	    		// its response broadcast.
	    		if (intent.hasExtra(EXTRA_RELOAD_TOKEN)) {
	    			b.putInt(EXTRA_RELOAD_TOKEN,
	    					intent.getIntExtra(EXTRA_RELOAD_TOKEN, -1));
	    		}
	    		ContentResolver.requestSync(account, "com.htc.socialnetwork.facebook", b);
    		}
		}
		else if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
			Log.d(LOG_TAG, "on boot complete " +context.getPackageName());
			Account account = getSingleLoginAccountForType(context, getAccountType());
			if (account != null) {
				// Restores the periodic alarm after boot from the stored interval, only when an
				// account is logged in.
				reScheduleAlarm(context, FacebookUtils.getSyncInterval(context), true);
			}
		} else if(action.equals(ACTION_PLUGIN_COMPOSE_MESSAGE)){
    		// Each compose request gets its own worker thread; the handler quits its looper after
    		// the one message, ending the thread.
    		HandlerThread workingThread = new HandlerThread("FacebookReceiver: Add facebook Thread");
    		workingThread.start();
    		mAddFacebookHandler = new addFacebookWorkingHandler(workingThread.getLooper());
    		
    		// The map carries the context and message text to the worker, which reads them back by
    		// these keys.
    		HashMap<String, Object> hm = new HashMap<String, Object>();
    		hm.put("context", context);
    		String content = intent.getStringExtra(EXTRA_MESSAGE);
    		hm.put("content", content);
    		Message msg = mAddFacebookHandler.obtainMessage(EVENT_ADD_FACEBOOK);
    		msg.obj = hm;
    		mAddFacebookHandler.sendMessage(msg);

    	} else if(action.equals(Intent.ACTION_USER_PRESENT))
    	{
    		// On unlock, the stream and friend syncs are each requested only if more than one
    		// interval has passed since that sync last ran, in currentTimeMillis units; with an
    		// interval of 3600000 and a last stream sync 4000000 ms ago, the stream sync is
    		// requested.
    		long currTime =System.currentTimeMillis();
    		long SyncInterval = getSyncInterval(context);
    		FacebookPreferences prefs= new FacebookPreferences(context);
    		long lastFriendSyncTime =  prefs.getlastFriendSyncTime();
    		long lastStreamSyncTime = prefs.getlastStreamSyncTime();
    		Log.d(LOG_TAG, "Intent.ACTION_USER_PRESENT SyncInterval=" +SyncInterval+",currTime="+currTime);
    		Log.d(LOG_TAG, "Intent.ACTION_USER_PRESENT lastStreamSyncTime=" +lastStreamSyncTime
    				+",lastFriendSyncTime="+lastFriendSyncTime);
    				
    		Account account = getSingleLoginAccountForType(context, getAccountType());
    		Bundle extras = new Bundle();
    		if (currTime - lastStreamSyncTime >  SyncInterval && account != null) {	
				ContentResolver.requestSync(account, "com.htc.socialnetwork.facebook", extras);
   				Log.d(LOG_TAG, "start com.htc.socialnetwork.facebook.remote.FacebookSyncStreamService");
    		}
    		if (currTime - lastFriendSyncTime >  SyncInterval && account != null) {	
				// Friend data syncs through the contacts authority rather than the stream
				// authority.
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
   				Log.d(LOG_TAG, "start com.htc.socialnetwork.facebook.remote.FacebookSyncService");
    		}   
    	} else if (action.equals("com.htc.social.getSyncInterval")) {
    		// Replies only when the request names "facebook"; the interval is reported in seconds,
    		// so 3600000 becomes "3600".
    		String service = intent.getStringExtra("social_service");
    		Intent intentResp = new Intent("com.htc.social.SyncInterval");
    		intentResp.putExtra("social_service", "facebook");
    		if(!"facebook".equals(service)) {
    			Log.d(LOG_TAG, "service=" +service);
    		} else {
        		String sSyncInterval = String.valueOf(getSyncInterval(context)/1000);
    			Log.d(LOG_TAG, "sSyncInterval=" +sSyncInterval);
    			intentResp.putExtra("facebook", sSyncInterval);
    			context.sendBroadcast(intentResp);
    			
    		}
    	} else if (action.equals("com.htc.social.setSyncInterval")) {
    		// Allowed values come from the update_interval_values resource, and the requested
    		// value must match one of them exactly.
    		String[] vals = context.getResources().getStringArray(R.array.update_interval_values);
    		Intent intentResp = new Intent("com.htc.social.SyncInterval");
    		intentResp.putExtra("social_service", "facebook");
    		String service = intent.getStringExtra("social_service");
    		if(!"facebook".equals(service)) {
    			Log.d(LOG_TAG, "service=" +service);
    		} else if(null != vals) {
    			String interval = intent.getStringExtra(service);
    			int SyncInterval =0;
    			// A missing or non-numeric value makes Integer.valueOf throw, which is answered
    			// with "-1" and ends the handling.
    			try {
    					SyncInterval = Integer.valueOf(interval); 
    			} catch (NumberFormatException e) {
					Log.e(LOG_TAG, "NumberFormatException interval =" +interval);
					intentResp.putExtra("facebook", "-1");
					context.sendBroadcast(intentResp);
					return;
    			}
    			Log.d(LOG_TAG, "SyncInterval=" +SyncInterval+",interval="+interval);
    			boolean IsLegalValue = false;
    			for(String s : vals) {
    				// Integer.valueOf(s) is unboxed for the comparison, so values compare
    				// numerically; "900" matches 900.
    				if(Integer.valueOf(s) == SyncInterval) {
    					IsLegalValue = true;
    					break;
    				}
    			}
    			if(IsLegalValue) {
    				// The value is taken as seconds: it is stored as given and multiplied by 1000
    				// for the alarm, so 900 reschedules at 900000 ms. The reply echoes the
    				// accepted string, while rejected values get "-1".
    				setSyncInterval(context, SyncInterval);
    				reScheduleAlarm(context, 1000*SyncInterval, false);
    				intentResp.putExtra("facebook", interval);
    				context.sendBroadcast(intentResp);
    			} else {
					Log.e(LOG_TAG, "Illegal interval =" +interval);
					intentResp.putExtra("facebook", "-1");
					context.sendBroadcast(intentResp);
    			}
    		} else {
				Log.e(LOG_TAG, "vals == null");
				intentResp.putExtra("facebook", "-1");
				context.sendBroadcast(intentResp);
    		}
    	} 		
	}

	@Override
	public String getAccountType() {
		return "com.htc.socialnetwork.facebook";
	}

	@Override
	public String[] getSyncableProviders() {
		return Facebook_login.SYNC_PROVIDERS;
	}
	
	@Override
	public void onAccountLogout(Context context) {
		// Cleanup runs asynchronously, so this returns before the account and cached rows are
		// gone.
		new AccountLogoutTask().execute(context);
	}
	@Override
	public long getSyncInterval(Context context)
	{
		return FacebookUtils.getSyncInterval(context);
	}
	@Override
	public void setSyncInterval(Context context, int interval)
	{
		FacebookUtils.setSyncInterval(context, interval);
	}
	
    /**
     * Handles EVENT_ADD_FACEBOOK on the worker looper: publishes the text as a stream post for the
     * active user and reports the outcome both by broadcast and to mHandler.
     */
    private class addFacebookWorkingHandler extends Handler{
    	public addFacebookWorkingHandler(Looper looper) {
    		super(looper);
    	}
    	@Override
    	public void handleMessage(Message msg) {
    		
    		HashMap<String, Object> hm = (HashMap<String, Object>)msg.obj;
    		Context context = (Context)hm.get("context");
    		String content = (String)hm.get("content");
    		switch(msg.what){
    			case EVENT_ADD_FACEBOOK:
    				Message finishMsg = new Message();
    				finishMsg.what = MSG_FACEBOOK_FINISH;
    				try{
    					SocialNetworkClient soClient = SocialNetworkFactory.getSNClientByName("facebook", context);
    					SocialNetworkDataHelper snHelper = soClient.getDataHelper();
    					// The engine is built from the current session token; the active user's
    					// id, avatar URL and name come from the data helper's map.
    					FacebookEngine facebookEngine = FacebookEngine.getInstance(context, snHelper.getSessionToken());
		        		HashMap<String, String> user = snHelper.getActiveUserData();
		        		String userId = user.get("user_id"); 
		        		String avatar = user.get("buddy_icon_url");
		        		String userName = user.get("user_name");
		                String postId = facebookEngine.publishStream(userId, content, null, null);
		                Intent i = new Intent("com.htc.htcfacebookclient.FB_FINISH");
		                // A null or empty post id counts as failure. On success a local copy is
		                // inserted with created_time in seconds, so the post is stored before the
		                // next stream sync.
		                if (!TextUtils.isEmpty(postId)) {
		                	Post post = new Post();
		                	post.post_id = postId;
			                post.message = content;
			                Profile p = new Profile();
			                p.user_id = userId;
			                p.pic_square = avatar;
			                p.user_name = userName;
			                post.setProfile(p);	
			                post.canLike = true;
			                post.canPostComment = true;
			                post.created_time = new Date().getTime()/1000;
			                post.mediaType = "status";
			                FacebookUtils.insertFacebookPost(context, post);
			                finishMsg.obj = true;
			                i.putExtra("FB_RESULT", true);
			            } else {
			            	finishMsg.obj = false;
			            	i.putExtra("FB_RESULT", false);
			            }
		                // The FB_FINISH broadcast goes out on both success and failure, before the
		                // receiving thread's handler is told.
		                context.sendBroadcast(i);
		                mHandler.sendMessage(finishMsg);
					} catch (RemoteException e) {
						Log.e(LOG_TAG, "addFacebookWorkingHandler handleMessage failed!", e);
						finishMsg.obj = false;
						mHandler.sendMessage(finishMsg);
					} finally {
						// Quitting the looper ends the worker thread after this one message,
						// whatever the outcome.
						if (null != getLooper()) {
							getLooper().quit();
						}
					}
	       			break;
    		}   		
    	}
    }
}
