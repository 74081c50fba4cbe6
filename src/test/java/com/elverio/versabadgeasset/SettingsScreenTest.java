/*
 * Tests of the settings screen built on the StationTest set-up: each opens the settings activity
 * and reads its PreferenceFragment back from the content view. Summaries are checked both against
 * values stored before the screen opens and after a commit while it is open. Receiver-ID
 * validation is driven by calling the preference's change listener directly.
 */
package com.elverio.versabadgeasset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.elverio.versabadgeasset.activities.VersaBadgeAssetSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SettingsScreenTest extends StationTest {

    private ActivityController<VersaBadgeAssetSettingsActivity> settings;

    private PreferenceFragment fragment() {
        // The settings fragment is looked up in the activity's content view, so this works only
        // after setup() has attached it.
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String summaryOf(String key) {
        // String.valueOf turns a missing summary into "null" rather than throwing, so the
        // assertion fails with a readable value.
        return String.valueOf(fragment().findPreference(key).getSummary());
    }

    @Test
    public void everyPreferenceShowsItsSummaryAndFollowsChanges() {
        // 150000 ms shows as "2 minutes", so the heartbeat summary keeps whole minutes only; 60 s
        // shows as "1 minute" and 1 hour as "1 hour", in the singular. Keys left unset here show
        // their defaults.
        preferences.edit().putString("heartbeat_delay", "150000").putString("wifi_persistence_delay", "45")
                .putString("bluetooth_persistence_delay", "60").putString("delayed_data_sync_delay", "6")
                .putBoolean("launch_beacon_service_on_device_boot", false).putBoolean("use_ssl_toggle", true).commit();
        settings = Robolectric.buildActivity(VersaBadgeAssetSettingsActivity.class).setup();

        assertEquals(VersaBadgeAssetStart.RECEIVER_ID, summaryOf("receiver_id"));
        assertEquals("Manual", summaryOf("active_database"));
        assertEquals("1.0 second", summaryOf("asset_detection_delay"));
        assertEquals("10.0 seconds", summaryOf("throttle_delay"));
        assertEquals("2 minutes", summaryOf("heartbeat_delay"));
        assertEquals("5 seconds", summaryOf("foreground_persistence_delay"));
        assertEquals("45 seconds", summaryOf("wifi_persistence_delay"));
        assertEquals("1 minute", summaryOf("bluetooth_persistence_delay"));
        assertEquals("6 hours", summaryOf("delayed_data_sync_delay"));
        assertEquals("Active", summaryOf("use_ssl_toggle"));
        assertEquals("Inactive", summaryOf("throttle_setting"));
        assertEquals("Don't Start App on Boot", summaryOf("launch_beacon_service_on_device_boot"));

        // Committed while the screen is open, so the summaries must update without reopening it.
        preferences.edit().putString("heartbeat_delay", "30000").putString("delayed_data_sync_delay", "1").commit();
        assertEquals("30 seconds", summaryOf("heartbeat_delay"));
        assertEquals("1 hour", summaryOf("delayed_data_sync_delay"));
    }

    @Test
    public void anEmptyReceiverIDIsRefused() {
        settings = Robolectric.buildActivity(VersaBadgeAssetSettingsActivity.class).setup();
        EditTextPreference receiverID = (EditTextPreference) fragment().findPreference("receiver_id");
        // Returning false rejects the empty value before it is stored, and a toast explains why;
        // any non-empty ID is accepted.
        assertFalse(receiverID.getOnPreferenceChangeListener().onPreferenceChange(receiverID, ""));
        assertEquals("An empty Receiver ID is not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(receiverID.getOnPreferenceChangeListener().onPreferenceChange(receiverID, "Dock-3"));
    }

    @Test
    public void closesWhenTheServiceAppliedServerSettings() {
        settings = Robolectric.buildActivity(VersaBadgeAssetSettingsActivity.class).setup();
        // The broadcast the service sends after applying server settings must finish the screen
        // once the looper delivers it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("versabadge.close.settings.activity"));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(settings.get().isFinishing());
    }
}
