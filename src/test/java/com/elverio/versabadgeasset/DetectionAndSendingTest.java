/*
 * Runs the app through startApp, hands beacons to range, and checks what reaches the test server:
 * the REST AssetUpdate JSON, SOAP calls, SignalR messages, and throttled and delayed sends.
 * Preferences written before startApp choose the message type, filters and server; a few are
 * changed while the app runs. Timed behaviour is checked by advancing the clock: the throttle
 * task, the hourly delayed sync and the back-off that reopens the asset-server gate. Failure paths
 * point the asset server at a loopback port where connecting fails.
 */
package com.elverio.versabadgeasset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.elverio.versabadgeasset.utilities.DatabaseHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DetectionAndSendingTest extends StationTest {
    private static final String DEAD_SERVER = "127.0.0.1:1";

    /**
     * Returns the JSON text of an array, so the order, the quoting of string items and any null
     * entries are all checked by one string comparison.
     */
    private static String values(JsonObject update, String key) {
        return update.get(key).toString();
    }

    @Test
    public void iBeaconRssiIsShiftedFilteredInclusivelyAndCarriesItsBattery() throws Exception {
        startApp();
        // RSSI is sent shifted by 128: -70 gives 58, -108 gives 20 and -60 gives 68. -109 is
        // dropped, so -108 is the lowest value kept. Battery 75 stays 75, a beacon without one
        // reports "100", and 200 arrives as -56 (200 − 256).
        range(iBeacon(UUID_A, 1, 2, -70, 75L), iBeacon(UUID_A, 3, 4, -108), iBeacon(UUID_A, 5, 6, -109), iBeacon(UUID_A, 7, 8, -60, 200L));
        until("the asset update", () -> assetUpdates().size() == 1);

        JsonObject update = assetUpdates().get(0);
        assertEquals("AssetUpdate", update.get("action").getAsString());
        assertEquals(VersaBadgeAssetStart.RECEIVER_ID, update.get("locationMAC").getAsString());
        assertEquals("[\"1\",\"3\",\"7\"]", values(update, "majorValues"));
        assertEquals("[\"58\",\"20\",\"68\"]", values(update, "signalStrengths"));
        assertEquals("[\"75\",\"100\",\"-56\"]", values(update, "batteryLevels"));
    }

    @Test
    public void uuidFilteringKeepsOnlyTheValidUUIDs() throws Exception {
        // Only UUID_B is listed, stored upper-cased. Its beacon still passes the filter, while the
        // UUID_A beacon is left out of the update.
        preferences.edit().putBoolean("uuid_filtering_active", true).putString("valid_uuid_2", UUID_B.toUpperCase()).commit();
        startApp();
        range(iBeacon(UUID_A, 1, 1, -50), iBeacon(UUID_B, 2, 2, -50));
        until("the asset update", () -> assetUpdates().size() == 1);
        assertEquals("[\"2\"]", values(assetUpdates().get(0), "majorValues"));
    }

    @Test
    public void eddystoneInstanceGivesMajorAndMinorAndTelemetryTheMillivolts() throws Exception {
        startApp();
        // From the six-byte id2, the first two bytes give the major and the last two the minor:
        // 0x00aa → 170 and 0x00bb → 187; 0x0001 → 1 and 0x0010 → 16. The second telemetry field,
        // 3000, becomes the battery; with no telemetry the battery is null. RSSI -70 and -80 give
        // 58 and 48.
        Beacon withTelemetry = new Beacon.Builder().setServiceUuid(0xfeaa).setBeaconTypeCode(0x00)
                .setId1("0x0102030405060708090a").setId2("0x00aa000000bb").setRssi(-70)
                .setExtraDataFields(Arrays.asList(0L, 3000L, 20L, 100L, 200L)).build();
        Beacon withoutTelemetry = new Beacon.Builder().setServiceUuid(0xfeaa).setBeaconTypeCode(0x00)
                .setId1("0x0102030405060708090a").setId2("0x0001ffff0010").setRssi(-80).build();
        range(withTelemetry, withoutTelemetry);
        until("the asset update", () -> assetUpdates().size() == 1);

        JsonObject update = assetUpdates().get(0);
        assertEquals("[\"170\",\"1\"]", values(update, "majorValues"));
        assertEquals("[\"187\",\"16\"]", values(update, "minorValues"));
        assertEquals("[\"58\",\"48\"]", values(update, "signalStrengths"));
        assertEquals("[\"3000\",null]", values(update, "batteryLevels"));
    }

    @Test
    public void restSendsTheSOSBeaconWithItsMinorPlusOne() throws Exception {
        // The beacon with the SOS UUID has its minor 5 sent as 6, while the other beacon's minor 5
        // is sent unchanged.
        preferences.edit().putBoolean("uuid_sos_detection_active", true).putString("uuid_sos_detection_value", UUID_B).commit();
        startApp();
        range(iBeacon(UUID_A, 1, 5, -50), iBeacon(UUID_B, 2, 5, -50));
        until("the asset update", () -> assetUpdates().size() == 1);
        assertEquals("[\"5\",\"6\"]", values(assetUpdates().get(0), "minorValues"));
    }

    @Test
    public void soapSendsVersaBadgeAssetUpdate() throws Exception {
        // In SOAP mode the values go as lists to the asmx endpoint: -50 and -60 give 78 and 68,
        // and beacons without battery give "100". There is no millisecondDelays field, unlike
        // VersaBadgeAssetUpdate3, and no REST asset update is sent.
        preferences.edit().putString("message_type", "SOAP").commit();
        startApp();
        range(iBeacon(UUID_A, 11, 12, -50), iBeacon(UUID_B, 21, 22, -60));
        until("the SOAP call", () -> server.received("/webservices/versabadge2.asmx").size() == 1);

        Map<String, Object> call = server.received("/webservices/versabadge2.asmx").get(0).fields;
        assertEquals("VersaBadgeAssetUpdate", call.get("soapMethod"));
        assertEquals(VersaBadgeAssetStart.RECEIVER_ID, call.get("locationMAC"));
        assertEquals(List.of("11", "21"), call.get("majorValues"));
        assertEquals(List.of("78", "68"), call.get("signalStrengths"));
        assertEquals(List.of("100", "100"), call.get("batteryLevels"));
        assertNull(call.get("millisecondDelays"));
        assertTrue(assetUpdates().isEmpty());
    }

    @Test
    public void combinedMessageTypesAlsoSendByREST() throws Exception {
        // A combined type sends by both routes for the same cycle: here one SOAP call and one REST
        // asset update.
        preferences.edit().putString("message_type", "SOAP/REST").commit();
        startApp();
        range(iBeacon(UUID_A, 51, 52, -50));
        until("the SOAP call and the asset update", () -> server.received("/webservices/versabadge2.asmx").size() == 1 && assetUpdates().size() == 1);

        // Changing the message type while the app runs applies to the next cycle, which then sends
        // by SignalR and REST.
        preferences.edit().putString("message_type", "SignalR/REST").commit();
        range(iBeacon(UUID_A, 53, 54, -50));
        until("the SignalR message and the asset update", () -> server.received("/signalr/send").size() == 1 && assetUpdates().size() == 2);
        assertEquals("[\"53\"]", values(assetUpdates().get(1), "majorValues"));
    }

    @Test
    public void signalRSendsTheJSONMessage() throws Exception {
        preferences.edit().putString("message_type", "SignalR").commit();
        startApp();
        range(iBeacon(UUID_A, 31, 32, -50));
        until("the SignalR message", () -> server.received("/signalr/send").size() == 1);

        // The SignalR message's data field carries the same AssetUpdate JSON as the REST route. A
        // successful send stamps the asset success time.
        JsonObject message = JsonParser.parseString((String) server.received("/signalr/send").get(0).fields.get("data")).getAsJsonObject();
        assertEquals("AssetUpdate", message.get("action").getAsString());
        assertEquals("[\"31\"]", values(message, "majorValues"));
        assertEquals("[\"32\"]", values(message, "minorValues"));
        assertTrue(VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission > 0);
    }

    @Test
    public void withoutNetworkTheCycleIsDropped() throws Exception {
        startApp();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the cycle is dropped rather than kept: once the network is back,
        // only the second beacon's major "2" is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        range(iBeacon(UUID_A, 1, 1, -50));
        settle();
        assertTrue(assetUpdates().isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        range(iBeacon(UUID_A, 2, 2, -50));
        until("the asset update", () -> assetUpdates().size() == 1);
        assertEquals("[\"2\"]", values(assetUpdates().get(0), "majorValues"));
    }

    @Test
    public void throttledSendingDrainsTheBufferOnSchedule() throws Exception {
        // With a 4-second throttle, both beacons wait in the buffer and go out together in one
        // update, in the order they were ranged.
        preferences.edit().putBoolean("throttle_setting", true).putString("throttle_delay", "4").commit();
        startApp();
        // The task's first run comes at once, on the empty buffer; the next one 4 s later.
        Thread.sleep(1000);
        range(iBeacon(UUID_A, 1, 1, -50));
        range(iBeacon(UUID_A, 2, 2, -50));
        settle();
        assertTrue(assetUpdates().isEmpty());

        until("the throttled asset update", () -> assetUpdates().size() == 1);
        assertEquals("[\"1\",\"2\"]", values(assetUpdates().get(0), "majorValues"));
    }

    @Test
    public void delayedDataSyncStoresThenSendsAndRemovesOnlyWhatTheServerAccepted() throws Exception {
        // Delayed sync stores each detection in the database instead of sending it at once. The
        // asset server is the failing address at first, so the first hourly attempt fails and the
        // row stays.
        preferences.edit().putBoolean("delayed_data_sync_toggle", true).putString("manual_asset_server_entry", DEAD_SERVER).commit();
        startApp();
        DatabaseHandler database = new DatabaseHandler(app);
        range(iBeacon(UUID_A, 41, 42, -50));
        settle();
        assertEquals(1, database.getBeaconCount());

        advance(Duration.ofHours(1));
        settle();
        assertEquals(1, database.getBeaconCount());

        // Once the server points at the live address, the next hour sends a DelayedAssetUpdate
        // with the stored values and the rows are removed.
        preferences.edit().putString("manual_asset_server_entry", server.address()).commit();
        advance(Duration.ofHours(1));
        until("the delayed asset update", () -> assetUpdates().size() == 1);
        JsonObject update = assetUpdates().get(0);
        assertEquals("DelayedAssetUpdate", update.get("action").getAsString());
        assertEquals("[\"41\"]", values(update, "majorValues"));
        assertEquals("[\"42\"]", values(update, "minorValues"));
        until("the synced rows to go", () -> database.getBeaconCount() == 0);
    }

    @Test
    public void assetServerDownClosesTheGateUntilTheBackOffEnds() throws Exception {
        // One failed REST send raises the failure count to 1, shows the toast and closes the gate.
        preferences.edit().putString("manual_asset_server_entry", DEAD_SERVER).commit();
        startApp();
        range(iBeacon(UUID_A, 1, 1, -50));
        until("the failure", () -> VersaBadgeAssetApplication.numberOfFailedAssetServerTransmissions == 1
                && ShadowToast.showedToast("IOException while messaging with REST asset endpoint."));
        assertFalse(VersaBadgeAssetApplication.isItOKToSendAssetServerMessage);
        // While the gate is closed, no new attempt is made, so the count stays at 1.
        range(iBeacon(UUID_A, 1, 1, -50));
        settle();
        assertEquals(1, VersaBadgeAssetApplication.numberOfFailedAssetServerTransmissions);
        until("the Loggr event", () -> receivedValues("/events", "text").stream()
                .anyMatch(text -> String.valueOf(text).startsWith("IO Exception, asset server may be down.")));

        // The first failure's back-off is 5 seconds: the gate is still closed at 4 seconds and
        // open at 5.
        advance(Duration.ofSeconds(4));
        assertFalse(VersaBadgeAssetApplication.isItOKToSendAssetServerMessage);
        advance(Duration.ofSeconds(1));
        assertTrue(VersaBadgeAssetApplication.isItOKToSendAssetServerMessage);
    }

    @Test
    public void backOffGrowsWithTheNumberOfFailures() {
        startApp();
        // Pairs of failure count and back-off seconds. A count of 0 gets the same 30 seconds as 5.
        int[][] failuresAndSeconds = {{1, 5}, {2, 10}, {3, 15}, {4, 20}, {5, 30}, {0, 30}};
        for (int[] failuresAndDelay : failuresAndSeconds) {
            // Each case closes the gate, sets the count and sends the failure broadcast itself. It
            // then checks that the gate is shut one second before the delay and open exactly at
            // it.
            VersaBadgeAssetApplication.isItOKToSendAssetServerMessage = false;
            VersaBadgeAssetApplication.numberOfFailedAssetServerTransmissions = failuresAndDelay[0];
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("versabadge.asset.message.failure.timeout"));
            advance(Duration.ofSeconds(failuresAndDelay[1] - 1));
            assertFalse("closed after " + failuresAndDelay[0] + " failures", VersaBadgeAssetApplication.isItOKToSendAssetServerMessage);
            advance(Duration.ofSeconds(1));
            assertTrue("open after " + failuresAndDelay[0] + " failures", VersaBadgeAssetApplication.isItOKToSendAssetServerMessage);
        }
    }
}
