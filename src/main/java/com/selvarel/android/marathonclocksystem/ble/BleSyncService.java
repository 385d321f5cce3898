package com.selvarel.android.marathonclocksystem.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.selvarel.android.marathonclocksystem.R;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmObject;
import com.selvarel.android.marathonclocksystem.alarmBox.TimerObject;
import com.selvarel.android.marathonclocksystem.ble.BleDevice.SyncState;
import com.selvarel.android.marathonclocksystem.utilities.ByteConversion;

import org.joda.time.DateTimeZone;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Talks to the alarm boxes over Bluetooth LE. Each box has a queue of syncs that run one at a
 * time, one GATT operation a step; every change of step and every result is broadcast with the
 * box's address in DEVICE_ADDRESS.
 */
public class BleSyncService extends Service {
    private final static String TAG = BleSyncService.class.getSimpleName();

    public static final String ACTION_SYNC_UPDATED = "com.selvarel.android.marathonclocksystem.ACTION_SYNC_UPDATED";
    public static final String ACTION_BATTERY_UPDATED = "com.selvarel.android.marathonclocksystem.ACTION_BATTERY_UPDATED";
    public static final String ACTION_SYNC_SUCCESSFUL = "com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL";
    public static final String ACTION_CONDITION_CURRENT = "com.selvarel.android.marathonclocksystem.ACTION_CONDITION_CURRENT";
    public static final String ACTION_CONDITION_LOG = "com.selvarel.android.marathonclocksystem.ACTION_CONDITION_LOG";
    public static final String ACTION_TIMER_POSITION = "com.selvarel.android.marathonclocksystem.ACTION_TIMER_POSITION";
    public static final String ACTION_CONNECTION_ERROR = "com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR";
    public static final String ACTION_DISCONNECTED = "com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED";
    public static final String ACTION_LOCKED = "com.selvarel.android.marathonclocksystem.ACTION_LOCKED";

    private static final String PREF_KEY = "BOX_KEY";
    private static final String CHANNEL_TIMER = "timer";

    private static final int TIMER_READ = -1;
    private static final int TIMER_RESTART = 0;
    private static final int TIMER_STOP = 1;
    private static final int TIMER_RESUME = 2;
    private static final int TIMER_RESET_STOPPED = 3;

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, BleDevice> mDevices = new HashMap<>();

