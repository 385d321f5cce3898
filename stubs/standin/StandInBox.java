/*
 * STAND-IN: an alarm box, for the tests and the start only (never part of the app). The real box
 * is a Bluetooth LE device and is not rebuilt here: this answers one address under Robolectric
 * as ../shared/box-protocol.md says, through Robolectric's Bluetooth shadows. It keeps its own
 * state and what it is sent.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selvarel.android.marathonclocksystem.ble.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class StandInBox {

    public static final int LCD = 0x80, BACKLIGHT = 0x40, SENSOR = 0x20, VIBRATION = 0x10;

    private static final UUID[] CHARACTERISTICS = {BleDevice.LOCK_UUID, BleDevice.BATTERY_UUID,
            BleDevice.TIME_UUID, BleDevice.DST_UUID, BleDevice.ALARM_UUID, BleDevice.ALARM_STATUS_UUID,
            BleDevice.ALARM_SETTINGS_UUID, BleDevice.CONDITIONS_UUID, BleDevice.LOG_UUID,
            BleDevice.TIMER_UUID, BleDevice.DEMO_UUID};

    public final String address;
    public final BluetoothDevice device;

    // the box's own state
    public int features;
    public int firmwareMajor = 1, firmwareMinor = 0;
    public int battery = 80;
    public float tempC = 21.5f;
    public int humidity = 45;
    public Integer ownerKey;                 // null: no owner yet
    public int timerState, timerDuration, timerRemaining;
    private final List<long[]> mReadings = new ArrayList<>();   // [UTC s, tempC x 10, humidity]
    private boolean mLocked;
    private boolean mNotifying;

    // what it was sent
    public final Map<UUID, byte[]> written = new HashMap<>();
    public final Map<Integer, byte[]> alarms = new TreeMap<>();
    public int connections;
    public boolean failNextConnection;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattService mService;

    public StandInBox(Context context, String address, int features) {
        this.address = address;
        this.features = features;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Lets the next scans find the box under this name. */
    public void advertise(Context context, String name) {
        shadowOf(device).setName(name);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** Stores a reading in the box's log. */
    public void logReading(long timeMs, float tempC, int humidity) {
        mReadings.add(new long[]{timeMs / 1000, Math.round(tempC * 10), humidity});
    }

    /** The box drops the connection. */
    public void dropConnection() {
        shadowOf(mGatt).notifyDisconnection(address);
    }

    /** The box's timer runs out: it tells the app if the app subscribed. */
    public void finishTimer() {
        timerState = 2;
        timerRemaining = 0;
        refresh();
        if (mNotifying) {
            mAppCallback.onCharacteristicChanged(mGatt, mService.getCharacteristic(BleDevice.TIMER_UUID));
        }
    }

    private void onConnect(BluetoothGatt gatt) {
        connections++;
        mGatt = gatt;
        mNotifying = false;
        mService = new BluetoothGattService(BleDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : CHARACTERISTICS) {
            mService.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        BluetoothGattCharacteristic timer = mService.getCharacteristic(BleDevice.TIMER_UUID);
        timer.addDescriptor(new BluetoothGattDescriptor(BleDevice.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(mService);
        shadowOf(gatt).allowCharacteristicNotification(timer);
        refresh();

        mAppCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mAppCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mAppCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                mNotifying = descriptor.getValue()[0] != 0;
                mAppCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                onWrite(c.getUuid(), c.getValue());
                mAppCallback.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                refresh();
                mAppCallback.onCharacteristicRead(g, c, status);
                // each read of the log hands on its oldest reading
                if (BleDevice.LOG_UUID.equals(c.getUuid()) && !mReadings.isEmpty()) {
                    mReadings.remove(0);
                }
            }
        });

        new Handler(Looper.getMainLooper()).post(() -> {
            if (failNextConnection) {
                failNextConnection = false;
                mAppCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadowOf(gatt).notifyConnection(address);
            }
        });
    }

    private void onWrite(UUID uuid, byte[] value) {
        if (BleDevice.LOCK_UUID.equals(uuid)) {
            int key = ((value[1] & 0xFF) << 24) | ((value[2] & 0xFF) << 16) | ((value[3] & 0xFF) << 8) | (value[4] & 0xFF);
            if (ownerKey == null) {
                ownerKey = key;
            }
            mLocked = ownerKey != key;
            if (mLocked) {
                return;
            }
            if (value[0] == 1) {
                alarms.clear();
                mReadings.clear();
                timerState = timerDuration = timerRemaining = 0;
            }
        } else if (mLocked) {
            return;
        } else if (BleDevice.ALARM_UUID.equals(uuid)) {
            int count = value[1] & 0xFF;
            alarms.keySet().removeIf(index -> index >= count);
            if (count > 0) {
                alarms.put(value[0] & 0xFF, value.clone());
            }
        } else if (BleDevice.TIMER_UUID.equals(uuid)) {
            int command = value[0];
            timerDuration = ((value[1] & 0xFF) << 8) | (value[2] & 0xFF);
            int remaining = ((value[3] & 0xFF) << 8) | (value[4] & 0xFF);
            timerState = (command == 0 || command == 2) ? 1 : 0;
            timerRemaining = (command == 0 || command == 3) ? timerDuration : remaining;
        }
        written.put(uuid, value.clone());
    }

    /** Puts the box's state into its readable characteristics. */
    private void refresh() {
        set(BleDevice.LOCK_UUID, mLocked ? 1 : 0, features, firmwareMajor, firmwareMinor);
        set(BleDevice.BATTERY_UUID, battery);
        int temp = Math.round(tempC * 10);
        set(BleDevice.CONDITIONS_UUID, temp >> 8, temp, humidity);
        if (mReadings.isEmpty()) {
            mService.getCharacteristic(BleDevice.LOG_UUID).setValue(new byte[0]);
        } else {
            long[] r = mReadings.get(0);
            set(BleDevice.LOG_UUID, (int) (r[0] >> 24), (int) (r[0] >> 16), (int) (r[0] >> 8), (int) r[0],
                    (int) (r[1] >> 8), (int) r[1], (int) r[2]);
        }
        set(BleDevice.TIMER_UUID, timerState, timerRemaining >> 8, timerRemaining);
    }

    private void set(UUID uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        mService.getCharacteristic(uuid).setValue(value);
    }
}
