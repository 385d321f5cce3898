package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.ble.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInBox;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void firstConnectionRunsTheWholeSync() {
        BoxScreen s = new BoxScreen(StandInBox.SENSOR | StandInBox.VIBRATION);
        s.box.battery = 55;
        s.box.firmwareMajor = 2;
        s.box.firmwareMinor = 7;
        AlarmBox alarmBox = s.addBox();
        s.open(true);

        assertEquals(BleDevice.SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(BoxScreen.ADDRESS));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(55, alarmBox.getBatteryLevel());
        assertEquals("2.7", alarmBox.getFirmwareVersion());
        assertTrue(alarmBox.hasTemperatureHumidity());
        assertNotNull(s.box.written.get(BleDevice.TIME_UUID));
        assertNotNull(s.box.written.get(BleDevice.ALARM_SETTINGS_UUID));
    }
}
