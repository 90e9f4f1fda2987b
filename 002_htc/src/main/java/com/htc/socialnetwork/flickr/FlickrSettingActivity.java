/*
 * Shows a sync-frequency list preference and keeps it in step with the
 * SOCIAL_NETWORK_SYNC_INTERVAL system setting, stored as seconds in a string. onCreate loads the
 * current value into the list, and a change writes it back and reschedules the Flickr alarm
 * through FlickrReceiver.
 */
package com.htc.socialnetwork.flickr;

import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.htc.preference.HtcCheckBoxPreference;
import com.htc.preference.HtcListPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;

public class FlickrSettingActivity extends HtcPreferenceActivity implements
        HtcPreference.OnPreferenceChangeListener {

    private static final boolean LOCAL_LOGD = true;

    private static final String TAG = "FlickrSettingActivity";

    HtcCheckBoxPreference mCompleteNotify;

    HtcCheckBoxPreference mVibrateNotify;

    HtcPreference mRingTonePreference;

    HtcCheckBoxPreference mEnableRigone;

    HtcListPreference mSmileyPlugin;

    HtcListPreference mCheckIntervalPreference;

    HtcCheckBoxPreference mShowMyRepliesNotify;

    HtcCheckBoxPreference mShowResponsesNotify;

    HtcCheckBoxPreference mShowNewPlurkNotify;

    HtcCheckBoxPreference mShowPrivateNotify;

    Handler mHandler = new Handler();

    int mPreInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);

        setTitle(R.string.settings_label);

        mCheckIntervalPreference = (HtcListPreference) findPreference("check_frequency");
        mPreInterval = getUpdateInterval();
        mCheckIntervalPreference.setValue(String.valueOf(mPreInterval));
        mCheckIntervalPreference.setSummary(mCheckIntervalPreference.getEntry());
        mCheckIntervalPreference.setOnPreferenceChangeListener(this);

    }

    /**
     * Any exception from parseInt, including a missing setting read as null, leaves the default in
     * place.
     */
    public int getUpdateInterval() {
        String interval = Settings.System.getString(getContentResolver(),
                "SOCIAL_NETWORK_SYNC_INTERVAL");
        int sync_interval = 2 * 3600; // default to 2 hours
        try {
            sync_interval = Integer.parseInt(interval);
        } catch (Exception e) {
        }
        return sync_interval;
    }

    public void setUpdateInterval(int interval) {
        Settings.System.putString(getContentResolver(),
                "SOCIAL_NETWORK_SYNC_INTERVAL", String.valueOf(interval));
    }

    public boolean onPreferenceChange(HtcPreference preference, Object newValue) {
        if (preference == mCheckIntervalPreference) {
            Log.d(TAG, "newValue " + newValue);
            // The new value is applied by hand so that getEntry returns its label for the summary
            // before the value is saved.
            mCheckIntervalPreference.setValue((String) newValue);
            mCheckIntervalPreference.setSummary(mCheckIntervalPreference.getEntry());
            setUpdateInterval(Integer.parseInt(mCheckIntervalPreference.getValue()));
            // The interval is read back from the setting and multiplied by 1000 because the alarm
            // takes milliseconds, so 3600 becomes 3,600,000.
            FlickrReceiver.reScheduleAlarm(this.getApplicationContext(),getUpdateInterval()*1000, false);
        }
        // Returns false for every preference, including after the interval change has been applied
        // above.
        return false;
    }

}
