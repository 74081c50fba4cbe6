/*
 * Exercises the connection, Loggr, database and settings classes by calling them directly against
 * the test server on loopback. Before each test, a step puts in place the receiver ID, local
 * broadcast manager and executor that a running service would have set. Each test then calls a
 * connection's run method on the test thread and reads back the requests the server recorded. It
 * also checks the local broadcasts, static failure counters and Loggr events that follow. Failures
 * are provoked by pointing a connection at a loopback port where connecting fails.
 */
package com.elverio.versabadgeasset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elverio.versabadgeasset.beacons.AltBeacon;
import com.elverio.versabadgeasset.beacons.BeaconData;
import com.elverio.versabadgeasset.connections.VersaBadgeAssetRESTAdminConnection;
import com.elverio.versabadgeasset.connections.VersaBadgeAssetSOAPConnection;
import com.elverio.versabadgeasset.connections.VersaBadgeAssetSignalRConnection;
import com.elverio.versabadgeasset.objects.JSONSettingsObject;
import com.elverio.versabadgeasset.services.VersaBadgeAssetService;
import com.elverio.versabadgeasset.utilities.DatabaseHandler;
import com.elverio.versabadgeasset.utilities.LoggrEvent;
import com.elverio.versabadgeasset.utilities.SettingsUtilities;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import microsoft.aspnet.signalr.client.Connection;

/** The classes other code calls directly, with the executor and broadcasts the service would hand them. */
public class ConnectionsTest extends StationTest {
    /**
     * Port 1 on loopback is used as an address where the connection attempt fails, which drives
     * every error path below.
     */
    private static final String DEAD_SERVER = "127.0.0.1:1";

    /**
     * Its major "7", minor "8", signal "58" and battery "90" reappear in the request fields
     * checked below. Its timestamp's '+' comes back from the server as a space.
     */
    private final AltBeacon beacon = new AltBeacon(UUID_A, "7", "8", "58", "2026-12-17+10:00:00.000", System.currentTimeMillis(), "90");

