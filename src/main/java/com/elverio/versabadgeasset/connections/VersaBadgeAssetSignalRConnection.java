package com.elverio.versabadgeasset.connections;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.elverio.versabadgeasset.VersaBadgeAssetApplication;
import com.elverio.versabadgeasset.beacons.AltBeacon;
import com.elverio.versabadgeasset.objects.JSONMessageObject;
import com.elverio.versabadgeasset.services.VersaBadgeAssetService;
import com.elverio.versabadgeasset.utilities.LoggrEvent;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.Connection;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;

import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.ASSET_MESSAGE_FAILURE_TIMEOUT;
import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.SIGNALR_CONNECTION_ERROR;

/**
 * VersaBadgeAssetSignalRConnection.java
 * Purpose: This class is used to establish and maintain a connection between the SignalR endpoint
 *          and the Asset (Base) Station application
 */

public class VersaBadgeAssetSignalRConnection {

    /**
     * Null until startSignalRConnection runs, and replaced by a new Connection on every call to
     * it.
     */
    private Connection mConnection;
    private String mSignalREndpointAddress;

    /*
     * Function name: VersaBadgeAssetSignalRConnection
     * Purpose: The constructor for this class
     * Arguments: ipAddress - the address for the SignalR endpoint
     * Returns: VOID
     */

    public VersaBadgeAssetSignalRConnection(String ipAddress){

        mConnection = null;
        mSignalREndpointAddress = ipAddress;
    }

    /*
     *  Function name: startSignalRConnection
     *  Purpose: This function is called to initiate communication with the SignalR service
                 on the web server
     *  Arguments: VOID
     *  Returns: Signal Connection object used in signal r communications
    */

    public Connection startSignalRConnection(){

        Log.d("VersaBadgeAsset", "SIGNALR URL: " + "http://" + mSignalREndpointAddress + "/signalr/");
        mConnection = new Connection("http://" + mSignalREndpointAddress + "/signalr/");

        //Override the error function.  This function fires when an error occurs with the connection process

        mConnection.error(new ErrorCallback() {

            @Override
            public void onError(Throwable error) {

                //Broadcast that the SignalR connection encountered an error

                Log.d("VersaBadgeAsset", "Encountered error when communicating with SignalR server");
                Intent signalRConnectionErrorIntent = new Intent(SIGNALR_CONNECTION_ERROR);
                // Relies on the static VersaBadgeAssetService.mLocalBroadcastManager being set
                // before any connection error fires.
                VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(signalRConnectionErrorIntent);
                error.printStackTrace();
            }
        });

        //Override the connected function.  This function fires when the SignalR connection is
        //successfully connected

        mConnection.connected(new Runnable() {

            @Override
            public void run() {

                Log.d("VersaBadgeAsset", "Connected to SignalR server");
            }
        });

        //Override the closed function.  This function fires when the SignalR connection has been closed

        mConnection.closed(new Runnable() {

            @Override
            public void run() {

                Log.d("VersaBadgeAsset", "Disconnected from SignalR server");
            }
        });

        //Start the connection and block until it has been established

        SignalRFuture<Void> awaitConnection = mConnection.start();
        try {

            // Blocks the calling thread until start either completes or fails.
            awaitConnection.get();
        }

        //Catch any exceptions and log them to loggr!

        catch (InterruptedException | ExecutionException e) {

            // A failed start is not rethrown, and the same mConnection is still returned below.
            // Callers learn of the failure only from the broadcast sent at the end of this block.
            e.printStackTrace();
            Log.d("VersaBadgeAsset", "SignalR connection exception thrown, asset web server may be down.");

            String failedConnectionText;
            // Zero means no send has completed since the process started, because only the done
            // callback in sendSignalRMessage sets this value.
            if (VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission == 0){

                failedConnectionText = "SignalR connection exception thrown, web server may be down. Receiver: " +
                        VersaBadgeAssetApplication.receiverID + " Time since last successful asset connection attempt: " +
                        "NO PREVIOUS SUCCESSFUL ATTEMPT Server: " + mSignalREndpointAddress;
            }

            else {

                long unixTimeSinceLastFailureInMilliseconds = System.currentTimeMillis() - VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission;
                // The elapsed milliseconds are split into whole minutes and leftover seconds. For
                // example, 125500 ms is 125 s, which gives 2 minute(s) 5 second(s).
                int timeSinceLastSuccessfulConnectionMinutes = (int) (unixTimeSinceLastFailureInMilliseconds / 1000) / 60;
                int timeSinceLastSuccessfulConnectionSeconds = (int) (unixTimeSinceLastFailureInMilliseconds / 1000) % 60;

                failedConnectionText = "SignalR connection exception thrown, web server may be down. Receiver: " +
                        VersaBadgeAssetApplication.receiverID + " Time since last successful connection attempt: " +
                        timeSinceLastSuccessfulConnectionMinutes + " minute(s) " + timeSinceLastSuccessfulConnectionSeconds +
                        " second(s) Server: " + mSignalREndpointAddress;
            }

            // The Thread is only a Runnable wrapper. It is never started itself, because the
            // executor runs it on one of its pool threads.
            Thread loggrThread = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey,
                    VersaBadgeAssetApplication.apiKey,
                    VersaBadgeAssetApplication.server,
                    VersaBadgeAssetApplication.version, failedConnectionText,
                    e));

