/*
 * Mutable value object for one beacon sighting: identifiers, signal strength, a text timestamp, a
 * millisecond timestamp, battery data and a modified minor value. Each is exposed through a getter
 * and setter with no validation or conversion.
 */
package com.elverio.versabadgeasset.beacons;

public class AltBeacon {

    private String mUUID;
    private String mMajorValue;
    private String mMinorValue;
    private String mRSSI;
    private String mTimeStampUTC;
    private long mTimeStampInMilliseconds;
    /**
     * Not set by the constructor, so it stays null until setModifiedMinorValue is called.
     */
    private String mModifiedMinorValue;
    private String mBatteryData;

    /**
     * Stores every argument as given. The text and millisecond timestamps are kept separately, so
     * nothing ties one to the other.
     */
    public AltBeacon(String uuid, String majorValue, String minorValue, String rssi, String timeStamp, long milliseconds, String batteryData)
    {
       mUUID = uuid;
       mMajorValue = majorValue;
       mMinorValue = minorValue;
       mRSSI = rssi;
       mTimeStampUTC = timeStamp;
       mTimeStampInMilliseconds = milliseconds;
       mBatteryData = batteryData;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String mUUID) {
        this.mUUID = mUUID;
    }

    public String getMajorValue() {
        return mMajorValue;
    }

    public void setMajorValue(String mMajorValue) {
        this.mMajorValue = mMajorValue;
    }

    public String getMinorValue() {
        return mMinorValue;
    }

    public void setMinorValue(String mMinorValue) {
        this.mMinorValue = mMinorValue;
    }

    public String getRSSI() {
        return mRSSI;
    }

    public void setRSSI(String mRSSI) {
        this.mRSSI = mRSSI;
    }

    /**
     * Backed by mTimeStampUTC. The REST admin connection appends this text unencoded as its
     * datetime query value.
     */
    public String getTimeStamp() {
        return mTimeStampUTC;
    }

    public void setTimeStamp(String timeStamp) {
        this.mTimeStampUTC = timeStamp;
    }

    public long getTimeStampInMilliseconds() {
        return mTimeStampInMilliseconds;
    }

    public void setTimeStampInMilliseconds(long timeStampInMilliseconds) {
        this.mTimeStampInMilliseconds = timeStampInMilliseconds;
    }

    public String getModifiedMinorValue() {
        return mModifiedMinorValue;
    }

    public void setModifiedMinorValue(String modifiedMinorValue) {
        this.mModifiedMinorValue = modifiedMinorValue;
    }

    public String getBatteryData()
    {
        return mBatteryData;
    }

    public void setBatteryData(String data)
    {
        mBatteryData = data;
    }

}
