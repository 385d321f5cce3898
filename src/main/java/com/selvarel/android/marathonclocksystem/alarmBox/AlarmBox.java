package com.selvarel.android.marathonclocksystem.alarmBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One alarm box: its alarms, timer and settings as the app keeps them, and what the box reported
 * of itself (battery, features, firmware, current conditions) at the last sync.
 */
public class AlarmBox implements Serializable {

    private static final int FEATURE_LCD = 0x80;
    private static final int FEATURE_BACKLIGHT = 0x40;
    private static final int FEATURE_TEMPERATURE_HUMIDITY = 0x20;
    private static final int FEATURE_VIBRATION = 0x10;

    private final String mAddress;
    private String mName;
    private int mBatteryLevel = 100;
    private int mFeatures = 0;
    private String mFirmwareVersion = "";
    private boolean mDstEnabled = true;
    private final List<AlarmObject> mAlarms = new ArrayList<>();
    private final TimerObject mTimer = new TimerObject();

    public boolean mTimeFormat24 = false;
    public boolean mSnoozeEnabled = true;
    public int mSnoozeMax = 3;              // 0 unlimited
    public int mSnoozeDuration = 9;         // minutes
    public int mAutoSnoozeTimeout = 10;     // minutes the alarm sounds
    public boolean mScrollView = false;
    public boolean mTempUnitsC = true;
    public boolean mDateFormatMD = true;
    public int mBacklightBrightness = 1;    // 0 low, 1 medium, 2 high
    public float mCurrentTempC = 0;
    public int mCurrentHumidity = 0;

    public AlarmBox(String address, String name) {
        mAddress = address;
        mName = name;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public List<AlarmObject> getAlarms() {
        return mAlarms;
    }

    public void addAlarm(AlarmObject alarm) {
        mAlarms.add(alarm);
    }

    public TimerObject getTimer() {
        return mTimer;
    }

    /**
     * The features byte of the box: bit 7 LCD, bit 6 backlight, bit 5 temperature/humidity
     * sensor, bit 4 vibration motor, low nibble the alarm slots of an LCD box.
     */
    public void setFeatures(int features) {
        mFeatures = features & 0xFF;
    }

    public boolean hasLCD() {
        return (mFeatures & FEATURE_LCD) != 0;
    }

    public boolean hasBacklight() {
        return (mFeatures & FEATURE_BACKLIGHT) != 0;
    }

    public boolean hasTemperatureHumidity() {
        return (mFeatures & FEATURE_TEMPERATURE_HUMIDITY) != 0;
    }

    public boolean hasVibration() {
        return (mFeatures & FEATURE_VIBRATION) != 0;
    }

    public int getAlarmSlots() {
        return mFeatures & 0x0F;
    }

    public boolean isDstEnabled() {
        return mDstEnabled;
    }

    public void setDstEnabled(boolean dstEnabled) {
        mDstEnabled = dstEnabled;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(int major, int minor) {
        mFirmwareVersion = major + "." + minor;
    }
}
