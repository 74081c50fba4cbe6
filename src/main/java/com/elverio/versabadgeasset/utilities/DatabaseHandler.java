/*
 * Stores beacon detections in one SQLite table and reads, updates and deletes them, built on
 * SQLiteOpenHelper. onCreate builds the table the first time the database is opened, and onUpgrade
 * drops and rebuilds it, losing all rows, when DATABASE_VERSION rises. Every public method opens
 * its own connection through getWritableDatabase or getReadableDatabase and closes it before
 * returning, so no connection is held between calls. Rows are copied into and out of BeaconData,
 * and reads map columns by position, so the column order in the CREATE TABLE statement and the
 * cursor indexes must stay in step.
 */
package com.elverio.versabadgeasset.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elverio.versabadgeasset.beacons.BeaconData;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
     * every stored detection.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "versaBadgeAssetDatabase";
    private static final String TABLE_BEACON_DETECTIONS = "beacon_detections";

    /**
     * Declared INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert omits it, as
     * addBeacon does.
     */
    private static final String KEY_BEACON_DETECTION_ID = "id";
    private static final String KEY_BEACON_DETECTION_UUID = "uuid";
    private static final String KEY_BEACON_DETECTION_MAJOR_VALUE = "major_value";
    private static final String KEY_BEACON_DETECTION_MINOR_VALUE = "minor_value";
    private static final String KEY_BEACON_DETECTION_TIMESTAMP = "timestamp";
    /**
     * The only numeric column besides the id; the timestamp-range queries compare against it,
     * while the plain timestamp column holds text.
     */
    private static final String KEY_BEACON_DETECTION_TIMESTAMP_IN_MILLIS = "timestamp_in_millis";
    private static final String KEY_BEACON_DETECTION_RSSI = "rssi";
    private static final String KEY_BEACON_DETECTION_BATTERY = "battery";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here fixes the cursor indexes 0 to 7 used by every read method: id, uuid,
        // major, minor, timestamp, millis, rssi, battery.
        String CREATE_BEACON_DETECTIONS_TABLE = "CREATE TABLE " + TABLE_BEACON_DETECTIONS + "(" + KEY_BEACON_DETECTION_ID
                + " INTEGER PRIMARY KEY," + KEY_BEACON_DETECTION_UUID + " TEXT," + KEY_BEACON_DETECTION_MAJOR_VALUE + " TEXT,"
                + KEY_BEACON_DETECTION_MINOR_VALUE + " TEXT," + KEY_BEACON_DETECTION_TIMESTAMP + " TEXT," + KEY_BEACON_DETECTION_TIMESTAMP_IN_MILLIS + " BIGINT,"
                + KEY_BEACON_DETECTION_RSSI + " TEXT," + KEY_BEACON_DETECTION_BATTERY + " TEXT"
                + ")";
        db.execSQL(CREATE_BEACON_DETECTIONS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACON_DETECTIONS);

        // Create the tables again
        onCreate(db);
    }

    /**
     * Issues the same CREATE TABLE as onCreate without IF NOT EXISTS, so the table must be absent,
     * for instance after deleteTables, or execSQL throws.
     */
    public void createTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        String CREATE_BEACON_DETECTIONS_TABLE = "CREATE TABLE " + TABLE_BEACON_DETECTIONS + "(" + KEY_BEACON_DETECTION_ID
                + " INTEGER PRIMARY KEY," + KEY_BEACON_DETECTION_UUID + " TEXT," + KEY_BEACON_DETECTION_MAJOR_VALUE + " TEXT,"
                + KEY_BEACON_DETECTION_MINOR_VALUE + " TEXT," + KEY_BEACON_DETECTION_TIMESTAMP + " TEXT," + KEY_BEACON_DETECTION_TIMESTAMP_IN_MILLIS + " BIGINT,"
                + KEY_BEACON_DETECTION_RSSI + " TEXT," + KEY_BEACON_DETECTION_BATTERY + " TEXT"
                + ")";
        db.execSQL(CREATE_BEACON_DETECTIONS_TABLE);
        db.close();
    }

    /**
     * Drops the table and all its rows, and IF EXISTS lets this run when the table is already
     * gone. Until createTables runs again, queries against the table throw because it no longer
     * exists.
     */
    public void deleteTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACON_DETECTIONS);
        db.close();
    }

    /**
     * The id is left out of the values, so each call inserts a new row with a fresh id, even for a
     * detection identical to an earlier one.
     */
    public void addBeacon(BeaconData beacon) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_BEACON_DETECTION_UUID, beacon.getUUID());
        values.put(KEY_BEACON_DETECTION_MAJOR_VALUE, beacon.getMajorValue());
        values.put(KEY_BEACON_DETECTION_MINOR_VALUE, beacon.getMinorValue());
        values.put(KEY_BEACON_DETECTION_TIMESTAMP, beacon.getTimestamp());
        values.put(KEY_BEACON_DETECTION_TIMESTAMP_IN_MILLIS, beacon.getTimestampInMilliseconds());
        values.put(KEY_BEACON_DETECTION_RSSI, beacon.getRSSI());
        values.put(KEY_BEACON_DETECTION_BATTERY, beacon.getBatteryPercentage());

        db.insert(TABLE_BEACON_DETECTIONS, null, values);
        db.close();
    }

    /**
     * Looks up one row by id and copies it into a new BeaconData. When no row matches, the object
     * comes back with none of its setters called, never null.
     */
    public BeaconData getBeacon(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        BeaconData beacon = new BeaconData();

        Cursor cursor = db.query(TABLE_BEACON_DETECTIONS, new String[] { KEY_BEACON_DETECTION_ID, KEY_BEACON_DETECTION_UUID,
                        KEY_BEACON_DETECTION_MAJOR_VALUE, KEY_BEACON_DETECTION_MINOR_VALUE, KEY_BEACON_DETECTION_TIMESTAMP,
                        KEY_BEACON_DETECTION_TIMESTAMP_IN_MILLIS, KEY_BEACON_DETECTION_RSSI, KEY_BEACON_DETECTION_BATTERY},
                KEY_BEACON_DETECTION_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                // Indexes follow the column list passed to query, which matches the table's column
                // order.
                beacon.setID(cursor.getString(0));
                beacon.setUUID(cursor.getString(1));
                beacon.setMajorValue(cursor.getString(2));
                beacon.setMinorValue(cursor.getString(3));
                beacon.setTimestamp(cursor.getString(4));
                beacon.setTimestampInMilliseconds(cursor.getLong(5));
                beacon.setRSSI(cursor.getString(6));
                beacon.setBatteryPercentage(cursor.getString(7));
            }

            cursor.close();
        }
        db.close();
        return beacon;
    }

    /**
     * Returns every stored detection, or an empty list when the table is empty.
     */
    public List<BeaconData> getAllBeacons() {
        List<BeaconData> beaconList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_BEACON_DETECTIONS, null);
        if(cursor != null) {
            // Walking from moveToLast back with moveToPrevious puts the rows in reverse of the
            // order the query returned them; with three rows read as ids 1, 2, 3 the list holds 3,
            // 2, 1.
            if (cursor.moveToLast()) {
                do {
                    BeaconData beacon = new BeaconData();
                    beacon.setID(cursor.getString(0));
                    beacon.setUUID(cursor.getString(1));
                    beacon.setMajorValue(cursor.getString(2));
                    beacon.setMinorValue(cursor.getString(3));
                    beacon.setTimestamp(cursor.getString(4));
                    beacon.setTimestampInMilliseconds(cursor.getLong(5));
                    beacon.setRSSI(cursor.getString(6));
                    beacon.setBatteryPercentage(cursor.getString(7));
                    beaconList.add(beacon);
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        db.close();
        return beaconList;
    }

    /**
     * Uses the same mapping and reverse order as getAllBeacons, limited to rows whose
     * timestamp_in_millis is strictly below the argument. With an argument of 5000, a row at 4999
     * is included and one at 5000 is not.
     */
    public List<BeaconData> getAllBeaconsBeforeTimeStamp(long timeStampInMillis) {
        List<BeaconData> beaconList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_BEACON_DETECTIONS + " WHERE timestamp_in_millis < " + timeStampInMillis, null);
        if(cursor != null) {
            if (cursor.moveToLast()) {
                do {
                    BeaconData beacon = new BeaconData();
                    beacon.setID(cursor.getString(0));
                    beacon.setUUID(cursor.getString(1));
                    beacon.setMajorValue(cursor.getString(2));
                    beacon.setMinorValue(cursor.getString(3));
                    beacon.setTimestamp(cursor.getString(4));
                    beacon.setTimestampInMilliseconds(cursor.getLong(5));
                    beacon.setRSSI(cursor.getString(6));
                    beacon.setBatteryPercentage(cursor.getString(7));
                    beaconList.add(beacon);
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        db.close();
        return beaconList;
    }

    /**
     * Overwrites every column but the id on the row whose id equals beacon.getID(), returning how
     * many rows changed: 1 for a match, 0 when no row has that id.
     */
    public int updateBeacon(BeaconData beacon) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_BEACON_DETECTION_UUID, beacon.getUUID());
        values.put(KEY_BEACON_DETECTION_MAJOR_VALUE, beacon.getMajorValue());
        values.put(KEY_BEACON_DETECTION_MINOR_VALUE, beacon.getMinorValue());
        values.put(KEY_BEACON_DETECTION_TIMESTAMP, beacon.getTimestamp());
        values.put(KEY_BEACON_DETECTION_TIMESTAMP_IN_MILLIS, beacon.getTimestampInMilliseconds());
        values.put(KEY_BEACON_DETECTION_RSSI, beacon.getRSSI());
        values.put(KEY_BEACON_DETECTION_BATTERY, beacon.getBatteryPercentage());

        int returnValue = db.update(TABLE_BEACON_DETECTIONS, values, KEY_BEACON_DETECTION_ID + " = ?",
                new String[] { String.valueOf(beacon.getID()) });

        db.close();
        return returnValue;
    }

    /**
     * Deletes the single row matching the beacon's id; it is called only from
     * deleteAllBeaconsBeforeTimeStamp.
     */
    private void deleteBeacon(BeaconData beacon) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_BEACON_DETECTIONS, KEY_BEACON_DETECTION_ID + " = ?", new String[] { String.valueOf(beacon.getID()) });
        db.close();
    }

    /**
     * Empties the table but keeps it, unlike deleteTables; the null where clause removes all rows.
     */
    public void deleteAllBeacons() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_BEACON_DETECTIONS, null, null);
        db.close();
    }

    /**
     * Reads the matching rows first and then deletes them one at a time by id, each delete opening
     * and closing its own connection, so n old rows cost n separate deletes. Rows inserted after
     * the read are not touched.
     */
    public void deleteAllBeaconsBeforeTimeStamp(long timeStampInMillis) {
        List<BeaconData> beaconsToBeDeleted = this.getAllBeaconsBeforeTimeStamp(timeStampInMillis);
        for (BeaconData beacon : beaconsToBeDeleted) {
            this.deleteBeacon(beacon);
        }
    }

    /**
     * Counts rows by running a full SELECT and reading the cursor's row count, giving 0 for an
     * empty table.
     */
    public int getBeaconCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_BEACON_DETECTIONS, null);
        int numberOfBeacons = cursor.getCount();
        cursor.close();
        db.close();
        return numberOfBeacons;
    }
}
