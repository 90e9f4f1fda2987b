/*
 * Checks the sync interval stored in Settings.System under KEY from two sides: the settings
 * screen's check_frequency preference, and the get/set broadcasts, which are answered with a
 * SyncInterval broadcast. Every accepted change must also reschedule the repeating alarm. The
 * alarm interval is in milliseconds while the stored value is in seconds, so 14400 becomes
 * 14400000. With nothing stored, the reported value is 7200.
 */
package com.htc.socialnetwork.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.htc.preference.HtcListPreference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The sync interval through FacebookSettingActivity and the get/setSyncInterval broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSyncIntervalTest {
    private static final String KEY = "SOCIAL_NETWORK_SYNC_INTERVAL";
    private final Context context = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void settingsScreenShowsAndSetsTheInterval() {
        FacebookSettingActivity activity = Robolectric.buildActivity(FacebookSettingActivity.class).setup().get();
        HtcListPreference pref = (HtcListPreference) activity.findPreference("check_frequency");
        assertEquals("7200", pref.getValue());
        assertEquals("Every 2 hours", pref.getSummary().toString());

        // what the list dialog hands to the preference when an entry is picked
        assertFalse(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, "14400"));
        assertEquals("14400", Settings.System.getString(context.getContentResolver(), KEY));
        assertEquals("Every 4 hours", pref.getSummary().toString());
        assertEquals(14400 * 1000L, alarms().getNextScheduledAlarm().interval);
    }

    /** Sends one broadcast to the manifest's receiver and returns the value of its SyncInterval answer. */
    private String send(String action, String value) {
        Intent intent = new Intent(action).putExtra("social_service", "facebook");
        // A get request carries no value; a set request puts the value under the service's own
        // name.
        if (value != null) intent.putExtra("facebook", value);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The request itself is also recorded as sent, so this relies on the receiver's answer
        // being the last broadcast.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.htc.social.SyncInterval", answer.getAction());
        return answer.getStringExtra("facebook");
    }

    @Test
    public void broadcastsGetAndSetTheInterval() {
        assertEquals("7200", send("com.htc.social.getSyncInterval", null));
        assertEquals("28800", send("com.htc.social.setSyncInterval", "28800"));
        assertEquals(28800 * 1000L, alarms().getNextScheduledAlarm().interval);
        assertEquals("28800", send("com.htc.social.getSyncInterval", null));
    }

    @Test
    public void valuesOutsideTheListAreRefused() {
        // 5 is not a listed interval and "soon" is not a number. Both are answered with -1, leave
        // the stored value at 7200 and schedule no alarm.
        assertEquals("-1", send("com.htc.social.setSyncInterval", "5"));
        assertEquals("-1", send("com.htc.social.setSyncInterval", "soon"));
        assertEquals("7200", send("com.htc.social.getSyncInterval", null));
        assertNull(alarms().getNextScheduledAlarm());
    }
}
