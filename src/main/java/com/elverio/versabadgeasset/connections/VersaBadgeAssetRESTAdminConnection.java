/*
 * Builds one HTTP request to the admin server from a message type, sends it on whichever thread
 * runs it, and reports the outcome through local broadcasts. run() assembles the URL from the
 * scheme flag, the endpoint address and a per-type path and query. Depending on the type, it reads
 * the shared VersaBadgeAssetApplication.receiverID plus a beacon or settings object given to the
 * constructor. The response body is read as one string and, for Heartbeat, GetSettings and
 * UpdateSettings, turned into a broadcast. Errors are logged and broadcast, URL and I/O errors
 * also go to a LoggrEvent on the service executor, and success updates the shared success time and
 * failure count.
 */
package com.elverio.versabadgeasset.connections;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.elverio.versabadgeasset.VersaBadgeAssetApplication;
import com.elverio.versabadgeasset.beacons.AltBeacon;
import com.elverio.versabadgeasset.beacons.EstimoteBeacon;
import com.elverio.versabadgeasset.objects.JSONSettingsObject;
import com.elverio.versabadgeasset.services.VersaBadgeAssetService;
import com.elverio.versabadgeasset.utilities.LoggrEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DEFAULT_REST_HTTP_CONNECTION_TIMEOUT;

/**
 * Responsible for sending messages to the VersaBadge admin server REST endpoint
 */

public class VersaBadgeAssetRESTAdminConnection implements Runnable {

    /**
     * Read by the iBeacon, AltBeacon and VersaConcierge cases. The other constructors leave it
     * null, so those types must be built with the AltBeacon constructor, or run throws a
     * NullPointerException that the generic catch handles.
     */
    private AltBeacon mBeacon;
    private String mRestEndpointAddress;
    private String mMessageType;
    /**
     * Read only by the UpdateSettings case, which dereferences it for every parameter, so that
     * type needs the settings constructor.
     */
    private JSONSettingsObject mSettings;
    private EstimoteBeacon mEstimoteBeacon;
    /**
     * Chooses both the URL scheme and the connection class cast in run; the two choices must agree
     * for the cast to hold.
     */
    private boolean mUseSSL;

    public VersaBadgeAssetRESTAdminConnection(AltBeacon beacon, String restEndpointAddress, String messageType, boolean useSSL)
    {
        this.mBeacon = beacon;
        this.mRestEndpointAddress = restEndpointAddress;
        this.mMessageType = messageType;
        this.mUseSSL = useSSL;
    }

    public VersaBadgeAssetRESTAdminConnection(EstimoteBeacon beacon, String restEndpointAddress, String messageType, boolean useSSL)
    {
        this.mEstimoteBeacon = beacon;
        this.mRestEndpointAddress = restEndpointAddress;
        this.mMessageType = messageType;
        this.mUseSSL = useSSL;
    }

    /**
     * Suits types whose URL needs only the receiver ID or nothing at all: Heartbeat,
     * SetUpdateStatus, GetSettings and ReturnManualReceiverID.
     */
    public VersaBadgeAssetRESTAdminConnection(String restEndpointAddress, String messageType, boolean useSSL)
    {
        this.mRestEndpointAddress = restEndpointAddress;
        this.mMessageType = messageType;
        this.mUseSSL = useSSL;
    }

    public VersaBadgeAssetRESTAdminConnection(String restEndpointAddress, JSONSettingsObject settings, String messageType, boolean useSSL)
    {
        this.mRestEndpointAddress = restEndpointAddress;
        this.mMessageType = messageType;
        this.mSettings = settings;
        this.mUseSSL = useSSL;
    }

