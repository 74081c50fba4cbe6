package com.elverio.versabadgeasset.constants;

/**
 * Shared constants for the asset station. Many settings defaults are kept as Strings, such as
 * "10", "60000" and "30", so they must be parsed before use as numbers.
 */
public class VersaBadgeAssetConstants {

    //Used for debugging purposes

    public static final String TAG = "VersaBadgeAsset";

    //Receiver ID

    public static final String DEFAULT_RECEIVER_ID = "Unknown";

    //API key

    public static final String VERSABADGE_API_KEY = "YOUR_API_KEY";

    //Production server names

    public static final String PRODUCTION_ASSET_SERVER = "www.assetserver.example";
    /**
     * Server names are bare host names, with no scheme and no trailing slash. A protocol prefix
     * and an endpoint path are added around them.
     */
    public static final String PRODUCTION_ADMIN_SERVER = "adminapi.example";

    //Development server names

    public static final String DEVELOPMENT_ASSET_SERVER = "dev.assetserver.example";
    /**
     * These development hosts pair with the production hosts above, one for the asset server and
     * one for the admin server.
     */
    public static final String DEVELOPMENT_ADMIN_SERVER = "adminapi-qa.example";

    //SSL Usage

    public static final boolean DEFAULT_SSL_USAGE = false;
    public static final String URL_HTTPS_PROTOCOL = "https://";
    public static final String URL_HTTP_PROTOCOL = "http://";

    //Database Type Strings

    public static final String DATABASE_TYPE_DEVELOPMENT = "Development";
    /**
     * The database type values are plain display and setting strings. Changing their text changes
     * what a previously stored value matches.
     */
    public static final String DATABASE_TYPE_PRODUCTION = "Production";
    public static final String DATABASE_TYPE_MANUAL = "Manual";
    /**
     * The default refers to the constant rather than repeating its text, so the two cannot drift
     * apart.
     */
    public static final String DEFAULT_DATABASE_TYPE = DATABASE_TYPE_MANUAL;

    //Messaging protocol strings

    public static final String MESSAGING_PROTOCOL_SIGNALR = "SignalR";
    /**
     * The combined protocol names contain a "/" and are distinct values from their single-protocol
     * parts.
     */
    public static final String MESSAGING_PROTOCOL_SIGNALR_REST = "SignalR/REST";
    public static final String MESSAGING_PROTOCOL_SOAP = "SOAP";
    public static final String MESSAGING_PROTOCOL_SOAP_REST = "SOAP/REST";
    public static final String MESSAGING_PROTOCOL_REST = "REST";
    /**
     * REST is the default messaging protocol, not SignalR.
     */
    public static final String DEFAULT_MESSAGE_TYPE = MESSAGING_PROTOCOL_REST;

    //URL string constants

    public static final String NAMESPACE = "http://ispyconnect.com/";               //Used for SOAP Web Service

    public static final String REST_ENDPOINT_VERSION_1 = "/api/v1/";
    public static final String REST_ENDPOINT_VERSION_2 = "/api/v2/";
    public static final String REST_ENDPOINT_VERSION_3 = "/api/v3/";
    public static final String REST_ENDPOINT_VERSION_4 = "/api/v4/";


    //Default beacon transmission tx power value
    public static final int DEFAULT_BEACON_TX_POWER = 0;
    //Default beacon transmission advertisements per second

    public static final int DEFAULT_ADVERTISEMENTS_PER_SECOND = 1;

    //Default HTTP connection timeout

    public static final int DEFAULT_REST_HTTP_CONNECTION_TIMEOUT = 30000;

    //Default signal r connection timeout value

    public static final int DEFAULT_SIGNALR_CONNECTION_TIMEOUT = 30000;

    //Interval used to determine when to refresh the SignalR connection

    public static final int SIGNALR_CONNECTION_REFRESH_INTERVAL = 300000;

    //Delayed data sync delay multiplier (3600000ms = 1hr)

    public static final int DELAYED_DATA_SYNC_DELAY_MULTIPLIER = 3600000;

    //Default service persistence toggle

    public static final boolean DEFAULT_SERVICE_PERSISTENCE_TOGGLE = false;

