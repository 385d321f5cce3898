package com.selvarel.android.marathonclocksystem.ble;

import android.bluetooth.BluetoothGatt;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * One alarm box's Bluetooth LE connection as BleSyncService drives it: its GATT connection, the
 * sync step it is in, whether a write waits for its callback, and its queue of syncs. Also holds
 * the UUIDs of the box's GATT service.
 */
public class BleDevice {

    public enum SyncState {
        SYNC_STATE_DISCONNECTED,
        SYNC_STATE_CONNECTING,
        SYNC_STATE_DISCOVERING_SERVICES,
        SYNC_STATE_SUBSCRIBING,
        SYNC_STATE_LOCK,
        SYNC_STATE_BATTERY,
        SYNC_STATE_TIME,
        SYNC_STATE_DST,
        SYNC_STATE_ALARM,
        SYNC_STATE_ALARM_STATUS,
        SYNC_STATE_ALARM_SETTINGS,
        SYNC_STATE_CONDITIONS_CURRENT,
        SYNC_STATE_CONDITIONS_LOG,
        SYNC_STATE_TIMER,
        SYNC_STATE_IDLE
    }

    public static final UUID SERVICE_UUID = UUID.fromString("5e1a0000-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID LOCK_UUID = UUID.fromString("5e1a0001-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID BATTERY_UUID = UUID.fromString("5e1a0002-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID TIME_UUID = UUID.fromString("5e1a0003-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID DST_UUID = UUID.fromString("5e1a0004-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID ALARM_UUID = UUID.fromString("5e1a0005-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID ALARM_STATUS_UUID = UUID.fromString("5e1a0006-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID ALARM_SETTINGS_UUID = UUID.fromString("5e1a0007-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID CONDITIONS_UUID = UUID.fromString("5e1a0008-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID LOG_UUID = UUID.fromString("5e1a0009-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID TIMER_UUID = UUID.fromString("5e1a000a-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID DEMO_UUID = UUID.fromString("5e1a000b-0b0c-4d5e-8f00-a1a2b3c4d5e6");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The steps that connect a box before the steps of a sync, when it is not connected.
     */
    static final SyncState[] CONNECTION_STEPS = {SyncState.SYNC_STATE_CONNECTING,
            SyncState.SYNC_STATE_DISCOVERING_SERVICES, SyncState.SYNC_STATE_SUBSCRIBING,
            SyncState.SYNC_STATE_LOCK};

    /**
     * One sync: its steps in order; the TIMER step writes the timer command (-1 reads the timer)
     * or, with demo bytes, plays the chime and vibration demo.
     */
    static class Sync {
        final LinkedList<SyncState> mSteps;
        final int mTimerCommand;
        final byte[] mDemo;

        Sync(int timerCommand, byte[] demo, SyncState... steps) {
            mSteps = new LinkedList<>(Arrays.asList(steps));
            mTimerCommand = timerCommand;
            mDemo = demo;
        }
    }

    final String mAddress;
    BluetoothGatt mGatt;
    boolean mConnected;
    boolean mEraseData;
    SyncState mState = SyncState.SYNC_STATE_DISCONNECTED;
    boolean mWritePending;
    /** The characteristic or descriptor whose callback the current step waits for. */
    UUID mRequestUuid;
    int mAlarmIndex;
    /** The box's timer as last read: 0 stopped, 1 running, 2 finished; 0 again once a command is sent. */
    int mTimerState;
    final LinkedList<Sync> mSyncs = new LinkedList<>();

    BleDevice(String address) {
        mAddress = address;
    }
}
