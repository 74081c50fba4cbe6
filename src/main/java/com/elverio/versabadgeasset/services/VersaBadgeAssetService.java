/*
 * Runs as a foreground Android service that scans for Bluetooth beacons through the AltBeacon
 * library, filters what each scan cycle finds, and delivers the batch to an asset server over
 * SOAP, SignalR or REST, or parks it in a local database for a later bulk upload. onCreate reads
 * every setting from SharedPreferences, picks server hosts and beacon parser layouts, starts the
 * periodic main-thread tasks and registers the broadcast receivers. onStartCommand installs a
 * preference listener that re-applies each later change, and bind() leads to
 * onBeaconServiceConnect, which installs the ranging callback that fills the detection queue.
 * Settings also flow both ways with an admin server, the service can advertise its own beacon on
 * request, and onDestroy undoes the setup.
 */
package com.elverio.versabadgeasset.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elverio.versabadgeasset.R;
import com.elverio.versabadgeasset.VersaBadgeAssetApplication;
import com.elverio.versabadgeasset.activities.VersaBadgeAssetActivity;
import com.elverio.versabadgeasset.beacons.AltBeacon;
import com.elverio.versabadgeasset.beacons.BeaconData;
import com.elverio.versabadgeasset.beacons.EddyStoneBeacon;
import com.elverio.versabadgeasset.connections.VersaBadgeAssetRESTAdminConnection;
import com.elverio.versabadgeasset.connections.VersaBadgeAssetRESTAssetConnection;
import com.elverio.versabadgeasset.connections.VersaBadgeAssetSOAPConnection;
import com.elverio.versabadgeasset.connections.VersaBadgeAssetSignalRConnection;
import com.elverio.versabadgeasset.objects.JSONMessageObject;
import com.elverio.versabadgeasset.objects.JSONSettingsObject;
import com.elverio.versabadgeasset.utilities.CheckAndStartBluetooth;
import com.elverio.versabadgeasset.utilities.CheckAndStartWifi;
import com.elverio.versabadgeasset.utilities.DatabaseHandler;
import com.elverio.versabadgeasset.utilities.LoggrEvent;
import com.elverio.versabadgeasset.utilities.RestartBluetooth;
import com.elverio.versabadgeasset.utilities.SettingsUtilities;
import com.elverio.versabadgeasset.utilities.TimeUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import microsoft.aspnet.signalr.client.Connection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.bluetooth.BluetoothCrashResolver;

import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.ASSET_SERVICE_FOREGROUND_NOTIFICATION_VALUE;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DEFAULT_ADVERTISEMENTS_PER_SECOND;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DEFAULT_BEACON_TX_POWER;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DEFAULT_BEACON_TYPE;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DEFAULT_INITIAL_THROTTLE_TASK_EXECUTOR_DELAY;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DEFAULT_REST_HTTP_CONNECTION_TIMEOUT;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DEFAULT_SIGNALR_CONNECTION_TIMEOUT;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DEFAULT_THREAD_POOL_SIZE;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DELAYED_DATA_SYNC_DELAY_MULTIPLIER;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.SIGNALR_CONNECTION_REFRESH_INTERVAL;

/**
 * Implements BeaconConsumer so that mBeaconManager.bind(this) can call back onBeaconServiceConnect
 * once the library's scanning service is ready. The preference listener casts mServiceContext to
 * BeaconConsumer, which works because onCreate sets mServiceContext to this same service.
 */
public class VersaBadgeAssetService extends Service implements BeaconConsumer
{
    /**
     * Returned from onBind; its getService method hands the running service instance to clients
     * that bind from inside the same process.
     */
    private final IBinder mBinder = new DetectorBinder();
    /**
     * Static and set in onCreate; it carries the app-internal broadcasts this service sends and
     * receives. The one system broadcast it needs, the Bluetooth adapter state change, is
     * registered on the service context instead, because LocalBroadcastManager never sees
     * broadcasts sent by the system.
     */
    public static LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Static pool of DEFAULT_THREAD_POOL_SIZE threads created in onCreate. It runs every network
     * and logging task the service starts, so the main thread that runs the handlers and receivers
     * never blocks on I/O.
     */
    public static ExecutorService mExecutor;
    private boolean mAssetDetectionToggle;
    private boolean mForegroundToggle;
    /**
     * When true, the non-throttled drain in the ranging callback writes detections into the local
     * DatabaseHandler instead of sending them, and delayedDataSyncRunnable uploads the stored rows
     * later in one request.
     */
    private boolean mDelayedDataSyncToggle;
    private boolean mWifiToggle;
    private boolean mBluetoothToggle;
    /**
     * Chooses who drains mBeaconsToBeProcessed. False means the ranging callback drains and sends
     * at the end of each cycle that saw beacons; true means mContactWebServiceTask drains it on
     * mScheduledThreadPoolExecutor every mThrottleDelayValue seconds.
     */
    private boolean mThrottleSettingToggle;
    /**
     * Pause between scans in seconds, kept as a float so fractions work: a stored "1.5" becomes
     * 1500 ms of between-scan period after the multiplication by 1000 done wherever scan periods
     * are set.
     */
    private float mAssetDetectionDelayValue;
    /**
     * Foreground check interval in seconds; multiplied by 1000 when posted, so the default 5 gives
     * a check every 5000 ms.
     */
    private int mForegroundDelay;
    /**
     * Delayed-sync interval count; it is multiplied by DELAYED_DATA_SYNC_DELAY_MULTIPLIER wherever
     * delayedDataSyncRunnable is posted.
     */
    private int mDelayedDataSyncDelay;
    /**
     * Wi-Fi persistence interval in seconds; the default 30 posts checkWifiRunnable every 30000
     * ms.
     */
    private int mWifiDelay;
    /**
     * Bluetooth persistence interval in seconds; the default 30 posts checkBluetoothRunnable every
     * 30000 ms.
     */
    private int mBluetoothDelay;
    /**
     * Period of the throttled send in seconds, used with TimeUnit.SECONDS in scheduleAtFixedRate;
     * the default 10 sends at most one batch every ten seconds.
     */
    private int mThrottleDelayValue;
    private BeaconManager mBeaconManager;
    /**
     * Asset server host name without scheme; the delayed sync upload prefixes http or https from
     * mUseSSLToggle. Fixed hosts are used for Production and Development, and the manual entry for
     * any other database preference.
     */
    private String mAssetServerAddress;
    /**
     * Admin server host name, chosen in the same switch as mAssetServerAddress; it receives
     * heartbeats, GetSettings, SetUpdateStatus and UpdateSettings requests.
     */
    private String mAdminServerAddress;
    /**
     * One of "Production", "Development" or "Manual" in normal use; any other value is treated
     * like "Manual" when the hosts are chosen.
     */
    private String mDatabaseTypePreference;
    private String mManualAssetServerEntryValue;
    private String mManualAdminServerEntryValue;
    /**
     * Messaging protocol name as stored in preferences: "SOAP", "SignalR", "REST", "SOAP/REST" or
     * "SignalR/REST" are the values the get-settings receiver writes, and
     * sendAssetMessageToWebService switches on it.
     */
    private String mMessageTypeValue;
    /**
     * Beacon family name that decides which BeaconParser layouts are installed and whether the
     * REST branch sends anything.
     */
    private String mBeaconTypeValue;
    /**
     * Wraps one asset host; whenever the asset host can change, the preference listener stops the
     * live connection and replaces this wrapper with one built for the new host.
     */
    private VersaBadgeAssetSignalRConnection mSignalRConnection;
    /**
     * This list is filled by the ranging callback and drained either every cycle or by the
     * throttled task, depending on mThrottleSettingToggle.
     * The throttled task drains it on another thread, so it is synchronized.
     */
    private List<AltBeacon> mBeaconsToBeProcessed;
    /**
     * The batch handed to the senders; it is cleared and refilled from mBeaconsToBeProcessed at
     * each drain, so it holds only the detections of the latest drain.
     */
    private ArrayList<AltBeacon> mBeaconsBeingSentToWebService;
    private boolean mHeartbeatToggle;
    private boolean mSOSDetectionToggle;
    /**
     * Heartbeat interval in milliseconds, unlike the other delays; the admin server exchanges it
     * in seconds, so it is divided or multiplied by 1000 at that boundary.
     */
    private int mHeartbeatDelayValue;
    /**
     * Preference copy of the receiver id; the heartbeat only runs while it is non-empty, and the
     * listener mirrors a trimmed copy into VersaBadgeAssetApplication.receiverID.
     */
    private String mReceiverID;
    /**
     * Minimum signal value on the shifted scale used by the ranging callback (raw RSSI plus 128):
     * the default 20 accepts raw readings of -108 dBm and stronger.
     */
    private int mSignalStrengthFilterValue;
    /**
     * Within this class it is only read back and reported in the settings pushed to the admin
     * server.
     */
    private  boolean mLaunchServiceOnDeviceBoot;
    /**
     * Set to this service in onCreate so the anonymous runnables and receivers can reach a
     * Context, and so the listener can cast it to BeaconConsumer for bind and unbind.
     */
    private Context mServiceContext;
    /**
     * Five-thread scheduler whose only use here is the throttled mContactWebServiceTask.
     */
    private ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    /**
     * Every handler below is created in onCreate, which runs on the main thread, so each one posts
     * to the main looper. Each carries one runnable that reposts itself, and every repost is
     * preceded by removeCallbacks so that at most one copy of that runnable is ever pending.
     */
    private Handler mSignalRTimeoutHandler;
    private Handler mHeartbeatHandler;
    private Handler mSignalRRefreshHandler;
    private Handler mMessageFailureTimeoutHandler;
    private Handler mForegroundHandler;
    private Handler mDelayedDataSyncHandler;
    private Handler mCheckWifiHandler;
    private Handler mBluetoothPersistenceHandler;
    private Handler mServiceBluetoothRestartHandler;
    /**
     * Advertises a beacon built by the start receiver; its layout string is the same iBeacon
     * layout the scanner uses.
     */
    private BeaconTransmitter mBeaconTransmitter;
    /**
     * Handle of the throttled task; null until throttling is first scheduled, and cancelled before
     * any reschedule so two drains never run on the same period.
     */
    private ScheduledFuture<?> mPeriodicFuture;
    /**
     * Current SignalR connection; null until the first SignalR send. Stopping it elsewhere does
     * not reset it to null, so later sends see a non-Connected state and start a new one.
     */
    private Connection mConnection;
    /**
     * When true, the ranging callback accepts a non-Eddystone-UID beacon only if its UUID equals
     * one of the three stored values, ignoring case.
     */
    private boolean mUUIDFilteringToggle;
    private String mValidUUIDOne;
    private String mValidUUIDTwo;
    private String mValidUUIDThree;
    /**
     * UUID whose detections get their minor value raised by one before a non-throttled send, when
     * mSOSDetectionToggle is also true.
     */
    private String mSOSDetectionUUID;
    /**
     * Started in onCreate and stopped at the end of onDestroy, so it spans the whole scanning
     * lifetime.
     */
    private BluetoothCrashResolver mBluetoothCrashResolver;
    /**
     * Read when connections are created, so a change applies only to requests started after it.
     */
    private boolean mUseSSLToggle;
    private SharedPreferences mApplicationPreferences;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; without this strong
     * reference the listener could be garbage collected and stop firing, and onDestroy needs the
     * same instance to unregister it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferencesChangeListener;
    /**
     * Throttled drain-and-send task, built in onCreate and rescheduled by the listener when the
     * throttle settings change.
     */
    private Runnable mContactWebServiceTask;
    /**
     * Each receiver below is created and registered in onCreate and unregistered in onDestroy; all
     * but mBluetoothStateChangeReceiver go through mLocalBroadcastManager.
     */
    private BroadcastReceiver mSignalRConnectionErrorReceiver;
    private BroadcastReceiver mSettingsChangeNeededReceiver;
    private BroadcastReceiver mGetSettingsResultReceiver;
    private BroadcastReceiver mUpdateSettingsResultReceiver;
    private BroadcastReceiver mAssetMessageFailureTimeoutReceiver;
    private BroadcastReceiver mBeaconStartResponseReceiver;
    private BroadcastReceiver mBeaconStopResponseReceiver;
    private BroadcastReceiver mQueryBeaconStatusReceiver;
    private BroadcastReceiver mBluetoothStateChangeReceiver;
    private BroadcastReceiver mIOExceptionAdminServerToastReceiver;
    private BroadcastReceiver mMalformedURLExceptionAdminServerToastReceiver;
    private BroadcastReceiver mUnknownExceptionAdminServerToastReceiver;
    private BroadcastReceiver mIOExceptionAssetServerToastReceiver;
    private BroadcastReceiver mMalformedURLExceptionAssetServerToastReceiver;
    private BroadcastReceiver mUnknownExceptionAssetServerToastReceiver;

