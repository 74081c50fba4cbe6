/*
 * Carries a flat set of 29 settings values (a receiver id, an app version, numeric codes, delays,
 * on/off flags and UUID strings), with a getter and a setter for each. Values come in either
 * through the 29-argument constructor, which copies them all at once in declaration order, or
 * through the empty constructor followed by individual setters. No method validates, converts or
 * relates one field to another, so units and allowed ranges are whatever the code that fills the
 * object uses.
 */
package com.elverio.versabadgeasset.objects;

public class JSONSettingsObject {

    /**
     * Field names start with a capital letter and match the constructor's parameter names exactly,
     * which is why the constructor must assign through this; most setters take lower-case
     * parameters and can assign directly.
     */
    private String ReceiverID;

    private String AppVersion;

    /**
     * Stored as a bare int with no range check, so any integer is accepted, including zero or a
     * negative value; the same holds for MessagingProtocol, BeaconType and SignalStrengthFilter.
     */
    private int DatabaseConnection;

    private int MessagingProtocol;

    private boolean IsDetectionActive;

    /**
     * The only float field, so it alone can keep a fractional value such as 0.5; the other
     * interval and delay fields are int and hold whole numbers only.
     */
    private float AttemptInterval;

    private String ManualAssetDatabaseValue;

    private String ManualAdminDatabaseValue;

    private int BeaconType;

    private int SignalStrengthFilter;

    /**
     * Unlike the other Delay fields, this one has no matching on/off flag in this class; it is set
     * and read on its own.
     */
    private int HeartbeatDelay;

    private boolean LaunchAppOnDeviceBoot;

    private boolean IsThrottleActive;

    private int ThrottleMessageDelay;

    private boolean IsUUIDFilteringActive;

    /**
     * The three UUID strings are separate fields rather than a list, so adding a fourth would need
     * a new field, a new constructor parameter and a new accessor pair.
     */
    private String ValidUUIDOne;

    private String ValidUUIDTwo;

    private String ValidUUIDThree;

    /**
     * Each persistence setting is a pair: a boolean flag followed by an int delay. The same
     * flag-then-delay pairing repeats for Wi-Fi, Bluetooth and delayed data sync.
     */
    private boolean IsForegroundPersistenceActive;

    private int ForegroundPersistenceDelay;

    private boolean IsWifiPersistenceActive;

    private int WifiPersistenceDelay;

    private boolean IsBluetoothPersistenceActive;

    private int BluetoothPersistenceDelay;

    private boolean IsDelayedDataSyncActive;

    private int DelayedDataSyncDelay;

    private boolean UseSSL;

    private boolean IsSOSDetectionActive;

    private String UUIDForSOSDetection;

    /**
     * Leaves every String field null, every int 0, every boolean false and AttemptInterval at 0.0f
     * until setters are called.
     */
    public JSONSettingsObject() {

    }

