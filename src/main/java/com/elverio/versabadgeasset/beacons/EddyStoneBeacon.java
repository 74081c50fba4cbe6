/*
 * Mutable holder for a beacon reading whose namespace and instance IDs, battery voltage, distance,
 * signal strength, major and minor values are all kept as strings. The full constructor stores its
 * arguments unchanged. The no-argument constructor sets the IDs and voltage to null and the
 * numeric-looking fields to the text 0. The get_/set_ accessors read and replace each field
 * directly.
 */
package com.elverio.versabadgeasset.beacons;

/**
 * Represents an Eddy-Stone beacon
 */

public class EddyStoneBeacon {

    private String _namespaceID;
    private String _instanceID;
    private String _batteryVoltage;
    private String _distance;
    private String _rssi;
    private String _major;
    private String _minor;

    /**
     * Stores all seven strings as given; no field is parsed or checked.
     */
    public EddyStoneBeacon(String namespaceID,String instanceID,String batteryVoltage,String distance,String rssi,String major, String minor)
    {
        _namespaceID = namespaceID;
        _instanceID = instanceID;
        _batteryVoltage = batteryVoltage;
        _distance = distance;
        _rssi = rssi;
        _major = major;
        _minor = minor;
    }

    /**
     * Distance, RSSI, major and minor start as the string 0 rather than null; only the IDs and
     * battery voltage start null.
     */
    public EddyStoneBeacon()
    {
        _namespaceID = null;
        _instanceID = null;
        _batteryVoltage = null;
        _distance = "0";
        _rssi = "0";
        _major = "0";
        _minor = "0";
    }

    public String get_namespaceID() {
        return _namespaceID;
    }

    public void set_namespaceID(String _namespaceID) {
        this._namespaceID = _namespaceID;
    }

    public String get_instanceID() {
        return _instanceID;
    }

    public void set_instanceID(String _instanceID) {
        this._instanceID = _instanceID;
    }

    public String get_batteryVoltage() {
        return _batteryVoltage;
    }

    public void set_batteryVoltage(String _batteryVoltage) {
        this._batteryVoltage = _batteryVoltage;
    }

    public String get_distance() {
        return _distance;
    }

    public void set_distance(String _distance) {
        this._distance = _distance;
    }

    public String get_rssi() {
        return _rssi;
    }

    public void set_rssi(String _rssi) {
        this._rssi = _rssi;
    }

    public String get_major() {
        return _major;
    }

    public void set_major(String _major) {
        this._major = _major;
    }

    public String get_minor() {
        return _minor;
    }

    public void set_minor(String _minor) {
        this._minor = _minor;
    }
}
