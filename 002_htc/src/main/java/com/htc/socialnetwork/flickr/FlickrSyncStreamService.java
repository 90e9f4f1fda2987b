/*
 * Runs the Flickr stream sync. The service hands the system a sync adapter binder. On each sync
 * the adapter fetches the user's own recent media and then contacts' media from FlickrEngine, and
 * inserts them into FlickrStreamProvider in one batch per pass. Each pass reads its previous sync
 * time, fetches media newer than it, and writes the current time back in the same batch so the
 * next pass resumes there. Whatever the outcome, a broadcast carrying a result flag reports the
 * sync to FriendStream.
 */
package com.htc.socialnetwork.flickr;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.opensense.social.Medium;
import com.htc.plugin.flickr.FriendStreamConstants;
import com.htc.socialnetwork.flickr.provider.FlickrStreamProvider;

import java.util.ArrayList;
import java.util.List;

public class FlickrSyncStreamService extends Service implements FlickrConstants, FriendStreamConstants {

	private final static String LOG_TAG = "FlickrSyncStreamService";

	/**
	 * Shared by every instance of this service in the process. It is created once in onCreate and
	 * returned from onBind.
	 */
	private static FlickrSyncAdapter sSyncAdapter = null;
	private Object syncLock = new Object();

	@Override
	public void onCreate() {		
		super.onCreate();
		synchronized (syncLock) {
            if(sSyncAdapter == null) {
            	sSyncAdapter = new FlickrSyncAdapter(getBaseContext());
            }
        }  	
	}

	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		Log.d(LOG_TAG, String.format("onBind action=%s", action!=null?action:"null"));
		// Only a bind with the sync-adapter action gets the binder; any other or null action
		// receives null.
		return ((action!=null) && action.equals("android.content.SyncAdapter")) ? 
    			sSyncAdapter.getSyncAdapterBinder() : null;
	}
	
	private static class FlickrSyncAdapter extends AbstractThreadedSyncAdapter {

		private Context mContext;
		private FlickrEngine mFlickrEngine;
		private FlickrPreferences prefs;

		public FlickrSyncAdapter(Context context) {
			// Passing true asks the framework to auto-initialize this adapter for accounts whose
			// syncable state is unknown.
			super(context, true);
	        mContext = context;
	        prefs = new FlickrPreferences(context);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, 
				ContentProviderClient provider, SyncResult syncResult) {
	
			boolean result = true;
			try {
				// Looked up again on every sync so the engine matches the account being synced;
				// both media passes read this field.
				mFlickrEngine = FlickrEngine.getInstance(mContext, account);
				Log.d(LOG_TAG, String.format("onPerformSync isAuthenticated=%b", 
						mFlickrEngine.isAuthenticated()));
					
				if (mFlickrEngine.isAuthenticated()) {
					
					// Self media runs before contacts. A FlickrException is absorbed inside
					// syncMedia, so one failing pass neither skips the other nor sets result to
					// false. A batch failure arrives here as a RuntimeException and stops both.
					syncSelfMedia(mContext, account, extras, authority, provider, syncResult);
					syncContactMedia(mContext, account, extras, authority, provider, syncResult);
					
					// Recorded only when both passes return without throwing.
					prefs.setlastStreamSyncTime(System.currentTimeMillis());
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "onPerformSync failed!", e);      
		        result = false;
			} finally {
				// Always report the sync outcome to FriendStream
		        Intent intent = new Intent(ACTION_PLUGIN_SYNC_STREAM_RESPONSE);
		        Bundle b = new Bundle();
		        b.putBoolean(EXTRA_RESULT, result);
		        b.putString(EXTRA_ACCOUNT_TYPE, ACCOUNT_TYPE);
		        // The reload token is copied into the response only if the request carried one.
		        if(extras.containsKey(EXTRA_RELOAD_TOKEN)) {
		        	b.putInt(EXTRA_RELOAD_TOKEN,
		        			extras.getInt(EXTRA_RELOAD_TOKEN));
		        }
		        intent.putExtras(b);
		
		        mContext.sendBroadcast(intent);		
			}
		}

		private void syncSelfMedia(Context context, Account account, Bundle extras, String authority, 
				ContentProviderClient provider, SyncResult syncResult) {
	    	syncMedia(LAST_SYNC_SELF_MEDIA, context, account, extras, authority, provider, syncResult);
		}

		private void syncContactMedia(Context context, Account account, Bundle extras, String authority, 
				ContentProviderClient provider, SyncResult syncResult) {
			syncMedia(LAST_SYNC_CONTACTS_MEDIA, context, account, extras, authority, provider, syncResult);
		}

		private void syncMedia(String syncType, Context context, Account account, Bundle extras, String authority,
				ContentProviderClient provider, SyncResult syncResult) {
	
			Log.d(LOG_TAG, "syncMedia");
			List<Medium> media = null;
			try {                  
		        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		        
				long current_synctime = System.currentTimeMillis();
				// Fallback start, used only when no time has been stored yet for this syncType.
				long default_synctime = current_synctime - 1929037408;  // about 22 days back
				long previous_synctime = FlickrUtils.getPreviousSyncTime(context, syncType, default_synctime);
				Log.d(LOG_TAG, String.format("syncMedia(%s) previous=%d, current=%d", 
						syncType, previous_synctime, current_synctime));
		                                                               
				if (syncType.equals(LAST_SYNC_CONTACTS_MEDIA)) {
			        media = mFlickrEngine.getContactsMediaExtensive(previous_synctime);
				} else {
			        media = mFlickrEngine.getMediaRecent(previous_synctime);
				}
		        
		        // Adds one insert per medium, in fetch order. That order lets the logging loop
		        // below pair results[i] with media.get(i).
		        for (Medium medium : media) {
			        ops.add(ContentProviderOperation.newInsert(FlickrStreamProvider.Media.CONTENT_URI)
							.withValues(FlickrStreamProvider.Media.getContentValues(medium)).build());				
		        }
		        
		        // Keyed by syncType, so the self and contact passes keep separate times. It is
		        // applied in the same batch as the media and is the last result entry.
		        ops.add(ContentProviderOperation.newInsert(FlickrStreamProvider.UserValues.CONTENT_URI)
						.withValue("_id", syncType)
						.withValue("value", current_synctime).build());
		        
				try {
			        
			        // Applies the batch through the resolver with FlickrStreamProvider.AUTHORITY
			        // rather than through the provider client passed in.
			        ContentProviderResult[] results = context.getContentResolver()
			        		.applyBatch(FlickrStreamProvider.AUTHORITY, ops);
			        
			        Log.i(LOG_TAG, String.format("syncMedia fetched %d %s photos and updated DB:", 
			        		media.size(), syncType));
			        for (int i=0; i<results.length; i++) {
			        	try {
			        		// Every index but the last maps to a medium; the last result belongs
			        		// to the sync-time row. Example: 3 media give 4 results, so indices
			        		// 0-2 are logged with owner ids and index 3 is logged as the time row.
			        		if (i<results.length-1) {
					        	Medium medium = media.get(i);
					        	Log.i(LOG_TAG, String.format("  inserted %d: %s %s", 
					        			i+1, medium.getOwnerId(), results[i].uri.toString()));
			        		} else {
			        			Log.i(LOG_TAG, String.format("  inserted %d: %s", i+1, results[i].uri.toString()));
			        		}
			        	} catch (Exception e) {
			        	}
			        }
			        
				} catch (OperationApplicationException e) {
					Log.e(LOG_TAG, "syncMedia failed to applyBatch!", e);
					// Rethrown unchecked so it escapes the FlickrException handler and reaches
					// onPerformSync, which reports the sync as failed.
					throw new RuntimeException(e);
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "syncMedia failed to applyBatch!", e);
					throw new RuntimeException(e);
				} finally {
		        	// Empties the fetched list and the operations whether or not the batch
		        	// succeeded.
		        	media.clear();
		        	ops.clear();
				}
	
			} catch (FlickrException fe) {
				// Only logged. The sync time for this syncType is not written, so the next sync
				// starts again from the same previous time.
				Log.e(LOG_TAG, "syncMedia failed!", fe);
			}
		}
	}
	
}
