/*
 * Lets the user pick the sync interval stored under SOCIAL_NETWORK_SYNC_INTERVAL in the system
 * settings. The list starts at the stored value, and after each change the value is written back
 * and the alarm in FacebookReceiver is rescheduled from the value read back from the setting.
 */
package com.htc.socialnetwork.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.htc.preference.HtcCheckBoxPreference;
import com.htc.preference.HtcListPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.socialnetwork.facebook.remote.FacebookReceiver;

public class FacebookSettingActivity extends HtcPreferenceActivity implements
        HtcPreference.OnPreferenceChangeListener {
    HtcListPreference mCheckIntervalPreference;

    HtcCheckBoxPreference mEnableRigone;
    HtcCheckBoxPreference mVibrateNotify;
    HtcCheckBoxPreference mShowNewPlurkNotify;
    HtcPreference mRingTonePreference;
    HtcCheckBoxPreference mCompleteNotify;
    HtcCheckBoxPreference mShowResponsesNotify;
    HtcCheckBoxPreference mShowMyRepliesNotify;
    HtcCheckBoxPreference mShowPrivateNotify;
    Handler mHandler = new Handler();
    HtcListPreference mSmileyPlugin;
    int mPreInterval;
    private final static String TAG = "FlickrSettingActivity";
    private static final boolean LOCAL_LOGD = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref);
        setTitle(R.string.settings_label);

        mCheckIntervalPreference = (HtcListPreference) findPreference("check_frequency");
        // The list shows the stored interval, and the summary shows the entry whose value matches
        // it.
        mPreInterval = getUpdateInterval();
        mCheckIntervalPreference.setValue(String.valueOf(mPreInterval));
        mCheckIntervalPreference.setSummary(mCheckIntervalPreference
                .getEntry());
        mCheckIntervalPreference.setOnPreferenceChangeListener(this);
    };

    public int getUpdateInterval() {
        String interval = Settings.System.getString(this.getContentResolver(),
                "SOCIAL_NETWORK_SYNC_INTERVAL");
        // This default is kept when the setting is missing or not a number, since Integer.parseInt
        // also throws NumberFormatException for null.
        int sync_interval = 7200;
        try {
            sync_interval = Integer.parseInt(interval);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return sync_interval;
    }

    public void setUpdateInterval(int interval) {
        Settings.System.putString(this.getContentResolver(),
                "SOCIAL_NETWORK_SYNC_INTERVAL", String.valueOf(interval));
    }

    public boolean onPreferenceChange(HtcPreference preference, Object newValue) {
        if (preference == mCheckIntervalPreference) {
            Log.d(TAG, "newValue " + newValue);
            mCheckIntervalPreference.setValue((String) newValue);
            mCheckIntervalPreference.setSummary(mCheckIntervalPreference
                    .getEntry());
            setUpdateInterval(Integer.parseInt(mCheckIntervalPreference
                    .getValue()));
            // The interval is read back from the setting and multiplied by 1000, so a choice of
            // 7200 schedules 7,200,000.
            FacebookReceiver.reScheduleAlarm(getApplicationContext(),
                    getUpdateInterval() * 1000, false);
        }
        // The value and summary were already set above, and false is returned for every
        // preference.
        return false;
    }
}
