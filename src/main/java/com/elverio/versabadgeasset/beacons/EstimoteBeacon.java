/*
 * Holds just a text timestamp in a package-visible field with a getter and setter.
 */
package com.elverio.versabadgeasset.beacons;

public class EstimoteBeacon {

    String mTimeStampUTC;

    public String getTimeStamp() {
        return mTimeStampUTC;
    }

    public void setTimeStamp(String timeStamp) {
        this.mTimeStampUTC = timeStamp;
    }
}
