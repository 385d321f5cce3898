/*
 * Exercises BleSyncService through BoxScreen, which binds the real service and puts a StandInBox
 * in range. Each test then reads back what the box recorded: its written characteristics, stored
 * alarms and connection count. Syncs start either from opening the box screen or from the
 * service's start methods called directly. BoxScreen.idle runs the main looper until the queued
 * syncs finish and the device state returns to idle.
 */
package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmObject;
import com.selvarel.android.marathonclocksystem.ble.BleDevice;
import com.selvarel.android.marathonclocksystem.ble.BleDevice.SyncState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import standin.StandInBox;

/**
 * The sync service against the stand-in box: the whole sync and the rules syncs follow.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSyncServiceTest {

    /**
     * Every test talks to the one box address that BoxScreen uses.
     */
    private static final String A = BoxScreen.ADDRESS;

    @Test
    public void firstConnectionRunsTheWholeSync() {
        BoxScreen s = new BoxScreen(StandInBox.SENSOR | StandInBox.VIBRATION);
        // Values the box reports, which the first sync should copy into the AlarmBox.
        s.box.battery = 55;
        s.box.firmwareMajor = 2;
        s.box.firmwareMinor = 7;
        AlarmBox alarmBox = s.addBox();
        AlarmObject alarm = new AlarmObject("Work");
        alarm.alarmDays[1] = true;
        alarmBox.addAlarm(alarm);
        // Opens as a first connection, with FIRST_CONNECTION and ERASE_DATA both set, so the whole
        // sync runs.
        s.open(true);

        assertEquals(SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(A));
        assertEquals(55, alarmBox.getBatteryLevel());
        // Major 2 and minor 7 read back as the string 2.7.
        assertEquals("2.7", alarmBox.getFirmwareVersion());
        // The features passed to BoxScreen become the box's capabilities: SENSOR gives temperature
        // and humidity, and without LCD there is no LCD.
        assertTrue(alarmBox.hasTemperatureHumidity() && alarmBox.hasVibration() && !alarmBox.hasLCD());

        Calendar cal = Calendar.getInstance();
        cal.setTime(alarm.alarmTime);
        // The alarm keeps the time AlarmObject gave it, so the expected hour and minute are read
        // from it; only day 1 is set, giving 0b10.
        assertArrayEquals(new byte[]{0, 1, (byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.MINUTE), 0b10},
                s.box.alarms.get(0));
        byte[] time = s.box.written.get(BleDevice.TIME_UUID);
        Calendar now = Calendar.getInstance();
        // The time write carries the year less 2000, a 1-based month and, at index 6, the weekday
        // with Sunday as 0.
        assertEquals(now.get(Calendar.YEAR) - 2000, time[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, time[1]);
        assertEquals(now.get(Calendar.DAY_OF_WEEK) - 1, time[6]);
        // snooze on, 24 h off, °C: the default settings as the box holds them
        assertEquals((byte) 0xA1, s.box.written.get(BleDevice.ALARM_SETTINGS_UUID)[0]);
    }

    @Test
    public void syncsOfOneBoxQueueAndAnUnconnectedBoxIsConnectedFirst() {
        BoxScreen s = new BoxScreen(0);
        s.addBox();
        s.open(false);
        // Clearing the record leaves only the writes made after this point to be checked.
        s.box.written.clear();

        s.service.startAlarmSync(A);
        s.service.startAlarmSettingsSync(A);
        // The second request queues behind the first: the state still names the alarm sync, and a
        // write is pending.
        assertEquals(SyncState.SYNC_STATE_ALARM, s.service.deviceStatus(A));
        assertTrue(s.service.deviceWritePending(A));
        // Idling runs both queued syncs in order, which write the status and settings
        // characteristics.
        BoxScreen.idle();
        assertEquals(SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(A));
        assertTrue(s.box.written.containsKey(BleDevice.ALARM_STATUS_UUID));
        assertTrue(s.box.written.containsKey(BleDevice.ALARM_SETTINGS_UUID));
        assertFalse(s.service.deviceWritePending(A));

        s.service.disconnect(A);
        assertEquals(SyncState.SYNC_STATE_DISCONNECTED, s.service.deviceStatus(A));
        s.service.startTimerResetStoppedSync(A);
        // A sync requested while disconnected reconnects first, so the state is connecting rather
        // than a sync state.
        assertEquals(SyncState.SYNC_STATE_CONNECTING, s.service.deviceStatus(A));
        BoxScreen.idle();
        // Two connections: one from opening the screen and one from this sync.
        assertEquals(2, s.box.connections);
        // The reset-stopped timer sync writes 3; compare the 1 that the timer stop sync writes in
        // the next test.
        assertEquals(3, s.box.written.get(BleDevice.TIMER_UUID)[0]);
        // a box's erase is for its first connection only
        assertEquals(0, s.box.written.get(BleDevice.LOCK_UUID)[0]);
        assertEquals(SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(A));
    }

    @Test
    public void releaseDropsTheRunningSyncAndStartsTheNext() {
        BoxScreen s = new BoxScreen(0);
        s.addBox();
        s.open(false);
        s.box.written.clear();

        s.service.startAlarmSync(A);
        s.service.startTimerStopSync(A);
        // Release drops the alarm sync and starts the timer stop sync queued behind it.
        s.service.releaseCurrentSyncAndStartNext(A);
        assertEquals(SyncState.SYNC_STATE_TIMER, s.service.deviceStatus(A));
        BoxScreen.idle();
        assertEquals(SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(A));
        assertEquals(1, s.box.written.get(BleDevice.TIMER_UUID)[0]);
        // the dropped sync went no further than the write it had started
        assertNull(s.box.written.get(BleDevice.ALARM_STATUS_UUID));

        // With nothing queued, a release leaves the device idle, and an address never connected
        // reads as disconnected.
        s.service.releaseCurrentSyncAndStartNext(A);
        assertEquals(SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(A));
        assertEquals(SyncState.SYNC_STATE_DISCONNECTED, s.service.deviceStatus("00:00:00:00:00:00"));
    }

    @Test
    public void anLcdBoxHoldsAsManyAlarmsAsItHasSlots() {
        // LCD combined with 3 gives three slots; the first connection fills them with alarms named
        // by the alarm_name string, although none were added.
        BoxScreen s = new BoxScreen(StandInBox.LCD | 3);
        AlarmBox alarmBox = s.addBox();
        s.open(true);
        assertEquals(3, alarmBox.getAlarms().size());
        assertEquals(s.app.getString(R.string.alarm_name), alarmBox.getAlarms().get(2).name);
        assertEquals(3, s.box.alarms.size());
        // the slots are made switched off
        assertFalse(alarmBox.getAlarms().get(0).alarmOn);
        assertEquals(0, s.box.written.get(BleDevice.ALARM_STATUS_UUID)[0]);

        // A reconnect must not add the slots again, so the count stays at 3.
        s.service.disconnectReconnect(A, false);
        BoxScreen.idle();
        assertEquals(3, alarmBox.getAlarms().size());
    }
}
