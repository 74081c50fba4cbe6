package com.elverio.versabadgeasset.connections;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.elverio.versabadgeasset.VersaBadgeAssetApplication;
import com.elverio.versabadgeasset.beacons.AltBeacon;
import com.elverio.versabadgeasset.objects.JSONMessageObject;
import com.elverio.versabadgeasset.services.VersaBadgeAssetService;
import com.elverio.versabadgeasset.utilities.LoggrEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import static com.elverio.versabadgeasset.constants.VersaBadgeAssetConstants.DEFAULT_REST_HTTP_CONNECTION_TIMEOUT;

/**
 * Runnable that posts all given beacons as one JSON AssetUpdate message. Success means no
 * exception, and it records the time and clears the failure count.
 */
public class VersaBadgeAssetRESTAssetConnection implements Runnable
{
	private ArrayList<AltBeacon> mBeacons;
	private String mRestEndpointAddress;
	private boolean mUseSSL;

	//Constructor
	public VersaBadgeAssetRESTAssetConnection(ArrayList<AltBeacon> beacons, String restEndpointAddress, boolean useSSL)
	{
		mBeacons = beacons;
		mRestEndpointAddress = restEndpointAddress;
		mUseSSL = useSSL;
	}

	//Method to setup and execute REST connection (SSL or non-SSL)
	@Override
	public void run()
	{
		String requestType = "POST";

		// Every exception handler sets this. While it stays false, the block at the end records a
		// successful transmission.
		boolean exceptionOccurred = false;

		try
		{
			//Setup the rest address URL
			StringBuilder messageString = new StringBuilder();
			messageString.append((mUseSSL) ? "https://" : "http://");
			messageString.append(mRestEndpointAddress);
			messageString.append("/api/VB/AssetUpdate");

			URL url = new URL(messageString.toString());

			//Serialize data using Gson as JSON for REST message
			Gson gson = new Gson();

			JSONMessageObject messageObject = new JSONMessageObject();

			for(AltBeacon beacon: mBeacons)
			{
				messageObject.getMajorValues().add(beacon.getMajorValue());
				// A modified minor value, when present, replaces the raw minor value.
				messageObject.getMinorValues().add( (beacon.getModifiedMinorValue() != null) ? beacon.getModifiedMinorValue() : beacon.getMinorValue() );
				messageObject.getSignalStrengths().add(beacon.getRSSI());
				messageObject.getBatteryLevels().add(beacon.getBatteryData());
				// Age of each reading in milliseconds, sent as a string. For example, now = 10,000
				// and timestamp = 7,500 gives "2500".
				messageObject.getMillisecondDelays().add(Long.toString(System.currentTimeMillis() - beacon.getTimeStampInMilliseconds()));
			}

			messageObject.setAction("AssetUpdate");
			messageObject.setJson(true);
			// The receiver ID is trimmed so padding whitespace is not sent to the server.
			messageObject.setLocationMAC(VersaBadgeAssetApplication.receiverID.trim());

			String json = gson.toJson(messageObject);

			//Secure Sockets Layer connection - SSL
			if(mUseSSL)
			{
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

				//Setup request method, content type, and timeouts
                connection.setRequestMethod(requestType);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setAllowUserInteraction(false);
                connection.setConnectTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                connection.setReadTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                // getOutputStream below requires doOutput to be true.
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                //Perform JSON POST
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(json.getBytes("UTF-8"));
                outputStream.close();

                Log.d("VersaBadgeAsset", "Opening SSL connection with REST endpoint (" + messageString.toString() + ") of type " + requestType);

                // Stays 0 in the log line if getResponseCode throws.
                int responseCode = 0;

                //Open and close the connection and get the response code
                try
                {
                    connection.connect();
                    // Reading the response code completes the request. The code is only logged, so
                    // any status counts as a successful attempt.
                    responseCode = connection.getResponseCode();
                }
                finally
                {
                    // Runs even when reading the response throws, so the connection is always
                    // released before the exception reaches the handlers.
                    connection.disconnect();
                    Log.d("VersaBadgeAsset", "REST SSL connection response code: " + responseCode + ". Closing connection.");
                }
			}
			//Non-SSL connection
			else
			{
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

				//Setup request method, content type, and timeouts
                connection.setRequestMethod(requestType);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setAllowUserInteraction(false);
                connection.setConnectTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                connection.setReadTimeout(DEFAULT_REST_HTTP_CONNECTION_TIMEOUT);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                //Perform JSON POST
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(json.getBytes("UTF-8"));
                outputStream.close();

                Log.d("VersaBadgeAsset", "Opening non-SSL connection with REST endpoint (" + messageString.toString() + ") of type " + requestType);

                int responseCode = 0;

                //Open and close the connection and get the response code
                try
                {
                    connection.connect();
                    responseCode = connection.getResponseCode();
                }
                finally
                {
                    connection.disconnect();
                    Log.d("VersaBadgeAsset", "REST non-SSL connection response code: " + responseCode + ". Closing connection.");
                }
            }
		}
		catch(MalformedURLException e)
		{
			exceptionOccurred = true;
			e.printStackTrace();

			//A malformed URL exception occurred - setup toast info for UI
			Log.d("VersaBadgeAsset", "Malformed URL Exception while messaging with REST asset endpoint.");
			Intent malformedURLExceptionToastIntent = new Intent("versabadge.malformed.url.exception.asset.server.toast");
			VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(malformedURLExceptionToastIntent);

			//Setup logging info
			String logString;

			// Zero means no transmission has succeeded since start-up.
			if(VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission == 0)
			{
				logString = "Malformed URL Exception while messaging with REST endpoint. Receiver: " + VersaBadgeAssetApplication.receiverID + ". Time since last successful asset connection attempt: " + "NO PREVIOUS SUCCESSFUL ATTEMPT. Server: " + mRestEndpointAddress;
			}
			else
			{
				long timeSinceLastSuccessfulTransmission = System.currentTimeMillis() - VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission;
				// Elapsed time is split into whole minutes and leftover seconds. For example,
				// 125,000 ms logs "2 minute(s) 5 second(s)".
				int minutes = (int) ((timeSinceLastSuccessfulTransmission / 1000) / 60);
				int seconds = (int) ((timeSinceLastSuccessfulTransmission / 1000) % 60);

				logString = "Malformed URL Exception while messaging with REST endpoint. Receiver: " + VersaBadgeAssetApplication.receiverID + ". Time since last successful connection attempt: " + minutes + " minute(s) " + seconds + " second(s). Server: " + mRestEndpointAddress;
			}

			//Log the exception
			Thread loggrThread = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, logString, e));
			// The Thread only wraps the LoggrEvent as a Runnable. The executor runs it, and the
			// Thread itself is never started.
			VersaBadgeAssetService.mExecutor.submit(loggrThread);
		}
		catch(IOException e)
		{
			// Only this handler pauses asset messaging and increments the failure count. A
			// malformed URL does neither.
			exceptionOccurred = true;
			e.printStackTrace();

			//An IO exception occurred - setup toast info for UI
			Log.d("VersaBadgeAsset", "IOException while messaging with REST asset endpoint.");
			Intent ioExceptionToastIntent = new Intent("versabadge.io.exception.asset.server.toast");
			VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(ioExceptionToastIntent);

			//Setup logging info
			String logString;

			if(VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission == 0)
			{
				logString = "IO Exception, asset server may be down. Receiver: " + VersaBadgeAssetApplication.receiverID + ". Time since last successful asset connection attempt: " + "NO PREVIOUS SUCCESSFUL ATTEMPT. Server: " + mRestEndpointAddress;
			}
			else
			{
				long timeSinceLastSuccessfulTransmission = System.currentTimeMillis() - VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission;
				int minutes = (int) ((timeSinceLastSuccessfulTransmission / 1000) / 60);
				int seconds = (int) ((timeSinceLastSuccessfulTransmission / 1000) % 60);

				logString = "IO Exception, asset server may be down. Receiver: " + VersaBadgeAssetApplication.receiverID + ". Time since last successful connection attempt: " + minutes + " minute(s) " + seconds + " second(s). Server: " + mRestEndpointAddress;
			}

			//Log the exception
			Thread loggrThread = new Thread(new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, logString, e));
			VersaBadgeAssetService.mExecutor.submit(loggrThread);

			//Change static flag so we know not to send messages to the asset server for a while
			VersaBadgeAssetApplication.isItOKToSendAssetServerMessage = false;

			//Increment the number of failed asset server transmissions
			VersaBadgeAssetApplication.numberOfFailedAssetServerTransmissions++;

			//Broadcast that asset server messaging failed
			Intent assetMessageFailureTimeoutIntent = new Intent("versabadge.asset.message.failure.timeout");
			VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(assetMessageFailureTimeoutIntent);
		}
		catch(Exception e)
		{
			exceptionOccurred = true;
			//An unknown exception occurred - setup toast info for UI
			Log.d("VersaBadgeAsset", "Unknown Exception while messaging with REST asset endpoint.");
			// Only a toast broadcast is sent here. There is no log event, and the success
			// bookkeeping at the end is skipped.
			Intent unknownExceptionToastIntent = new Intent("versabadge.unknown.exception.asset.server.toast");
			VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(unknownExceptionToastIntent);
		}

		//A successful attempt to contact the asset server was made, reset static variables for REST asset server timeout functionality
		if(!exceptionOccurred)
		{
			//Store the time of the last successful asset server contact for use in timeout/logging
			VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission = System.currentTimeMillis();

			//Reset the failure count, since we had a successful attempt at messaging
			VersaBadgeAssetApplication.numberOfFailedAssetServerTransmissions = 0;
		}
	}
}