    public class LocalBinder extends Binder {
        public BleSyncService getService() {
            return BleSyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public SyncState deviceStatus(String address) {
        BleDevice device = mDevices.get(address);
        return (device == null) ? SyncState.SYNC_STATE_DISCONNECTED : device.mState;
    }

    public boolean deviceWritePending(String address) {
        BleDevice device = mDevices.get(address);
        return device != null && device.mWritePending;
    }

    /**
     * Drops any connection and its syncs, then connects again and runs the full sync.
     */
    public void disconnectReconnect(String address, boolean eraseData) {
        BleDevice device = getDevice(address);
        closeGatt(device);
        device.mSyncs.clear();
        device.mEraseData = eraseData;
        queueSync(device, fullSync());
    }

    private static BleDevice.Sync fullSync() {
        return new BleDevice.Sync(TIMER_READ, null, SyncState.SYNC_STATE_BATTERY,
                SyncState.SYNC_STATE_TIME, SyncState.SYNC_STATE_DST, SyncState.SYNC_STATE_ALARM,
                SyncState.SYNC_STATE_ALARM_STATUS, SyncState.SYNC_STATE_ALARM_SETTINGS,
                SyncState.SYNC_STATE_CONDITIONS_CURRENT, SyncState.SYNC_STATE_CONDITIONS_LOG,
                SyncState.SYNC_STATE_TIMER);
    }

    /**
     * The app's own disconnection: no broadcast.
     */
    public void disconnect(String address) {
        BleDevice device = getDevice(address);
        closeGatt(device);
        device.mSyncs.clear();
        device.mState = SyncState.SYNC_STATE_DISCONNECTED;
    }

    public void releaseCurrentSyncAndStartNext(String address) {
        BleDevice device = getDevice(address);
        device.mSyncs.poll();
        device.mWritePending = false;
        device.mRequestUuid = null;
        startNextSync(device);
    }

    public void startAlarmSync(String address) {
        queueSync(getDevice(address), new BleDevice.Sync(TIMER_READ, null,
                SyncState.SYNC_STATE_ALARM, SyncState.SYNC_STATE_ALARM_STATUS));
    }

    public void startAlarmSettingsSync(String address) {
        queueSync(getDevice(address), new BleDevice.Sync(TIMER_READ, null,
                SyncState.SYNC_STATE_DST, SyncState.SYNC_STATE_ALARM_SETTINGS));
    }

    public void startFastCommunicationsSync(String address) {
        queueSync(getDevice(address), new BleDevice.Sync(TIMER_READ, null, SyncState.SYNC_STATE_BATTERY,
                SyncState.SYNC_STATE_CONDITIONS_CURRENT, SyncState.SYNC_STATE_TIMER));
    }

    public void startTimerRestartSync(String address) {
        queueSync(getDevice(address), new BleDevice.Sync(TIMER_RESTART, null, SyncState.SYNC_STATE_TIMER));
    }

    public void startTimerStopSync(String address) {
        queueSync(getDevice(address), new BleDevice.Sync(TIMER_STOP, null, SyncState.SYNC_STATE_TIMER));
    }

    public void startTimerResumeSync(String address) {
        queueSync(getDevice(address), new BleDevice.Sync(TIMER_RESUME, null, SyncState.SYNC_STATE_TIMER));
    }

    public void startTimerResetStoppedSync(String address) {
        queueSync(getDevice(address), new BleDevice.Sync(TIMER_RESET_STOPPED, null, SyncState.SYNC_STATE_TIMER));
    }

    public void startPlayChimeVibrationSync(String address, int chimeId, int chimeVol, int vibrationId, int vibrationStrength) {
        byte[] demo = {ByteConversion.createByteForUpperAndLowerInt(chimeId, chimeVol),
                ByteConversion.createByteForUpperAndLowerInt(vibrationId, vibrationStrength)};
        queueSync(getDevice(address), new BleDevice.Sync(TIMER_READ, demo, SyncState.SYNC_STATE_TIMER));
    }

    private BleDevice getDevice(String address) {
        BleDevice device = mDevices.get(address);
        if (device == null) {
            device = new BleDevice(address);
            mDevices.put(address, device);
        }
        return device;
    }

    private void queueSync(BleDevice device, BleDevice.Sync sync) {
        device.mSyncs.add(sync);
        if (device.mSyncs.size() == 1) {
            startNextSync(device);
        }
    }

    private void startNextSync(BleDevice device) {
        BleDevice.Sync sync = device.mSyncs.peek();
        if (sync == null) {
            setState(device, device.mConnected ? SyncState.SYNC_STATE_IDLE : SyncState.SYNC_STATE_DISCONNECTED);
            return;
        }
        if (!device.mConnected) {
            sync.mSteps.addAll(0, Arrays.asList(BleDevice.CONNECTION_STEPS));
        }
        nextStep(device);
    }

    /**
     * Moves the current sync to its next step; a sync without steps left is finished.
     */
    private void nextStep(BleDevice device) {
        AlarmBox box = AlarmBoxManager.get(this).getAlarmBox(device.mAddress);
        BleDevice.Sync sync = device.mSyncs.peek();
        SyncState state = sync.mSteps.poll();
        // the conditions steps are only for boxes with the sensor
        while ((state == SyncState.SYNC_STATE_CONDITIONS_CURRENT || state == SyncState.SYNC_STATE_CONDITIONS_LOG)
                && !box.hasTemperatureHumidity()) {
            state = sync.mSteps.poll();
        }

        if (state == null) {
            device.mSyncs.poll();
            setState(device, SyncState.SYNC_STATE_IDLE);
            AlarmBoxManager.get(this).saveAlarmBoxes();
            broadcast(ACTION_SYNC_SUCCESSFUL, device.mAddress);
            if (!device.mSyncs.isEmpty()) {
                startNextSync(device);
            }
            return;
        }

        setState(device, state);
        switch (state) {
            case SYNC_STATE_CONNECTING:
                connectGatt(device, false);
                break;
            case SYNC_STATE_DISCOVERING_SERVICES:
                device.mGatt.discoverServices();
                break;
            case SYNC_STATE_SUBSCRIBING:
                BluetoothGattCharacteristic timer = characteristic(device, BleDevice.TIMER_UUID);
                device.mGatt.setCharacteristicNotification(timer, true);
                BluetoothGattDescriptor descriptor = timer.getDescriptor(BleDevice.CLIENT_CONFIG_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                device.mWritePending = true;
                device.mRequestUuid = BleDevice.CLIENT_CONFIG_UUID;
                device.mGatt.writeDescriptor(descriptor);
                break;
            case SYNC_STATE_LOCK:
                write(device, BleDevice.LOCK_UUID, lockBytes(device.mEraseData));
                // only the first connection of a newly added box erases it
                device.mEraseData = false;
                break;
            case SYNC_STATE_BATTERY:
                read(device, BleDevice.BATTERY_UUID);
                break;
            case SYNC_STATE_TIME:
                write(device, BleDevice.TIME_UUID, timeBytes());
                break;
            case SYNC_STATE_DST:
                write(device, BleDevice.DST_UUID, dstBytes(box));
                break;
            case SYNC_STATE_ALARM:
                device.mAlarmIndex = 0;
                write(device, BleDevice.ALARM_UUID, alarmBytes(box, 0));
                break;
            case SYNC_STATE_ALARM_STATUS:
                write(device, BleDevice.ALARM_STATUS_UUID, alarmStatusBytes(box));
                break;
            case SYNC_STATE_ALARM_SETTINGS:
                write(device, BleDevice.ALARM_SETTINGS_UUID, new byte[]{
                        ByteConversion.createByteForBool4AndInt(box.mSnoozeEnabled, box.mScrollView,
                                box.mTempUnitsC, box.mTimeFormat24, box.mBacklightBrightness),
                        ByteConversion.createByteForBoolAndLowerValue(box.mDateFormatMD, box.mSnoozeMax),
                        ByteConversion.createByteForUpperAndLowerInt(box.mSnoozeDuration, box.mAutoSnoozeTimeout)});
                break;
            case SYNC_STATE_CONDITIONS_CURRENT:
                read(device, BleDevice.CONDITIONS_UUID);
                break;
            case SYNC_STATE_CONDITIONS_LOG:
                read(device, BleDevice.LOG_UUID);
                break;
            case SYNC_STATE_TIMER:
                if (sync.mDemo != null) {
                    write(device, BleDevice.DEMO_UUID, sync.mDemo);
                } else if (sync.mTimerCommand != TIMER_READ) {
                    device.mTimerState = 0;
                    write(device, BleDevice.TIMER_UUID, timerBytes(sync.mTimerCommand, box.getTimer()));
                } else {
                    read(device, BleDevice.TIMER_UUID);
                }
                break;
            default:
                break;
        }
    }

    private void setState(BleDevice device, SyncState state) {
        device.mState = state;
        broadcast(ACTION_SYNC_UPDATED, device.mAddress);
    }

    private void broadcast(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra("DEVICE_ADDRESS", address);
        sendBroadcast(intent);
    }

    /**
     * Drops the connection and its syncs, and tells why.
     */
    private void endConnection(BleDevice device, String action) {
        disconnect(device.mAddress);
        broadcast(ACTION_SYNC_UPDATED, device.mAddress);
        broadcast(action, device.mAddress);
    }

    private void connectGatt(BleDevice device, boolean autoConnect) {
        closeGatt(device);
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        device.mGatt = adapter.getRemoteDevice(device.mAddress).connectGatt(this, autoConnect, mGattCallback);
    }

    private void closeGatt(BleDevice device) {
        if (device.mGatt != null) {
            device.mGatt.disconnect();
            device.mGatt.close();
            device.mGatt = null;
        }
        device.mConnected = false;
        device.mWritePending = false;
        device.mRequestUuid = null;
    }

    private BluetoothGattCharacteristic characteristic(BleDevice device, UUID uuid) {
        return device.mGatt.getService(BleDevice.SERVICE_UUID).getCharacteristic(uuid);
    }

    private void write(BleDevice device, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(device, uuid);
        characteristic.setValue(value);
        device.mWritePending = true;
        device.mRequestUuid = uuid;
        device.mGatt.writeCharacteristic(characteristic);
    }

    private void read(BleDevice device, UUID uuid) {
        device.mRequestUuid = uuid;
        device.mGatt.readCharacteristic(characteristic(device, uuid));
    }

    /**
     * The device whose current connection this is, or null for a connection already dropped.
     */
    private BleDevice deviceFor(BluetoothGatt gatt) {
        for (BleDevice device : mDevices.values()) {
            if (device.mGatt == gatt) {
                return device;
            }
        }
        return null;
    }

    // BYTES SENT TO THE BOX //

    /**
     * [erase 0/1, key 4 bytes]; the key is made once per installation.
     */
    private byte[] lockBytes(boolean eraseData) {
        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        if (!prefs.contains(PREF_KEY)) {
            prefs.edit().putInt(PREF_KEY, new SecureRandom().nextInt()).apply();
        }
        int key = prefs.getInt(PREF_KEY, 0);
        return new byte[]{(byte) (eraseData ? 1 : 0), (byte) (key >> 24), (byte) (key >> 16), (byte) (key >> 8), (byte) key};
    }

    private byte[] timeBytes() {
        Calendar cal = Calendar.getInstance();
        return new byte[]{(byte) (cal.get(Calendar.YEAR) - 2000), (byte) (cal.get(Calendar.MONTH) + 1),
                (byte) cal.get(Calendar.DAY_OF_MONTH), (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND),
                (byte) (cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)};
    }

    /**
     * [DST on and the offset after the next change in quarter hours + 48, the next change as UTC
     * seconds, 0 when none].
     */
    private byte[] dstBytes(AlarmBox box) {
        DateTimeZone tz = DateTimeZone.getDefault();
        long now = System.currentTimeMillis();
        long next = tz.nextTransition(now);
        int quarterHours = tz.getOffset(next) / (15 * 60 * 1000);
        long nextSeconds = (next == now) ? 0 : next / 1000;
        return new byte[]{ByteConversion.createByteForBoolAndLowerValue(box.isDstEnabled(), quarterHours + 48),
                (byte) (nextSeconds >> 24), (byte) (nextSeconds >> 16), (byte) (nextSeconds >> 8), (byte) nextSeconds};
    }

    /**
     * [index, count, hour, minute, days]; a box without alarms gets one all-zero alarm.
     */
    private byte[] alarmBytes(AlarmBox box, int index) {
        List<AlarmObject> alarms = box.getAlarms();
        if (alarms.isEmpty()) {
            return new byte[5];
        }
        AlarmObject alarm = alarms.get(index);
        Calendar cal = Calendar.getInstance();
        cal.setTime(alarm.alarmTime);
        return new byte[]{(byte) index, (byte) alarms.size(), (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE), ByteConversion.createByteForAlarmDays(alarm.alarmDays)};
    }

    private byte[] alarmStatusBytes(AlarmBox box) {
        List<AlarmObject> alarms = box.getAlarms();
        boolean[] on = new boolean[Math.max(7, alarms.size())];
        for (int i = 0; i < alarms.size(); i++) {
            on[i] = alarms.get(i).alarmOn;
        }
        return new byte[]{ByteConversion.createByteForAlarmDays(on)};
    }

    private byte[] timerBytes(int command, TimerObject timer) {
        return new byte[]{(byte) command, (byte) (timer.timerDuration >> 8), (byte) timer.timerDuration,
                (byte) (timer.timerDurationRemaining >> 8), (byte) timer.timerDurationRemaining,
                ByteConversion.createByteForUpperAndLowerInt(timer.chimeId, timer.chimeVolume),
                ByteConversion.createByteForUpperAndLowerInt(timer.vibrationId, timer.vibrationStrength)};
    }

    // CALLBACKS, handed to the main thread //

    private void onWriteDone(BleDevice device, UUID uuid) {
        if (!uuid.equals(device.mRequestUuid)) {
            return;
        }
        device.mWritePending = false;
        AlarmBox box = AlarmBoxManager.get(this).getAlarmBox(device.mAddress);

        if (device.mState == SyncState.SYNC_STATE_LOCK) {
            read(device, BleDevice.LOCK_UUID);
        } else if (device.mState == SyncState.SYNC_STATE_ALARM && ++device.mAlarmIndex < box.getAlarms().size()) {
            write(device, BleDevice.ALARM_UUID, alarmBytes(box, device.mAlarmIndex));
        } else {
            nextStep(device);
        }
    }

    private void onReadDone(BleDevice device, UUID uuid, byte[] value) {
        if (!uuid.equals(device.mRequestUuid)) {
            return;
        }
        AlarmBox box = AlarmBoxManager.get(this).getAlarmBox(device.mAddress);

        if (BleDevice.LOCK_UUID.equals(uuid)) {
            if (value[0] != 0) {
                endConnection(device, ACTION_LOCKED);
                return;
            }
            box.setFeatures(value[1]);
            box.setFirmwareVersion(value[2], value[3]);
            // an LCD box's alarms are its alarm slots, added switched off
            while (box.hasLCD() && box.getAlarms().size() < box.getAlarmSlots()) {
                AlarmObject slot = new AlarmObject(getString(R.string.alarm_name));
                slot.alarmOn = false;
                box.addAlarm(slot);
            }
        } else if (BleDevice.BATTERY_UUID.equals(uuid)) {
            box.setBatteryLevel(value[0] & 0xFF);
            broadcast(ACTION_BATTERY_UPDATED, device.mAddress);
        } else if (BleDevice.CONDITIONS_UUID.equals(uuid)) {
            box.mCurrentTempC = (short) (((value[0] & 0xFF) << 8) | (value[1] & 0xFF)) / 10f;
            box.mCurrentHumidity = value[2] & 0xFF;
            broadcast(ACTION_CONDITION_CURRENT, device.mAddress);
        } else if (BleDevice.LOG_UUID.equals(uuid)) {
            if (value.length > 0) {
                long seconds = ((value[0] & 0xFFL) << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
                float tempC = (short) (((value[4] & 0xFF) << 8) | (value[5] & 0xFF)) / 10f;
                AlarmBoxManager.get(this).insertCondition(device.mAddress, seconds * 1000, tempC, value[6] & 0xFF);
                read(device, BleDevice.LOG_UUID);
                return;
            }
            broadcast(ACTION_CONDITION_LOG, device.mAddress);
        } else if (BleDevice.TIMER_UUID.equals(uuid)) {
            onTimerState(device, box, value);
        }
        nextStep(device);
    }

    /**
     * [state 0 stopped, 1 running, 2 finished, remaining s 2 bytes]
     */
    private void onTimerState(BleDevice device, AlarmBox box, byte[] value) {
        TimerObject timer = box.getTimer();
        timer.timerRunning = value[0] == 1;
        timer.timerFinished = value[0] == 2;
        // a stopped box leaves the time that the timer tab holds until Start sends it
        if (value[0] != 0) {
            timer.timerDurationRemaining = ((value[1] & 0xFF) << 8) | (value[2] & 0xFF);
        }
        if (timer.timerRunning) {
            timer.resumeTimer();
        }
        // posted when the box's timer becomes finished, not again while it stays so
        if (timer.timerFinished && device.mTimerState != 2) {
            postTimerNotification(box);
        }
        device.mTimerState = value[0];
        broadcast(ACTION_TIMER_POSITION, device.mAddress);
    }

    private void postTimerNotification(AlarmBox box) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_TIMER,
                    getString(R.string.timer_finished), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(this, CHANNEL_TIMER);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(box.getName())
                .setContentText(getString(R.string.timer_finished))
                .setAutoCancel(true);
        // TabTimerActivity cancels it by this tag and id
        notificationManager.notify(box.getAddress() + "-timer", 0, builder.build());
    }

    private void onConnectionStateChange(BleDevice device, int status, int newState) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "connection error " + status);
            endConnection(device, ACTION_CONNECTION_ERROR);
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            device.mConnected = true;
            if (device.mState == SyncState.SYNC_STATE_CONNECTING) {
                nextStep(device);
            } else if (device.mState == SyncState.SYNC_STATE_DISCONNECTED) {
                // the box answers again after a drop: the rest of the connection steps, then the full sync
                BleDevice.Sync sync = fullSync();
                sync.mSteps.addAll(0, Arrays.asList(BleDevice.CONNECTION_STEPS).subList(1, BleDevice.CONNECTION_STEPS.length));
                queueSync(device, sync);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // a disconnection the app did not ask for: wait, still disconnected, for the box to answer
            endConnection(device, ACTION_DISCONNECTED);
            connectGatt(device, true);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevice device = deviceFor(gatt);
                    if (device != null) {
                        BleSyncService.this.onConnectionStateChange(device, status, newState);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevice device = deviceFor(gatt);
                    if (device != null && device.mState == SyncState.SYNC_STATE_DISCOVERING_SERVICES) {
                        nextStep(device);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevice device = deviceFor(gatt);
                    if (device != null) {
                        onWriteDone(device, descriptor.getUuid());
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevice device = deviceFor(gatt);
                    if (device != null) {
                        onWriteDone(device, characteristic.getUuid());
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevice device = deviceFor(gatt);
                    if (device != null) {
                        onReadDone(device, characteristic.getUuid(), value);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleDevice device = deviceFor(gatt);
                    if (device != null && BleDevice.TIMER_UUID.equals(characteristic.getUuid())) {
                        onTimerState(device, AlarmBoxManager.get(BleSyncService.this).getAlarmBox(device.mAddress), value);
                    }
                }
            });
        }
    };
}