    /**
     * Many neighbouring parameters share a type, such as the three UUID Strings and the runs of
     * ints and booleans. Arguments passed in the wrong order still compile and are stored in the
     * wrong fields, so callers must follow this exact order.
     */
    public JSONSettingsObject(String ReceiverID,
                              String AppVersion,
                              int DatabaseConnection,
                              int MessagingProtocol,
                              boolean IsDetectionActive,
                              float AttemptInterval,
                              String ManualAssetDatabaseValue,
                              String ManualAdminDatabaseValue,
                              int BeaconType,
                              int SignalStrengthFilter,
                              int HeartbeatDelay,
                              boolean LaunchAppOnDeviceBoot,
                              boolean IsThrottleActive,
                              int ThrottleMessageDelay,
                              boolean IsUUIDFilteringActive,
                              String ValidUUIDOne,
                              String ValidUUIDTwo,
                              String ValidUUIDThree,
                              boolean IsForegroundPersistenceActive,
                              int ForegroundPersistenceDelay,
                              boolean IsWifiPersistenceActive,
                              int WifiPersistenceDelay,
                              boolean IsBluetoothPersistenceActive,
                              int BluetoothPersistenceDelay,
                              boolean IsDelayedDataSyncActive,
                              int DelayedDataSyncDelay,
                              boolean UseSSL,
                              boolean IsSOSDetectionActive,
                              String UUIDForSOSDetection) {

        // Each assignment needs the this prefix because the parameter shadows the field of the
        // same name; without it the parameter would be assigned to itself and the field would keep
        // its default.
        this.ReceiverID = ReceiverID;
        this.AppVersion = AppVersion;
        this.DatabaseConnection = DatabaseConnection;
        this.MessagingProtocol = MessagingProtocol;
        this.IsDetectionActive = IsDetectionActive;
        this.AttemptInterval = AttemptInterval;
        this.ManualAssetDatabaseValue = ManualAssetDatabaseValue;
        this.ManualAdminDatabaseValue = ManualAdminDatabaseValue;
        this.BeaconType = BeaconType;
        this.SignalStrengthFilter = SignalStrengthFilter;
        this.HeartbeatDelay = HeartbeatDelay;
        this.LaunchAppOnDeviceBoot = LaunchAppOnDeviceBoot;
        this.IsThrottleActive = IsThrottleActive;
        this.ThrottleMessageDelay = ThrottleMessageDelay;
        this.IsUUIDFilteringActive = IsUUIDFilteringActive;
        this.ValidUUIDOne = ValidUUIDOne;
        this.ValidUUIDTwo = ValidUUIDTwo;
        this.ValidUUIDThree = ValidUUIDThree;
        this.IsForegroundPersistenceActive = IsForegroundPersistenceActive;
        this.ForegroundPersistenceDelay = ForegroundPersistenceDelay;
        this.IsWifiPersistenceActive = IsWifiPersistenceActive;
        this.WifiPersistenceDelay = WifiPersistenceDelay;
        this.IsBluetoothPersistenceActive = IsBluetoothPersistenceActive;
        this.BluetoothPersistenceDelay = BluetoothPersistenceDelay;
        this.IsDelayedDataSyncActive = IsDelayedDataSyncActive;
        this.DelayedDataSyncDelay = DelayedDataSyncDelay;
        this.UseSSL = UseSSL;
        this.IsSOSDetectionActive = IsSOSDetectionActive;
        this.UUIDForSOSDetection = UUIDForSOSDetection;

    }

    /**
     * Getters return the stored value directly; for the String fields this is the same reference
     * that was passed in, and it is null if never set.
     */
    public String getReceiverID() {
        return ReceiverID;
    }

    public void setReceiverID(String receiverID) {
        ReceiverID = receiverID;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }

    public int getDatabaseConnection() {
        return DatabaseConnection;
    }

    public void setDatabaseConnection(int databaseConnection) {
        DatabaseConnection = databaseConnection;
    }

    public int getMessagingProtocol() {
        return MessagingProtocol;
    }

    public void setMessagingProtocol(int messagingProtocol) {
        MessagingProtocol = messagingProtocol;
    }

    /**
     * The accessor name drops the Is prefix of the field, so IsDetectionActive is read with
     * isDetectionActive and written with setDetectionActive.
     */
    public boolean isDetectionActive() {
        return IsDetectionActive;
    }

    public void setDetectionActive(boolean detectionActive) {
        IsDetectionActive = detectionActive;
    }

    /**
     * Returns the float unchanged; a caller storing it in an int must cast, which drops the
     * fraction, so 2.5 becomes 2.
     */
    public float getAttemptInterval() {
        return AttemptInterval;
    }

    public void setAttemptInterval(float attemptInterval) {
        AttemptInterval = attemptInterval;
    }

    public String getManualAssetDatabaseValue() {
        return ManualAssetDatabaseValue;
    }

    public void setManualAssetDatabaseValue(String manualAssetDatabaseValue) {
        ManualAssetDatabaseValue = manualAssetDatabaseValue;
    }

    public String getManualAdminDatabaseValue() {
        return ManualAdminDatabaseValue;
    }

    public void setManualAdminDatabaseValue(String manualAdminDatabaseValue) {
        ManualAdminDatabaseValue = manualAdminDatabaseValue;
    }

    public int getBeaconType() {
        return BeaconType;
    }

    public void setBeaconType(int beaconType) {
        BeaconType = beaconType;
    }

    public int getSignalStrengthFilter() {
        return SignalStrengthFilter;
    }

    public void setSignalStrengthFilter(int signalStrengthFilter) {
        SignalStrengthFilter = signalStrengthFilter;
    }

    public int getHeartbeatDelay() {
        return HeartbeatDelay;
    }

    public void setHeartbeatDelay(int heartbeatDelay) {
        HeartbeatDelay = heartbeatDelay;
    }

    public boolean isLaunchAppOnDeviceBoot() {
        return LaunchAppOnDeviceBoot;
    }

    public void setLaunchAppOnDeviceBoot(boolean launchAppOnDeviceBoot) {
        LaunchAppOnDeviceBoot = launchAppOnDeviceBoot;
    }

