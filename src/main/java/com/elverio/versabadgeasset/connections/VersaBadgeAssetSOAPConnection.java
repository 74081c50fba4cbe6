/*
 * Builds a SOAP request from beacon readings or a heartbeat, sends it to a web service on the
 * given host and logs the outcome. run clears the no-response flag and calls sendSOAPMessage,
 * which fills the request according to the method name, makes the call and stores the success time
 * in the shared VersaBadgeAssetApplication state. On a failure it builds an elapsed-time message,
 * submits a LoggrEvent to VersaBadgeAssetService's executor and, for I/O or null-pointer failures,
 * broadcasts a failure intent. A closing switch on the same method name then logs the response, a
 * null response or no response.
 */
package com.elverio.versabadgeasset.connections;

import android.content.Intent;
import android.util.Log;

import com.elverio.versabadgeasset.VersaBadgeAssetApplication;
import com.elverio.versabadgeasset.beacons.AltBeacon;
import com.elverio.versabadgeasset.services.VersaBadgeAssetService;
import com.elverio.versabadgeasset.utilities.LoggrEvent;

import java.io.IOException;
import java.util.Collection;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class VersaBadgeAssetSOAPConnection implements Runnable
{
	private String mIpAddress;
	private Collection<AltBeacon> mBeacons;
	private String mMethodName;
	private String mSoapAction;
	/**
	 * Set to true only by the NullPointerException/IOException handler; the closing switch reads
	 * it to tell a failed call apart from a call that returned nothing.
	 */
	private boolean mNoResponseFromWebService;

	//Constructor
	public VersaBadgeAssetSOAPConnection(String ipAddress, Collection<AltBeacon> beacons, String methodName)
	{
		mIpAddress = ipAddress;
		mBeacons = beacons;
		mMethodName = methodName;
		// The action is the request namespace followed by the method name, e.g.
		// "VersaBadgeHeartbeat" is appended to the namespace for a heartbeat; it is passed with
		// the call below.
		mSoapAction = "http://ispyconnect.com/" + mMethodName;
	}

	@Override
	public void run()
	{
		// Cleared on every run so that an instance run again does not keep an earlier failure.
		mNoResponseFromWebService = false;

		//Send the SOAP message to the web service
		SoapPrimitive response = sendSOAPMessage();

		//Log a failure if no result was returned
		if(response == null)
		{
			// Null comes from a caught failure or from a call that returned no response.
			Log.d("VersaBadgeAsset", "SOAP messaging failure, result null");
		}
	}

	private SoapPrimitive sendSOAPMessage()
	{
		SoapPrimitive result = null;

		try
		{
			//Setup message action and properties
			SoapObject request = new SoapObject("http://ispyconnect.com/", mMethodName);

			//Add the properties based on the type of message
			switch(mMethodName)
			{
				// Both asset versions build the same lists; only version 3 attaches the delay
				// list.
				case "VersaBadgeAssetUpdate":
				case "VersaBadgeAssetUpdate3":
				{
					request.addProperty("locationMAC", VersaBadgeAssetApplication.receiverID.trim());

					// Five parallel lists: each beacon adds one "string" entry to every list, so
					// the n-th entry in each list belongs to the same beacon.
					SoapObject majorValues = new SoapObject("http://ispyconnect.com/", "majorValues");
					SoapObject minorValues = new SoapObject("http://ispyconnect.com/", "minorValues");
					SoapObject signalStrengths = new SoapObject("http://ispyconnect.com/", "signalStrengths");
					SoapObject batteryLevels = new SoapObject("http://ispyconnect.com/", "batteryLevels");
					SoapObject millisecondDelays = new SoapObject("http://ispyconnect.com/", "millisecondDelays");

					//Iterate through beacons adding SOAP properties for each beacon value
					for (AltBeacon foundBeacon: mBeacons)
					{
						//Get beacon info; the battery level is always reported as 100
						String majorValue = foundBeacon.getMajorValue();
						String minorValue = foundBeacon.getMinorValue();
						String rssi = foundBeacon.getRSSI();
						long batteryLevel = 100L;
						// Age of the reading when the request is built, e.g. seen at 1000 ms and
						// built at 1250 ms gives "250".
						long millisecondDelay = System.currentTimeMillis() - foundBeacon.getTimeStampInMilliseconds();

						majorValues.addProperty("string", majorValue);
						minorValues.addProperty("string", minorValue);
						signalStrengths.addProperty("string", rssi);
						batteryLevels.addProperty("string", Long.toString(batteryLevel));
						millisecondDelays.addProperty("string", Long.toString(millisecondDelay));
					}

					request.addSoapObject(majorValues);
					request.addSoapObject(minorValues);
					request.addSoapObject(signalStrengths);
					request.addSoapObject(batteryLevels);

					//Only add the millisecond delay if we're using the 3rd generation web service adapter
					if(mMethodName.equals("VersaBadgeAssetUpdate3"))
					{
						request.addSoapObject(millisecondDelays);
					}
					break;
				}
				case "VersaBadgeHeartbeat":
				{
					// The timestamp is added as a long, while the asset lists carry only strings.
					request.addProperty("timeStamp", System.currentTimeMillis());
					request.addProperty("locationMAC", VersaBadgeAssetApplication.receiverID.trim());
					request.addProperty("heartbeat", "true");

					break;
				}
				default:
				{
					String exceptionString = "Unknown web service requested: " + mMethodName;
					// Neither catch below handles IllegalArgumentException, so it leaves run with
					// no log event, no broadcast and no outcome logging.
					throw new IllegalArgumentException(exceptionString);
				}
			}

			//Create SOAP envelope
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Sets ksoap2 to serialize in the form .NET web services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// For a heartbeat the query ends in "op=VersaBadgeHeartbeat"; the host string comes
			// straight from the constructor.
			String fullAddress = "http://" + mIpAddress + "/webservices/versabadge2.asmx?op=" + mMethodName;
			Log.d("VersaBadgeAsset", "SOAP URL IS: " + fullAddress);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(fullAddress);
			// Debug mode keeps the raw reply, so responseDump has content when it is logged below.
			androidHttpTransport.debug = true;

			//Send message:
			androidHttpTransport.call(mSoapAction, envelope);
			result = (SoapPrimitive) envelope.getResponse();
			// Reached only when the call and cast succeed; the success time stored next is what
			// the handlers below measure elapsed time from.
			mNoResponseFromWebService = false;

			//Store the time of the last successful asset server contact for use in timeout/logging
			VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission = System.currentTimeMillis();

			Log.d("VersaBadgeAsset", "Dump SOAP Response: " + androidHttpTransport.responseDump);
		}
		catch (XmlPullParserException e)
		{
			// A parse failure is logged but not broadcast, and the flag stays false, so the
			// closing switch reports the response as NULL.
			e.printStackTrace();

			String logString;

			// Zero means no success has been recorded yet, so no elapsed time can be given.
			if(VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission == 0)
			{
				logString = "XmlPullParserException Exception thrown. Receiver: " + VersaBadgeAssetApplication.receiverID + " Time since last successful asset connection attempt: " + "NO PREVIOUS SUCCESSFUL ATTEMPT" + " Server: " + mIpAddress;
			}
			else
			{
				long timeSinceLastSuccessfulTransmission = System.currentTimeMillis() - VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission;
				// Whole minutes and leftover seconds, e.g. 125500 ms is 125 s, which gives 2
				// minute(s) 5 second(s).
				int minutes = (int) ((timeSinceLastSuccessfulTransmission / 1000) / 60);
				int seconds = (int) ((timeSinceLastSuccessfulTransmission / 1000) % 60);

				logString = "XmlPullParserException Exception thrown. Receiver: " + VersaBadgeAssetApplication.receiverID + " Time since last successful asset connection attempt: " + minutes + " minute(s) " + seconds + " second(s)" + " Server: " + mIpAddress;
			}

			//Log the exception
			LoggrEvent logEvent = new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, logString, e);
			Thread loggrThread = new Thread(logEvent);
			VersaBadgeAssetService.mExecutor.submit(loggrThread);
		}
		catch(NullPointerException|IOException e)
		{
			e.printStackTrace();

			String logString;

			if(VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission == 0)
			{
				logString = "Exception, asset server may be down. Receiver: " + VersaBadgeAssetApplication.receiverID + " Time since last successful asset connection attempt: " + "NO PREVIOUS SUCCESSFUL ATTEMPT" + " Server: " + mIpAddress;
			}
			else
			{
				long timeSinceLastSuccessfulTransmission = System.currentTimeMillis() - VersaBadgeAssetApplication.timeOfLastSuccessfulAssetTransmission;
				int minutes = (int) ((timeSinceLastSuccessfulTransmission / 1000) / 60);
				int seconds = (int) ((timeSinceLastSuccessfulTransmission / 1000) % 60);

				logString = "Exception, asset server may be down. Receiver: " + VersaBadgeAssetApplication.receiverID + " Time since last successful asset connection attempt: " + minutes + " minute(s) " + seconds + " second(s)" + " Server: " + mIpAddress;
			}

			//Log the exception
			LoggrEvent logEvent = new LoggrEvent(VersaBadgeAssetApplication.logKey, VersaBadgeAssetApplication.apiKey, VersaBadgeAssetApplication.server, VersaBadgeAssetApplication.version, logString, e);
			Thread loggrThread = new Thread(logEvent);
			VersaBadgeAssetService.mExecutor.submit(loggrThread);

			//A socket time out may have occurred
			Log.d("VersaBadgeAsset", "Null Pointer or IO Exception thrown, asset web server may be down.");

			//Broadcast that asset server messaging failed
			Intent detectionMessageFailureTimeoutIntent = new Intent("versabadge.asset.message.failure.timeout");
			VersaBadgeAssetService.mLocalBroadcastManager.sendBroadcast(detectionMessageFailureTimeoutIntent);

			// Makes the closing switch log "No Response" instead of the response value.
			mNoResponseFromWebService = true;
		}

		// Reached after success or either caught failure, never after the unknown-method
		// exception.
		switch(mMethodName)
		{
			case "VersaBadgeAssetUpdate":
			case "VersaBadgeAssetUpdate3":
			{
				if (mNoResponseFromWebService)
				{
					Log.d("VersaBadgeAsset", "No Response From Asset Detection Web Service");
				}
				else
				{
					String responseString;

					if (result != null)
					{
						responseString = "Asset Detection SOAP Message Response: " + result.toString();
					}
					else
					{
						responseString = "Asset Detection SOAP Message Response Was NULL";
					}

					Log.d("VersaBadgeAsset", responseString);
				}

				break;
			}
			case "VersaBadgeHeartbeat":
			{
				if(mNoResponseFromWebService)
				{
					Log.d("VersaBadgeAsset", "No Response From Heartbeat Web Service");
				}
				else
				{
					if (result != null)
					{
						Log.d("VersaBadgeAsset", "Heartbeat SOAP Message Response: " + result.toString());
					}
					else
					{
						Log.d("VersaBadgeAsset", "Heartbeat SOAP Message Response Was NULL");
					}
				}
				break;
			}
			default:
			{
				Log.d("VersaBadgeAsset", "Response Requested From Unknown Method");
				break;
			}
		}

		// Null after any caught failure or when the service returned no response.
		return result;
	}
}