            VersaBadgeAssetService.mExecutor.submit(loggrThread);

            //Broadcast that the asset message failed

            Intent detectionMessageFailureTimeoutIntent = new Intent(ASSET_MESSAGE_FAILURE_TIMEOUT);
            // This is sent only when start fails, separately from the SIGNALR_CONNECTION_ERROR
            // broadcast raised by the error callback.
            VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(detectionMessageFailureTimeoutIntent);

        }

        //Override the message received function.  This function fires when data is transmitted to
        //the SignalR connection from the server

        mConnection.received(new MessageReceivedHandler() {

            // Received messages are only logged and are never parsed or acted on.
            @Override
            public void onMessageReceived(final JsonElement json) {

                Log.d("VersaBadgeAsset", "Raw received message: " + json.toString());
            }
        });

        return mConnection;
    }

    /*
     *  Function name: sendSignalRMessage
     *  Purpose: This method sends data in JSON format to the SignalR web service
     *  Arguments: connection - connection object
     *             foundBeacons - list of beacons discovered in this scan cycle
     *  Returns: VOID
    */

    public void sendSignalRMessage(Connection connection, Collection<AltBeacon> foundBeacons) {

        // Each beacon adds one entry to each of the five lists, so index i in every list describes
        // the same beacon. Keep the adds together. An empty collection still sends a message, with
        // empty lists.
        Gson gson = new Gson();
        JSONMessageObject jsonMessageObject = new JSONMessageObject();

        //Build the JSON object by adding the data that will be sent within it

        Iterator<AltBeacon> beaconIterator = foundBeacons.iterator();
        while(beaconIterator.hasNext()) {

            AltBeacon beacon = beaconIterator.next();
            String majorValue = beacon.getMajorValue();
            String minorValue = beacon.getMinorValue();
            String signalStrength = beacon.getRSSI();
            // This is the age of the sighting, not a clock time. A beacon stamped 1000 ms when the
            // current time is 1500 ms is sent as "500".
            long timeStampInMilliseconds = System.currentTimeMillis() - beacon.getTimeStampInMilliseconds();

            jsonMessageObject.getMajorValues().add(majorValue);
            jsonMessageObject.getMinorValues().add(minorValue);
            jsonMessageObject.getSignalStrengths().add(signalStrength);
            // The battery level is always reported as "100", whatever the beacon reports.
            jsonMessageObject.getBatteryLevels().add("100");
            jsonMessageObject.getMillisecondDelays().add(Long.toString(timeStampInMilliseconds));
        }

        jsonMessageObject.setAction("AssetUpdate");
        jsonMessageObject.setJson(true);
        // receiverID must be non-null here, because trim is called on it.
        jsonMessageObject.setLocationMAC(VersaBadgeAssetApplication.receiverID.trim());
        String message = gson.toJson(jsonMessageObject);
        Log.d("VersaBadgeAsset", "Dump of JSON object string: " + message);

        //Send the message and record the time once the send has completed

        connection.send(message).done(new Action<Void>() {

            // The done callback fires only when the send completes. Only then does the success
            // time move on, and the failure text in startSignalRConnection reads that time.
            @Override
            public void run(Void obj) throws Exception {

                Log.d("VersaBadgeAsset", "SignalR message sent to server");

                //Assume here message was sent across the wire successfully to the server

                VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission = System.currentTimeMillis();

            }
        });
    }

    /*
     * Function name: stopSignalRConnection
     * Purpose: This method closes the existing SignalR connection
     * Arguments: connection - connection object
     * Returns: VOID
     */

    public void stopSignalRConnection(Connection connection){

        Log.d("VersaBadgeAsset", "Stopping SignalR connection with server");
        // Stops the connection passed in, which need not be the one held in mConnection.
        connection.stop();
    }
}
