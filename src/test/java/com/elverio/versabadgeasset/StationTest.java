package com.elverio.versabadgeasset;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.elverio.versabadgeasset.activities.VersaBadgeAssetActivity;
import com.elverio.versabadgeasset.services.VersaBadgeAssetService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the app as the start does: the device played, the settings pointing at the stand-in
 * server, the main screen launched and the service created from the intent it started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationTest {
    protected static final String UUID_A = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    protected static final String UUID_B = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    protected Application app;
    protected SharedPreferences preferences;
    protected StandInServer server;
    protected ActivityController<VersaBadgeAssetActivity> activity;
    protected ServiceController<VersaBadgeAssetService> service;

    @Before
    public void setUpStation() throws Exception {
        // The beacon library keeps its manager in a static; each test's application gets a new one.
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        VersaBadgeAssetApplication.receiverID = null;
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        server = new StandInServer();
        VersaBadgeAssetStart.playDevice();
        VersaBadgeAssetStart.pointAppAt(server);
    }

    @After
    public void tearDownStation() {
        if (service != null) {
            service.destroy();
        }
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        server.stop();
    }

    /** Launches the main screen, then creates the service it started. */
    protected void startApp() {
        activity = Robolectric.buildActivity(VersaBadgeAssetActivity.class).setup();
        service = VersaBadgeAssetStart.createStartedService();
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    protected static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the app's threads finish what they started, running the main looper meanwhile. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static void advance(Duration appTime) {
        shadowOf(Looper.getMainLooper()).idleFor(appTime);
    }

    /** The Bluetooth radio: hands one cycle's beacons to the ranging callback the service registered. */
    protected void range(Beacon... beacons) {
        for (RangeNotifier notifier : new ArrayList<>(BeaconManager.getInstanceForApplication(app).getRangingNotifiers())) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("myRangingUniqueId", null, null, null));
        }
    }

    protected static Beacon iBeacon(String uuid, int major, int minor, int rssi, Long... dataFields) {
        return new Beacon.Builder().setId1(uuid).setId2(Integer.toString(major)).setId3(Integer.toString(minor))
                .setRssi(rssi).setBeaconTypeCode(0x0215).setManufacturer(0x004C)
                .setDataFields(Arrays.asList(dataFields)).build();
    }

    /** The REST AssetUpdate messages the stand-in received, as JSON. */
    protected List<JsonObject> assetUpdates() {
        List<JsonObject> updates = new ArrayList<>();
        for (StandInServer.Received received : server.received("/api/VB/AssetUpdate")) {
            updates.add(JsonParser.parseString(received.body).getAsJsonObject());
        }
        return updates;
    }

    /** Collects the app's local broadcasts of these actions, in the order they are delivered. */
    protected List<Intent> localBroadcasts(String... actions) {
        List<Intent> intents = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /** Runs the action and returns the status it gave System.exit, -1 when it did not call it. */
    protected static int exitStatusOf(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int exitStatus) {
                status[0] = exitStatus;
                throw new SecurityException("System.exit(" + exitStatus + ")");
            }
        });
        try {
            action.run();
        } catch (SecurityException exited) {
            // The app ended itself here.
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    /** The stand-in's kept values under one key, over every request at paths containing pathPart. */
    protected List<Object> receivedValues(String pathPart, String key) {
        List<Object> values = new ArrayList<>();
        for (StandInServer.Received received : server.received(pathPart)) {
            values.add(received.fields.get(key));
        }
        return values;
    }
}
