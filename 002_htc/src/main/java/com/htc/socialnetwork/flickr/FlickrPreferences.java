/*
 * Stores the times of the last stream sync and last friend sync in the default shared preferences,
 * through one editor created in the constructor and reused by both setters, each of which commits
 * at once.
 */
package com.htc.socialnetwork.flickr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FlickrPreferences {
    private SharedPreferences settings;
    private SharedPreferences.Editor edit_settings;
    
    public FlickrPreferences(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        edit_settings = settings.edit();
    }
    
    /**
     * When no time has been saved, the current time is returned, so an account that never synced
     * reads as just synced.
     */
    public long getlastStreamSyncTime() {
        return settings.getLong("lastStreamSyncTime", System.currentTimeMillis());
    }
    
    public void setlastStreamSyncTime(long lastStreamSyncTime) {
        edit_settings.putLong("lastStreamSyncTime", lastStreamSyncTime);
        edit_settings.commit();
    }
    
    public long getlastFriendSyncTime() {
        return settings.getLong("lastFriendSyncTime", System.currentTimeMillis());
    }
    
    public void setlastFriendSyncTime(long lastFriendSyncTime) {
        edit_settings.putLong("lastFriendSyncTime", lastFriendSyncTime);
        edit_settings.commit();
    }
}
