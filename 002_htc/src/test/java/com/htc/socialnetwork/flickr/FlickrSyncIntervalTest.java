/*
 * Checks the sync interval both ways. FlickrSettingActivity and the setSyncInterval broadcast
 * store the value in Settings.System under SOCIAL_NETWORK_SYNC_INTERVAL, reschedule the repeating
 * alarm, and report the value back. stored reads the setting, alarmInterval reads the next alarm's
 * repeat interval in milliseconds, and ask returns the receiver's reply.
 */
package com.htc.socialnetwork.flickr;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.htc.preference.HtcListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The sync interval, set by FlickrSettingActivity and by the setSyncInterval broadcast, read back by getSyncInterval. */
@RunWith(RobolectricTestRunner.class)
public class FlickrSyncIntervalTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String stored() {
        return Settings.System.getString(app.getContentResolver(), "SOCIAL_NETWORK_SYNC_INTERVAL");
    }

    private long alarmInterval() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // Gives -1 when no alarm is scheduled, so a missing reschedule fails the comparison.
        return alarm == null ? -1 : alarm.interval;
    }

    /** Sends the broadcast to FlickrReceiver and returns the "flickr" extra of its SyncInterval answer. */
    private String ask(String action, String seconds) {
        // The social_service extra addresses the Flickr plugin; an interval is added only for set
        // requests.
        Intent request = new Intent(action).putExtra("social_service", "flickr");
        if (seconds != null) request.putExtra("flickr", seconds);
        app.sendBroadcast(request);
        // Idling the main looper lets FlickrReceiver handle the broadcast; the last broadcast sent
        // is then taken as its answer.
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.htc.social.SyncInterval", answer.getAction());
        return answer.getStringExtra("flickr");
    }

    @Test
    public void settingScreenStoresTheChosenIntervalAndReschedules() {
        FlickrSettingActivity activity = Robolectric.buildActivity(FlickrSettingActivity.class).setup().get();
        HtcListPreference frequency = (HtcListPreference) activity.findPreference("check_frequency");
        // The preference shows 7200 seconds before any change.
        assertEquals("7200", frequency.getValue());
        // The listener returns false, yet the value is stored and shown afterwards, so the
        // listener writes both itself. The alarm repeats every 28800 s × 1000 = 28,800,000 ms.
        assertFalse(frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "28800"));
        assertEquals("28800", stored());
        assertEquals("28800", frequency.getValue());
        assertEquals(28800 * 1000L, alarmInterval());
    }

    @Test
    public void broadcastsSetAndReadTheIntervalAndRefuseUnlistedValues() {
        assertEquals("7200", ask("com.htc.social.getSyncInterval", null));
        assertEquals("14400", ask("com.htc.social.setSyncInterval", "14400"));
        assertEquals(14400 * 1000L, alarmInterval());
        // The unlisted 999 and the non-number "often" both get "-1", and the stored 14400 stays.
        assertEquals("-1", ask("com.htc.social.setSyncInterval", "999"));
        assertEquals("-1", ask("com.htc.social.setSyncInterval", "often"));
        assertEquals("14400", stored());
        assertEquals("14400", ask("com.htc.social.getSyncInterval", null));
    }
}
