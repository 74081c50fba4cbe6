package com.elverio.versabadgeasset;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.elverio.versabadgeasset.activities.VersaBadgeAssetActivity;
import com.elverio.versabadgeasset.services.VersaBadgeAssetService;

import net.loggr.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import standin.StandInServer;

/**
 * The start: runs the app with Robolectric as Android, against the stand-in server on loopback.
 * It does Android's part and no more: plays the device, launches the launcher activity, creates
 * the service from the intent the activity started, and lets the main looper run on so the
 * service's timers fire. Then it prints the app's log and what the stand-in server received, and
 * writes the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VersaBadgeAssetStart {
    public static final String RECEIVER_ID = "Receiver-1";

    /** The device: Bluetooth LE present and on, Wi-Fi and a network up, location granted. */
    public static void playDevice() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        ((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The settings that point the app at the stand-in server, and a receiver ID. */
    public static void pointAppAt(StandInServer server) {
        System.setProperty(Events.HOST_PROPERTY, server.address());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("active_database", "Manual")
                .putString("manual_asset_server_entry", server.address())
                .putString("manual_admin_server_entry", server.address())
                .putString("receiver_id", RECEIVER_ID)
                .commit();
    }

    /**
     * Android's part: creates the service from the intent the app started, starts it, and lists it
     * among the running services.
     */
    public static ServiceController<VersaBadgeAssetService> createStartedService() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(application).getNextStartedService();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = intent.getComponent();
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return Robolectric.buildService(VersaBadgeAssetService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper on for the given app time, a second at a time, letting the app's threads work. */
    public static void runFor(Duration appTime) throws InterruptedException {
        for (long second = 0; second < appTime.getSeconds(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StandInServer server = new StandInServer();
        playDevice();
        pointAppAt(server);

        ActivityController<VersaBadgeAssetActivity> activity = Robolectric.buildActivity(VersaBadgeAssetActivity.class).setup();
        ServiceController<VersaBadgeAssetService> service = createStartedService();
        runFor(Duration.ofSeconds(125));

        View screen = activity.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("==== What the stand-in server received ====");
        for (StandInServer.Received received : server.received()) {
            System.out.println(received);
        }
        System.out.println("==== The main screen: " + png.getAbsolutePath() + " ====");
        service.destroy();
        activity.destroy();
        server.stop();
    }
}