    /**
     * These tests build no service, so the statics the service would fill are set here before each
     * test: the receiver ID, the service's local broadcast manager and a single-thread executor.
     */
    @Before
    public void handOverWhatTheServiceWouldCreate() {
        VersaBadgeAssetApplication.receiverID = VersaBadgeAssetStart.RECEIVER_ID;
        VersaBadgeAssetService.mLocalBroadcastManager = LocalBroadcastManager.getInstance(app);
        VersaBadgeAssetService.mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns the fields of the last request the server recorded for pathPart. It throws
     * IndexOutOfBoundsException when no such request was recorded.
     */
    private Map<String, Object> last(String pathPart) {
        List<standin.StandInServer.Received> received = server.received(pathPart);
        return received.get(received.size() - 1).fields;
    }

    private List<Object> loggrTexts() {
        return receivedValues("/events", "text");
    }

    @Test
    public void adminConnectionSendsEachMessageType() throws Exception {
        String admin = server.address();
        List<Intent> broadcasts = localBroadcasts("versabadge.settings.change.needed", "versabadge.get.settings.result", "versabadge.update.settings.result");
        // Both beacon types go to the same messaging endpoint, and the same expected map is
        // checked for each, so the type string does not change the payload.
        for (String type : new String[] {"iBeacon", "AltBeacon"}) {
            new VersaBadgeAssetRESTAdminConnection(beacon, admin, type, false).run();
            assertEquals(Map.of("datetime", "2026-12-17 10:00:00.000", "MAC", VersaBadgeAssetStart.RECEIVER_ID, "uuid", UUID_A,
                    "maj", "7", "min", "8", "sig", "58", "batt", "90"), last("/Messaging/BeaconMessage"));
        }
        new VersaBadgeAssetRESTAdminConnection(beacon, admin, "VersaConcierge", false).run();
        assertEquals("YOUR_CONCIERGE_API_KEY", last("/Concierge/ConciergeMessage").get("apiKey"));
        assertEquals(UUID_A, last("/Concierge/ConciergeMessage").get("uuid"));

        // The manual asset server value holds ':', '/', a space and '&', and must reach the server
        // unchanged. The protocol number 2 arrives as the string "2".
        JSONSettingsObject settings = new JSONSettingsObject();
        settings.setMessagingProtocol(2);
        settings.setThrottleMessageDelay(15);
        settings.setManualAssetDatabaseValue("assets.example:8080/site a&b");
        new VersaBadgeAssetRESTAdminConnection(admin, settings, "UpdateSettings", false).run();
        assertEquals("POST", server.received("/Settings/UpdateReceiverSettings").get(0).method);
        assertEquals("2", last("/Settings/UpdateReceiverSettings").get("messagingProtocol"));
        assertEquals("assets.example:8080/site a&b", last("/Settings/UpdateReceiverSettings").get("manualAssetServerValue"));

        new VersaBadgeAssetRESTAdminConnection(admin, "ReturnManualReceiverID", false).run();
        assertEquals(1, server.received("/Settings/ReturnManualReceiverID").size());

        // Changing the stored settings on the server makes the first Heartbeat report that a
        // change is needed. SetUpdateStatus then sends updateFlag "false", and the second
        // Heartbeat adds no further broadcast.
        server.changeReceiverSettings(VersaBadgeAssetStart.RECEIVER_ID, "throttleMessageDelay", "45");
        new VersaBadgeAssetRESTAdminConnection(admin, "Heartbeat", false).run();
        new VersaBadgeAssetRESTAdminConnection(admin, "GetSettings", false).run();
        new VersaBadgeAssetRESTAdminConnection(admin, "SetUpdateStatus", false).run();
        assertEquals("false", last("/Heartbeat/SetUpdateStatus").get("updateFlag"));
        new VersaBadgeAssetRESTAdminConnection(admin, "Heartbeat", false).run();
        settle();

        // The three broadcasts arrive in call order: the UpdateSettings result, the change-needed
        // from the first Heartbeat, and the GetSettings result. Its JSON carries both the
        // server-side throttle 45 and the protocol 2 sent earlier by UpdateSettings.
        assertEquals(3, broadcasts.size());
        assertEquals("versabadge.update.settings.result", broadcasts.get(0).getAction());
        assertEquals("versabadge.settings.change.needed", broadcasts.get(1).getAction());
        JSONSettingsObject received = new Gson().fromJson(broadcasts.get(2).getStringExtra("result"), JSONSettingsObject.class);
        assertEquals(45, received.getThrottleMessageDelay());
        assertEquals(2, received.getMessagingProtocol());
        // After only successful admin calls, the failure counter stays at zero and the success
        // time is stamped.
        assertEquals(0, VersaBadgeAssetApplication.numberOfFailedAdminServerTransmissions);
        assertTrue(VersaBadgeAssetApplication.timeOfLastSuccessfulAdminTransmission > 0);
    }

    @Test
    public void adminServerDownIsToastedAndLogged() throws Exception {
        // An admin call to the failing address gives one toast broadcast and one failure-timeout
        // broadcast. It also gives a Loggr event naming the receiver and ending with the URL; the
        // regex's .* skips the text between them.
        List<Intent> broadcasts = localBroadcasts("versabadge.io.exception.admin.server.toast", "versabadge.admin.message.failure.timeout");
        new VersaBadgeAssetRESTAdminConnection(DEAD_SERVER, "Heartbeat", false).run();
        settle();
        assertEquals(2, broadcasts.size());
        until("the Loggr event", () -> loggrTexts().stream().anyMatch(text -> String.valueOf(text)
                .matches("IO Exception, admin server may be down\\. Receiver: " + VersaBadgeAssetStart.RECEIVER_ID + "\\. .* URL: " + DEAD_SERVER)));
    }

    @Test
    public void soapUpdate3CarriesTheDelaysAndItsFailuresAreReported() throws Exception {
        List<AltBeacon> beacons = new ArrayList<>(List.of(beacon));
        // VersaBadgeAssetUpdate3 sends one millisecond delay per beacon, so one beacon gives a
        // list of one.
        new VersaBadgeAssetSOAPConnection(server.address(), beacons, "VersaBadgeAssetUpdate3").run();
        Map<String, Object> call = last("/webservices/versabadge2.asmx");
        assertEquals("VersaBadgeAssetUpdate3", call.get("soapMethod"));
        assertEquals(List.of("7"), call.get("majorValues"));
        assertEquals(1, ((List<?>) call.get("millisecondDelays")).size());

        List<Intent> failures = localBroadcasts("versabadge.asset.message.failure.timeout");
        // The plain VersaBadgeAssetUpdate method against the failing address gives one asset
        // failure-timeout broadcast and an "asset server may be down" Loggr event.
        new VersaBadgeAssetSOAPConnection(DEAD_SERVER, beacons, "VersaBadgeAssetUpdate").run();
        settle();
        assertEquals(1, failures.size());
        until("the Loggr event", () -> loggrTexts().stream().anyMatch(text -> String.valueOf(text).startsWith("Exception, asset server may be down.")));

        // A SOAP method name other than the known ones is rejected with IllegalArgumentException
        // when the connection runs.
        assertThrows(IllegalArgumentException.class, () -> new VersaBadgeAssetSOAPConnection(server.address(), beacons, "Unknown").run());
    }

    @Test
    public void signalRStartFailureIsReported() throws Exception {
        List<Intent> broadcasts = localBroadcasts("versabadge.signalr.connection.error", "versabadge.asset.message.failure.timeout");
        // startSignalRConnection still returns the connection when starting fails. That connection
        // stays Disconnected, and both a SignalR error broadcast and an asset failure-timeout
        // broadcast are sent.
        Connection connection = new VersaBadgeAssetSignalRConnection(DEAD_SERVER).startSignalRConnection();
        settle();
        assertEquals("Disconnected", connection.getState().toString());
        assertEquals(2, broadcasts.size());
        until("the Loggr event", () -> loggrTexts().stream().anyMatch(text -> String.valueOf(text).startsWith("SignalR connection exception thrown")));
    }

    @Test
    public void loggrEventPostsTextAndTheExceptionTrace() throws Exception {
        // Each event posts to /1/logs/<log key>/events. Without an exception the data field is
        // empty; with one it holds a trace that starts with the exception's class and message.
        new LoggrEvent("log-key", "api-key", "station", "1.0", "plain event").run();
        new LoggrEvent("log-key", "api-key", "station", "1.0", "failed event", new IOException("boom")).run();
        List<standin.StandInServer.Received> events = server.received("/1/logs/log-key/events");
        assertEquals(2, events.size());
        assertEquals(Map.of("apikey", "api-key", "text", "plain event", "data", "", "source", "station", "version", "1.0"), events.get(0).fields);
        assertEquals("failed event", events.get(1).fields.get("text"));
        assertTrue(((String) events.get(1).fields.get("data")).startsWith("java.io.IOException: boom"));
    }

    @Test
    public void databaseHandlerKeepsListsUpdatesAndDeletesDetections() {
        // Row ids start at 1, so getBeacon(1) returns the first row added (t1, 1000 ms).
        // getAllBeacons lists the newest first, the t3 row with major "5".
        DatabaseHandler database = new DatabaseHandler(app);
        database.addBeacon(new BeaconData("t1", 1000, UUID_A, "1", "2", "58", "90"));
        database.addBeacon(new BeaconData("t2", 2000, UUID_B, "3", "4", "60", "80"));
        database.addBeacon(new BeaconData("t3", 3000, UUID_A, "5", "6", "62", "70"));
        assertEquals(3, database.getBeaconCount());

        BeaconData first = database.getBeacon(1);
        assertEquals(UUID_A, first.getUUID());
        assertEquals(1000, first.getTimestampInMilliseconds());
        assertEquals("5", database.getAllBeacons().get(0).getMajorValue());
        // The time bound is strict: a row stamped exactly at it is left out.
        assertEquals(1, database.getAllBeaconsBeforeTimeStamp(2000).size());

        first.setRSSI("70");
        // updateBeacon returns the number of rows changed, one here, and the new RSSI is read back
        // from the table.
        assertEquals(1, database.updateBeacon(first));
        assertEquals("70", database.getBeacon(1).getRSSI());

        // This bound is strict as well: the rows stamped 1000 and 2000 go, and the row stamped
        // 3000 stays.
        database.deleteAllBeaconsBeforeTimeStamp(3000);
        assertEquals(1, database.getBeaconCount());
        assertEquals("t3", database.getAllBeacons().get(0).getTimestamp());
        database.deleteAllBeacons();
        assertEquals(0, database.getBeaconCount());

        // After deleteTables, createTables is called before the next addBeacon, and the count then
        // starts again from the single new row.
        database.deleteTables();
        database.createTables();
        database.addBeacon(new BeaconData("t4", 4000, UUID_A, "7", "8", "64", "60"));
        assertEquals(1, database.getBeaconCount());
    }

    @Test
    public void settingsUtilitiesMapPreferenceValuesToCodes() {
        // Spellings outside the known values still yield codes here. Lower-case "manual" gives 1,
        // like Development; "signalr" gives 3, like REST; and "Estimote" gives 4, like "Eddystone
        // + iBeacon".
        assertEquals(List.of(1, 2, 3, 1), List.of(SettingsUtilities.convertDatabaseTypePreference("Development"),
                SettingsUtilities.convertDatabaseTypePreference("Production"), SettingsUtilities.convertDatabaseTypePreference("Manual"),
                SettingsUtilities.convertDatabaseTypePreference("manual")));
        assertEquals(List.of(1, 2, 3, 4, 5, 3), List.of(SettingsUtilities.convertMessageTypeValue("SOAP"),
                SettingsUtilities.convertMessageTypeValue("SignalR"), SettingsUtilities.convertMessageTypeValue("REST"),
                SettingsUtilities.convertMessageTypeValue("SOAP/REST"), SettingsUtilities.convertMessageTypeValue("SignalR/REST"),
                SettingsUtilities.convertMessageTypeValue("signalr")));
        assertEquals(List.of(1, 2, 3, 4, 4), List.of(SettingsUtilities.convertBeaconTypeValue("AltBeacon"),
                SettingsUtilities.convertBeaconTypeValue("iBeacon"), SettingsUtilities.convertBeaconTypeValue("Eddystone"),
                SettingsUtilities.convertBeaconTypeValue("Eddystone + iBeacon"), SettingsUtilities.convertBeaconTypeValue("Estimote")));
    }
}
