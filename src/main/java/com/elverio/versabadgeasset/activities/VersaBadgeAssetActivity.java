/*
 * Main screen of the app, showing asset detection state, receiver ID, delayed sync schedule,
 * beacon broadcasting status and version, and keeping a background service alive. On create it
 * sets up crash reporting and the SignalR Android platform, reads preferences, and either starts
 * the service because a receiver ID is stored or blocks with a dialog until one is entered.
 * Display updates arrive through one preference listener and four local broadcast receivers, which
 * are dropped in onPause and registered again in onResume. The service is driven through local
 * broadcasts and startService/stopService, and a handler checks every ten seconds whether the
 * service is still running and restarts it. onDestroy stops both the service and that check.
 */
package com.elverio.versabadgeasset.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.elverio.versabadgeasset.R;
import com.elverio.versabadgeasset.VersaBadgeAssetApplication;
import com.elverio.versabadgeasset.services.VersaBadgeAssetService;
import com.elverio.versabadgeasset.utilities.LoggrEvent;

import io.fabric.sdk.android.Fabric;

import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

import org.altbeacon.beacon.BeaconManager;

import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.PERMISSION_REQUEST_COARSE_LOCATION;

public class VersaBadgeAssetActivity extends AppCompatActivity
{
    /**
     * Set to this in onCreate so anonymous listeners can build service intents and stop the
     * service without an outer-class reference.
     */
    public Context mContext;
    private BroadcastReceiver mAssetDetectionToggleUpdateReceiver;
    private BroadcastReceiver mRefreshActivityReceiverIDReceiver;
    private BroadcastReceiver mDelayedDataSyncStatusReceiver;
    private BroadcastReceiver mBeaconStatusReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Kept in a field so the same instance can be unregistered in onPause and onDestroy and
     * registered again in onResume.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferencesChangeListener;
    private TextView mAssetDetectionValueTextView;
    private TextView mReceiverIDLabelTextView;
    private TextView mReceiverIDTextView;
    private TextView mDelayedDataSyncStatusTextView;
    private TextView mVersionNumberTextView;
    private TextView mBeaconStatusTextView;
    /**
     * Assigned only when the receiver ID dialog is built, so it stays null whenever a stored ID
     * was found at launch.
     */
    private EditText mReceiverIDEditText;
    private SharedPreferences mApplicationPreferences;
    /**
     * Created in onCreate on the main thread, so servicePersistenceRunnable and onDestroy's
     * removeCallbacks both run on that thread and cannot interleave.
     */
    private Handler mServicePersistenceHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_versa_badge_asset);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext = this;
        // Crash reporting and the SignalR platform component are set up before any other work, so
        // later failures in this method are covered.
        Fabric.with(this, new Crashlytics());
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mAssetDetectionValueTextView = this.findViewById(R.id.assetDetectionValueTextView);
        mApplicationPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mServicePersistenceHandler = new Handler();
        // The first service check runs ten seconds after creation; after that the runnable posts
        // itself again.
        mServicePersistenceHandler.postDelayed(servicePersistenceRunnable, 10000);
        // Keeps the display awake for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        boolean assetDetectionToggle = mApplicationPreferences.getBoolean("asset_detection_toggle", true);
        // "Unknown" is the default returned when no ID has been saved, so on a first launch this
        // value leads to the dialog branch below.
        String receiverID = mApplicationPreferences.getString("receiver_id", "Unknown");
        boolean delayedDataSyncToggle = mApplicationPreferences.getBoolean("delayed_data_sync_toggle", false);
        // The delay is kept as a string, and the switches below match on it as text.
        String delayedDataSyncDelay = mApplicationPreferences.getString("delayed_data_sync_delay", "1");
        if(assetDetectionToggle)
        {
            mAssetDetectionValueTextView.setTextColor(Color.GREEN);
            mAssetDetectionValueTextView.setText(R.string.assetDetectionIsActive);
        }
        else
        {
            mAssetDetectionValueTextView.setTextColor(Color.RED);
            mAssetDetectionValueTextView.setText(R.string.assetDetectionIsInactive);
        }
        // The service is started only when a usable ID is stored; an empty or "Unknown" value
        // waits for the dialog to save an ID and start the service there.
        if(!receiverID.equals("Unknown") && !receiverID.isEmpty())
        {
            Intent intent = new Intent(this, VersaBadgeAssetService.class);
            startService(intent);
        }
        // Reacts only to the asset detection key, so the label follows changes made elsewhere
        // while this activity is registered; any other key falls through the switch and is
        // ignored.
        mPreferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences applicationPreferences, String key)
            {
                switch(key)
                {
                    case "asset_detection_toggle":
                        boolean assetDetectionToggle = mApplicationPreferences.getBoolean("asset_detection_toggle",true);
                        if(assetDetectionToggle)
                        {
                            mAssetDetectionValueTextView.setTextColor(Color.GREEN);
                            mAssetDetectionValueTextView.setText(R.string.assetDetectionIsActive);
                        }
                        else
                        {
                            mAssetDetectionValueTextView.setTextColor(Color.RED);
                            mAssetDetectionValueTextView.setText(R.string.assetDetectionIsInactive);
                        }
                        break;
                }
            }
        };
        // Registered here and again in onResume, and removed in onPause and onDestroy.
        mApplicationPreferences.registerOnSharedPreferenceChangeListener(mPreferencesChangeListener);
        mDelayedDataSyncStatusTextView = this.findViewById(R.id.delayedDataSyncTextView);
        // Views looked up with findViewById are null-checked, so a layout without them skips the
        // update instead of failing.
        if(mDelayedDataSyncStatusTextView != null)
        {
            if(delayedDataSyncToggle)
            {
                // The value "1" gives the singular text, and any other value is inserted into the
                // plural format, so a stored "6" becomes everyXHours with "6".
                switch(delayedDataSyncDelay)
                {
                    case "1":
                        mDelayedDataSyncStatusTextView.setText(R.string.everyHour);
                        break;

                    default:
                        mDelayedDataSyncStatusTextView.setText(getString(R.string.everyXHours,delayedDataSyncDelay));
                        break;
                }
            }
            else
            {
                mDelayedDataSyncStatusTextView.setText(R.string.inactive);
            }
        }
        if(!receiverID.equals("Unknown") && !receiverID.isEmpty())
        {
            // The static copy is always trimmed, so the ID typed as " R12 " is used as "R12" even
            // though the preference holds the spaces.
            VersaBadgeAssetApplication.receiverID = receiverID.trim();
        }
        else
        {
            AlertDialog.Builder receiverIDBuilder = new AlertDialog.Builder(this);
            // Not cancelable, so the back key or a tap outside cannot close it; only a valid
            // Continue or the Cancel button ends it.
            receiverIDBuilder.setCancelable(false);
            receiverIDBuilder.setTitle("Enter Receiver ID");
            receiverIDBuilder.setMessage("Please enter a Receiver ID value.  The receiver will not function properly without this value.");
            // The inflated view is passed to setView, and the EditText is taken from it before the
            // dialog is created.
            View receiverIDDialogView = LayoutInflater.from(this).inflate(R.layout.receiver_id_dialog_layout, null);
            receiverIDBuilder.setView(receiverIDDialogView);
            mReceiverIDEditText = receiverIDDialogView.findViewById(R.id.receiver_id_dialog_edittext);
            // Real handler is attached after show() so the dialog stays open on invalid input
            receiverIDBuilder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {

                }
            });
            // Cancel finishes the activity, stops the service and then ends the whole process with
            // System.exit(0), because the receiver cannot run without an ID.
            receiverIDBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finish();
                    Intent intent = new Intent(mContext, VersaBadgeAssetService.class);
                    stopService(intent);
                    System.exit(0);
                }
            });
            final AlertDialog alertDialog = receiverIDBuilder.create();
            alertDialog.show();
            // getButton returns a button only after show(), which is why this listener replaces
            // the empty one only after the dialog is shown. Because it is a View listener, the
            // dialog closes only through the explicit dismiss() below.
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String receiverIDEditTextValue = mReceiverIDEditText.getText().toString();
                    // A value that is empty after trim() is rejected, as it would leave the static
                    // ID empty.
                    if(!receiverIDEditTextValue.trim().isEmpty())
                    {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        // The preference stores the text as typed, while the static ID gets the
                        // trimmed form; a later launch trims the stored value again before using
                        // it.
                        editor.putString("receiver_id",mReceiverIDEditText.getText().toString());
                        VersaBadgeAssetApplication.receiverID = mReceiverIDEditText.getText().toString().trim();
                        editor.apply();
                        // Tells the refresh receiver to redraw the ID label and value from the new
                        // static ID.
                        Intent refreshActivityReceiverIDIntent = new Intent("versabadge.refresh.activity.receiver.id.display");
                        mLocalBroadcastManager.sendBroadcast(refreshActivityReceiverIDIntent);
                        Intent intent = new Intent(mContext, VersaBadgeAssetService.class);
                        // The service starts only after the static ID and preference are set,
                        // which means it first runs with the entered ID.
                        startService(intent);
                        alertDialog.dismiss();
                    }
                    else
                    {
                        Toast.makeText(VersaBadgeAssetActivity.this, "An empty Receiver ID is not valid", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // Runtime permission checks exist only from API 23; on older releases the manifest grant
        // is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("VersaBadge Asset needs location access");
                builder.setMessage("Please grant location access so VersaBadge Asset can detect beacons.");
                builder.setPositiveButton(android.R.string.ok, null);
                // The permission request sits in the dismiss listener, so OK or the back key both
                // lead on to the system prompt.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @TargetApi(23)
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // The answer comes back in onRequestPermissionsResult under this same
                        // request code.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }
        // Runs after the ID and permission dialogs have been queued; if Bluetooth LE is missing it
        // adds a dialog whose dismissal ends the process.
        verifyBluetoothSupport();
        mReceiverIDLabelTextView = this.findViewById(R.id.receiverIDLabelTextView);
        if(mReceiverIDLabelTextView != null)
        {
            mReceiverIDLabelTextView.setText(R.string.receiver_id_label);
        }
        mReceiverIDTextView = this.findViewById(R.id.receiverIDTextView);
        if(mReceiverIDTextView != null)
        {
            // A null static ID is passed straight to setText, which shows empty text, while a
            // non-null one is trimmed first.
            mReceiverIDTextView.setText(VersaBadgeAssetApplication.receiverID == null ? VersaBadgeAssetApplication.receiverID : VersaBadgeAssetApplication.receiverID.trim());
        }
        IntentFilter assetDetectionToggleChangeFilter = new IntentFilter("versabadge.asset.detection.toggle.change");
        // Lets other components set the asset detection label through a broadcast instead of
        // through the preference.
        mAssetDetectionToggleUpdateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                // The action is null-checked before the comparison, since an intent may carry no
                // action.
                if (action != null && intent.getAction().equals("versabadge.asset.detection.toggle.change"))
                {
                    // A broadcast without a "value" extra reads as true and shows detection as
                    // active.
                    if (intent.getBooleanExtra("value", true))
                    {
                        mAssetDetectionValueTextView.setTextColor(Color.GREEN);
                        mAssetDetectionValueTextView.setText(R.string.assetDetectionIsActive);
                    } else
                    {
                        mAssetDetectionValueTextView.setTextColor(Color.RED);
                        mAssetDetectionValueTextView.setText(R.string.assetDetectionIsInactive);
                    }
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mAssetDetectionToggleUpdateReceiver, assetDetectionToggleChangeFilter);
        IntentFilter refreshActivityReceiverIDFilter = new IntentFilter("versabadge.refresh.activity.receiver.id.display");
        // The ID dialog sends this broadcast only after setting the static ID, so the trim below
        // has a non-null value in that path.
        mRefreshActivityReceiverIDReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (action != null && intent.getAction().equals("versabadge.refresh.activity.receiver.id.display"))
                {
                    // The views are looked up again instead of reusing the fields, so the update
                    // works even where the earlier lookup was skipped.
                    mReceiverIDLabelTextView = findViewById(R.id.receiverIDLabelTextView);
                    mReceiverIDTextView = findViewById(R.id.receiverIDTextView);
                    mReceiverIDLabelTextView.setText(R.string.receiver_id_label);
                    mReceiverIDTextView.setText(VersaBadgeAssetApplication.receiverID.trim());
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mRefreshActivityReceiverIDReceiver, refreshActivityReceiverIDFilter);
        IntentFilter delayedDataSyncStatusFilter = new IntentFilter("versabadge.delayed.data.sync.status.change");
        // This broadcast carries no data; the receiver re-reads both preferences, so a sender must
        // write them before broadcasting.
        mDelayedDataSyncStatusReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if(action != null && intent.getAction().equals("versabadge.delayed.data.sync.status.change"))
                {
                    boolean delayedDataSyncToggle = mApplicationPreferences.getBoolean("delayed_data_sync_toggle", false);
                    String delayedDataSyncDelay = mApplicationPreferences.getString("delayed_data_sync_delay", "1");
                    mDelayedDataSyncStatusTextView = findViewById(R.id.delayedDataSyncTextView);
                    if(mDelayedDataSyncStatusTextView != null)
                    {
                        if(delayedDataSyncToggle)
                        {
                            switch(delayedDataSyncDelay)
                            {
                                case "1":
                                    mDelayedDataSyncStatusTextView.setText(R.string.everyHour);
                                    break;

                                default:
                                    mDelayedDataSyncStatusTextView.setText(getString(R.string.everyXHours,delayedDataSyncDelay));
                                    break;
                            }
                        }
                        else
                        {
                            mDelayedDataSyncStatusTextView.setText(R.string.inactive);
                        }
                    }
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mDelayedDataSyncStatusReceiver, delayedDataSyncStatusFilter);
        IntentFilter beaconStatusFilter = new IntentFilter("versabadge.update.ui.beacon.started");
        beaconStatusFilter.addAction("versabadge.update.ui.beacon.stopped");
        // One receiver handles both the started and stopped actions registered on the filter
        // above.
        mBeaconStatusReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The service answers "versabadge.query.beacon.status" with the transmitter state.
                mBeaconStatusTextView = findViewById(R.id.beaconBroadcastingTextView);
                if(mBeaconStatusTextView != null)
                {
                    // The constant is the receiver of equals, so a null action counts as stopped;
                    // any action other than started shows inactive.
                    mBeaconStatusTextView.setText("versabadge.update.ui.beacon.started".equals(intent.getAction()) ? R.string.active : R.string.inactive);
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mBeaconStatusReceiver, beaconStatusFilter);
        // The beacon buttons are optional in the layout, so each listener is attached only if the
        // button exists.
        Button startBeaconButton = this.findViewById(R.id.startBeaconButton);
        if(startBeaconButton != null)
        {
            startBeaconButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The label is set to active before the service answers; a later started or
                    // stopped broadcast overwrites it.
                    mBeaconStatusTextView = findViewById(R.id.beaconBroadcastingTextView);
                    if(mBeaconStatusTextView != null)
                    {
                        mBeaconStatusTextView.setText(R.string.active);
                    }
                    // Major and minor are sent as strings, while tx_power and
                    // advertisements_per_second are ints, so the receiving side must read each
                    // with the getter of the matching type.
                    Intent intent = new Intent("versabadge.beacon.start");
                    intent.putExtra("uuid", "03bfa58e-d498-45f2-ac9d-26606ceaf6c4");
                    intent.putExtra("major", "0");
                    intent.putExtra("minor", "0");
                    intent.putExtra("tx_power", 3);
                    intent.putExtra("advertisements_per_second", 1);
                    mLocalBroadcastManager.sendBroadcast(intent);
                }
            });
        }
        // Sends the stop request with no extras, after the label has been set to inactive in
        // advance.
        Button stopBeaconButton = this.findViewById(R.id.stopBeaconButton);
        if(stopBeaconButton != null)
        {
            stopBeaconButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mBeaconStatusTextView = findViewById(R.id.beaconBroadcastingTextView);
                    if(mBeaconStatusTextView != null)
                    {
                        mBeaconStatusTextView.setText(R.string.inactive);
                    }
                    Intent intent = new Intent("versabadge.beacon.stop");
                    mLocalBroadcastManager.sendBroadcast(intent);
                }
            });
        }
        // Unlike the other views, this one is used without a null check, so the layout must
        // contain it.
        mVersionNumberTextView = this.findViewById(R.id.versionNumberTextView);
        String versionNumberInfo = "Version " + getString(R.string.versionNumber);
        mVersionNumberTextView.setText(versionNumberInfo);
    }

    /**
     * Only the coarse location request code is handled; a result with any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_COARSE_LOCATION:
            {
                // An empty result array, as with an interrupted request, is treated as a denial
                // and shows the limited-functionality notice.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("VersaBadgeAsset", "Coarse location permission granted");
                }
                else
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, VersaBadge Asset will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {

                        }
                    });
                    builder.show();
                }
                // Returns once the location result has been handled.
                return;
            }
        }
    }

    /**
     * While paused, the preference listener and all four receivers are removed, so a hidden
     * activity does not update its views; onResume adds them all back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        mApplicationPreferences.unregisterOnSharedPreferenceChangeListener(mPreferencesChangeListener);
        mLocalBroadcastManager.unregisterReceiver(mAssetDetectionToggleUpdateReceiver);
        mLocalBroadcastManager.unregisterReceiver(mRefreshActivityReceiverIDReceiver);
        mLocalBroadcastManager.unregisterReceiver(mDelayedDataSyncStatusReceiver);
        mLocalBroadcastManager.unregisterReceiver(mBeaconStatusReceiver);
    }

    /**
     * Everything shown is re-read here because preferences may have changed in the settings screen
     * opened from the menu while this activity was paused.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        mApplicationPreferences.registerOnSharedPreferenceChangeListener(mPreferencesChangeListener);
        IntentFilter assetDetectionToggleChangeFilter = new IntentFilter("versabadge.asset.detection.toggle.change");
        mLocalBroadcastManager.registerReceiver(mAssetDetectionToggleUpdateReceiver, assetDetectionToggleChangeFilter);
        IntentFilter refreshActivityReceiverIDFilter = new IntentFilter("versabadge.refresh.activity.receiver.id.display");
        mLocalBroadcastManager.registerReceiver(mRefreshActivityReceiverIDReceiver, refreshActivityReceiverIDFilter);
        IntentFilter delayedDataSyncStatusFilter = new IntentFilter("versabadge.delayed.data.sync.status.change");
        mLocalBroadcastManager.registerReceiver(mDelayedDataSyncStatusReceiver, delayedDataSyncStatusFilter);
        IntentFilter beaconStatusFilter = new IntentFilter("versabadge.update.ui.beacon.started");
        beaconStatusFilter.addAction("versabadge.update.ui.beacon.stopped");
        // All four receivers must be registered before the status query below is sent, or the
        // reply would be missed.
        mLocalBroadcastManager.registerReceiver(mBeaconStatusReceiver, beaconStatusFilter);
        // The broadcasting status lives only in the service, so it is asked for here.
        mLocalBroadcastManager.sendBroadcast(new Intent("versabadge.query.beacon.status"));
        // Same color and text rule as in onCreate: true or missing shows active in green, false
        // shows inactive in red.
        boolean assetDetectionToggle = mApplicationPreferences.getBoolean("asset_detection_toggle", true);
        if(assetDetectionToggle)
        {
            mAssetDetectionValueTextView.setTextColor(Color.GREEN);
            mAssetDetectionValueTextView.setText(R.string.assetDetectionIsActive);
        }
        else
        {
            mAssetDetectionValueTextView.setTextColor(Color.RED);
            mAssetDetectionValueTextView.setText(R.string.assetDetectionIsInactive);
        }
        // These lookups have no null checks, unlike onCreate, so both views must be present in the
        // layout.
        mReceiverIDLabelTextView = findViewById(R.id.receiverIDLabelTextView);
        mReceiverIDTextView = this.findViewById(R.id.receiverIDTextView);
        mReceiverIDLabelTextView.setText(R.string.receiver_id_label);
        // Same null-safe trim as in onCreate, so an ID entered in the dialog or the settings
        // screen is shown without surrounding spaces.
        mReceiverIDTextView.setText(VersaBadgeAssetApplication.receiverID == null ? VersaBadgeAssetApplication.receiverID : VersaBadgeAssetApplication.receiverID.trim());
        boolean delayedDataSyncToggle = mApplicationPreferences.getBoolean("delayed_data_sync_toggle", false);
        String delayedDataSyncDelay = mApplicationPreferences.getString("delayed_data_sync_delay", "1");
        mDelayedDataSyncStatusTextView = this.findViewById(R.id.delayedDataSyncTextView);
        if(mDelayedDataSyncStatusTextView != null)
        {
            if(delayedDataSyncToggle)
            {
                switch(delayedDataSyncDelay)
                {
                    case "1":
                        mDelayedDataSyncStatusTextView.setText(R.string.everyHour);
                        break;

                    default:
                        mDelayedDataSyncStatusTextView.setText(getString(R.string.everyXHours,delayedDataSyncDelay));
                        break;
                }
            }
            else
            {
                mDelayedDataSyncStatusTextView.setText(R.string.inactive);
            }
        }
        // The version label is rebuilt on each resume from the versionNumber string resource.
        mVersionNumberTextView = this.findViewById(R.id.versionNumberTextView);
        String versionNumberInfo = "Version " + getString(R.string.versionNumber);
        mVersionNumberTextView.setText(versionNumberInfo);
    }

    /**
     * Destroying the activity also stops the service and ends the ten-second persistence loop.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The service is stopped first; without the removeCallbacks below, the persistence check
        // would restart it within ten seconds.
        Intent intent = new Intent(VersaBadgeAssetActivity.this, VersaBadgeAssetService.class);
        stopService(intent);
        mApplicationPreferences.unregisterOnSharedPreferenceChangeListener(mPreferencesChangeListener);
        mLocalBroadcastManager.unregisterReceiver(mAssetDetectionToggleUpdateReceiver);
        mLocalBroadcastManager.unregisterReceiver(mRefreshActivityReceiverIDReceiver);
        mLocalBroadcastManager.unregisterReceiver(mDelayedDataSyncStatusReceiver);
        mLocalBroadcastManager.unregisterReceiver(mBeaconStatusReceiver);
        // Drops any pending persistence check; since the runnable also runs on the main thread, it
        // cannot fire between the stopService call and this line.
        mServicePersistenceHandler.removeCallbacks(servicePersistenceRunnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_versa_badge_asset, menu);
        return true;
    }

    /**
     * The settings item opens the settings activity and consumes the event; every other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            Intent menuSettingsIntent = new Intent(getApplicationContext(),VersaBadgeAssetSettingsActivity.class);
            startActivity(menuSettingsIntent);
            // Replaces the default transition for the activity just started, sliding the new
            // screen in from the right.
            this.overridePendingTransition(R.anim.slide_in_right,R.anim.fade_back);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the beacon library's availability check to tell Bluetooth LE turned off from Bluetooth
     * LE not supported at all.
     */
    private void verifyBluetoothSupport()
    {
        try
        {
            // False means the hardware is present but Bluetooth is off; this is only logged, and
            // the app keeps running.
            if (!BeaconManager.getInstanceForApplication(this).checkAvailability())
            {
                Log.d("VersaBadgeAsset", "Bluetooth is currently supported but not enabled.");
            }
        }
        catch(RuntimeException ex)
        {
            // A RuntimeException from the check is taken to mean the device has no Bluetooth LE,
            // and a blocking notice is shown.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Bluetooth LE not available");
            builder.setMessage("Sorry, this device does not support Bluetooth LE.  VersaBadge Asset is not supported on this device.");
            builder.setPositiveButton(android.R.string.ok, null);
            // Dismissing the notice in any way finishes the activity, stops the service and ends
            // the process.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    finish();
                    Intent intent = new Intent(mContext, VersaBadgeAssetService.class);
                    stopService(intent);
                    System.exit(0);
                }
            });
            builder.show();
            Log.d("VersaBadgeAsset", "Bluetooth is not currently supported on this device.");
        }
    }

    /**
     * Returns true when any running service's class name equals the given class's full name, and
     * false when the ActivityManager is unavailable or no entry matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(manager != null)
        {
            // Integer.MAX_VALUE asks for every running service entry with no cap on the count.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (serviceClass.getName().equals(service.service.getClassName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built as a field initializer before onCreate, but it is first posted only after onCreate has
     * assigned mServicePersistenceHandler.
     */
    private Runnable servicePersistenceRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("VersaBadgeAsset", "Checking if service is running");
            // Nothing is done when the service is found running; the runnable only reschedules
            // itself.
            if(!isMyServiceRunning(VersaBadgeAssetService.class)) {
                if (VersaBadgeAssetApplication.receiverID != null) {
                    // The restart needs a usable ID, the same rule as at launch, so the else
                    // branch runs when the ID is "Unknown" or empty.
                    if (!VersaBadgeAssetApplication.receiverID.equals("Unknown") && !VersaBadgeAssetApplication.receiverID.isEmpty()) {
                        Log.d("VersaBadgeAsset", "Service appears to be dead, restarting it");
                        String eventText = "VersaBadge Asset service dead, restarting it. Receiver: " + VersaBadgeAssetApplication.receiverID;
                        // The event is handed to the service's static mExecutor instead of being
                        // run here on the main thread; the executor calls the Thread's run() as a
                        // plain Runnable.
                        Thread loggrThread = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventText));
                        VersaBadgeAssetService.mExecutor.submit(loggrThread);
                        Intent intent = new Intent(mContext, VersaBadgeAssetService.class);
                        // Starts the service again with the current static receiver ID.
                        startService(intent);
                    }
                    else {
                        Log.d("VersaBadgeAsset", "Service is dead but I cannot restart it since the Receiver ID is null");
                    }
                }
            }
            // Removing any pending copy before posting keeps at most one scheduled check, so the
            // interval stays at ten seconds.
            mServicePersistenceHandler.removeCallbacks(servicePersistenceRunnable);
            mServicePersistenceHandler.postDelayed(servicePersistenceRunnable,10000);
        }
    };
}
