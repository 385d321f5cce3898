package com.selvarel.android.marathonclocksystem.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of temperature and humidity readings that the boxes log: one row a reading, with the
 * box's address, the time in ms, the temperature in °C and the relative humidity in %.
 */
public class ConditionsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "conditions.sqlite";
    private static final int VERSION = 1;

    private static final String TABLE_CONDITIONS = "conditions";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_TEMP_C = "tempC";
    private static final String COLUMN_HUMIDITY = "humidity";

    public ConditionsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table conditions (_id integer primary key autoincrement,"
                + " address varchar(17), timestamp integer, tempC real, humidity integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertCondition(String address, long timestamp, float tempC, int humidity) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ADDRESS, address);
        cv.put(COLUMN_TIMESTAMP, timestamp);
        cv.put(COLUMN_TEMP_C, tempC);
        cv.put(COLUMN_HUMIDITY, humidity);
        return getWritableDatabase().insert(TABLE_CONDITIONS, null, cv);
    }

    /**
     * The readings of one box that match the extra condition on the timestamp, in time order.
     */
    public Cursor queryConditions(String address, String timestampSelection, long... timestamps) {
        String[] args = new String[timestamps.length + 1];
        args[0] = address;
        for (int i = 0; i < timestamps.length; i++) {
            args[i + 1] = String.valueOf(timestamps[i]);
        }
        return getReadableDatabase().query(TABLE_CONDITIONS,
                new String[]{COLUMN_TIMESTAMP, COLUMN_TEMP_C, COLUMN_HUMIDITY},
                COLUMN_ADDRESS + " = ?" + timestampSelection, args,
                null, null, COLUMN_TIMESTAMP + " asc");
    }
}
