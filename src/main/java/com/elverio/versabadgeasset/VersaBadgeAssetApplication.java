package com.elverio.versabadgeasset;

import android.app.Application;

/**
 * The app's Application. It holds the state that the activity, the service and the connections
 * share as static fields.
 */
public class VersaBadgeAssetApplication extends Application {

    public static String receiverID;
    public static String logKey;
    public static String apiKey;
    public static String server;
    public static String version;

    public static long timeOfLastSuccessfulAssetTransmission;
    public static long timeOfLastSuccessfulAdminTransmission;

    public static boolean isItOKToSendAssetServerMessage;
    public static boolean isItOKToSendAdminServerMessage;
    public static boolean didUserChangePreferences;

    public static int numberOfFailedAssetServerTransmissions;
    public static int numberOfFailedAdminServerTransmissions;
}
