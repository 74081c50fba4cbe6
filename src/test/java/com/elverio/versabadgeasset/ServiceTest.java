/*
 * End-to-end checks of the running service: each test sets preferences, starts the main screen and
 * service through StationTest, then drives the app by handing ranged beacons to its callbacks and
 * advancing the main looper's clock. It then waits on the requests the test server recorded.
 * Preferences committed after startApp() reach the running service, so several tests change them
 * midway and check that the service reconfigures itself. Parser checks read the application's
 * BeaconManager, which StationTest clears before each test so no parsers carry over.
 */
package com.elverio.versabadgeasset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.elverio.versabadgeasset.activities.VersaBadgeAssetActivity;
import com.elverio.versabadgeasset.activities.VersaBadgeAssetSettingsActivity;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceTest extends StationTest {
    /**
     * Expected parser layouts, compared as exact strings with what the service registered, so any
     * change in the service's layout text fails these tests.
     */
    private static final String IBEACON = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";
    private static final String EDDYSTONE_UID = "s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19";
    private static final String EDDYSTONE_TLM = "x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15";

    /**
     * Keeps the BeaconManager's registration order, which the List.of comparisons below rely on.
     */
    private List<String> parserLayouts() {
        List<String> layouts = new ArrayList<>();
        for (BeaconParser parser : BeaconManager.getInstanceForApplication(app).getBeaconParsers()) {
            layouts.add(parser.getLayout());
        }
        return layouts;
    }

    @Test
    public void runsInTheForegroundWithItsNotificationAndReadsAppProperties() {
        startApp();
        assertEquals(42, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("VersaBadge Asset Service", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("versabadgeasset", VersaBadgeAssetApplication.logKey);
        assertEquals("1.0", VersaBadgeAssetApplication.version);
    }

    @Test
    public void beaconTypeChoosesTheParsersScanPeriodsAndRanging() {
        // The detection delay is stored as seconds in a string: "1.5" must become the 1500 ms
        // between-scan period in both foreground and background, while both scan periods stay at
        // 2000 ms.
        preferences.edit().putString("beacon_type", "iBeacon").putString("asset_detection_delay", "1.5").commit();
        startApp();
        assertEquals(List.of(IBEACON), parserLayouts());
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        assertEquals(List.of(2000L, 1500L, 2000L, 1500L), List.of(beaconManager.getForegroundScanPeriod(),
                beaconManager.getForegroundBetweenScanPeriod(), beaconManager.getBackgroundScanPeriod(), beaconManager.getBackgroundBetweenScanPeriod()));
        // Only the first ranged region is checked; its ID is the one StationTest.range() passes
        // back to the notifiers.
        Region ranged = beaconManager.getRangedRegions().iterator().next();
        assertEquals("myRangingUniqueId", ranged.getUniqueId());

        // No restart: committing a new type while the service runs must replace the parsers with
        // the two Eddystone layouts.
        preferences.edit().putString("beacon_type", "Eddystone").commit();
        assertEquals(List.of(EDDYSTONE_UID, EDDYSTONE_TLM), parserLayouts());
    }

    @Test
    public void unknownStoredBeaconTypeFallsBackAndIsWrittenBack() {
        // An unrecognised stored type must give all three parsers and be overwritten with the
        // combined type name.
        preferences.edit().putString("beacon_type", "Unheard Of").commit();
        startApp();
        assertEquals(List.of(IBEACON, EDDYSTONE_UID, EDDYSTONE_TLM), parserLayouts());
        assertEquals("Eddystone + iBeacon", preferences.getString("beacon_type", null));
    }

    @Test
    public void preferenceChangesReconfigureTheRunningService() throws Exception {
        startApp();
        // With the filter at 60, only the -50 beacon (major 2) is expected in the SOAP call and
        // the -70 one (major 1) is left out; the 30000 ms heartbeat gives one heartbeat after 30
        // s.
        preferences.edit().putString("message_type", "SOAP").putString("signal_strength_filter", "60")
                .putString("heartbeat_delay", "30000").commit();
        range(iBeacon(UUID_A, 1, 1, -70), iBeacon(UUID_B, 2, 2, -50));
        until("the SOAP call", () -> server.received("/webservices/versabadge2.asmx").size() == 1);
        assertEquals(List.of("2"), server.received("/webservices/versabadge2.asmx").get(0).fields.get("majorValues"));

        advance(Duration.ofSeconds(30));
        until("the heartbeat", () -> server.received("/Heartbeat/GetHeartbeat").size() == 1);

        // Turning detection off must unregister the ranging callback, so range() would reach
        // nothing.
        preferences.edit().putBoolean("asset_detection_toggle", false).commit();
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangingNotifiers().isEmpty());
    }

    @Test
    public void heartbeatBringsTheAdministratorsSettingsIntoTheApp() throws Exception {
        startApp();
        // Waits for the start-up push so that the server-side changes below come after it and are
        // not overwritten by it.
        until("the settings pushed at start", () -> server.received("/Settings/UpdateReceiverSettings").size() == 1);
        server.changeReceiverSettings(VersaBadgeAssetStart.RECEIVER_ID, "messagingProtocol", "1");
        server.changeReceiverSettings(VersaBadgeAssetStart.RECEIVER_ID, "signalStrengthFilter", "60");
        // Registered before the heartbeat so that the close broadcast it causes is caught.
        List<Intent> closeSettings = localBroadcasts("versabadge.close.settings.activity");

        // Sixty seconds of app time lets a heartbeat run, which is what brings in the changed
        // settings.
        advance(Duration.ofSeconds(60));
        until("the settings to be applied", () -> "SOAP".equals(preferences.getString("message_type", null)));
        assertEquals("60", preferences.getString("signal_strength_filter", null));
        assertTrue(ShadowToast.showedToast("Local settings updated from web service"));
        assertEquals(1, closeSettings.size());
        until("the update status", () -> server.received("/Heartbeat/SetUpdateStatus").size() == 1);

        // Shows the fetched settings really act: protocol "1" must now mean SOAP, and the 60
        // filter must drop the -70 beacon.
        range(iBeacon(UUID_A, 1, 1, -70), iBeacon(UUID_B, 2, 2, -50));
        until("the SOAP call", () -> server.received("/webservices/versabadge2.asmx").size() == 1);
        assertEquals(List.of("2"), server.received("/webservices/versabadge2.asmx").get(0).fields.get("majorValues"));
        advance(Duration.ofSeconds(60));
        until("the next heartbeat", () -> server.received("/Heartbeat/GetHeartbeat").size() == 2);
        // The second heartbeat must not fetch the settings again; settle() gives a late fetch time
        // to show up before the count is checked.
        settle();
        assertEquals(1, server.received("/Settings/GetReceiverSettings").size());
    }

    @Test
    public void settingsArePushedAtStartAndWhenTheUserChangesThem() throws Exception {
        startApp();
        until("the settings pushed at start", () -> server.received("/Settings/UpdateReceiverSettings").size() == 1);
        // "3" is the value the start-up push must carry for databaseConnection.
        assertEquals("3", server.received("/Settings/UpdateReceiverSettings").get(0).fields.get("databaseConnection"));

        Robolectric.buildActivity(VersaBadgeAssetSettingsActivity.class).setup();
        // The edit is made with the settings screen open, as a user's would be; "30" must arrive
        // as throttleMessageDelay in a second push.
        preferences.edit().putString("throttle_delay", "30").commit();
        until("the user's change pushed", () -> server.received("/Settings/UpdateReceiverSettings").size() == 2);
        assertEquals("30", server.received("/Settings/UpdateReceiverSettings").get(1).fields.get("throttleMessageDelay"));
    }

    @Test
    public void persistenceSwitchesWifiAndBluetoothBackOnAndBringsTheAppBack() throws Exception {
        startApp();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        wifi.setWifiEnabled(false);
        bluetooth.disable();
        // Marks the app's process as cached, so the service sees the app as out of the foreground
        // and must start the main screen again.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        background.pkgList = new String[] {app.getPackageName()};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));

        // Thirty seconds of app time lets the persistence checks find Wi-Fi and Bluetooth off.
        advance(Duration.ofSeconds(30));
        until("Wi-Fi and Bluetooth back on", () -> wifi.isWifiEnabled() && bluetooth.isEnabled());
        Intent broughtBack = shadowOf(app).getNextStartedActivity();
        assertEquals(VersaBadgeAssetActivity.class.getName(), broughtBack.getComponent().getClassName());
    }

    @Test
    public void bluetoothIsRestartedEveryHour() throws Exception {
        preferences.edit().putBoolean("bluetooth_persistence_toggle", false).commit();
        startApp();
        // At 59 minutes no restart has happened; the next minute crosses the hour and must start
        // one.
        advance(Duration.ofMinutes(59));
        settle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        advance(Duration.ofMinutes(1));
        assertTrue(ShadowToast.showedToast("Bluetooth restart initiated"));
        until("Bluetooth to go off for the restart", () -> !BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void bluetoothStateChangesAreLoggedToLoggr() throws Exception {
        startApp();
        // STATE_OFF is logged with its own wording, while other states use "state change:" plus
        // the state's name.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        until("both Loggr events", () -> receivedValues("/events", "text").containsAll(List.of(
                "Bluetooth is now OFF. Receiver: " + VersaBadgeAssetStart.RECEIVER_ID,
                "Bluetooth state change: STATE_TURNING_ON. Receiver: " + VersaBadgeAssetStart.RECEIVER_ID)));
    }

    @Test
    public void signalRClosesWhenIdleRefreshesAndStopsOnError() throws Exception {
        preferences.edit().putString("message_type", "SignalR").commit();
        startApp();
        range(iBeacon(UUID_A, 1, 1, -50));
        // The first message opens the connection; 29 s of quiet keep it, the 30th second closes
        // it.
        assertEquals(1, server.openSignalRConnections());
        advance(Duration.ofSeconds(29));
        assertEquals(1, server.openSignalRConnections());
        advance(Duration.ofSeconds(1));
        assertEquals(0, server.openSignalRConnections());

        // Messages every 25 s keep it from idling; the refresh still renews it after 5 minutes.
        for (int second = 0; second <= 300; second += 25) {
            range(iBeacon(UUID_A, 1, 1, -50));
            advance(Duration.ofSeconds(25));
        }
        // Thirteen passes (seconds 0 to 300) span 325 s: one negotiation at the start, one
        // reopening after the idle close, and one refresh after five minutes make three.
        assertEquals(3, server.received("/signalr/negotiate").size());
        assertEquals(1, server.openSignalRConnections());

        // A connection-error broadcast must stop the connection without waiting for idling.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("versabadge.signalr.connection.error"));
        settle();
        assertEquals(0, server.openSignalRConnections());
    }

    @Test
    public void bootLaunchesTheAppOnlyWhenSetTo() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the looper lets the boot receiver run before the started activity is read.
        shadowOf(app.getMainLooper()).idle();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(VersaBadgeAssetActivity.class.getName(), launched.getComponent().getClassName());

        preferences.edit().putBoolean("launch_beacon_service_on_device_boot", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The receiver must leave the stored choice as it was and not rewrite it.
        assertFalse(preferences.getBoolean("launch_beacon_service_on_device_boot", true));
    }
}