    //Bluetooth radio restart delay

    public static final int DEFAULT_BLUETOOTH_RESTART_DELAY = 3600;

    //Default beacon type

    public static final String BEACON_TYPE_IBEACON = "iBeacon";
    public static final String BEACON_TYPE_EDDYSTONE = "Eddystone";
    public static final String BEACON_TYPE_ALTBEACON = "AltBeacon";
    public static final String BEACON_TYPE_EDDYSTONE_PLUS_IBEACON = "Eddystone + iBeacon";
    /**
     * The default is the combined entry, spaces included. Any comparison against it must use
     * exactly this text.
     */
    public static final String DEFAULT_BEACON_TYPE = BEACON_TYPE_EDDYSTONE_PLUS_IBEACON;

    //Default asset detection setting

    public static final boolean DEFAULT_ASSET_DETECTION = true;

    //Default throttle enabled setting

    public static final boolean DEFAULT_THROTTLE_SETTING = false;

    //Default throttle delay value

    public static final String DEFAULT_THROTTLE_DELAY = "10";

    //Default discovery delay value

    public static final String DEFAULT_DISCOVERY_DELAY = "1";

    //Default delayed data sync enabled setting

    public static final boolean DEFAULT_DELAYED_DATA_SYNC_TOGGLE = false;

    //Default delayed data sync value

    public static final String DEFAULT_DELAYED_DATA_SYNC_DELAY = "1";


    //Default heartbeat enabled setting

    public static final boolean DEFAULT_HEARTBEAT_SETTING = true;

    //Default heartbeat delay value

    public static final String DEFAULT_HEARTBEAT_DELAY = "60000";

    //Default Signal Strength filter value

    public static final String DEFAULT_SIGNAL_STRENGTH_FILTER_VALUE = "20";

    //Default Versa Badge application launch on device start

    public static final boolean DEFAULT_LAUNCH_APP_ON_DEVICE_STARTUP = true;

    //Beacon Messages

    public static final String HEARTBEAT_BEACON_MESSAGE = "Heartbeat";

    //Asset service foreground notification value

    public static final int ASSET_SERVICE_FOREGROUND_NOTIFICATION_VALUE = 42;

    //Default UUID filter value

    public static final String DEFAULT_UUID_FILTER_VALUE = "None";

    //Boolean representing the UUID filtering status

    public static final boolean DEFAULT_UUID_FILTERING_TOGGLE = false;

    //Boolean representing the bluetooth persistence status

    public static final boolean DEFAULT_BLUETOOTH_PERSISTENCE_TOGGLE = true;

    //Value representing the bluetooth persistence delay

    public static final String DEFAULT_BLUETOOTH_PERSISTENCE_DELAY = "30";

    //Boolean representing the wifi persistence status

    public static final boolean DEFAULT_WIFI_PERSISTENCE_TOGGLE = true;

    //Value representing the wifi persistence delay

    public static final String DEFAULT_WIFI_PERSISTENCE_DELAY = "30";

    //Boolean representing the foreground persistence status

    public static final boolean DEFAULT_FOREGROUND_PERSISTENCE_TOGGLE = true;

    //Value representing the foreground persistence delay

    public static final String DEFAULT_FOREGROUND_PERSISTENCE_DELAY = "5";

    //Default number of threads in asset station threadpool

    public static final int DEFAULT_THREAD_POOL_SIZE = 30;

    //Delay to use when running throttle task for the first time

    public static final int DEFAULT_INITIAL_THROTTLE_TASK_EXECUTOR_DELAY = 0;

    //Delay value for the service persistence runnable

    public static final int DEFAULT_SERVICE_PERSISTENCE_DELAY = 10;

    //Request codes for the Android Activity runtime permissions callback

    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    //Bluetooth beacon layouts

    public static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21," +
            "i:22-23,p:24-24,d:25-25";

    /**
     * This is a beacon layout expression in the Android Beacon Library format. "m" is the matching
     * code at bytes 2-3, the "i" fields are identifiers at bytes 4-19, 20-21 and 22-23, "p" is the
     * power byte at 24, and "d" is a data byte at 25. It uses the same offsets as IBEACON_LAYOUT,
     * and only the matching code differs.
     */
    public static final String ALTBEACON_LAYOUT = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";

