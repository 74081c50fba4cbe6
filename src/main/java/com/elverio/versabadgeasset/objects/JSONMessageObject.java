/*
 * Holds the parts of one message as plain fields: an action string, a json flag, a location MAC
 * string and five string lists, each with its own getter and setter. No method reads or checks
 * another field, so any combination of values can be stored, including lists of different lengths.
 */
package com.elverio.versabadgeasset.objects;

import java.util.ArrayList;

/**
 * This class represents a JSON message as an object
 */
public class JSONMessageObject {

    private String action;

    private boolean json;

    private String locationMAC;

    /**
     * Each list starts empty rather than null, so a caller can add to it through its getter
     * without first calling the setter; the getter returns null only after null has been passed to
     * the setter.
     */
    private ArrayList<String> majorValues = new ArrayList<>();

    private ArrayList<String> minorValues = new ArrayList<>();

    private ArrayList<String> signalStrengths = new ArrayList<>();

    private ArrayList<String> batteryLevels = new ArrayList<>();

    private ArrayList<String> millisecondDelays = new ArrayList<>();

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean getJson() {
        return json;
    }

    public void setJson(boolean json) {
        this.json = json;
    }

    public String getLocationMAC() {
        return locationMAC;
    }

    public void setLocationMAC(String locationMAC) {
        this.locationMAC = locationMAC;
    }

    public ArrayList<String> getMajorValues() {
        return majorValues;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getMajorValues;
     * the other list setters work the same way.
     */
    public void setMajorValues(ArrayList<String> majorValues) {
        this.majorValues = majorValues;
    }

    public ArrayList<String> getMinorValues() {
        return minorValues;
    }

    public void setMinorValues(ArrayList<String> minorValues) {
        this.minorValues = minorValues;
    }

    public ArrayList<String> getSignalStrengths() {
        return signalStrengths;
    }

    public void setSignalStrengths(ArrayList<String> signalStrengths) {
        this.signalStrengths = signalStrengths;
    }

    public ArrayList<String> getBatteryLevels() {
        return batteryLevels;
    }

    public void setBatteryLevels(ArrayList<String> batteryLevels) {
        this.batteryLevels = batteryLevels;
    }

    public ArrayList<String> getMillisecondDelays() {
        return millisecondDelays;
    }

    public void setMillisecondDelays(ArrayList<String> millisecondDelays) {
        this.millisecondDelays = millisecondDelays;
    }

}
