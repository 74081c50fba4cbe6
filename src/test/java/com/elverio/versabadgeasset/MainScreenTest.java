/*
 * Drives the main activity under Robolectric and checks what it shows and starts. It builds the
 * activity with setup() or through startApp, then checks status texts and colours and the
 * first-run receiver ID dialog. It also covers the dialogs for refused location and missing
 * Bluetooth LE, the settings menu, the beacon broadcasting buttons and the watchdog that restarts
 * the service. Preferences edited before building shape the first screen, and later edits and
 * local broadcasts are checked after idling the main looper. Tests that end the app expect
 * exitStatusOf to return 0.
 */
package com.elverio.versabadgeasset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elverio.versabadgeasset.activities.VersaBadgeAssetActivity;
import com.elverio.versabadgeasset.activities.VersaBadgeAssetSettingsActivity;
import com.elverio.versabadgeasset.services.VersaBadgeAssetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainScreenTest extends StationTest {

    /**
     * Reads from the current activity, so after a recreate it finds the view in the new instance.
     */
    private TextView text(int id) {
        return activity.get().findViewById(id);
    }

    /**
     * Dialog titles are read through the Robolectric shadow and compared as plain strings.
     */
    private static String titleOf(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void startShowsTheStatusesAndStartsTheService() {
        // A stored delay of "6" is shown as "Every 6 hours". Building the activity with a receiver
        // ID already stored starts the service at once.
        preferences.edit().putBoolean("delayed_data_sync_toggle", true).putString("delayed_data_sync_delay", "6").commit();
        activity = Robolectric.buildActivity(VersaBadgeAssetActivity.class).setup();

        assertEquals("Asset Detection Active", text(R.id.assetDetectionValueTextView).getText().toString());
        assertEquals(Color.GREEN, text(R.id.assetDetectionValueTextView).getCurrentTextColor());
        assertEquals(VersaBadgeAssetStart.RECEIVER_ID, text(R.id.receiverIDTextView).getText().toString());
        assertEquals("Every 6 hours", text(R.id.delayedDataSyncTextView).getText().toString());
        assertEquals("Version 1.0", text(R.id.versionNumberTextView).getText().toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VersaBadgeAssetService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void firstRunAsksForTheReceiverID() {
        // Without a stored receiver ID, the activity asks for one and starts no service until a
        // valid ID is given.
        preferences.edit().remove("receiver_id").commit();
        activity = Robolectric.buildActivity(VersaBadgeAssetActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter Receiver ID", titleOf(dialog));
        assertNull(shadowOf(app).getNextStartedService());

        // An empty ID is refused with a toast, and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("An empty Receiver ID is not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.receiver_id_dialog_edittext)).setText("Dock-7");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the saved ID, its display and the service
        // start can be checked afterwards.
        shadowOf(activity.get().getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Dock-7", preferences.getString("receiver_id", null));
        assertEquals("Dock-7", text(R.id.receiverIDTextView).getText().toString());
        assertEquals(VersaBadgeAssetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cancellingTheReceiverIDEndsTheApp() {
        preferences.edit().remove("receiver_id").commit();
        activity = Robolectric.buildActivity(VersaBadgeAssetActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // The negative button ends the process with status 0, and the activity is left finishing.
        assertEquals(0, exitStatusOf(() -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(activity.get().getMainLooper()).idle();
        }));
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void refusedLocationPermissionShowsFunctionalityLimited() {
        // A denied location permission first brings an explanation dialog; dismissing it makes the
        // activity request coarse location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(VersaBadgeAssetActivity.class).setup();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VersaBadge Asset needs location access", titleOf(explanation));

        explanation.dismiss();
        shadowOf(activity.get().getMainLooper()).idle();
        String[] requested = shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, requested[0]);

        // A denial answered with request code 1 brings the "Functionality limited" dialog.
        activity.get().onRequestPermissionsResult(1, requested, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Functionality limited", titleOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void deviceWithoutBluetoothLEEndsTheApp() {
        // Without the Bluetooth LE feature, the activity shows a dialog whose dismissal ends the
        // process with status 0.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        activity = Robolectric.buildActivity(VersaBadgeAssetActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth LE not available", titleOf(dialog));

        assertEquals(0, exitStatusOf(() -> {
            dialog.dismiss();
            shadowOf(activity.get().getMainLooper()).idle();
        }));
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void beaconBroadcastingStartsAndStopsTheServiceTransmitter() {
        startApp();
        List<String> answers = new ArrayList<>();
        BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter("versabadge.update.ui.beacon.started");
        filter.addAction("versabadge.update.ui.beacon.stopped");
        broadcasts.registerReceiver(statusReceiver, filter);

        // The start button makes the service advertise, and the screen shows "Active" once the
        // main looper has run.
        activity.get().findViewById(R.id.startBeaconButton).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Active", text(R.id.beaconBroadcastingTextView).getText().toString());
        // A recreated screen asks the service, which is still advertising.
        activity.recreate();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Active", text(R.id.beaconBroadcastingTextView).getText().toString());

        activity.get().findViewById(R.id.stopBeaconButton).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Inactive", text(R.id.beaconBroadcastingTextView).getText().toString());
        broadcasts.sendBroadcast(new Intent("versabadge.query.beacon.status"));
        shadowOf(app.getMainLooper()).idle();
        // Over the whole test the receiver saw exactly two status broadcasts: started, then
        // stopped.
        assertEquals(List.of("versabadge.update.ui.beacon.started", "versabadge.update.ui.beacon.stopped"), answers);
        broadcasts.unregisterReceiver(statusReceiver);
    }

    @Test
    public void settingsMenuOpensTheSettingsScreen() {
        activity = Robolectric.buildActivity(VersaBadgeAssetActivity.class).setup();
        // The settings item starts VersaBadgeAssetSettingsActivity.
        shadowOf(activity.get()).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(VersaBadgeAssetSettingsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void screenFollowsPreferenceAndBroadcastChanges() {
        startApp();
        // A preference change reaches the running screen: switching detection off shows "Asset
        // Detection Inactive" in red.
        preferences.edit().putBoolean("asset_detection_toggle", false).commit();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Asset Detection Inactive", text(R.id.assetDetectionValueTextView).getText().toString());
        assertEquals(Color.RED, text(R.id.assetDetectionValueTextView).getCurrentTextColor());

        // The refresh broadcast makes the screen reread the receiver ID from the application's
        // static field.
        VersaBadgeAssetApplication.receiverID = "Dock-9";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("versabadge.refresh.activity.receiver.id.display"));
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Dock-9", text(R.id.receiverIDTextView).getText().toString());

        // The service tells the screen when delayed data sync is switched on or its hours change.
        preferences.edit().putBoolean("delayed_data_sync_toggle", true).commit();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Every hour", text(R.id.delayedDataSyncTextView).getText().toString());
        // Changing the hours to "4" while sync is on updates the text to "Every 4 hours".
        preferences.edit().putString("delayed_data_sync_delay", "4").commit();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Every 4 hours", text(R.id.delayedDataSyncTextView).getText().toString());
    }

    @Test
    public void watchdogRestartsADeadServiceAndTellsLoggr() throws Exception {
        startApp();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The service is listed as running after startApp, so ten seconds pass with no restart.
        advance(Duration.ofSeconds(10));
        assertNull(shadowOf(app).getNextStartedService());

        // Once no service is listed, the next ten seconds bring a restart. They also bring a Loggr
        // event naming the receiver.
        shadowOf(activityManager).setServices(Collections.emptyList());
        advance(Duration.ofSeconds(10));
        assertEquals(VersaBadgeAssetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        until("the Loggr event", () -> receivedValues("/events", "text")
                .contains("VersaBadge Asset service dead, restarting it. Receiver: " + VersaBadgeAssetStart.RECEIVER_ID));
    }
}
