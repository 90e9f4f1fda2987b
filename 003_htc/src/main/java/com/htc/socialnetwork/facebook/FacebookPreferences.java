package com.htc.socialnetwork.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Wraps the default shared preferences. One editor is reused for every write, and each setter
 * commits synchronously.
 */
public class FacebookPreferences  {
	
	private SharedPreferences settings;
	private SharedPreferences.Editor edit_settings;
	
	public FacebookPreferences(Context context)
	{
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		edit_settings = settings.edit();
	}
	
	/**
	 * Get the last stream sync time from setting.
	 */
	public long getlastStreamSyncTime() {
		// If nothing was stored yet, the current time is returned, so a first read looks like a
		// sync just happened.
		return settings.getLong("lastStreamSyncTime", System.currentTimeMillis());
	}
	
	/**
	 * Set the last stream sync time to setting.
	 * 
	 * @param lastStreamSyncTime
	 *            The last stream sync time to store.
	 */
	public void setlastStreamSyncTime(long lastStreamSyncTime) {
		edit_settings.putLong("lastStreamSyncTime", lastStreamSyncTime);
		edit_settings.commit();
	}
	
	/**
	 * Has the same current-time default as the stream sync time.
	 */
	public long getlastFriendSyncTime() {
		return settings.getLong("lastFriendSyncTime", System.currentTimeMillis());
	}
	
	public void setlastFriendSyncTime(long lastFriendSyncTime) {
		edit_settings.putLong("lastFriendSyncTime", lastFriendSyncTime);
		edit_settings.commit();
	}
	
}
