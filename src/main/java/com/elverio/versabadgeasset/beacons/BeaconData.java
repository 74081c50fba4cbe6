/*
 * Mutable record for one beacon reading: a text timestamp, a millisecond timestamp, identifiers,
 * signal strength, battery percentage and a separate ID, all held as strings except the
 * millisecond value. The full constructor sets every field except the ID, and the no-argument
 * constructor leaves an empty record to be filled through the setters.
 */
package com.elverio.versabadgeasset.beacons;

public class BeaconData {

    /**
     * Set by neither constructor, so it is null until setID is called.
     */
    private String _id;
    private String _timestamp;
    private String _uuid;
    private String _majorValue;
    private String _minorValue;
    private String _rssi;
    private long _timestampInMilliseconds;
    private String _batteryPercentage;

    /**
     * Takes the two timestamps first, unlike AltBeacon, which takes them after the RSSI. Values
     * are stored unchanged.
     */
    public BeaconData(String timestamp, long timestampInMilliseconds, String uuid, String majorValue, String minorValue, String rssi, String batteryPercentage)
    {
        _timestamp = timestamp;
        _timestampInMilliseconds = timestampInMilliseconds;
        _uuid = uuid;
        _majorValue = majorValue;
        _minorValue = minorValue;
        _rssi = rssi;
        _batteryPercentage = batteryPercentage;
    }

    /**
     * Sets the same defaults Java already gives the fields, null strings and 0 milliseconds, so an
     * empty record reports 0 until setTimestampInMilliseconds is called.
     */
    public BeaconData()
    {
        _timestamp = null;
        _timestampInMilliseconds = 0;
        _uuid = null;
        _majorValue = null;
        _minorValue = null;
        _rssi = null;
        _batteryPercentage = null;
    }

    public String getID() {
        return _id;
    }
    public void setID(String id) {
        this._id = id;
    }

    public String getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(String timestamp) {
        this._timestamp = timestamp;
    }

    public String getUUID() {
        return _uuid;
    }

    public void setUUID(String uuid) {
        this._uuid = uuid;
    }

    public String getMajorValue() {
        return _majorValue;
    }

    public void setMajorValue(String majorValue) {
        this._majorValue = majorValue;
    }

    public String getMinorValue() {
        return _minorValue;
    }

    public void setMinorValue(String minorValue) {
        this._minorValue = minorValue;
    }

    public String getRSSI() {
        return _rssi;
    }

    public void setRSSI(String rssi) {
        this._rssi = rssi;
    }

    public long getTimestampInMilliseconds() {
        return _timestampInMilliseconds;
    }

    public void setTimestampInMilliseconds(long timestampInMilliseconds) {
        this._timestampInMilliseconds = timestampInMilliseconds;
    }

    public String getBatteryPercentage() {
        return _batteryPercentage;
    }

    public void setBatteryPercentage(String _batteryPercentage) {
        this._batteryPercentage = _batteryPercentage;
    }
}
