/*
 * Maps preference strings to integer codes for database type, message type and beacon type.
 * Matching is exact and case-sensitive, any unknown string falls back to a fixed default, and a
 * null argument throws NullPointerException from the switch.
 */
package com.elverio.versabadgeasset.utilities;

public class SettingsUtilities {

    public static int convertDatabaseTypePreference(String databaseTypePreference) {
        // Unknown strings give 1, the same code as Development.
        int returnValue = 1;
        switch (databaseTypePreference) {
        case "Development":
            returnValue = 1;
            break;
        case "Production":
            returnValue = 2;
            break;
        case "Manual":
            returnValue = 3;
            break;
        default:
            break;
        }
        return returnValue;
    }

    public static int convertMessageTypeValue(String messageTypeValue) {
        // Unknown strings give 3, the same code as REST, while combined modes such as SOAP/REST
        // get their own codes.
        int returnValue = 3;
        switch (messageTypeValue) {
        case "SOAP":
            returnValue = 1;
            break;
        case "SignalR":
            returnValue = 2;
            break;
        case "REST":
            returnValue = 3;
            break;
        case "SOAP/REST":
            returnValue = 4;
            break;
        case "SignalR/REST":
            returnValue = 5;
            break;
        default:
            break;
        }
        return returnValue;
    }

    public static int convertBeaconTypeValue(String beaconTypeValue) {
        // Unknown strings give 4, the code for Eddystone + iBeacon; for example, lowercase
        // eddystone returns 4, not 3.
        int returnValue = 4;
        switch (beaconTypeValue) {
            case "AltBeacon":
                returnValue = 1;
                break;
            case "iBeacon":
                returnValue = 2;
                break;
            case "Eddystone":
                returnValue = 3;
                break;
            case "Eddystone + iBeacon":
                returnValue = 4;
                break;
            default:
                break;
        }
        return returnValue;
    }
}