    @Override
    public void run() {
        // GET unless the chosen case changes it. Only SetUpdateStatus and UpdateSettings switch to
        // POST, and both still carry their data in the query string with no request body.
        String requestType = "GET";
        String result = null;
        // Set by every catch block and checked after them. Success bookkeeping therefore runs only
        // when building the request, reading the response and sending the broadcasts all finish
        // without throwing.
        boolean exceptionOccurred = false;
        try {
            StringBuilder messageString = new StringBuilder();
            messageString.append(mUseSSL ? "https://" : "http://");
            messageString.append(mRestEndpointAddress);
            // A null message type makes this switch throw NullPointerException, which falls to the
            // generic Exception handler before any URL is built. Case labels match exactly and
            // case-sensitively.
            switch (mMessageType)
            {
                // iBeacon and AltBeacon share one URL. Beacon values are appended as returned,
                // without Uri.encode; for example, a major of 12 and a minor of 7 produce
                // &maj=12&min=7.
                case "iBeacon" :
                case "AltBeacon":

                    messageString.append("/api/v1/");
                    messageString.append("Messaging/BeaconMessage?");
                    messageString.append("datetime=");
                    messageString.append(mBeacon.getTimeStamp());
                    messageString.append("&MAC=");
                    // The receiver ID is URI-encoded after trim() strips surrounding whitespace;
                    // UpdateSettings also encodes the settings' text values. receiverID must be
                    // non-null here and in every case below that reads it.
                    messageString.append(Uri.encode(VersaBadgeAssetApplication.receiverID.trim()));
                    messageString.append("&uuid=");
                    messageString.append(mBeacon.getUUID());
                    messageString.append("&maj=");
                    messageString.append(mBeacon.getMajorValue());
                    messageString.append("&min=");
                    messageString.append(mBeacon.getMinorValue());
                    messageString.append("&sig=");
                    messageString.append(mBeacon.getRSSI());
                    messageString.append("&batt=");
                    messageString.append(mBeacon.getBatteryData());

                    break;

                // Sends the same beacon fields as the case above but under the Concierge path,
                // starts the query with an apiKey parameter, and sends no battery value.
                case "VersaConcierge":

                    messageString.append("/api/v1/");
                    messageString.append("Concierge/ConciergeMessage?");
                    messageString.append("apiKey=");
                    messageString.append("YOUR_CONCIERGE_API_KEY");
                    messageString.append("&datetime=");
                    messageString.append(mBeacon.getTimeStamp());
                    messageString.append("&MAC=");
                    messageString.append(Uri.encode(VersaBadgeAssetApplication.receiverID.trim()));
                    messageString.append("&uuid=");
                    messageString.append(mBeacon.getUUID());
                    messageString.append("&maj=");
                    messageString.append(mBeacon.getMajorValue());
                    messageString.append("&min=");
                    messageString.append(mBeacon.getMinorValue());
                    messageString.append("&sig=");
                    messageString.append(mBeacon.getRSSI());

                    break;

                // After the request, a response body of exactly true triggers the settings-change
                // broadcast.
                case "Heartbeat":

                    messageString.append("/api/v1/");
                    messageString.append("Heartbeat/GetHeartbeat?");
                    messageString.append("receiverId=");
                    messageString.append(Uri.encode(VersaBadgeAssetApplication.receiverID.trim()));

                    break;

                // Always sends updateFlag=false, as a POST.
                case "SetUpdateStatus":

                    messageString.append("/api/v1/");
                    messageString.append("Heartbeat/SetUpdateStatus?");
                    messageString.append("receiverId=");
                    messageString.append(Uri.encode(VersaBadgeAssetApplication.receiverID.trim()));
                    messageString.append("&updateFlag=");
                    messageString.append("false");
                    requestType = "POST";

                    break;

                // Uses the v4 API, like UpdateSettings. The response body is forwarded unparsed in
                // the result broadcast below.
                case "GetSettings":

                    messageString.append("/api/v4/");
                    messageString.append("Settings/GetReceiverSettings?");
                    messageString.append("receiverId=");
                    messageString.append(Uri.encode(VersaBadgeAssetApplication.receiverID.trim()));

                    break;

                // Has no query string and does not read receiverID, unlike every other named case.
                // No broadcast follows for this type.
                case "ReturnManualReceiverID":

                    messageString.append("/api/v1/");
                    messageString.append("Settings/ReturnManualReceiverID");

                    break;

                // Text settings (app version, manual server values and the UUID fields) pass
                // through Uri.encode. The remaining settings are appended in their string form
                // without encoding.
                case "UpdateSettings":
                    messageString.append("/api/v4/");
                    messageString.append("Settings/UpdateReceiverSettings?");
                    messageString.append("receiverId=");
                    messageString.append(Uri.encode(VersaBadgeAssetApplication.receiverID.trim()));
                    messageString.append("&appVersion=");
                    messageString.append(Uri.encode(mSettings.getAppVersion()));
                    messageString.append("&databaseConnection=");
                    messageString.append(mSettings.getDatabaseConnection());
                    messageString.append("&messagingProtocol=");
                    messageString.append(mSettings.getMessagingProtocol());
                    messageString.append("&isDetectionActive=");
                    messageString.append(mSettings.isDetectionActive());
                    messageString.append("&attemptInterval=");
                    messageString.append(mSettings.getAttemptInterval());
                    messageString.append("&manualAssetServerValue=");
                    messageString.append(Uri.encode(mSettings.getManualAssetDatabaseValue()));
                    messageString.append("&manualAdminServerValue=");
                    messageString.append(Uri.encode(mSettings.getManualAdminDatabaseValue()));
                    messageString.append("&beaconType=");
                    messageString.append(mSettings.getBeaconType());
                    messageString.append("&signalStrengthFilter=");
                    messageString.append(mSettings.getSignalStrengthFilter());
                    messageString.append("&heartbeatDelay=");
                    messageString.append(mSettings.getHeartbeatDelay());
                    // Sent as the literal true, whatever the settings object holds.
                    messageString.append("&isHeartbeatActive=");
                    messageString.append("true");
                    messageString.append("&launchOnDeviceBoot=");
                    messageString.append(mSettings.isLaunchAppOnDeviceBoot());
                    messageString.append("&isThrottleActive=");
                    messageString.append(mSettings.isThrottleActive());
                    messageString.append("&throttleMessageDelay=");
                    messageString.append(mSettings.getThrottleMessageDelay());
                    messageString.append("&isUUIDFilteringActive=");
                    messageString.append(mSettings.isUUIDFilteringActive());
                    messageString.append("&validUUIDOne=");
                    messageString.append(Uri.encode(mSettings.getValidUUIDOne()));
                    messageString.append("&validUUIDTwo=");
                    messageString.append(Uri.encode(mSettings.getValidUUIDTwo()));
                    messageString.append("&validUUIDThree=");
                    messageString.append(Uri.encode(mSettings.getValidUUIDThree()));
                    messageString.append("&isForegroundPersistenceActive=");
                    messageString.append(mSettings.isForegroundPersistenceActive());
                    messageString.append("&foregroundPersistenceDelay=");
                    messageString.append(mSettings.getForegroundPersistenceDelay());
                    messageString.append("&isDelayedDataSyncActive=");
                    messageString.append(mSettings.isDelayedDataSyncActive());
                    messageString.append("&delayedDataSyncDelay=");
                    messageString.append(mSettings.getDelayedDataSyncDelay());
                    messageString.append("&isWifiPersistenceActive=");
                    messageString.append(mSettings.isWifiPersistenceActive());
                    messageString.append("&wifiPersistenceDelay=");
                    messageString.append(mSettings.getWifiPersistenceDelay());
                    messageString.append("&isBluetoothPersistenceActive=");
                    messageString.append(mSettings.isBluetoothPersistenceActive());
                    messageString.append("&bluetoothPersistenceDelay=");
                    messageString.append(mSettings.getBluetoothPersistenceDelay());
                    messageString.append("&useSSL=");
                    messageString.append(mSettings.getUseSSL());
                    messageString.append("&isSOSDetectionActive=");
                    messageString.append(mSettings.isSOSDetectionActive());
                    messageString.append("&UUIDForSOSDetection=");
                    messageString.append(Uri.encode(mSettings.getUUIDForSOSDetection()));

                    requestType = "POST";
                    Log.d("VersaBadgeAsset", "Sending UpdateSettings request to REST endpoint.");

                    break;

                // An unrecognised type adds no path, so the request below still goes to the bare
                // scheme and endpoint address with GET.
                default:
                    Log.d("VersaBadgeAsset", "Unknown message type requested for REST endpoint.");
                    break;
            }

            Log.d("VersaBadgeAsset", "REST endpoint URL: " + messageString.toString());
            // Throws MalformedURLException if the assembled string cannot be parsed as a URL; the
            // first catch handles that.
            URL url = new URL(messageString.toString());

            // The cast to HttpsURLConnection holds because the https scheme was chosen from the
            // same flag at the start of run. Both branches use the same timeout constant for
            // connecting and for reading.
            if (mUseSSL) {
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                urlConnection.setReadTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                urlConnection.setRequestMethod(requestType);

                Log.d("VersaBadgeAsset", "Opening connection with REST endpoint of type " + requestType);

                try {

                    // getInputStream sends the request and throws an IOException for an error
                    // status such as 404. Error bodies are therefore never read, and the
                    // IOException handler runs instead.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    result = readStream(in);

                } finally {

                    // Runs even when the read throws, so the connection is released and the log
                    // shows a null result for a failed read.
                    urlConnection.disconnect();
                    Log.d("VersaBadgeAsset", "REST endpoint message result: " + result);
                    Log.d("VersaBadgeAsset", "Closing connection with REST endpoint");
                }
            }
            else {
                // Plain-HTTP counterpart of the branch above, with identical timeouts, method and
                // cleanup.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                urlConnection.setReadTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                urlConnection.setRequestMethod(requestType);

                Log.d("VersaBadgeAsset", "Opening connection with REST endpoint of type " + requestType);

                try {

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    result = readStream(in);

                } finally {

                    urlConnection.disconnect();
                    Log.d("VersaBadgeAsset", "REST endpoint message result: " + result);
                    Log.d("VersaBadgeAsset", "Closing connection with REST endpoint");
                }
            }

            // Reached only after readStream returned, so result is not null here. The comparison
            // is exact: a body of true matches, but "true" in quotes or TRUE does not.
            if (mMessageType.equals("Heartbeat") && result.equals("true"))
            {
                /* We send an Intent with a broadcast greeting. Any receiver registered with the action "versabadge.settings.change.needed" will trigger.

                 */
                Intent settingsChangeNeededIntent = new Intent("versabadge.settings.change.needed");
                VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(settingsChangeNeededIntent);
            }

            // Clears the shared preferences-changed flag first, then forwards the raw body as the
            // result extra to whichever receiver is registered for this action.
            if (mMessageType.equals("GetSettings"))
            {
                VersaBadgeAssetApplication.didUserChangePreferences = false;
                /* We're going to pass the result to the registered BroadcastReceiver.

                 */
                Intent getSettingsResultIntent = new Intent("versabadge.get.settings.result");
                getSettingsResultIntent.putExtra("result",result);
                VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(getSettingsResultIntent);
            }

            // Sent with no extras, so the receiver learns only that the request finished without
            // throwing, not what the server answered.
            if (mMessageType.equals("UpdateSettings"))
            {
                Intent updateSettingsResultIntent = new Intent("versabadge.update.settings.result");
                VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(updateSettingsResultIntent);
            }

        }
        catch (MalformedURLException e)
        {
            // MalformedURLException is a subclass of IOException, so this handler must stay ahead
            // of the IOException one or it would never run.
            exceptionOccurred = true;
            e.printStackTrace();
            Log.d("VersaBadgeAsset", "Malformed URL Exception while messaging with REST admin endpoint.");
            Intent malformedURLExceptionToastIntent = new Intent("versabadge.malformed.url.exception.admin.server.toast");
            VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(malformedURLExceptionToastIntent);

            // Log the malformed url event to Loggr

            String eventText = "";

            // A value of 0 is read as no earlier success, because the success time is only ever
            // written with a current clock reading at the end of run.
            if (VersaBadgeAssetApplication.timeOfLastSuccessfulAdminTransmission == 0) {
                eventText = "Malformed URL Exception while messaging with REST endpoint. Receiver: " + VersaBadgeAssetApplication.receiverID + ". Time since last successful asset connection attempt: NO PREVIOUS SUCCESSFUL ATTEMPT. Server: " + mRestEndpointAddress;
            }
            else
            {
                long timeSinceLastSuccessfulTransmission = System.currentTimeMillis() - VersaBadgeAssetApplication.timeOfLastSuccessfulAdminTransmission;
                // The elapsed milliseconds are cut to whole seconds first, then split. For
                // example, 125,400 ms gives 125 seconds, which is 2 minutes and 5 seconds.
                int minutes = (int)(timeSinceLastSuccessfulTransmission / 1000) / 60;
                int seconds = (int)(timeSinceLastSuccessfulTransmission / 1000) % 60;
                eventText = "Malformed URL Exception while messaging with REST endpoint. Receiver: " + VersaBadgeAssetApplication.receiverID + ". Time since last successful admin connection attempt: " + minutes + " minute(s) " + seconds + " second(s).Server: " + mRestEndpointAddress;
            }

            // The executor calls the Thread's run method on one of its own workers, so this Thread
            // is never started itself and serves only as a Runnable wrapper.
            Thread loggrThread = new Thread (new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventText, e));
            VersaBadgeAssetService.mExecutor.submit(loggrThread);
        }
        catch (IOException e)
        {
            // Covers unreachable servers, error HTTP statuses and failures while reading the body,
            // since getInputStream and readStream all throw IOException.
            exceptionOccurred = true;
            e.printStackTrace();
            Log.d("VersaBadgeAsset", "IOException while messaging with REST admin endpoint.");
            Intent ioExceptionToastIntent = new Intent("versabadge.io.exception.admin.server.toast");
            VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(ioExceptionToastIntent);

            // Log the IO error to Loggr

            String eventText = "";

            if (VersaBadgeAssetApplication.timeOfLastSuccessfulAdminTransmission == 0) {
                eventText = "IO Exception, admin server may be down. Receiver: " + VersaBadgeAssetApplication.receiverID + ". Time since last successful asset connection attempt: NO PREVIOUS SUCCESSFUL ATTEMPT. URL: " + mRestEndpointAddress;
            }
            else
            {
                long timeSinceLastSuccessfulTransmission = System.currentTimeMillis() - VersaBadgeAssetApplication.timeOfLastSuccessfulAdminTransmission;
                int minutes = (int)(timeSinceLastSuccessfulTransmission / 1000) / 60;
                int seconds = (int)(timeSinceLastSuccessfulTransmission / 1000) % 60;
                eventText = "IO Exception, admin server may be down. Receiver: " + VersaBadgeAssetApplication.receiverID + ". Time since last successful admin connection attempt: " + minutes + " minute(s) " + seconds + " second(s). URL: " + mRestEndpointAddress;
            }

            Thread loggrThread = new Thread (new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, eventText, e));
            VersaBadgeAssetService.mExecutor.submit(loggrThread);