    //VersaConcierge UUID

    public static final String VERSACONCIERGE_UUID = "c145313e-4f76-4dde-b6af-f13ef54d7a60";

    //RESTful Web Service data

    public static final String DEFAULT_MANUAL_ASSET_SERVER_ENTRY_VALUE = "qa.assetserver.example";
    /**
     * Manual entries follow the same bare-host form as the server names above.
     */
    public static final String DEFAULT_MANUAL_ADMIN_SERVER_ENTRY_VALUE = "admin.assetserver.example";

    //Application package name

    public static final String APP_PACKAGE_NAME = "com.elverio.versabadgeasset";

    //REST message types

    public static final String MESSAGE_TYPE_VERSACONCIERGE = "VersaConcierge";

    //Date format

    public static final String DATE_FORMAT = "yyyy-MM-dd+HH:mm:ss.SSS";

/************************************************************************************************/
    //Internal messaging constants//
/********************************************************************************/

    //Asset station messaging

    public static final String SETTINGS_CHANGE_NEEDED = "versabadge.settings.change.needed";
    /**
     * These are Intent action names for local broadcasts. Each value must be unique, because
     * receivers match on the exact string.
     */
    public static final String ASSET_DETECTION_TOGGLE_CHANGE = "versabadge.asset.detection.toggle.change";
    public static final String REFRESH_ACTIVITY_RECEIVER_ID_DISPLAY = "versabadge.refresh.activity.receiver.id.display";
    public static final String CLOSE_SETTINGS_ACTIVITY = "versabadge.close.settings.activity";
    public static final String GET_SETTINGS_RESULT = "versabadge.get.settings.result";
    public static final String UPDATE_SETTINGS_RESULT = "versabadge.update.settings.result";
    /**
     * Sent by the SignalR error callback whenever the connection reports an error.
     */
    public static final String SIGNALR_CONNECTION_ERROR = "versabadge.signalr.connection.error";
    /**
     * Sent when the SignalR connection fails to start.
     */
    public static final String ASSET_MESSAGE_FAILURE_TIMEOUT = "versabadge.asset.message.failure.timeout";
    public static final String IO_EXCEPTION_ASSET_SERVER_TOAST = "versabadge.io.exception.asset.server.toast";
    public static final String MALFORMED_URL_EXCEPTION_ASSET_SERVER_TOAST = "versabadge.malformed.url.exception.asset.server.toast";
    public static final String UNKNOWN_EXCEPTION_ASSET_SERVER_TOAST = "versabadge.unknown.exception.asset.server.toast";
    public static final String UPDATE_UI_BEACON_STARTED = "versabadge.update.ui.beacon.started";
    public static final String UPDATE_UI_BEACON_STOPPED = "versabadge.update.ui.beacon.stopped";
    public static final String BEACON_STOP = "versabadge.beacon.stop";
    public static final String BEACON_START = "versabadge.beacon.start";
    public static final String QUERY_BEACON_STATUS = "versabadge.query.beacon.status";
    public static final String DELAYED_DATA_SYNC_STATUS_CHANGE = "versabadge.delayed.data.sync.status.change";
    /**
     * The admin counterparts of the asset-server failure and toast actions above. They are kept as
     * separate strings so each server's receivers stay apart.
     */
    public static final String ADMIN_MESSAGE_FAILURE_TIMEOUT = "versabadge.admin.message.failure.timeout";
    public static final String IO_EXCEPTION_ADMIN_SERVER_TOAST = "versabadge.io.exception.admin.server.toast";
    public static final String MALFORMED_URL_EXCEPTION_ADMIN_SERVER_TOAST = "versabadge.malformed.url.exception.admin.server.toast";
    public static final String UNKNOWN_EXCEPTION_ADMIN_SERVER_TOAST = "versabadge.unknown.exception.admin.server.toast";


/************************************************************************************************/
    //MESSAGES//
/********************************************************************************/

    //Status update message

    public static final String SET_UPDATE_STATUS_MESSAGE = "SetUpdateStatus";
}
