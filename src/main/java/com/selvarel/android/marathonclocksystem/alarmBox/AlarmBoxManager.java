package com.selvarel.android.marathonclocksystem.alarmBox;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selvarel.android.marathonclocksystem.database.ConditionsDatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's alarm boxes, saved in one file of the app's files dir, and the readings of
 * temperature and humidity they logged.
 */
public class AlarmBoxManager {

    private static final String TAG = AlarmBoxManager.class.getSimpleName();
    private static final String FILENAME = "alarmboxes.ser";

    private static AlarmBoxManager sAlarmBoxManager;

    private final Context mAppContext;
    private final ConditionsDatabaseHelper mHelper;
    private ArrayList<AlarmBox> mAlarmBoxes;

    private AlarmBoxManager(Context appContext) {
        mAppContext = appContext;
        mHelper = new ConditionsDatabaseHelper(appContext);
        mAlarmBoxes = loadAlarmBoxes();
    }

    public static AlarmBoxManager get(Context c) {
        if (sAlarmBoxManager == null) {
            sAlarmBoxManager = new AlarmBoxManager(c.getApplicationContext());
        }
        return sAlarmBoxManager;
    }

    public List<AlarmBox> getAlarmBoxes() {
        return mAlarmBoxes;
    }

    /**
     * The box with this address, in any letter case, or null.
     */
    public AlarmBox getAlarmBox(String address) {
        for (AlarmBox box : mAlarmBoxes) {
            if (box.getAddress().equalsIgnoreCase(address)) {
                return box;
            }
        }
        return null;
    }

    public void addAlarmBox(AlarmBox box) {
        mAlarmBoxes.add(box);
        saveAlarmBoxes();
    }

    public void deleteAlarmBox(AlarmBox box) {
        mAlarmBoxes.remove(box);
        saveAlarmBoxes();
    }

    public boolean saveAlarmBoxes() {
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(mAppContext.getFilesDir(), FILENAME)))) {
            out.writeObject(mAlarmBoxes);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error saving alarm boxes", e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<AlarmBox> loadAlarmBoxes() {
        File file = new File(mAppContext.getFilesDir(), FILENAME);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (ArrayList<AlarmBox>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                Log.e(TAG, "Error loading alarm boxes", e);
            }
        }
        return new ArrayList<>();
    }

    public void insertCondition(String address, long timestamp, float tempC, int humidity) {
        mHelper.insertCondition(address, timestamp, tempC, humidity);
    }

    public Cursor queryConditionsAll(String address) {
        return mHelper.queryConditions(address, "");
    }

    public Cursor queryConditionsBeforeTimestamp(String address, long timestamp) {
        return mHelper.queryConditions(address, " and timestamp < ?", timestamp);
    }

    public Cursor queryConditionsAfterTimestamp(String address, long timestamp) {
        return mHelper.queryConditions(address, " and timestamp >= ?", timestamp);
    }

    /**
     * Readings from timestamp1 up to, not including, timestamp2: one day is [midnight, next
     * midnight).
     */
    public Cursor queryConditionsBetweenTimestamps(String address, long timestamp1, long timestamp2) {
        return mHelper.queryConditions(address, " and timestamp >= ? and timestamp < ?", timestamp1, timestamp2);
    }
}