    /**
     * Sets up the whole service in a fixed order: static send gates, executors and handlers,
     * foreground status, keys from app.properties, preferences, hosts and beacon parsers, the scan
     * bind, the periodic tasks, the throttled task and the receivers, and finally a push of the
     * current settings to the admin server.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("VersaBadgeAsset","VersaBadge Asset Service started");

        mServiceContext = this;
        // Created before anything that might broadcast, since receivers and sends further down
        // depend on it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mBeaconsToBeProcessed = Collections.synchronizedList(new ArrayList<AltBeacon>());
        mBeaconsBeingSentToWebService = new ArrayList<>();

        // Resets the static send gates and failure counters so a newly started service may send at
        // once and starts with no backoff history.
        VersaBadgeAssetApplication.isItOKToSendAssetServerMessage = true;
        VersaBadgeAssetApplication.isItOKToSendAdminServerMessage = true;
        VersaBadgeAssetApplication.numberOfFailedAssetServerTransmissions = 0;
        VersaBadgeAssetApplication.numberOfFailedAdminServerTransmissions = 0;
        VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission = 0;
        VersaBadgeAssetApplication.timeOfLastSuccessfulAdminTransmission = 0;

        // The cast holds because Executors.newScheduledThreadPool returns a
        // ScheduledThreadPoolExecutor.
        mScheduledThreadPoolExecutor = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(5);
        mExecutor = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        // Created here on the main thread, so every runnable posted to these handlers runs on the
        // main looper.
        mSignalRTimeoutHandler = new Handler();
        mHeartbeatHandler = new Handler();
        mSignalRRefreshHandler = new Handler();
        mMessageFailureTimeoutHandler = new Handler();
        mForegroundHandler = new Handler();
        mDelayedDataSyncHandler = new Handler();
        mCheckWifiHandler = new Handler();
        mBluetoothPersistenceHandler = new Handler();
        mServiceBluetoothRestartHandler = new Handler();

        // Cleared so that preference writes made during startup are not treated as user edits by
        // the listener's final push branch.
        VersaBadgeAssetApplication.didUserChangePreferences = false;

        // Started before scanning is configured so it is active when the scanner begins.
        mBluetoothCrashResolver = new BluetoothCrashResolver(getApplication());
        mBluetoothCrashResolver.start();

        // Uses the same layout string as the iBeacon parser, and the start receiver builds a
        // beacon with the matching type code, so what this device advertises can be read back by a
        // scanner set to iBeacon.
        mBeaconTransmitter = new BeaconTransmitter(this,new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // Tapping the notification opens VersaBadgeAssetActivity; the notification is what lets
        // the service run in the foreground.
        Notification assetServiceNotification   = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.versaBadgeAssetService))
                .setContentText(getText(R.string.versaBadgeAssetDetectionService))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, VersaBadgeAssetActivity.class), 0))
                .setSmallIcon(R.drawable.ic_launcher_transparent)
                .build();

        // Called early, before the slower setup below, so the service is promoted to the
        // foreground as soon as possible.
        startForeground(ASSET_SERVICE_FOREGROUND_NOTIFICATION_VALUE, assetServiceNotification);

        try
        {
            // Loads the logging credentials from the assets folder into static fields that every
            // LoggrEvent call in this class reads.
            Properties prop = new Properties();
            InputStream propertiesStream = getBaseContext().getAssets().open("app.properties");
            prop.load(propertiesStream);
            propertiesStream.close();
            // Strips double quotes so a value written with quotes in the properties file reaches
            // the logger without them.
            VersaBadgeAssetApplication.logKey = prop.getProperty("logKey").replace("\"", "");
            VersaBadgeAssetApplication.apiKey = prop.getProperty("apiKey").replace("\"", "");
            VersaBadgeAssetApplication.server = prop.getProperty("server");
            VersaBadgeAssetApplication.version = prop.getProperty("version");
        }
        catch (IOException e)
        {
            // On a read failure the static logging fields keep whatever values they held before,
            // and the service carries on without stopping.
            e.printStackTrace();
        }
        
        // Numeric settings are stored as strings and parsed here; each default applies only when
        // the key is absent.
        mApplicationPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mDatabaseTypePreference = mApplicationPreferences.getString("active_database", "Manual");
        mAssetDetectionToggle = mApplicationPreferences.getBoolean("asset_detection_toggle", true);
        mManualAssetServerEntryValue = mApplicationPreferences.getString("manual_asset_server_entry", "qa.assets.example");
        mManualAdminServerEntryValue = mApplicationPreferences.getString("manual_admin_server_entry", "admin.assets.example");
        // A stored "0.5" gives 0.5 here and 500 ms between scans after the later multiplication.
        mAssetDetectionDelayValue = Float.parseFloat(mApplicationPreferences.getString("asset_detection_delay","1"));
        mThrottleSettingToggle = mApplicationPreferences.getBoolean("throttle_setting", false);
        mThrottleDelayValue = Integer.parseInt(mApplicationPreferences.getString("throttle_delay", "10"));
        mMessageTypeValue = mApplicationPreferences.getString("message_type", "REST");
        mBeaconTypeValue = mApplicationPreferences.getString("beacon_type", "Eddystone + iBeacon");
        mHeartbeatToggle = mApplicationPreferences.getBoolean("heartbeat_toggle", true);
        // Stored in milliseconds; the default "60000" is one heartbeat a minute.
        mHeartbeatDelayValue = Integer.parseInt(mApplicationPreferences.getString("heartbeat_delay", "60000"));
        mReceiverID = mApplicationPreferences.getString("receiver_id", "Unknown");
        // Compared later against raw RSSI plus 128; for example "30" keeps readings of -98 dBm and
        // stronger.
        mSignalStrengthFilterValue = Integer.parseInt(mApplicationPreferences.getString("signal_strength_filter", "20"));
        mLaunchServiceOnDeviceBoot = mApplicationPreferences.getBoolean("launch_beacon_service_on_device_boot", true);
        mUUIDFilteringToggle = mApplicationPreferences.getBoolean("uuid_filtering_active",false);
        mValidUUIDOne = mApplicationPreferences.getString("valid_uuid_1","None");
        mValidUUIDTwo = mApplicationPreferences.getString("valid_uuid_2","None");
        mValidUUIDThree = mApplicationPreferences.getString("valid_uuid_3","None");
        mForegroundToggle = mApplicationPreferences.getBoolean("foreground_persistence_toggle",true);
        mForegroundDelay = Integer.parseInt(mApplicationPreferences.getString("foreground_persistence_delay","5"));
        mWifiToggle = mApplicationPreferences.getBoolean("wifi_persistence_toggle",true);
        mWifiDelay = Integer.parseInt(mApplicationPreferences.getString("wifi_persistence_delay","30"));
        mBluetoothToggle = mApplicationPreferences.getBoolean("bluetooth_persistence_toggle",true);
        mBluetoothDelay = Integer.parseInt(mApplicationPreferences.getString("bluetooth_persistence_delay","30"));
        mDelayedDataSyncToggle = mApplicationPreferences.getBoolean("delayed_data_sync_toggle",false);
        mDelayedDataSyncDelay = Integer.parseInt(mApplicationPreferences.getString("delayed_data_sync_delay","1"));
        mUseSSLToggle = mApplicationPreferences.getBoolean("use_ssl_toggle",false);
        mSOSDetectionToggle = mApplicationPreferences.getBoolean("uuid_sos_detection_active",false);
        mSOSDetectionUUID = mApplicationPreferences.getString("uuid_sos_detection_value","None");

        // The two named environments use fixed hosts; "Manual" and any unexpected value use the
        // manual entries read above.
        switch (mDatabaseTypePreference)
        {
            case "Production": //Production Website
                mAssetServerAddress = "www.assets.example";
                mAdminServerAddress = "api.assets.example";
                break;

            case "Development": //Development Website
                mAssetServerAddress = "dev.assets.example";
                mAdminServerAddress = "api-qa.assets.example";
                break;

            default: //Manual Server Entry
                mAssetServerAddress = mManualAssetServerEntryValue;
                mAdminServerAddress = mManualAdminServerEntryValue;
                break;
        }

        // Built only after the asset host is known, because the wrapper is tied to one host.
        mSignalRConnection = new VersaBadgeAssetSignalRConnection(mAssetServerAddress);
        mBeaconManager = BeaconManager.getInstanceForApplication(this);

        // On API 21 and later this makes the library use its older scanning path instead of the
        // Android 5 scanner.
        if (Build.VERSION.SDK_INT >= 21)
        {
            BeaconManager.setAndroidLScanningDisabled(true);
        }

        // Constructed only for the side effects of its constructor; no reference is kept.
        new BackgroundPowerSaver(this);
        // Removes the parsers already present in the manager so only the layouts chosen below
        // decode beacons.
        mBeaconManager.getBeaconParsers().clear();

        // Installs one parser per supported frame: the combined setting adds the iBeacon layout
        // plus the Eddystone UID and TLM layouts.
        switch (mBeaconTypeValue)
        {
            case "iBeacon":
                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                break;

            case "Eddystone + iBeacon":
                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); //Eddystone UID
                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));  //Eddystone TLM
                break;

            case "Eddystone":
                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); //Eddystone UID
                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));  //Eddystone TLM
                break;

            case "AltBeacon":
                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                break;

            // Reached when the stored beacon type matches no known name. It installs the layouts
            // for DEFAULT_BEACON_TYPE and writes that name back to preferences. The preference
            // listener is only registered later in onStartCommand, so this write does not reach
            // it.
            default:
                Log.d("VersaBadgeAsset","Error setting initial beacon detection layout.  Value is currently: " + mBeaconTypeValue + ". Setting to default value of Eddystone + iBeacon");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                switch (DEFAULT_BEACON_TYPE)
                {
                    case "iBeacon":
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                        mBeaconTypeValue = "iBeacon";
                        editor.putString("beacon_type", "iBeacon");
                        break;

                    case "Eddystone + iBeacon":
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); //Eddystone UID
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));  //Eddystone TLM
                        mBeaconTypeValue = "Eddystone + iBeacon";
                        editor.putString("beacon_type", "Eddystone + iBeacon");
                        break;

                    case "Eddystone":
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); //Eddystone UID
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));  //Eddystone TLM
                        mBeaconTypeValue = "Eddystone";
                        editor.putString("beacon_type", "Eddystone");

                    case "AltBeacon":
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                        mBeaconTypeValue = "AltBeacon";
                        editor.putString("beacon_type", "AltBeacon");
                        break;

                    default:
                        Log.d("VersaBadgeAsset","Failure to set default initial beacon detection layout. Setting to Eddystone + iBeacon in shared preferences.");
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); //Eddystone UID
                        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));  //Eddystone TLM
                        mBeaconTypeValue = "Eddystone + iBeacon";
                        editor.putString("beacon_type", "Eddystone + iBeacon");
                        break;
                }

                // Saved asynchronously; mBeaconTypeValue is already updated in memory, so the code
                // below sees the corrected value.
                editor.apply();
                // Reports the corrected beacon type to the admin server straight away, before the
                // receivers below are registered.
                UpdateSettingsOnWebServer();
                break;
        }

        // With detection off no bind happens, so onBeaconServiceConnect and the ranging callback
        // never run until the toggle is turned on through the listener.
        if (mAssetDetectionToggle)
        {
            switch(mBeaconTypeValue)
            {
                case "Estimote":
                    // No scanning is started for Estimote beacons
                    break;

                default:
                    Log.d("VersaBadgeAsset","Starting default AltBeacon/iBeacon/Eddystone beacon monitoring");
                    // Converts the seconds setting to milliseconds; a value of 1 gives 1000.
                    Float delayValueInMilliseconds;
                    delayValueInMilliseconds = mAssetDetectionDelayValue * 1000;
                    // Each cycle scans for 2000 ms and then pauses for the between-scan period;
                    // with a delay of 1 s a cycle lasts about 3 s, whether the library is in
                    // foreground or background mode.
                    mBeaconManager.setForegroundScanPeriod(2000);
                    mBeaconManager.setForegroundBetweenScanPeriod(delayValueInMilliseconds.longValue());
                    mBeaconManager.setBackgroundScanPeriod(2000);
                    mBeaconManager.setBackgroundBetweenScanPeriod(delayValueInMilliseconds.longValue());
                    // Binding is asynchronous; the library calls onBeaconServiceConnect when
                    // ready, and that is where ranging starts.
                    mBeaconManager.bind(this);
                    break;
            }
        }

        if (mHeartbeatToggle)
        {
            // The first heartbeat waits one full interval; heartbeatRunnable then reposts itself
            // with the same delay.
            mHeartbeatHandler.postDelayed(heartbeatRunnable, mHeartbeatDelayValue);
        }

        if (mForegroundToggle)
        {
            // Starts the self-reposting foreground check after the first interval in seconds, for
            // example 5000 ms for the default 5.
            mForegroundHandler.postDelayed(foregroundProcessRunnable,mForegroundDelay * 1000);
        }

        if (mDelayedDataSyncToggle)
        {
            // Starts the self-reposting upload of stored detections after one full interval.
            mDelayedDataSyncHandler.postDelayed(delayedDataSyncRunnable,mDelayedDataSyncDelay * DELAYED_DATA_SYNC_DELAY_MULTIPLIER);
        }

        mServiceBluetoothRestartHandler.postDelayed(serviceBluetoothRestartRunnable,3600000); //Start after 60 minutes

        if (mWifiToggle)
        {
            // Runs one check immediately with the flag true; the repeating checkWifiRunnable later
            // runs the same check with the flag false.
            mExecutor.submit(new Thread(new CheckAndStartWifi(mServiceContext,true)));
            mCheckWifiHandler.removeCallbacks(checkWifiRunnable);
            // The periodic check starts one interval later, for example 30000 ms with the default
            // 30.
            mCheckWifiHandler.postDelayed(checkWifiRunnable,mWifiDelay * 1000);
        }

        if (mBluetoothToggle)
        {
            // Same pattern as Wi-Fi: an immediate check with the flag true, then repeating checks
            // with the flag false every mBluetoothDelay seconds.
            mExecutor.submit(new Thread(new CheckAndStartBluetooth(mServiceContext,true)));
            mBluetoothPersistenceHandler.removeCallbacks(checkBluetoothRunnable);
            mBluetoothPersistenceHandler.postDelayed(checkBluetoothRunnable,mBluetoothDelay * 1000);
        }

        // Runs on a mScheduledThreadPoolExecutor thread, not the main thread, and is scheduled
        // only while throttling is on.
        mContactWebServiceTask = new Runnable()
        {
            public void run()
            {
                try
                {
                    // An empty queue sends nothing; the task just logs and waits for the next
                    // period.
                    if (mBeaconsToBeProcessed.size() > 0)
                    {
                        // When offline the queue is left untouched, so detections keep piling up
                        // until a later run finds a network.
                        if (isNetworkAvailable())
                        {
                            // The previous batch is discarded before the copy so the senders see
                            // only this drain's beacons.
                            mBeaconsBeingSentToWebService.clear();

                            // The lock keeps the ranging callback from adding between the copy
                            // and the clear.
                            synchronized (mBeaconsToBeProcessed)
                            {
                                for (AltBeacon foundBeacon : mBeaconsToBeProcessed)
                                {
                                    mBeaconsBeingSentToWebService.add(foundBeacon);
                                    Log.d("VersaBadgeAsset", "Adding beacon to list of beacons being sent to web service");
                                    Log.d("VersaBadgeAsset", "Size of array: " + mBeaconsBeingSentToWebService.size());
                                }

                                mBeaconsToBeProcessed.clear();
                            }
                            // Called after the lock is released so the ranging callback is blocked
                            // only for the copy, not for the send setup. Unlike the non-throttled
                            // path, this path neither writes to the database nor applies the SOS
                            // minor change.
                            sendAssetMessageToWebService();
                        }
                        else
                        {
                            Log.d("VersaBadgeAsset", "Network unavailable, can not send detection information to web service.");
                        }
                    }
                    else
                    {
                        Log.d("VersaBadgeAsset", "No beacons detected within time frame - no message sent.");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.d("VersaBadgeAsset", "Failed to contact web service.");

                    String eventName = "Failed to contact web service. Receiver: " + VersaBadgeAssetApplication.receiverID;
                    Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName, e));
                    mExecutor.submit(loggrExecute);
                }
            }
        };

        // Only schedules when throttling is on at startup; later toggles and delay changes are
        // handled by the preference listener.
        if (mThrottleSettingToggle)
        {
            try
            {
                // The first run waits DEFAULT_INITIAL_THROTTLE_TASK_EXECUTOR_DELAY seconds, then
                // one run starts every mThrottleDelayValue seconds.
                mPeriodicFuture = mScheduledThreadPoolExecutor.scheduleAtFixedRate(mContactWebServiceTask,DEFAULT_INITIAL_THROTTLE_TASK_EXECUTOR_DELAY,mThrottleDelayValue, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d("VersaBadgeAsset","Failed to schedule web service messaging task.");

                String eventName = "Failed to schedule web service messaging task. Receiver: " + VersaBadgeAssetApplication.receiverID;
                Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName, e));
                mExecutor.submit(loggrExecute);
            }
        }

        IntentFilter settingsChangeNeededFilter = new IntentFilter("versabadge.settings.change.needed");
        // Asks the admin server for fresh settings; the result, when broadcast with action
        // versabadge.get.settings.result, is handled by the next receiver.
        mSettingsChangeNeededReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.settings.change.needed":
                            // The request runs on mExecutor because network calls are not allowed
                            // on the main thread where this receiver runs.
                            Thread connectionTask = new Thread(new VersaBadgeAssetRESTAdminConnection(mAdminServerAddress,"GetSettings",mUseSSLToggle));
                            mExecutor.submit(connectionTask);
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "SETTINGS_CHANGE_NEEDED intent was null in SettingsChangeNeededReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mSettingsChangeNeededReceiver, settingsChangeNeededFilter);

        IntentFilter getSettingsResultFilter = new IntentFilter("versabadge.get.settings.result");
        // Turns a settings JSON string from the admin server into preference values, then reports
        // back that the update was applied.
        mGetSettingsResultReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.get.settings.result":
                            Gson gson = new Gson();
                            String jsonString = intent.getStringExtra("result");
                            // The intent extra "result" must hold a JSON settings object; the
                            // numeric codes in it are mapped to the preference strings below.
                            JSONSettingsObject receivedSettings = gson.fromJson(jsonString, JSONSettingsObject.class);

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = preferences.edit();

                            // Code 1 selects Development, 2 Production, and 3 or any unknown code
                            // selects Manual.
                            switch(receivedSettings.getDatabaseConnection())
                            {
                                case 1:
                                    editor.putString("active_database", "Development");
                                    break;

                                case 2:
                                    editor.putString("active_database", "Production");
                                    break;

                                case 3:
                                    editor.putString("active_database", "Manual");
                                    break;

                                default:
                                    editor.putString("active_database", "Manual");
                                    break;
                            }

                            editor.putString("manual_asset_server_entry", receivedSettings.getManualAssetDatabaseValue());
                            editor.putString("manual_admin_server_entry", receivedSettings.getManualAdminDatabaseValue());
                            // These manual hosts and the SSL flag only take effect through the
                            // listener once apply runs.
                            editor.putBoolean("use_ssl_toggle", receivedSettings.getUseSSL());

                            // Codes 1 to 5 map to SOAP, SignalR, REST, SOAP/REST and SignalR/REST;
                            // anything else falls back to REST.
                            switch(receivedSettings.getMessagingProtocol())
                            {
                                case 1:
                                    editor.putString("message_type", "SOAP");
                                    break;

                                case 2:
                                    editor.putString("message_type", "SignalR");
                                    break;

                                case 3:
                                    editor.putString("message_type", "REST");
                                    break;

                                case 4:
                                    editor.putString("message_type", "SOAP/REST");
                                    break;

                                case 5:
                                    editor.putString("message_type", "SignalR/REST");
                                    break;

                                default:
                                    editor.putString("message_type", "REST");
                                    break;
                            }

                            editor.putString("receiver_id",receivedSettings.getReceiverID());

                            // Codes 1 to 4 map to AltBeacon, iBeacon, Eddystone and the combined
                            // setting; anything else uses the combined setting.
                            switch(receivedSettings.getBeaconType())
                            {
                                case 1:
                                    editor.putString("beacon_type", "AltBeacon");
                                    break;

                                case 2:
                                    editor.putString("beacon_type", "iBeacon");
                                    break;

                                case 3:
                                    editor.putString("beacon_type", "Eddystone");
                                    break;

                                case 4:
                                    editor.putString("beacon_type", "Eddystone + iBeacon");
                                    break;

                                default:
                                    editor.putString("beacon_type", "Eddystone + iBeacon");
                                    break;
                            }

                            // Numbers are written as strings because every reader of these keys
                            // parses them with Integer.parseInt or Float.parseFloat.
                            editor.putString("signal_strength_filter",Integer.toString(receivedSettings.getSignalStrengthFilter()));
                            editor.putBoolean("asset_detection_toggle",receivedSettings.isDetectionActive());
                            editor.putString("asset_detection_delay",Float.toString(receivedSettings.getAttemptInterval()));
                            // The server sends the heartbeat in seconds and the preference holds
                            // milliseconds: 30 from the server is stored as "30000".
                            editor.putString("heartbeat_delay",Integer.toString(receivedSettings.getHeartbeatDelay() * 1000));
                            editor.putBoolean("launch_beacon_service_on_device_boot",receivedSettings.isLaunchAppOnDeviceBoot());
                            editor.putBoolean("throttle_setting",receivedSettings.isThrottleActive());
                            editor.putString("throttle_delay",Integer.toString(receivedSettings.getThrottleMessageDelay()));
                            editor.putBoolean("uuid_filtering_active",receivedSettings.isUUIDFilteringActive());

                            // A missing UUID is stored as the localized R.string.none text so the
                            // preference never holds null.
                            if (receivedSettings.getValidUUIDOne() == null)
                            {
                                editor.putString("valid_uuid_1",getResources().getString(R.string.none));
                            }
                            else
                            {
                                editor.putString("valid_uuid_1",receivedSettings.getValidUUIDOne());
                            }

                            if (receivedSettings.getValidUUIDTwo() == null)
                            {
                                editor.putString("valid_uuid_2",getResources().getString(R.string.none));
                            }
                            else
                            {
                                editor.putString("valid_uuid_2",receivedSettings.getValidUUIDTwo());
                            }

                            if (receivedSettings.getValidUUIDThree() == null)
                            {
                                editor.putString("valid_uuid_3",getResources().getString(R.string.none));
                            }
                            else
                            {
                                editor.putString("valid_uuid_3",receivedSettings.getValidUUIDThree());
                            }

                            editor.putBoolean("foreground_persistence_toggle",receivedSettings.isForegroundPersistenceActive());
                            editor.putString("foreground_persistence_delay",Integer.toString(receivedSettings.getForegroundPersistenceDelay()));
                            editor.putBoolean("wifi_persistence_toggle",receivedSettings.isWifiPersistenceActive());
                            editor.putString("wifi_persistence_delay",Integer.toString(receivedSettings.getWifiPersistenceDelay()));
                            editor.putBoolean("bluetooth_persistence_toggle",receivedSettings.isBluetoothPersistenceActive());
                            editor.putString("bluetooth_persistence_delay",Integer.toString(receivedSettings.getBluetoothPersistenceDelay()));
                            editor.putBoolean("uuid_sos_detection_active",receivedSettings.isSOSDetectionActive());
                            editor.putString("uuid_sos_detection_value",receivedSettings.getUUIDForSOSDetection());

                            // Applying fires the registered preference listener once per key whose
                            // value actually changed, which reconfigures the running service.
                            // didUserChangePreferences is not set here, so the listener's generic
                            // push is skipped, while a change of database type or manual host
                            // still pushes settings from its own case.
                            editor.apply();

                            // Receivers registered with LocalBroadcastManager run on the main
                            // thread, which is why a Toast can be shown directly here.
                            Toast.makeText(mServiceContext, "Local settings updated from web service", Toast.LENGTH_SHORT).show();

                            // Lets an open settings screen close so it does not display the values
                            // that were just replaced.
                            Intent updateUIIntent = new Intent("versabadge.close.settings.activity");
                            mLocalBroadcastManager.sendBroadcast(updateUIIntent);

                            // Tells the admin server that this receiver applied the settings.
                            Thread connectionTask = new Thread(new VersaBadgeAssetRESTAdminConnection(mAdminServerAddress,"SetUpdateStatus",mUseSSLToggle));
                            mExecutor.submit(connectionTask);

                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "GET_SETTINGS_RESULT intent was null in GetSettingsResultReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mGetSettingsResultReceiver, getSettingsResultFilter);

        IntentFilter updateSettingsResultFilter = new IntentFilter("versabadge.update.settings.result");
        mUpdateSettingsResultReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.update.settings.result":
                            // Only informs the user; nothing in the service changes on this
                            // broadcast.
                            Toast.makeText(mServiceContext, "Local settings pushed to web service", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "UPDATE_SETTINGS_RESULT intent was null in UpdateSettingsResultReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mUpdateSettingsResultReceiver, updateSettingsResultFilter);

        IntentFilter assetMessageFailureTimeoutFilter = new IntentFilter("versabadge.asset.message.failure.timeout");
        mAssetMessageFailureTimeoutReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (action != null)
                {
                    switch (action)
                    {
                        // Chooses how long asset messages stay paused from the static count of
                        // failed asset transmissions.
                        case "versabadge.asset.message.failure.timeout":
                            int assetServerTransmissionDelay;

                            // One failure waits 5 s, two wait 10 s, three 15 s, four 20 s; zero or
                            // five and more wait 30 s.
                            switch(VersaBadgeAssetApplication.numberOfFailedAssetServerTransmissions)
                            {
                                case 1:
                                    assetServerTransmissionDelay = 5000;
                                    break;
                                case 2:
                                    assetServerTransmissionDelay = 10000;
                                    break;
                                case 3:
                                    assetServerTransmissionDelay = 15000;
                                    break;
                                case 4:
                                    assetServerTransmissionDelay = 20000;
                                    break;
                                default:
                                    assetServerTransmissionDelay = 30000;
                                    break;
                            }

                            Log.d("VersaBadgeAsset", "IO Exception, asset server may be down.  Delaying messages for " + assetServerTransmissionDelay/1000 + " second(s) to prevent overloading the server.");
                            // Removing first means a new failure restarts the wait with the new
                            // delay instead of queueing a second reopening.
                            mMessageFailureTimeoutHandler.removeCallbacks(assetMessageFailureTimeoutRunnable);
                            // When the delay ends, assetMessageFailureTimeoutRunnable sets
                            // isItOKToSendAssetServerMessage back to true; until then
                            // sendAssetMessageToWebService sends nothing.
                            mMessageFailureTimeoutHandler.postDelayed(assetMessageFailureTimeoutRunnable,assetServerTransmissionDelay);
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "ASSET_MESSAGE_FAILURE_TIMEOUT intent was null in AssetMessageFailureTimeoutReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mAssetMessageFailureTimeoutReceiver, assetMessageFailureTimeoutFilter);

        IntentFilter signalRConnectionErrorFilter = new IntentFilter("versabadge.signalr.connection.error");
        mSignalRConnectionErrorReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.signalr.connection.error":
                            // With no connection ever started there is nothing to stop, and the
                            // pending timeout is cancelled together with the stop.
                            if (mConnection != null)
                            {
                                mSignalRConnection.stopSignalRConnection(mConnection);
                                mSignalRTimeoutHandler.removeCallbacks(signalRConnectionTimeoutRunnable);
                            }
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "SIGNALR_CONNECTION_ERROR intent was null in SignalRConnectionErrorReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mSignalRConnectionErrorReceiver, signalRConnectionErrorFilter);

        // Registered on the context rather than with LocalBroadcastManager because this broadcast
        // comes from the system.
        IntentFilter bluetoothStateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothStateChangeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            // Each state change is reported to the logging service; both off and
                            // on get their own message, the transitional states share one.
                            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
                            {
                                String eventName = "Bluetooth is now OFF. Receiver: " + VersaBadgeAssetApplication.receiverID;
                                Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName));
                                mExecutor.submit(loggrExecute);
                            }
                            else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
                            {
                                String eventName = "Bluetooth is now ON. Receiver: " + VersaBadgeAssetApplication.receiverID;
                                Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName));
                                mExecutor.submit(loggrExecute);
                            }
                            else
                            {
                                String bluetoothState;
                                // The state is read again with -1 as default, so an intent without
                                // the extra is logged as UNKNOWN.
                                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1))
                                {
                                    case BluetoothAdapter.STATE_TURNING_OFF:
                                        bluetoothState = "STATE_TURNING_OFF";
                                        break;
                                    case BluetoothAdapter.STATE_TURNING_ON:
                                        bluetoothState = "STATE_TURNING_ON";
                                        break;
                                    default:
                                        bluetoothState = "UNKNOWN";
                                        break;
                                }
                                String eventName = "Bluetooth state change: " + bluetoothState + ". Receiver: " + VersaBadgeAssetApplication.receiverID;
                                Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName));
                                mExecutor.submit(loggrExecute);
                            }
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "ACTION_STATE_CHANGED intent was null in BluetoothStateChangeReceiver");
                }
            }
        };
        registerReceiver(mBluetoothStateChangeReceiver, bluetoothStateChangeFilter);

        IntentFilter beaconStartResponse = new IntentFilter("versabadge.beacon.start");
        // Starts advertising a beacon whose identifiers come from the intent extras "uuid",
        // "major" and "minor".
        mBeaconStartResponseReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.beacon.start":
                            // Any running advertisement is stopped first so the new identifiers
                            // replace it instead of failing to start alongside it.
                            if (mBeaconTransmitter.isStarted())
                            {
                                mBeaconTransmitter.stopAdvertising();
                            }

                            String UUID = intent.getStringExtra("uuid");
                            String majorValue = intent.getStringExtra("major");
                            String minorValue = intent.getStringExtra("minor");
                            // Missing extras fall back to DEFAULT_BEACON_TX_POWER and
                            // DEFAULT_ADVERTISEMENTS_PER_SECOND.
                            int txPower = intent.getIntExtra("tx_power",DEFAULT_BEACON_TX_POWER);
                            int advertisementsPerSecond = intent.getIntExtra("advertisements_per_second",DEFAULT_ADVERTISEMENTS_PER_SECOND);

                            // The type code matches the transmitter's layout, and the single data
                            // field fills the one d: byte that layout declares.
                            Beacon beacon = new Beacon.Builder()
                                    .setId1(UUID)
                                    .setId2(majorValue)
                                    .setId3(minorValue)
                                    .setManufacturer(0x004C)
                                    .setBeaconTypeCode(0x0215)
                                    .setTxPower(txPower)
                                    .setDataFields(Collections.singletonList(0L))
                                    .build();

                            // The value from the intent is handed straight to the transmitter as
                            // its advertise mode.
                            mBeaconTransmitter.setAdvertiseMode(advertisementsPerSecond);
                            mBeaconTransmitter.startAdvertising(beacon);
                            Log.d("VersaBadgeAsset", "Starting beacon transmission");
                            break;
                    }
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mBeaconStartResponseReceiver, beaconStartResponse);

        IntentFilter beaconStopResponse = new IntentFilter("versabadge.beacon.stop");
        mBeaconStopResponseReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.beacon.stop":
                            if (mBeaconTransmitter.isStarted())
                            {
                                mBeaconTransmitter.stopAdvertising();
                            }

                            Log.d("VersaBadgeAsset", "Stopping beacon transmission");
                            break;
                    }
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mBeaconStopResponseReceiver, beaconStopResponse);

        IntentFilter queryBeaconUpdateResponse = new IntentFilter("versabadge.query.beacon.status");
        // Answers a status query with one of two broadcasts, so a screen can show whether this
        // device is advertising.
        mQueryBeaconStatusReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.query.beacon.status":
                            if (mBeaconTransmitter.isStarted())
                            {
                                Intent updateUI = new Intent("versabadge.update.ui.beacon.started");
                                mLocalBroadcastManager.sendBroadcast(updateUI);
                            }
                            else
                            {
                                Intent updateUI = new Intent("versabadge.update.ui.beacon.stopped");
                                mLocalBroadcastManager.sendBroadcast(updateUI);
                            }
                            break;
                    }
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mQueryBeaconStatusReceiver, queryBeaconUpdateResponse);

        // The six receivers below only show a short Toast for a broadcast of their action, three
        // for the admin endpoint and three for the asset endpoint.
        IntentFilter ioExceptionAdminServerToastFilter = new IntentFilter("versabadge.io.exception.admin.server.toast");
        mIOExceptionAdminServerToastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.io.exception.admin.server.toast":
                            Toast.makeText(mServiceContext, "IOException while messaging with REST admin endpoint.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "IO_EXCEPTION_ADMIN_SERVER_TOAST intent was null in mIOExceptionAdminServerToastReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mIOExceptionAdminServerToastReceiver, ioExceptionAdminServerToastFilter);

        IntentFilter malformedURLExceptionAdminServerToastFilter = new IntentFilter("versabadge.malformed.url.exception.admin.server.toast");
        mMalformedURLExceptionAdminServerToastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.malformed.url.exception.admin.server.toast":
                            Toast.makeText(mServiceContext, "Malformed URL Exception while messaging with REST admin endpoint.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "MALFORMED_URL_EXCEPTION_ADMIN_SERVER_TOAST intent was null in mMalformedURLExceptionAdminServerToastReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mMalformedURLExceptionAdminServerToastReceiver, malformedURLExceptionAdminServerToastFilter);

        IntentFilter unknownExceptionAdminServerToastFilter = new IntentFilter("versabadge.unknown.exception.admin.server.toast");
        mUnknownExceptionAdminServerToastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.unknown.exception.admin.server.toast":
                            Toast.makeText(mServiceContext, "Unknown Exception while messaging with REST admin endpoint.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "UNKNOWN_EXCEPTION_ADMIN_SERVER_TOAST intent was null in mUnknownExceptionAdminServerToastReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mUnknownExceptionAdminServerToastReceiver, unknownExceptionAdminServerToastFilter);

        IntentFilter ioExceptionAssetServerToastFilter = new IntentFilter("versabadge.io.exception.asset.server.toast");
        mIOExceptionAssetServerToastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.io.exception.asset.server.toast":
                            Toast.makeText(mServiceContext, "IOException while messaging with REST asset endpoint.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "IO_EXCEPTION_ASSET_SERVER_TOAST intent was null in mIOExceptionAssetServerToastReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mIOExceptionAssetServerToastReceiver, ioExceptionAssetServerToastFilter);

        IntentFilter malformedURLExceptionAssetServerToastFilter = new IntentFilter("versabadge.malformed.url.exception.asset.server.toast");
        mMalformedURLExceptionAssetServerToastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.malformed.url.exception.asset.server.toast":
                            Toast.makeText(mServiceContext, "Malformed URL Exception while messaging with REST asset endpoint.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "MALFORMED_URL_EXCEPTION_ASSET_SERVER_TOAST intent was null in mMalformedURLExceptionAssetServerToastReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mMalformedURLExceptionAssetServerToastReceiver, malformedURLExceptionAssetServerToastFilter);

        IntentFilter unknownExceptionAssetServerToastFilter = new IntentFilter("versabadge.unknown.exception.asset.server.toast");
        mUnknownExceptionAssetServerToastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action != null)
                {
                    switch (action)
                    {
                        case "versabadge.unknown.exception.asset.server.toast":
                            Toast.makeText(mServiceContext, "Unknown Exception while messaging with REST asset endpoint.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                else
                {
                    Log.d("VersaBadgeAsset", "UNKNOWN_EXCEPTION_ASSET_SERVER_TOAST intent was null in mUnknownExceptionAssetServerToastReceiver");
                }
            }
        };
        mLocalBroadcastManager.registerReceiver(mUnknownExceptionAssetServerToastReceiver, unknownExceptionAssetServerToastFilter);

        // Pushes the startup settings to the admin server; nothing is sent when no network is
        // available at this moment.
        UpdateSettingsOnWebServer();
    }

    /**
     * Called by the library after bind succeeds. A rebind in the listener removes all notifiers
     * first, because this method adds a new monitor and range notifier on each connect and
     * duplicates would process every beacon more than once.
     */
    @Override
    public void onBeaconServiceConnect()
    {
        // Only logs region events.
        mBeaconManager.addMonitorNotifier(new MonitorNotifier()
        {
            @Override
            public void didEnterRegion(Region region)
            {
                Log.i("VersaBadgeAsset", "Entered beacon region");
            }

            @Override
            public void didExitRegion(Region region)
            {
                Log.i("VersaBadgeAsset", "Exited beacon region");
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region)
            {
                Log.i("VersaBadgeAsset", "Determined the following region state: " + state);
            }
        });

        // Called by the library once per scan cycle with the beacons seen in that cycle; it
        // converts, filters and queues them, then drains the queue itself unless throttling is on.
        mBeaconManager.addRangeNotifier(new RangeNotifier()
        {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
            {
                //Eddystone frames are collected here and added to the processing list after the loop
                ArrayList<EddyStoneBeacon> eddyStoneDiscoveredFrames = new ArrayList<>();

                Log.d("VersaBadgeAsset", "---- Starting a New Beacon Detection Cycle ----");

                // Logs the installed parser layouts each cycle, which shows whether a beacon-type
                // change has taken effect.
                for (BeaconParser parser : mBeaconManager.getBeaconParsers())
                {
                    Log.d("VersaBadgeAsset","Beacon parser layout: " + parser.getLayout());
                }

                // A cycle with no beacons returns without queueing or sending anything.
                if (beacons.size() > 0)
                {
                    // The try covers only the per-beacon loop, so an exception ends the loop for
                    // this cycle but the Eddystone frames collected so far are still queued below.
                    try
                    {
                        for (Beacon beacon : beacons)
                        {
                            // Matches frames decoded by the Eddystone UID layout, whose s:0-1=feaa
                            // and m:2-2=00 fields set the service UUID and type code checked here;
                            // every other frame goes to the UUID/major/minor branch.
                            if ((beacon.getServiceUuid() == 0xfeaa) && (beacon.getBeaconTypeCode() == 0x00))
                            {
                                // This is a Eddystone-UID frame
                                Identifier namespaceId = beacon.getId1();
                                Identifier instanceId = beacon.getId2();
                                double distance = beacon.getDistance();
                                // The int overload only shifts the reading by 128, so -70 dBm
                                // becomes 58.
                                int rssi = calculateRssi(beacon.getRssi());

                                // The six-byte instance ID prints as 0x and twelve hex digits: for
                                // 0x00010000000a the first six characters give major 0x0001 (1)
                                // and the last four digits give minor 0x000a (10).
                                String majorHexValue = instanceId.toString().substring(0,6);
                                String minorHexValue = "0x" + instanceId.toString().substring(10);
                                int majorIntValue = Integer.decode(majorHexValue);
                                int minorIntValue = Integer.decode(minorHexValue);

                                if (beacon.getExtraDataFields().size() > 0)
                                {
                                    // Takes the second extra data field, which is d:4-5 in the TLM
                                    // layout.
                                    long batteryMilliVolts = beacon.getExtraDataFields().get(1);

                                    Log.d("VersaBadgeAsset","Eddystone beacon detected with telemetry. Namespace ID: " + namespaceId + " Instance ID: " + instanceId + " Distance: " + distance + " RSSI: " + rssi + " Major: " + majorIntValue + " Minor: " + minorIntValue + " Voltage: " + batteryMilliVolts);
                                    eddyStoneDiscoveredFrames.add(new EddyStoneBeacon(namespaceId.toString(),instanceId.toString(),Long.toString(batteryMilliVolts),Double.toString(distance),Integer.toString(rssi),Integer.toString(majorIntValue),Integer.toString(minorIntValue)));
                                }
                                else
                                {
                                    Log.d("VersaBadgeAsset","Eddystone beacon detected with no telemetry. Namespace ID: " + namespaceId + " Instance ID: " + instanceId + " Distance: " + distance + " RSSI: " + rssi + " Major: " + majorIntValue + " Minor: " + minorIntValue);
                                    // With no telemetry the battery value is null, and that null
                                    // is passed on into the queued AltBeacon.
                                    eddyStoneDiscoveredFrames.add(new EddyStoneBeacon(namespaceId.toString(),instanceId.toString(),null,Double.toString(distance),Integer.toString(rssi),Integer.toString(majorIntValue),Integer.toString(minorIntValue)));
                                }
                            }
                            else
                            {
                                Identifier beaconUUID = beacon.getId1();
                                Identifier beaconMajorValue = beacon.getId2();
                                Identifier beaconMinorValue = beacon.getId3();
                                // Shifts raw RSSI onto the filter's scale: -70 dBm becomes 58, so
                                // with the default filter of 20 it passes.
                                int beaconRssi = beacon.getRssi() + 128;
                                String beaconTimeStamp = TimeUtilities.getCurrentUTCTime();
                                long timeStampInMilliseconds = System.currentTimeMillis();
                                int batteryLevel = 100; //Used when the beacon sends no data field

                                if (!beacon.getDataFields().isEmpty())
                                {
                                    // Uses the first data field, the d:25-25 byte in the iBeacon
                                    // and AltBeacon layouts.
                                    batteryLevel = beacon.getDataFields().get(0).byteValue();
                                }

                                Log.d("VersaBadgeAsset","iBeacon detected: UUID: " + beaconUUID.toString() + " Major: " + beaconMajorValue.toString() + " Minor: " + beaconMinorValue.toString() + " RSSI: " + beaconRssi + " Battery Level: " + batteryLevel + " Time Stamp: " + beaconTimeStamp + " Extra Byte Detected: " + (!beacon.getDataFields().isEmpty() ? "true" : "false"));

                                // Only this branch applies the signal filter; Eddystone UID frames
                                // are queued without it.
                                if (beaconRssi >= mSignalStrengthFilterValue)
                                {
                                    if (mUUIDFilteringToggle)
                                    {
                                        // Unused slots hold "None" by default; the comparison
                                        // ignores case because both sides are upper-cased first.
                                        boolean UUIDIsValid = false;

                                        if ( mValidUUIDOne.toUpperCase().equals(beaconUUID.toString().toUpperCase()) || mValidUUIDTwo.toUpperCase().equals(beaconUUID.toString().toUpperCase()) || mValidUUIDThree.toUpperCase().equals(beaconUUID.toString().toUpperCase()))
                                        {
                                            UUIDIsValid = true;
                                        }

                                        if (UUIDIsValid)
                                        {
                                            mBeaconsToBeProcessed.add(new AltBeacon(beaconUUID.toString(),beaconMajorValue.toString(),beaconMinorValue.toString(),Integer.toString(beaconRssi),beaconTimeStamp,timeStampInMilliseconds,Integer.toString(batteryLevel)));
                                        }
                                        else
                                        {
                                            Log.d("VersaBadgeAsset", "Beacon rejected due to invalid UUID");
                                        }
                                    }
                                    else
                                    {
                                        mBeaconsToBeProcessed.add(new AltBeacon(beaconUUID.toString(), beaconMajorValue.toString(), beaconMinorValue.toString(), Integer.toString(beaconRssi), beaconTimeStamp, timeStampInMilliseconds,Integer.toString(batteryLevel)));
                                    }
                                }
                                else
                                {
                                    Log.d("VersaBadgeAsset", "Beacon rejected due to low signal strength");
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        String eventName = "Beacon processing failure. Receiver: " + VersaBadgeAssetApplication.receiverID;
                        Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName, e));
                        mExecutor.submit(loggrExecute);
                    }

                    // Eddystone frames are queued after the loop without the signal-strength or
                    // UUID filter; the namespace ID fills the UUID slot and the battery voltage
                    // the battery slot, and each gets a fresh timestamp.
                    for (EddyStoneBeacon aBeacon: eddyStoneDiscoveredFrames)
                    {
                        String beaconTimeStamp = TimeUtilities.getCurrentUTCTime();
                        long timeStampInMilliseconds = System.currentTimeMillis();
                        mBeaconsToBeProcessed.add(new AltBeacon(aBeacon.get_namespaceID(),aBeacon.get_major(),aBeacon.get_minor(),aBeacon.get_rssi(),beaconTimeStamp,timeStampInMilliseconds,aBeacon.get_batteryVoltage()));
                    }

                    // Without throttling the ranging callback drains the queue itself at the end
                    // of each cycle that saw beacons.
                    if (!mThrottleSettingToggle && !mBeaconsToBeProcessed.isEmpty())
                    {
                        try
                        {
                            // The previous batch is discarded first so the senders get only this
                            // cycle's detections.
                            mBeaconsBeingSentToWebService.clear();

                            if (mDelayedDataSyncToggle)
                            {
                                // The database path never sends: each detection is stored with its
                                // receive time and the queue is emptied, and
                                // delayedDataSyncRunnable uploads the rows later.
                                DatabaseHandler db = new DatabaseHandler(mServiceContext);

                                for (AltBeacon foundBeacon : mBeaconsToBeProcessed)
                                {
                                    // The second argument is the current time in milliseconds,
                                    // which the delayed sync later subtracts from its own clock to
                                    // report each row's age.
                                    BeaconData beaconData = new BeaconData(foundBeacon.getTimeStamp(), System.currentTimeMillis(), foundBeacon.getUUID(), foundBeacon.getMajorValue(), foundBeacon.getMinorValue(), foundBeacon.getRSSI(), foundBeacon.getBatteryData());
                                    db.addBeacon(beaconData);

                                    Log.d("VersaBadgeAsset", "+++ Adding beacon to database for syncing later +++");
                                    Log.d("VersaBadgeAsset", "Number of beacons in database: " + db.getBeaconCount());
                                }

                                db.close();
                                mBeaconsToBeProcessed.clear();
                            }
                            else
                            {
                                // This path sends only when a network is up at the moment of the
                                // cycle.
                                if (isNetworkAvailable())
                                {
                                    for (AltBeacon foundBeacon : mBeaconsToBeProcessed)
                                    {
                                        // Requires both the SOS toggle and a case-insensitive UUID
                                        // match; a matching beacon with minor "41" is sent with
                                        // modified minor "42".
                                        if (mSOSDetectionUUID.toUpperCase().equals(foundBeacon.getUUID().toUpperCase()) && mSOSDetectionToggle)
                                        {
                                            String modifiedMinorValue = Integer.toString(Integer.parseInt(foundBeacon.getMinorValue()) + 1);
                                            Log.d("VersaBadgeAsset", "SOS beacon detected UUID: " + foundBeacon.getUUID() + " Major: " + foundBeacon.getMajorValue() + " Minor: " + foundBeacon.getMinorValue() + " Modified Minor Value: " + modifiedMinorValue);
                                            foundBeacon.setModifiedMinorValue(modifiedMinorValue);
                                        }

                                        mBeaconsBeingSentToWebService.add(foundBeacon);
                                        Log.d("VersaBadgeAsset", "Adding beacon to list of beacons being sent to web service");
                                        Log.d("VersaBadgeAsset", "Size of array: " + mBeaconsBeingSentToWebService.size());
                                    }

                                    mBeaconsToBeProcessed.clear();
                                    // The queue is emptied before the send, so a send that fails
                                    // does not re-queue these detections.
                                    sendAssetMessageToWebService();
                                }
                                else
                                {
                                    Log.d("VersaBadgeAsset", "Network unavailable, can not send detection information to web service");
                                    // Unlike the throttled path, an offline cycle here drops its
                                    // detections instead of keeping them.
                                    mBeaconsToBeProcessed.clear();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.d("VersaBadgeAsset", "Failed to contact web service");

                            String eventName = "Failed to contact web service. Receiver: " + VersaBadgeAssetApplication.receiverID;
                            Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName, e));
                            mExecutor.submit(loggrExecute);
                        }
                    }
                }
            }
        });

        try
        {
            // A region with all three identifiers null matches every beacon the installed parsers
            // can decode.
            mBeaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            Log.d("VersaBadgeAsset", "startRangingBeaconsInRegion failed to start");

            String eventName = "startRangingBeaconsInRegion failed to start. Receiver: " + VersaBadgeAssetApplication.receiverID;
            Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName, e));
            mExecutor.submit(loggrExecute);
        }
    }

    /**
     * Posted again with DEFAULT_SIGNALR_CONNECTION_TIMEOUT on each SignalR send, so it fires only
     * after that long without a send and then closes the idle connection.
     */
    private Runnable signalRConnectionTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("VersaBadgeAsset","SignalR connection timeout - ending connection");
            mSignalRConnection.stopSignalRConnection(mConnection);
            mSignalRTimeoutHandler.removeCallbacks(signalRConnectionTimeoutRunnable);
        }
    };

    /**
     * Every SIGNALR_CONNECTION_REFRESH_INTERVAL it stops a connection that is not already
     * Disconnected, then reposts itself. The next send finds the connection not Connected and
     * opens a fresh one, so no connection lives longer than one interval.
     */
    private Runnable signalRConnectionRefreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ((mConnection != null) && (!mConnection.getState().toString().equals("Disconnected")))
            {
                 Log.d("VersaBadgeAsset","Stopping SignalR connection and refreshing it");
                 mSignalRConnection.stopSignalRConnection(mConnection);
            }

            mSignalRRefreshHandler.removeCallbacks(signalRConnectionRefreshRunnable);
            mSignalRRefreshHandler.postDelayed(signalRConnectionRefreshRunnable, SIGNALR_CONNECTION_REFRESH_INTERVAL);
        }
    };

    /**
     * Sends one heartbeat per interval when the receiver id, the static id and a network are all
     * present, and reposts itself whether or not it sent.
     */
    private Runnable heartbeatRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ((mReceiverID != null) && (!mReceiverID.isEmpty()))
            {
                Log.d("VersaBadgeAsset", "Sending heartbeat message");
                // The static receiver id is checked as well because the admin request is made
                // without passing mReceiverID.
                if ((isNetworkAvailable()) && (VersaBadgeAssetApplication.receiverID != null))
                {
                    mExecutor.submit(new Thread(new VersaBadgeAssetRESTAdminConnection(mAdminServerAddress,"Heartbeat",mUseSSLToggle)));
                }
                else
                {
                    Log.d("VersaBadgeAsset", "Network unavailable, can not send heartbeat to web service");
                }
            }

            // Reposting even after a skipped heartbeat keeps the cycle alive until the toggle
            // turns it off.
            mHeartbeatHandler.removeCallbacks(heartbeatRunnable);
            mHeartbeatHandler.postDelayed(heartbeatRunnable,mHeartbeatDelayValue);
        }
    };

    /**
     * Posted by the failure-timeout receiver after the backoff delay; setting the flag reopens
     * sendAssetMessageToWebService.
     */
    private Runnable assetMessageFailureTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("VersaBadgeAsset", "Asset message failure timeout is complete - messages allowed again");
            VersaBadgeAssetApplication.isItOKToSendAssetServerMessage = true;
        }
    };

    private Runnable adminMessageFailureTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("VersaBadgeAsset", "Admin message failure timeout is complete - messages allowed again");
            VersaBadgeAssetApplication.isItOKToSendAdminServerMessage = true;
        }
    };

    /**
     * Every mForegroundDelay seconds it checks whether a process of this package is running at
     * foreground importance, launches the app's launch activity when none is, and reposts itself.
     */
    private Runnable foregroundProcessRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            boolean appInForeground = false;

            ActivityManager am = (ActivityManager) mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
            if(am != null)
            {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses)
                {
                    //100 means the app is in the foreground
                    if(processInfo.importance == 100 )
                    {
                        // A process can host several packages, so each package name in the list is
                        // compared with this app's own package.
                        for(String activeProcess : processInfo.pkgList)
                        {
                            if (activeProcess.equals(mServiceContext.getPackageName()))
                            {
                                appInForeground = true;
                            }
                        }
                    }
                }
            }
            else
            {
                Log.d("VersaBadgeAsset", "Cannot access Activity Manager to check if app is in foreground");
            }

            // Starting the launch activity brings the app to the front again when the user or
            // system has moved it away.
            if (!appInForeground)
            {
                Log.d("VersaBadgeAsset","App is not in the foreground, bringing it to foreground");
                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.elverio.versabadgeasset");
                startActivity(LaunchIntent);
            }

            mForegroundHandler.removeCallbacks(foregroundProcessRunnable);
            mForegroundHandler.postDelayed(foregroundProcessRunnable,mForegroundDelay * 1000);
        }
    };

    /**
     * Uploads the detections stored by the database path. It runs on the main thread, reads the
     * rows and builds the JSON there, and hands the HTTP request to mExecutor.
     */
    private Runnable delayedDataSyncRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            DatabaseHandler db = new DatabaseHandler(mServiceContext);

            if (db.getBeaconCount() > 0)
            {
                Log.d("VersaBadgeAsset","+++ Syncing delayed data to web server +++");

                // The baseline is taken before reading so the later delete removes exactly the
                // rows that were read; rows added while the upload runs are newer and stay for the
                // next sync.
                long baselineTimeStampInMillis = System.currentTimeMillis();

                List<BeaconData> delayedBeaconsFromDatabase = db.getAllBeaconsBeforeTimeStamp(baselineTimeStampInMillis);
                Log.d("VersaBadgeAsset","Number of beacons in database ready to send: " + delayedBeaconsFromDatabase.size());

                Gson gson = new Gson();
                JSONMessageObject messageObject = new JSONMessageObject();

                // Builds parallel lists where index i in each list describes the same stored row.
                for(BeaconData beacon:delayedBeaconsFromDatabase)
                {
                    messageObject.getMajorValues().add(beacon.getMajorValue());
                    messageObject.getMinorValues().add(beacon.getMinorValue());
                    messageObject.getSignalStrengths().add(beacon.getRSSI());
                    // Every row is reported with a battery level of "100" no matter what was
                    // stored.
                    messageObject.getBatteryLevels().add("100");
                    // Each delay is the current time minus the row's stored millisecond timestamp:
                    // a row stored 90000 ms ago is sent as "90000".
                    messageObject.getMillisecondDelays().add(Long.toString(System.currentTimeMillis() - beacon.getTimestampInMilliseconds()));
                }

                messageObject.setAction("DelayedAssetUpdate");
                messageObject.setJson(true);
                // The trimmed receiver id identifies this receiver in the message.
                messageObject.setLocationMAC(VersaBadgeAssetApplication.receiverID.trim());
                String JSONString = gson.toJson(messageObject);

                Log.d("VersaBadgeAsset","Delayed Data Sync JSON string is: " + JSONString);
                Log.d("VersaBadgeAsset","Delayed Data Sync JSON string is " + JSONString.length() + " characters long");

                // The rows synced here are removed only once the asset server accepted them, so a
                // failed sync keeps them for the next one.
                final String delayedDataSyncJSON = JSONString;
                final long delayedDataSyncBaseline = baselineTimeStampInMillis;
                // Run on mExecutor because network access on the main thread is not allowed on
                // Android.
                mExecutor.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The scheme comes from mUseSSLToggle, followed by the asset host and
                            // the fixed AssetUpdate API path.
                            URL url = new URL((mUseSSLToggle ? "https://" : "http://") + mAssetServerAddress + "/api/VB/AssetUpdate");
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setConnectTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                            connection.setReadTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                            connection.setDoOutput(true);
                            OutputStream outputStream = connection.getOutputStream();
                            outputStream.write(delayedDataSyncJSON.getBytes("UTF-8"));
                            outputStream.close();
                            // getResponseCode waits for the server's answer, bounded by the read
                            // timeout set above.
                            int responseCode = connection.getResponseCode();
                            connection.disconnect();
                            Log.d("VersaBadgeAsset","Delayed data sync response code: " + responseCode);

                            // Integer division keeps only the hundreds digit: 201 gives 2 and the
                            // rows are deleted, while 404 gives 4 and they are kept.
                            if (responseCode / 100 == 2)
                            {
                                // A new DatabaseHandler is opened here because the one used on the
                                // main thread is closed right after this task is submitted.
                                new DatabaseHandler(mServiceContext).deleteAllBeaconsBeforeTimeStamp(delayedDataSyncBaseline);
                            }
                        }
                        catch (IOException e)
                        {
                            Log.d("VersaBadgeAsset","Delayed data sync failed, the beacons are kept for the next sync: " + e.toString());
                        }
                    }
                });
            }
            else
            {
                Log.d("VersaBadgeAsset","+++ No delayed data to sync to web server +++");
            }

            // Closed on the main thread whether or not rows existed; the upload task uses its own
            // handler.
            db.close();

            mDelayedDataSyncHandler.removeCallbacks(delayedDataSyncRunnable);
            // Reposts after the sync work so the next upload runs one full interval later.
            mDelayedDataSyncHandler.postDelayed(delayedDataSyncRunnable,mDelayedDataSyncDelay * DELAYED_DATA_SYNC_DELAY_MULTIPLIER);
        }
    };

    /**
     * Repeats the Wi-Fi check on mExecutor every mWifiDelay seconds; the check itself runs off the
     * main thread.
     */
    private Runnable checkWifiRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mExecutor.submit(new Thread(new CheckAndStartWifi(mServiceContext,false)));

            mCheckWifiHandler.removeCallbacks(checkWifiRunnable);
            mCheckWifiHandler.postDelayed(checkWifiRunnable,mWifiDelay * 1000);
        }
    };

    /**
     * Repeats the Bluetooth check on mExecutor every mBluetoothDelay seconds.
     */
    private Runnable checkBluetoothRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mExecutor.submit(new Thread(new CheckAndStartBluetooth(mServiceContext,false)));

            mBluetoothPersistenceHandler.removeCallbacks(checkBluetoothRunnable);
            mBluetoothPersistenceHandler.postDelayed(checkBluetoothRunnable,mBluetoothDelay * 1000);
        }
    };

    /**
     * Once an hour it hands a Bluetooth restart to mExecutor, but only while the adapter is
     * enabled, and then reposts itself for another 3600000 ms.
     */
    private Runnable serviceBluetoothRestartRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The try also covers a device with no Bluetooth adapter, where the adapter
                // returned is null.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if(mBluetoothAdapter.isEnabled())
                {
                    Log.d("VersaBadgeAsset", "Restarting Bluetooth...");
                    Toast.makeText(mServiceContext, "Bluetooth restart initiated", Toast.LENGTH_SHORT).show();
                    mExecutor.submit(new Thread(new RestartBluetooth()));
                }
            }
            catch (Exception e)
            {
                Log.d("VersaBadgeAsset","Error while restarting Bluetooth..." + e.toString());
                Toast.makeText(mServiceContext, "Error while restarting Bluetooth", Toast.LENGTH_SHORT).show();
            }

            mServiceBluetoothRestartHandler.removeCallbacks(serviceBluetoothRestartRunnable);
            mServiceBluetoothRestartHandler.postDelayed(serviceBluetoothRestartRunnable,3600000);
        }
    };

    /**
     * Sends mBeaconsBeingSentToWebService by the configured protocol; it only creates and submits
     * tasks or works the SignalR connection, and returns without waiting for any reply.
     */
    private void sendAssetMessageToWebService()
    {
        String soapMethod;

        // One specific asset host uses a different SOAP method name; every other host uses the
        // standard one.
        if (mAssetServerAddress.equals("test.assets.example"))
        {
            soapMethod = "VersaBadgeAssetUpdate3";
        }
        else
        {
            soapMethod = "VersaBadgeAssetUpdate";
        }

        // Sends nothing while the backoff gate is closed or no static receiver id is set; the
        // batch is not kept for a later call.
        if (VersaBadgeAssetApplication.isItOKToSendAssetServerMessage && (VersaBadgeAssetApplication.receiverID != null))
        {
            // SOAP/REST and SignalR/REST send the batch by their first protocol and by REST. Any
            // other stored message type reaches the default case, which logs and sends nothing.
            switch(mMessageTypeValue)
            {
                case "SOAP":
                case "SOAP/REST":
                    Thread soapTask = new Thread(new VersaBadgeAssetSOAPConnection(mAssetServerAddress, mBeaconsBeingSentToWebService, soapMethod));
                    Log.d("VersaBadgeAsset", "Sending message to SOAP web service.");
                    mExecutor.submit(soapTask);
                    break;

                case "SignalR":
                case "SignalR/REST":
                    // The first SignalR send also starts the refresh cycle, so the connection is
                    // recycled every SIGNALR_CONNECTION_REFRESH_INTERVAL from then on.
                    if (mConnection == null)
                    {
                        Log.d("VersaBadgeAsset", "Starting SignalR connection refresh handler");
                        mSignalRRefreshHandler.removeCallbacks(signalRConnectionRefreshRunnable);
                        mSignalRRefreshHandler.postDelayed(signalRConnectionRefreshRunnable, SIGNALR_CONNECTION_REFRESH_INTERVAL);

                        Log.d("VersaBadgeAsset", "SignalR Connection is NULL - Starting connection");
                        mConnection = mSignalRConnection.startSignalRConnection();
                    }
                    else if (!mConnection.getState().toString().equals("Connected"))
                    {
                        mSignalRConnection.stopSignalRConnection(mConnection);
                        mSignalRTimeoutHandler.removeCallbacks(signalRConnectionTimeoutRunnable);

                        Log.d("VersaBadgeAsset", "Starting SignalR connection refresh handler");
                        mSignalRRefreshHandler.removeCallbacks(signalRConnectionRefreshRunnable);
                        mSignalRRefreshHandler.postDelayed(signalRConnectionRefreshRunnable, SIGNALR_CONNECTION_REFRESH_INTERVAL);

                        Log.d("VersaBadgeAsset", "SignalR Connection is not active - Starting connection");
                        mConnection = mSignalRConnection.startSignalRConnection();
                    }

                    // The state is checked again right after the start attempt; only a Connected
                    // connection receives the batch.
                    if (mConnection.getState().toString().equals("Connected"))
                    {
                        mSignalRTimeoutHandler.removeCallbacks(signalRConnectionTimeoutRunnable);
                        // Each send pushes the idle timeout back, so a steady stream of sends
                        // keeps the connection open.
                        mSignalRTimeoutHandler.postDelayed(signalRConnectionTimeoutRunnable, DEFAULT_SIGNALR_CONNECTION_TIMEOUT);
                        Log.d("VersaBadgeAsset", "Sending SignalR message");
                        mSignalRConnection.sendSignalRMessage(mConnection, mBeaconsBeingSentToWebService);
                    }
                    else
                    {
                        // If the new connection is not Connected, it is stopped and this batch is
                        // not sent over SignalR; the next call tries a fresh connection.
                        mSignalRConnection.stopSignalRConnection(mConnection);
                        mSignalRTimeoutHandler.removeCallbacks(signalRConnectionTimeoutRunnable);
                    }
                    break;

                case "REST":
                    Log.d("VersaBadgeAsset", "Sending out REST message");
                    // REST sends only for the four parser-backed beacon types; any other type logs
                    // and sends nothing.
                    switch (mBeaconTypeValue)
                    {
                        case "AltBeacon":
                        case "iBeacon":
                        case "Eddystone + iBeacon":
                        case "Eddystone":
                            Thread connectionTask = new Thread(new VersaBadgeAssetRESTAssetConnection(mBeaconsBeingSentToWebService,mAssetServerAddress,mUseSSLToggle));
                            mExecutor.submit(connectionTask);
                            break;

                        case "Estimote":
                            Log.d("VersaBadgeAsset", "Estimote beacon data being sent");
                            break;

                        default:
                            Log.d("VersaBadgeAsset", "Unknown beacon type detected when attempting to send REST message");
                            break;
                    }
                    break;

                default:
                    Log.d("VersaBadgeAsset", "Unknown connection type requested");
                    break;
            }

            if (mMessageTypeValue.endsWith("/REST"))
            {
                mExecutor.submit(new Thread(new VersaBadgeAssetRESTAssetConnection(mBeaconsBeingSentToWebService,mAssetServerAddress,mUseSSLToggle)));
            }
        }
        else
        {
            Log.d("VersaBadgeAsset", "No messages are currently being sent to the web service due to messaging timeout.");
        }
    }

    /**
     * Returns the same binder for every client; binding does not start the service's setup, which
     * happens in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Lets a client in the same process reach the service object directly through getService.
     */
    private class DetectorBinder extends Binder
    {
        VersaBadgeAssetService getService()
        {
            return VersaBadgeAssetService.this;
        }
    }

    /**
     * Runs on each start request after onCreate. Unregistering the previous listener before
     * creating a new one keeps only one listener registered however often the service is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mApplicationPreferences.unregisterOnSharedPreferenceChangeListener(mPreferencesChangeListener);
        startSharedPreferencesListener();
        // START_STICKY makes the system recreate the service after it is killed. The preference
        // listener is registered here instead of in onCreate, replacing the one an earlier start
        // request registered.
        return START_STICKY;
    }

    /**
     * Builds the listener that maps each changed preference key to the matching field and, where
     * needed, restarts the affected scan, schedule or connection. It then pushes the full settings
     * when the flag says a user made the change.
     */
    private void startSharedPreferencesListener()
    {
        mPreferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                // Set by the cases that already called UpdateSettingsOnWebServer so the push at
                // the end does not send the settings a second time.
                boolean haveSettingsBeenUpdated = false;

                switch(key)
                {
                    case "active_database":
                        mDatabaseTypePreference = sharedPreferences.getString("active_database", "Manual");
                        Log.d("VersaBadgeAsset","Web services database changed in Shared Preferences. New value: " + mDatabaseTypePreference);

                        // Uses the same host mapping as onCreate, so an unknown database value
                        // again falls back to the manual entries.
                        switch (mDatabaseTypePreference)
                        {
                            case "Production": //Production Website
                                mAssetServerAddress = "www.assets.example";
                                mAdminServerAddress = "api.assets.example";
                                break;

                            case "Development": //Development Website
                                mAssetServerAddress = "dev.assets.example";
                                mAdminServerAddress = "api-qa.assets.example";
                                break;

                            default: //Manual Server Entry
                                mAssetServerAddress = mManualAssetServerEntryValue;
                                mAdminServerAddress = mManualAdminServerEntryValue;
                                break;
                        }

                        // The old connection still points at the old host; it is stopped but
                        // mConnection is not cleared, so the next SignalR send sees it is not
                        // Connected and opens a connection through the new wrapper.
                        if (mConnection != null)
                        {
                            mSignalRConnection.stopSignalRConnection(mConnection);
                        }

                        mSignalRConnection = new VersaBadgeAssetSignalRConnection(mAssetServerAddress);

                        // Pushes the settings without the user-change check, so a database change
                        // made by the get-settings receiver is also reported back.
                        UpdateSettingsOnWebServer();
                        haveSettingsBeenUpdated = true;
                        break;

                    case "manual_asset_server_entry":
                        mManualAssetServerEntryValue = mApplicationPreferences.getString("manual_asset_server_entry", "qa.assets.example");
                        Log.d("VersaBadgeAsset","Manual Asset server entry changed in Shared Preferences. New value: " + mManualAssetServerEntryValue);

                        // The live hosts change only when Manual is the active database; otherwise
                        // only the stored manual value changes.
                        if (mDatabaseTypePreference.equals("Manual"))
                        {
                            mAssetServerAddress = mManualAssetServerEntryValue;
                            mAdminServerAddress = mManualAdminServerEntryValue;
                        }

                        if (mConnection != null)
                        {
                            mSignalRConnection.stopSignalRConnection(mConnection);
                        }

                        // Rebuilt even when the live host did not change, which also drops the
                        // current connection.
                        mSignalRConnection = new VersaBadgeAssetSignalRConnection(mAssetServerAddress);

                        UpdateSettingsOnWebServer();
                        haveSettingsBeenUpdated = true;
                        break;

                    case "manual_admin_server_entry":
                        mManualAdminServerEntryValue = mApplicationPreferences.getString("manual_admin_server_entry", "admin.assets.example");
                        Log.d("VersaBadgeAsset","Manual Admin server entry changed in Shared Preferences. New value: " + mManualAdminServerEntryValue);

                        if (mDatabaseTypePreference.equals("Manual"))
                        {
                            mAssetServerAddress = mManualAssetServerEntryValue;
                            mAdminServerAddress = mManualAdminServerEntryValue;
                        }

                        if (mConnection != null)
                        {
                            mSignalRConnection.stopSignalRConnection(mConnection);
                        }

                        mSignalRConnection = new VersaBadgeAssetSignalRConnection(mAssetServerAddress);

                        UpdateSettingsOnWebServer();
                        haveSettingsBeenUpdated = true;
                        break;

                    // Only later requests use the new value; connections already submitted keep
                    // the old scheme.
                    case "use_ssl_toggle":
                        mUseSSLToggle = sharedPreferences.getBoolean("use_ssl_toggle",false);
                        Log.d("VersaBadgeAsset","Use SSL toggle changed in Shared Preferences. New value: " + mUseSSLToggle);

                        break;

                    case "asset_detection_toggle":
                        mAssetDetectionToggle = sharedPreferences.getBoolean("asset_detection_toggle", true);
                        Log.d("VersaBadgeAsset","Asset detection toggle changed in Shared Preferences. New value: " + mAssetDetectionToggle);
                        // Turning detection on unbinds and rebinds so the new scan periods apply.
                        // Notifiers are removed first because onBeaconServiceConnect adds new ones
                        // on every connect.
                        if (mAssetDetectionToggle)
                        {
                            mBeaconManager.removeAllMonitorNotifiers();
                            mBeaconManager.removeAllRangeNotifiers();
                            mBeaconManager.unbind((BeaconConsumer) mServiceContext);
                            Float delayValueInMilliseconds;
                            delayValueInMilliseconds = mAssetDetectionDelayValue * 1000;
                            mBeaconManager.setForegroundScanPeriod(2000);
                            mBeaconManager.setForegroundBetweenScanPeriod(delayValueInMilliseconds.longValue());
                            mBeaconManager.setBackgroundScanPeriod(2000);
                            mBeaconManager.setBackgroundBetweenScanPeriod(delayValueInMilliseconds.longValue());
                            mBeaconManager.bind((BeaconConsumer) mServiceContext);
                        }
                        else
                        {
                            // Turning detection off also stops the SignalR refresh cycle; the
                            // current connection is left as it is.
                            mBeaconManager.removeAllMonitorNotifiers();
                            mBeaconManager.removeAllRangeNotifiers();
                            mBeaconManager.unbind((BeaconConsumer) mServiceContext);
                            mSignalRRefreshHandler.removeCallbacks(signalRConnectionRefreshRunnable);
                        }

                        // Tells any open screen about the new value, for example so a checkbox can
                        // be updated to match.
                        Intent chekBoxUpdateIntent = new Intent("versabadge.asset.detection.toggle.change");
                        chekBoxUpdateIntent.putExtra("value", mAssetDetectionToggle);
                        mLocalBroadcastManager.sendBroadcast(chekBoxUpdateIntent);
                        break;

                    case "asset_detection_delay":
                        mAssetDetectionDelayValue = Float.parseFloat(sharedPreferences.getString("asset_detection_delay", "1"));
                        Log.d("VersaBadgeAsset","Asset detection delay value changed in Shared Preferences. New value: " + mAssetDetectionDelayValue);
                        // With detection off the new delay is only stored, and it applies at the
                        // next bind.
                        if (mAssetDetectionToggle)
                        {
                            Float delayValueInMilliseconds;
                            delayValueInMilliseconds = mAssetDetectionDelayValue * 1000;
                            mBeaconManager.setForegroundScanPeriod(2000);
                            mBeaconManager.setForegroundBetweenScanPeriod(delayValueInMilliseconds.longValue());
                            mBeaconManager.setBackgroundScanPeriod(2000);
                            mBeaconManager.setBackgroundBetweenScanPeriod(delayValueInMilliseconds.longValue());
                            try
                            {
                                // Applies the new periods to the running scanner without
                                // rebinding; it throws RemoteException when the scanning service
                                // is not bound.
                                mBeaconManager.updateScanPeriods();
                            }
                            catch (RemoteException e)
                            {
                                e.printStackTrace();
                                Log.d("VersaBadgeAsset", "Update scan period failure.");

                                String eventName = "Update scan period failure. Receiver: " + VersaBadgeAssetApplication.receiverID;
                                Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName, e));
                                mExecutor.submit(loggrExecute);
                            }
                        }
                        break;

                    case "throttle_setting":
                        mThrottleSettingToggle = sharedPreferences.getBoolean("throttle_setting", false);
                        Log.d("VersaBadgeAsset","Throttle setting toggle changed in Shared Preferences. New value: " + mThrottleSettingToggle);
                        // The old future is cancelled with interruption before scheduling a new
                        // one, so only one throttled task runs at a time.
                        if (mThrottleSettingToggle)
                        {
                            try
                            {
                                if (mPeriodicFuture != null)
                                {
                                    mPeriodicFuture.cancel(true);
                                }

                                mPeriodicFuture = mScheduledThreadPoolExecutor.scheduleAtFixedRate(mContactWebServiceTask, DEFAULT_INITIAL_THROTTLE_TASK_EXECUTOR_DELAY, mThrottleDelayValue, TimeUnit.SECONDS);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Log.d("VersaBadgeAsset", "Failed to schedule web service messaging task.");

                                String eventName = "Failed to schedule web service messaging task. Receiver: " + VersaBadgeAssetApplication.receiverID;
                                Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName, e));
                                mExecutor.submit(loggrExecute);
                            }
                        }
                        else
                        {
                            // With throttling off, the ranging callback drains the queue again at
                            // the end of each cycle.
                            if (mPeriodicFuture != null)
                            {
                                mPeriodicFuture.cancel(true);
                            }
                        }

                        break;

                    case "throttle_delay":
                        mThrottleDelayValue = Integer.parseInt(sharedPreferences.getString("throttle_delay", "10"));
                        Log.d("VersaBadgeAsset","Throttle delay value changed in Shared Preferences. New value: " + mThrottleDelayValue);
                        // With throttling off, the new delay is only stored and used the next time
                        // throttling is turned on.
                        if (mThrottleSettingToggle)
                        {
                            try
                            {
                                if (mPeriodicFuture != null)
                                {
                                    mPeriodicFuture.cancel(true);
                                }

                                mPeriodicFuture = mScheduledThreadPoolExecutor.scheduleAtFixedRate(mContactWebServiceTask, DEFAULT_INITIAL_THROTTLE_TASK_EXECUTOR_DELAY, mThrottleDelayValue, TimeUnit.SECONDS);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Log.d("VersaBadgeAsset", "Failed to schedule web service messaging task.");

                                String eventName = "Failed to schedule web service messaging task. Receiver: " + VersaBadgeAssetApplication.receiverID;
                                Thread loggrExecute = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventName, e));
                                mExecutor.submit(loggrExecute);
                            }
                        }
                        break;

                    case "message_type":
                        mMessageTypeValue = sharedPreferences.getString("message_type", "REST");
                        Log.d("VersaBadgeAsset","Message type changed in Shared Preferences. New value: " + mMessageTypeValue);

                        // startsWith covers both "SignalR" and "SignalR/REST", so the connection
                        // and its refresh cycle are stopped only when neither SignalR mode
                        // remains.
                        if (!mMessageTypeValue.startsWith("SignalR"))
                        {
                            if (mConnection != null)
                            {
                                mSignalRConnection.stopSignalRConnection(mConnection);
                                mSignalRTimeoutHandler.removeCallbacks(signalRConnectionTimeoutRunnable);
                            }

                            mSignalRRefreshHandler.removeCallbacks(signalRConnectionRefreshRunnable);
                        }
                        break;

                    case "beacon_type":
                        mBeaconTypeValue = sharedPreferences.getString("beacon_type", "Eddystone + iBeacon");
                        Log.d("VersaBadgeAsset","Beacon type changed in Shared Preferences. New value: " + mBeaconTypeValue);

                        // Parsers are swapped in place; the running scanner picks them up on the
                        // rebind below, and only if detection is on.
                        mBeaconManager.getBeaconParsers().clear();

                        switch (mBeaconTypeValue)
                        {
                            case "AltBeacon":
                                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                                break;

                            case "iBeacon":
                                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                                break;

                            case "Eddystone + iBeacon":
                                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
                                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); //Eddystone UID
                                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));  //Eddystone TLM
                                break;

                            case "Eddystone":
                                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); //Eddystone UID
                                mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));  //Eddystone TLM
                                break;

                            // An unknown type leaves the manager with no parsers, so no beacons
                            // are decoded until a known type is chosen.
                            default:
                                Log.d("VersaBadgeAsset","Attempting to switch to unknown beacon type in shared preferences");
                                break;
                        }

                        // Rebinds so scanning restarts with the new parsers; the notifiers are
                        // removed first to avoid duplicates.
                        if (mAssetDetectionToggle)
                        {
                            mBeaconManager.removeAllMonitorNotifiers();
                            mBeaconManager.removeAllRangeNotifiers();
                            mBeaconManager.unbind((BeaconConsumer) mServiceContext);
                            Float delayValueInMilliseconds;
                            delayValueInMilliseconds = mAssetDetectionDelayValue * 1000;
                            mBeaconManager.setForegroundScanPeriod(2000);
                            mBeaconManager.setForegroundBetweenScanPeriod(delayValueInMilliseconds.longValue());
                            mBeaconManager.setBackgroundScanPeriod(2000);
                            mBeaconManager.setBackgroundBetweenScanPeriod(delayValueInMilliseconds.longValue());
                            mBeaconManager.bind((BeaconConsumer) mServiceContext);
                        }
                        break;

                    case "heartbeat_toggle":
                        mHeartbeatToggle = sharedPreferences.getBoolean("heartbeat_toggle", true);
                        Log.d("VersaBadgeAsset","Heartbeat setting toggle changed in Shared Preferences. New value: " + mHeartbeatToggle);
                        // Turning the heartbeat on waits a full interval before the first beat;
                        // turning it off cancels the pending one.
                        if (mHeartbeatToggle)
                        {
                            mHeartbeatHandler.removeCallbacks(heartbeatRunnable);
                            mHeartbeatHandler.postDelayed(heartbeatRunnable,mHeartbeatDelayValue);
                        }
                        else
                        {
                            mHeartbeatHandler.removeCallbacks(heartbeatRunnable);
                        }

                        break;

                    case "heartbeat_delay":
                        mHeartbeatDelayValue =  Integer.parseInt(sharedPreferences.getString("heartbeat_delay", "60000"));
                        Log.d("VersaBadgeAsset","Heartbeat delay value changed in Shared Preferences. New value: " + mHeartbeatDelayValue);
                        // A new delay restarts the countdown from now instead of waiting for the
                        // old interval to finish.
                        if (mHeartbeatToggle)
                        {
                            mHeartbeatHandler.removeCallbacks(heartbeatRunnable);
                            mHeartbeatHandler.postDelayed(heartbeatRunnable,mHeartbeatDelayValue);
                        }

                        break;

                    case "receiver_id":
                        mReceiverID = mApplicationPreferences.getString("receiver_id", "Unknown");
                        Log.d("VersaBadgeAsset","Receiver ID changed in Shared Preferences. New value: " + mReceiverID);
                        // The trimmed static copy is what the heartbeat checks and what the
                        // delayed sync sends as the location id.
                        VersaBadgeAssetApplication.receiverID = mReceiverID.trim();

                        break;

                    case "signal_strength_filter":
                        // Takes effect from the next ranging cycle, since the callback reads the
                        // field each time.
                        mSignalStrengthFilterValue = Integer.parseInt(mApplicationPreferences.getString("signal_strength_filter", "20"));
                        Log.d("VersaBadgeAsset","Signal strength filter changed in Shared Preferences. New value: " + mSignalStrengthFilterValue);

                        break;

                    case "launch_beacon_service_on_device_boot":
                        mLaunchServiceOnDeviceBoot = sharedPreferences.getBoolean("launch_beacon_service_on_device_boot",true);
                        Log.d("VersaBadgeAsset","Launch service on device boot changed in Shared Preferences. New value: " + mLaunchServiceOnDeviceBoot);

                        break;

                    case "uuid_filtering_active":
                        mUUIDFilteringToggle = mApplicationPreferences.getBoolean("uuid_filtering_active",false);
                        Log.d("VersaBadgeAsset","UUID filtering toggle changed in Shared Preferences. New value: " + mUUIDFilteringToggle);

                        break;

                    case "valid_uuid_1":
                        mValidUUIDOne = mApplicationPreferences.getString("valid_uuid_1","None");
                        Log.d("VersaBadgeAsset","UUID filter value 1 changed in Shared Preferences. New value: " + mValidUUIDOne);

                        break;

                    case "valid_uuid_2":
                        mValidUUIDTwo = mApplicationPreferences.getString("valid_uuid_2","None");
                        Log.d("VersaBadgeAsset","UUID filter value 2 changed in Shared Preferences. New value: " + mValidUUIDTwo);

                        break;

                    case "valid_uuid_3":
                        mValidUUIDThree = mApplicationPreferences.getString("valid_uuid_3","None");
                        Log.d("VersaBadgeAsset","UUID filter value 3 changed in Shared Preferences. New value: " + mValidUUIDThree);
                        break;

                    case "foreground_persistence_toggle":
                        mForegroundToggle = sharedPreferences.getBoolean("foreground_persistence_toggle",true);
                        Log.d("VersaBadgeAsset","Foreground persistence setting toggle changed in Shared Preferences. New value: " + mForegroundToggle);
                        // Turning the foreground check on waits one full interval before the first
                        // check.
                        if (mForegroundToggle)
                        {
                            mForegroundHandler.removeCallbacks(foregroundProcessRunnable);
                            mForegroundHandler.postDelayed(foregroundProcessRunnable,mForegroundDelay * 1000);
                        }
                        else
                        {
                            mForegroundHandler.removeCallbacks(foregroundProcessRunnable);
                        }

                        break;

                    case "foreground_persistence_delay":
                        mForegroundDelay =  Integer.parseInt(sharedPreferences.getString("foreground_persistence_delay", "5"));
                        Log.d("VersaBadgeAsset","Foreground persistence delay value changed in Shared Preferences. New value: " + mForegroundDelay);
                        if (mForegroundToggle)
                        {
                            mForegroundHandler.removeCallbacks(foregroundProcessRunnable);
                            mForegroundHandler.postDelayed(foregroundProcessRunnable,mForegroundDelay * 1000);
                        }

                        break;

                    // Both keys share one case: the toggle and the interval are read again
                    // together, so changing either reschedules with current values.
                    case "delayed_data_sync_toggle":
                    case "delayed_data_sync_delay":
                        mDelayedDataSyncToggle = sharedPreferences.getBoolean("delayed_data_sync_toggle",false);
                        mDelayedDataSyncDelay = Integer.parseInt(sharedPreferences.getString("delayed_data_sync_delay","1"));
                        Log.d("VersaBadgeAsset","Delayed data sync changed in Shared Preferences. New value: " + mDelayedDataSyncToggle + ", every " + mDelayedDataSyncDelay + " hour(s)");
                        // Removed before the toggle test so that turning sync off cancels the
                        // pending upload, and turning it on or changing the interval starts a
                        // fresh one.
                        mDelayedDataSyncHandler.removeCallbacks(delayedDataSyncRunnable);
                        if (mDelayedDataSyncToggle)
                        {
                            mDelayedDataSyncHandler.postDelayed(delayedDataSyncRunnable,mDelayedDataSyncDelay * DELAYED_DATA_SYNC_DELAY_MULTIPLIER);
                        }

                        // Tells the app that the delayed sync state changed so a screen can
                        // refresh its display.
                        mLocalBroadcastManager.sendBroadcast(new Intent("versabadge.delayed.data.sync.status.change"));
                        break;

                    case "wifi_persistence_toggle":
                        mWifiToggle = sharedPreferences.getBoolean("wifi_persistence_toggle",true);
                        Log.d("VersaBadgeAsset","Wifi persistence setting toggle changed in Shared Preferences. New value: " + mWifiToggle);
                        // Unlike startup, turning Wi-Fi persistence on here waits one interval
                        // before the first check and skips the immediate one.
                        if (mWifiToggle)
                        {
                            mCheckWifiHandler.removeCallbacks(checkWifiRunnable);
                            mCheckWifiHandler.postDelayed(checkWifiRunnable,mWifiDelay * 1000);
                        }
                        else
                        {
                            mCheckWifiHandler.removeCallbacks(checkWifiRunnable);
                        }

                        break;

                    case "wifi_persistence_delay":
                        // A new delay restarts the countdown only while the toggle is on;
                        // otherwise it is just stored.
                        mWifiDelay =  Integer.parseInt(sharedPreferences.getString("wifi_persistence_delay", "30"));
                        Log.d("VersaBadgeAsset","Wifi persistence delay value changed in Shared Preferences. New value: " + mWifiDelay);
                        if (mWifiToggle)
                        {
                            mCheckWifiHandler.removeCallbacks(checkWifiRunnable);
                            mCheckWifiHandler.postDelayed(checkWifiRunnable,mWifiDelay * 1000);
                        }

                        break;

                    case "bluetooth_persistence_toggle":
                        mBluetoothToggle = sharedPreferences.getBoolean("bluetooth_persistence_toggle",true);
                        Log.d("VersaBadgeAsset","Bluetooth persistence setting toggle changed in Shared Preferences. New value: " + mBluetoothToggle);
                        // As with Wi-Fi, turning Bluetooth persistence on here schedules the first
                        // check one interval later, with no immediate check.
                        if (mBluetoothToggle)
                        {
                            mBluetoothPersistenceHandler.removeCallbacks(checkBluetoothRunnable);
                            mBluetoothPersistenceHandler.postDelayed(checkBluetoothRunnable,mBluetoothDelay * 1000);
                        }
                        else
                        {
                            mBluetoothPersistenceHandler.removeCallbacks(checkBluetoothRunnable);
                        }

                        break;

                    case "bluetooth_persistence_delay":
                        // A new delay restarts the Bluetooth countdown only while the toggle is
                        // on.
                        mBluetoothDelay =  Integer.parseInt(sharedPreferences.getString("bluetooth_persistence_delay", "30"));
                        Log.d("VersaBadgeAsset","Bluetooth persistence delay value changed in Shared Preferences. New value: " + mBluetoothDelay);
                        if (mBluetoothToggle)
                        {
                            mBluetoothPersistenceHandler.removeCallbacks(checkBluetoothRunnable);
                            mBluetoothPersistenceHandler.postDelayed(checkBluetoothRunnable,mBluetoothDelay * 1000);
                        }

                        break;

                    case "uuid_sos_detection_active":
                        // Read by the non-throttled send path in the ranging callback from its
                        // next cycle on.
                        mSOSDetectionToggle = mApplicationPreferences.getBoolean("uuid_sos_detection_active",false);
                        Log.d("VersaBadgeAsset","UUID SOS detection toggle changed in Shared Preferences. New value: " + mSOSDetectionToggle);

                        break;

                    case "uuid_sos_detection_value":
                        mSOSDetectionUUID = mApplicationPreferences.getString("uuid_sos_detection_value","None");
                        Log.d("VersaBadgeAsset","UUID SOS detection value changed in Shared Preferences. New value: " + mSOSDetectionUUID);

                        break;

                    default:
                        break;
                }

                //Push settings changed by the user to the web service, unless they were already sent above
                if (VersaBadgeAssetApplication.didUserChangePreferences && !haveSettingsBeenUpdated)
                {
                    JSONSettingsObject settings = new JSONSettingsObject();
                    settings.setReceiverID(mReceiverID);
                    settings.setAppVersion(getResources().getString(R.string.versionNumber));
                    settings.setDatabaseConnection(SettingsUtilities.convertDatabaseTypePreference(mDatabaseTypePreference));
                    settings.setMessagingProtocol(SettingsUtilities.convertMessageTypeValue(mMessageTypeValue));
                    settings.setDetectionActive(mAssetDetectionToggle);
                    settings.setAttemptInterval(mAssetDetectionDelayValue);
                    settings.setManualAssetDatabaseValue(mManualAssetServerEntryValue);
                    settings.setManualAdminDatabaseValue(mManualAdminServerEntryValue);
                    settings.setBeaconType(SettingsUtilities.convertBeaconTypeValue(mBeaconTypeValue));
                    settings.setSignalStrengthFilter(mSignalStrengthFilterValue);
                    // Milliseconds are sent as seconds: 60000 goes out as 60.
                    settings.setHeartbeatDelay(mHeartbeatDelayValue/1000);
                    settings.setLaunchAppOnDeviceBoot(mLaunchServiceOnDeviceBoot);
                    settings.setThrottleActive(mThrottleSettingToggle);
                    settings.setThrottleMessageDelay(mThrottleDelayValue);
                    settings.setUUIDFilteringActive(mUUIDFilteringToggle);
                    settings.setValidUUIDOne(mValidUUIDOne);
                    settings.setValidUUIDTwo(mValidUUIDTwo);
                    settings.setValidUUIDThree(mValidUUIDThree);
                    settings.setForegroundPersistenceActive(mForegroundToggle);
                    settings.setForegroundPersistenceDelay(mForegroundDelay);
                    settings.setDelayedDataSyncActive(mDelayedDataSyncToggle);
                    settings.setDelayedDataSyncDelay(mDelayedDataSyncDelay);
                    settings.setWifiPersistenceActive(mWifiToggle);
                    settings.setWifiPersistenceDelay(mWifiDelay);
                    settings.setBluetoothPersistenceActive(mBluetoothToggle);
                    settings.setBluetoothPersistenceDelay(mBluetoothDelay);
                    settings.setUseSSL(mUseSSLToggle);
                    settings.setSOSDetectionActive(mSOSDetectionToggle);
                    settings.setUUIDForSOSDetection(mSOSDetectionUUID);
                    Thread connectionTask = new Thread(new VersaBadgeAssetRESTAdminConnection(mAdminServerAddress,settings,"UpdateSettings",mUseSSLToggle));
                    mExecutor.submit(connectionTask);
                }

                // Reset after every callback, so one raising of the flag leads to at most one
                // push, for the next key that changes.
                VersaBadgeAssetApplication.didUserChangePreferences = false;
            }
        };
        // Registered last, after the listener is fully built.
        mApplicationPreferences.registerOnSharedPreferenceChangeListener(mPreferencesChangeListener);
    }

    /**
     * Sends a snapshot of every current setting to the admin server, converting the stored names
     * to the numeric codes the server uses through SettingsUtilities. When offline it logs and
     * returns, and the request is not retried.
     */
    private void UpdateSettingsOnWebServer()
    {
        if (isNetworkAvailable())
        {
            JSONSettingsObject settings = new JSONSettingsObject();
            settings.setReceiverID(mReceiverID);
            settings.setAppVersion(getResources().getString(R.string.versionNumber));
            settings.setDatabaseConnection(SettingsUtilities.convertDatabaseTypePreference(mDatabaseTypePreference));
            settings.setMessagingProtocol(SettingsUtilities.convertMessageTypeValue(mMessageTypeValue));
            settings.setDetectionActive(mAssetDetectionToggle);
            settings.setAttemptInterval(mAssetDetectionDelayValue);
            settings.setManualAssetDatabaseValue(mManualAssetServerEntryValue);
            settings.setManualAdminDatabaseValue(mManualAdminServerEntryValue);
            settings.setBeaconType(SettingsUtilities.convertBeaconTypeValue(mBeaconTypeValue));
            settings.setSignalStrengthFilter(mSignalStrengthFilterValue);
            // The server takes the heartbeat in seconds: 60000 ms is sent as 60.
            settings.setHeartbeatDelay(mHeartbeatDelayValue / 1000);
            settings.setLaunchAppOnDeviceBoot(mLaunchServiceOnDeviceBoot);
            settings.setThrottleActive(mThrottleSettingToggle);
            settings.setThrottleMessageDelay(mThrottleDelayValue);
            settings.setUUIDFilteringActive(mUUIDFilteringToggle);
            settings.setValidUUIDOne(mValidUUIDOne);
            settings.setValidUUIDTwo(mValidUUIDTwo);
            settings.setValidUUIDThree(mValidUUIDThree);
            settings.setForegroundPersistenceActive(mForegroundToggle);
            settings.setForegroundPersistenceDelay(mForegroundDelay);
            settings.setDelayedDataSyncActive(mDelayedDataSyncToggle);
            settings.setDelayedDataSyncDelay(mDelayedDataSyncDelay);
            settings.setWifiPersistenceActive(mWifiToggle);
            settings.setWifiPersistenceDelay(mWifiDelay);
            settings.setBluetoothPersistenceActive(mBluetoothToggle);
            settings.setBluetoothPersistenceDelay(mBluetoothDelay);
            settings.setUseSSL(mUseSSLToggle);
            settings.setSOSDetectionActive(mSOSDetectionToggle);
            settings.setUUIDForSOSDetection(mSOSDetectionUUID);
            mExecutor.submit(new Thread(new VersaBadgeAssetRESTAdminConnection(mAdminServerAddress, settings, "UpdateSettings",mUseSSLToggle)));
        }
        else
        {
            Log.d("VersaBadgeAsset", "Network unavailable, can not send UpdateSettings request to web service");
        }
    }

    /**
     * True only when a connectivity manager exists and its active network reports connected; no
     * active network, or no manager, counts as unavailable.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null)
        {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Looks up the notification manager from the given context and cancels the notification with
     * that id, doing nothing when the manager is unavailable.
     */
    public static void cancelNotification(Context ctx, int notifyId)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        if (nMgr != null)
        {
            nMgr.cancel(notifyId);
        }
    }

    /**
     * Turns a distance back into a shifted signal value using fixed constants: a distance of 1.0
     * gives about -58.9, rounded to -59, then shifted by 128 and reduced by 27 to 42.
     */
    public int calculateRssi(double distance)
    {
        int txPower = -59;
        double rssi = (txPower * Math.pow(((distance - 0.111)/0.89976), 0.12971009793112392));
        return ((int) Math.round(rssi) + 128) - 27;
    }

    /**
     * Shifts a raw RSSI by 128 onto the filter's scale, so -70 becomes 58 and -100 becomes 28.
     */
    public int calculateRssi(int rssi)
    {
        return rssi + 128;
    }

    /**
     * Undoes onCreate and onStartCommand; the listener is removed early so no preference change
     * can rebind or reschedule anything during teardown.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d("VersaBadgeAsset","VersaBadge Asset Service being destroyed");

        stopForeground(true);
        mApplicationPreferences.unregisterOnSharedPreferenceChangeListener(mPreferencesChangeListener);
        cancelNotification(getApplicationContext(), 0);

        // The scheduler is shut down only when a throttled task was scheduled at some point.
        if (mPeriodicFuture != null)
        {
            mPeriodicFuture.cancel(true);
            mScheduledThreadPoolExecutor.shutdown();
        }

        // Notifiers are removed before unbind so no ranging callback runs on a service that is
        // going away.
        mBeaconManager.removeAllMonitorNotifiers();
        mBeaconManager.removeAllRangeNotifiers();
        mBeaconManager.unbind(this);

        // Stops this device's own advertisement so it does not outlive the service.
        if (mBeaconTransmitter.isStarted())
        {
            mBeaconTransmitter.stopAdvertising();
        }

        // Stops SignalR and its idle timeout only if a connection was ever opened.
        if (mConnection != null)
        {
            mSignalRConnection.stopSignalRConnection(mConnection);
            mSignalRTimeoutHandler.removeCallbacks(signalRConnectionTimeoutRunnable);
        }

        // Each of these runnables reposts itself, so removing its pending copy ends its cycle for
        // good.
        mHeartbeatHandler.removeCallbacks(heartbeatRunnable);
        mSignalRRefreshHandler.removeCallbacks(signalRConnectionRefreshRunnable);
        mForegroundHandler.removeCallbacks(foregroundProcessRunnable);
        mDelayedDataSyncHandler.removeCallbacks(delayedDataSyncRunnable);
        mCheckWifiHandler.removeCallbacks(checkWifiRunnable);
        mBluetoothPersistenceHandler.removeCallbacks(checkBluetoothRunnable);
        mServiceBluetoothRestartHandler.removeCallbacks(serviceBluetoothRestartRunnable);

        // The local receivers are unregistered from the same manager they were registered with.
        mLocalBroadcastManager.unregisterReceiver(mSettingsChangeNeededReceiver);
        mLocalBroadcastManager.unregisterReceiver(mGetSettingsResultReceiver);
        mLocalBroadcastManager.unregisterReceiver(mUpdateSettingsResultReceiver);
        mLocalBroadcastManager.unregisterReceiver(mAssetMessageFailureTimeoutReceiver);
        mLocalBroadcastManager.unregisterReceiver(mSignalRConnectionErrorReceiver);
        mLocalBroadcastManager.unregisterReceiver(mBeaconStartResponseReceiver);
        mLocalBroadcastManager.unregisterReceiver(mBeaconStopResponseReceiver);
        mLocalBroadcastManager.unregisterReceiver(mQueryBeaconStatusReceiver);
        // Registered on the service context, so it has to be unregistered there rather than
        // through mLocalBroadcastManager.
        unregisterReceiver(mBluetoothStateChangeReceiver);
        mLocalBroadcastManager.unregisterReceiver(mIOExceptionAdminServerToastReceiver);
        mLocalBroadcastManager.unregisterReceiver(mMalformedURLExceptionAdminServerToastReceiver);
        mLocalBroadcastManager.unregisterReceiver(mUnknownExceptionAdminServerToastReceiver);
        mLocalBroadcastManager.unregisterReceiver(mIOExceptionAssetServerToastReceiver);
        mLocalBroadcastManager.unregisterReceiver(mMalformedURLExceptionAssetServerToastReceiver);
        mLocalBroadcastManager.unregisterReceiver(mUnknownExceptionAssetServerToastReceiver);

        // Stopped last, after scanning and advertising have ended.
        mBluetoothCrashResolver.stop();
    }
}