            /* An IOException means that the admin server could not be reached, so a local broadcast reports the failure.

             */
            Intent adminMessageFailureTimeoutIntent = new Intent("versabadge.admin.message.failure.timeout");
            VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(adminMessageFailureTimeoutIntent);
        }
        catch (Exception e)
        {
            // Catches everything else, including NullPointerExceptions from a missing beacon,
            // settings object or receiver ID. Unlike the handlers above, it prints no stack trace
            // and sends no Loggr event or failure-timeout broadcast.
            exceptionOccurred = true;
            Log.d("VersaBadgeAsset", "Unknown Exception while messaging with REST asset endpoint.");
            Intent unknownExceptionToastIntent = new Intent("versabadge.unknown.exception.admin.server.toast");
            VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(unknownExceptionToastIntent);
        }

        // Reached only when no exception handler ran. It records the success time and resets the
        // failure count.
        if (!exceptionOccurred) {
            VersaBadgeAssetApplication.timeOfLastSuccessfulAdminTransmission = System.currentTimeMillis();
            VersaBadgeAssetApplication.numberOfFailedAdminServerTransmissions = 0;

        }
    }

    /**
     * Reads the whole body as text in the platform default charset through a 1000-character
     * buffer, then closes the input stream after the last line.
     */
    private String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is),1000);
        // Lines are joined with no separator. A body of true followed by a newline becomes true,
        // and two lines a and b become ab.
        for (String line = r.readLine(); line != null; line =r.readLine()){
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }
}