    public boolean isThrottleActive() {
        return IsThrottleActive;
    }

    public void setThrottleActive(boolean throttleActive) {
        IsThrottleActive = throttleActive;
    }

    public int getThrottleMessageDelay() {
        return ThrottleMessageDelay;
    }

    public void setThrottleMessageDelay(int throttleMessageDelay) {
        ThrottleMessageDelay = throttleMessageDelay;
    }

    public boolean isUUIDFilteringActive() {
        return IsUUIDFilteringActive;
    }

    /**
     * The parameter name UUIDFilteringActive differs from the field IsUUIDFilteringActive, so the
     * plain assignment below reaches the field.
     */
    public void setUUIDFilteringActive(boolean UUIDFilteringActive) {
        IsUUIDFilteringActive = UUIDFilteringActive;
    }

    public String getValidUUIDOne() {
        return ValidUUIDOne;
    }

    public void setValidUUIDOne(String validUUIDOne) {
        ValidUUIDOne = validUUIDOne;
    }

    public String getValidUUIDTwo() {
        return ValidUUIDTwo;
    }

    public void setValidUUIDTwo(String validUUIDTwo) {
        ValidUUIDTwo = validUUIDTwo;
    }

    public String getValidUUIDThree() {
        return ValidUUIDThree;
    }

    public void setValidUUIDThree(String validUUIDThree) {
        ValidUUIDThree = validUUIDThree;
    }

    public boolean isForegroundPersistenceActive() {
        return IsForegroundPersistenceActive;
    }

    public void setForegroundPersistenceActive(boolean foregroundPersistenceActive) {
        IsForegroundPersistenceActive = foregroundPersistenceActive;
    }

    public int getForegroundPersistenceDelay() {
        return ForegroundPersistenceDelay;
    }

    public void setForegroundPersistenceDelay(int foregroundPersistenceDelay) {
        ForegroundPersistenceDelay = foregroundPersistenceDelay;
    }

    public boolean isWifiPersistenceActive() {
        return IsWifiPersistenceActive;
    }

    public void setWifiPersistenceActive(boolean wifiPersistenceActive) {
        IsWifiPersistenceActive = wifiPersistenceActive;
    }

    public int getWifiPersistenceDelay() {
        return WifiPersistenceDelay;
    }

    public void setWifiPersistenceDelay(int wifiPersistenceDelay) {
        WifiPersistenceDelay = wifiPersistenceDelay;
    }

    public boolean isBluetoothPersistenceActive() {
        return IsBluetoothPersistenceActive;
    }

    public void setBluetoothPersistenceActive(boolean bluetoothPersistenceActive) {
        IsBluetoothPersistenceActive = bluetoothPersistenceActive;
    }

    public int getBluetoothPersistenceDelay() {
        return BluetoothPersistenceDelay;
    }

    public void setBluetoothPersistenceDelay(int bluetoothPersistenceDelay) {
        BluetoothPersistenceDelay = bluetoothPersistenceDelay;
    }

    public boolean isDelayedDataSyncActive() {
        return IsDelayedDataSyncActive;
    }

    public void setDelayedDataSyncActive(boolean delayedDataSyncActive) {
        IsDelayedDataSyncActive = delayedDataSyncActive;
    }

    public int getDelayedDataSyncDelay() {
        return DelayedDataSyncDelay;
    }

    public void setDelayedDataSyncDelay(int delayedDataSyncDelay) {
        DelayedDataSyncDelay = delayedDataSyncDelay;
    }

    /**
     * Unlike the other boolean accessors, this one uses a get prefix, so the name is getUseSSL
     * rather than isUseSSL.
     */
    public boolean getUseSSL() {
        return UseSSL;
    }

    public void setUseSSL(boolean useSSL) {
        UseSSL = useSSL;
    }

    public boolean isSOSDetectionActive() {
        return IsSOSDetectionActive;
    }

    public void setSOSDetectionActive(boolean SOSDetectionActive) {
        IsSOSDetectionActive = SOSDetectionActive;
    }

    public String getUUIDForSOSDetection() {
        return UUIDForSOSDetection;
    }

    /**
     * Here the parameter has the same name as the field, so this assignment, unlike the other
     * setters, must keep the this prefix.
     */
    public void setUUIDForSOSDetection(String UUIDForSOSDetection) {
        this.UUIDForSOSDetection = UUIDForSOSDetection;
    }

}
