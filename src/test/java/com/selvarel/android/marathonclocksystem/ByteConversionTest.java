/*
 * Checks the bytes ByteConversion packs for the box, first end to end and then packer by packer.
 * The end-to-end test sets an AlarmBox's fields, opens the box screen and reads what the box
 * recorded. The direct calls probe each packer at the edges of its ranges. They show that an
 * out-of-range value never sets bits of its own: createByteForBoolAndLowerValue then loses its
 * flag too, while createByteForBool4AndInt keeps its flags.
 */
package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmObject;
import com.selvarel.android.marathonclocksystem.ble.BleDevice;
import com.selvarel.android.marathonclocksystem.utilities.ByteConversion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBox;

/**
 * The bytes the app packs for the box: through the sync, then each packer at its bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class ByteConversionTest {

    @Test
    public void syncSendsTheSettingsAndAlarmsPacked() {
        BoxScreen s = new BoxScreen(0);
        AlarmBox box = s.addBox();
        box.mSnoozeEnabled = true;
        box.mScrollView = false;
        box.mTempUnitsC = false;
        box.mTimeFormat24 = true;
        // These fields feed the three settings bytes checked below.
        box.mBacklightBrightness = 2;
        box.mDateFormatMD = true;
        box.mSnoozeMax = 9;
        box.mSnoozeDuration = 15;
        box.mAutoSnoozeTimeout = 15;
        AlarmObject alarm = new AlarmObject("Weekend");
        alarm.alarmDays[0] = true;      // Sunday
        alarm.alarmDays[6] = true;      // Saturday
        box.addAlarm(alarm);
        box.addAlarm(new AlarmObject("Off"));
        box.getAlarms().get(1).alarmOn = false;
        s.open(false);

        assertArrayEquals(new byte[]{(byte) 0x92, (byte) 0x89, (byte) 0xFF}, s.box.written.get(BleDevice.ALARM_SETTINGS_UUID));
        // Days 0 and 6 set bits 0 and 6, giving 0x41; the switched-off alarm has no days and sends
        // 0.
        assertEquals(0x41, s.box.alarms.get(0)[4]);
        assertEquals(0x00, s.box.alarms.get(1)[4]);
        // Only alarm 0 is on, so only bit 0 of the status byte is set.
        assertArrayEquals(new byte[]{0x01}, s.box.written.get(BleDevice.ALARM_STATUS_UUID));
    }

    @Test
    public void upperAndLowerNibbles() {
        // The first argument fills the upper four bits and the second the lower four, so 15 and 15
        // give 0xFF.
        assertEquals((byte) 0xFF, ByteConversion.createByteForUpperAndLowerInt(15, 15));
        assertEquals((byte) 0xF0, ByteConversion.createByteForUpperAndLowerInt(15, 0));
        assertEquals(0x0F, ByteConversion.createByteForUpperAndLowerInt(0, 15));
        // 16 does not fit in four bits, so nothing is set.
        assertEquals(0, ByteConversion.createByteForUpperAndLowerInt(16, 0));
        assertEquals(0, ByteConversion.createByteForUpperAndLowerInt(0, 16));
    }

    @Test
    public void alarmDaysOneBitADay() {
        assertEquals(0, ByteConversion.createByteForAlarmDays(new boolean[7]));
        // Index i sets bit i, so all seven days give 0x7F.
        assertEquals(0x7F, ByteConversion.createByteForAlarmDays(new boolean[]{true, true, true, true, true, true, true}));
        // an alarm status array longer than 7 keeps only the first 7
        assertEquals(0x40, ByteConversion.createByteForAlarmDays(new boolean[]{false, false, false, false, false, false, true, true}));
    }

    @Test
    public void boolAndLowerValue() {
        // The flag is bit 7 and the value takes the lower seven bits: true with 124 gives 0x80
        // plus 0x7C, which is 0xFC.
        assertEquals((byte) 0xFC, ByteConversion.createByteForBoolAndLowerValue(true, 124));
        assertEquals(0x7C, ByteConversion.createByteForBoolAndLowerValue(false, 124));
        assertEquals((byte) 0x80, ByteConversion.createByteForBoolAndLowerValue(true, 0));
        // 125 is rejected although seven bits could hold it, and the flag is dropped with it.
        assertEquals(0, ByteConversion.createByteForBoolAndLowerValue(true, 125));
    }

    @Test
    public void fourFlagsAndLowerValue() {
        // The four flags take bits 7 down to 4 in argument order, and the value takes the lower
        // four bits.
        assertEquals((byte) 0x80, ByteConversion.createByteForBool4AndInt(true, false, false, false, 0));
        assertEquals(0x40, ByteConversion.createByteForBool4AndInt(false, true, false, false, 0));
        assertEquals(0x20, ByteConversion.createByteForBool4AndInt(false, false, true, false, 0));
        assertEquals(0x10, ByteConversion.createByteForBool4AndInt(false, false, false, true, 0));
        assertEquals((byte) 0xFF, ByteConversion.createByteForBool4AndInt(true, true, true, true, 15));
        // a lower value of 16 is dropped, the flags kept
        assertEquals(0x50, ByteConversion.createByteForBool4AndInt(false, true, false, true, 16));
    }
}
