/*
 * Checks that choices made on the settings tab reach the box: open() syncs a BoxScreen with
 * firmware 2.7 and the given feature bits and finds the tab's list, row() populates the list
 * before each read, pick() confirms a value in a row's number-picker dialog, and assertSettings()
 * compares the last bytes written to the alarm-settings characteristic. Rows appear and vanish
 * with the feature bits and with switches, so the same setting changes position after a toggle.
 * Tests that change the default time zone rely on restoreZone after each test.
 */
package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selvarel.android.marathonclocksystem.ble.BleDevice;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.TabSettingsActivity;

import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInBox;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    private final TimeZone zone = TimeZone.getDefault();
    private BoxScreen s;
    private TabSettingsActivity tab;
    private ListView list;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        // Joda keeps a default of its own, so both are reset; otherwise a zone set by one test
        // leaks into later ones.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    private void open(int features) {
        s = new BoxScreen(features);
        s.box.firmwareMajor = 2;
        s.box.firmwareMinor = 7;
        s.addBox();
        s.open(true);
        tab = s.tab("Settings tab", TabSettingsActivity.class).get();
        list = tab.findViewById(R.id.activity_tab_settings_listView);
    }

    private View row(int position) {
        // Lays out the adapter's items so getChildAt finds the row; this is repeated on every read
        // because rows are added or removed after clicks.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String detail(int position) {
        return text(position, R.id.list_item_double_detailTextView);
    }

    private void click(int position, int id) {
        row(position).findViewById(id).performClick();
        BoxScreen.idle();
    }

    private boolean on(int position, int id) {
        return ((CompoundButton) row(position).findViewById(id)).isChecked();
    }

    /** The row's number picker: its title and first value, then another value confirmed. */
    private void pick(int position, String title, int from, int to) {
        row(position);
        shadowOf(list).performItemClick(position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        NumberPicker picker = dialog.findViewById(R.id.alert_dialog_number_picker_picker);
        assertEquals(from, picker.getValue());
        picker.setValue(to);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BoxScreen.idle();
    }

    /**
     * Hex literals above 0x7F are not bytes in Java, so they come in as ints and are narrowed:
     * 0xA1 becomes -95.
     */
    private void assertSettings(int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            expected[i] = (byte) bytes[i];
        }
        assertArrayEquals(expected, s.box.written.get(BleDevice.ALARM_SETTINGS_UUID));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void snoozeAndAlarmSoundSettingsReachTheBox() {
        open(0);
        assertSettings(0xA1, 0x83, 0x9A);
        assertEquals(13, list.getCount());
        assertEquals(-1, shadowOf(list).findIndexOfItemContainingText("Scroll display"));

        // The low bits of the second byte follow the maximum snoozes, so 3 to 0 turns 0x83 into
        // 0x80.
        pick(2, "Maximum snoozes", 3, 0);
        assertSettings(0xA1, 0x80, 0x9A);
        assertEquals("Unlimited", detail(2));
        // The high nibble of the third byte is the snooze minutes, so 9 to 5 turns 0x9A into 0x5A.
        pick(3, "Snooze duration", 9, 5);
        assertSettings(0xA1, 0x80, 0x5A);
        assertEquals("Every 5 min", detail(3));
        // The low nibble of the third byte is the sound minutes, so 10 to 15 turns 0x5A into 0x5F.
        pick(5, "Alarm sound duration", 10, 15);
        assertSettings(0xA1, 0x80, 0x5F);
        assertEquals("15 min", detail(5));

        // Switching row 1 off clears 0x80 in the first byte and hides two rows, so the sound
        // duration moves from position 5 to 3.
        click(1, R.id.list_item_switch_switch);
        assertSettings(0x21, 0x80, 0x5F);
        assertEquals(11, list.getCount());
        assertFalse(on(1, R.id.list_item_switch_switch));
        pick(3, "Alarm sound duration", 15, 7);
        assertSettings(0x21, 0x80, 0x57);
        assertEquals("7 min", detail(3));
    }

    @Test
    public void displaySettingsOfAnLcdBoxReachTheBox() {
        open(StandInBox.LCD | StandInBox.BACKLIGHT);
        assertEquals(19, list.getCount());
        assertEquals("Scroll display", text(7, R.id.list_item_switch_textView));
        assertEquals("Backlight", text(11, R.id.list_item_segmented_textView));

        // Each click changes one bit: scroll display sets 0x40, row 8 clears 0x20, row 9 sets
        // 0x10, row 10 clears 0x80 in the second byte, and the backlight's third segment moves the
        // first byte's low bits from 1 to 2.
        click(7, R.id.list_item_switch_switch);
        assertSettings(0xE1, 0x83, 0x9A);
        click(8, R.id.list_item_segmented_seg2);
        assertSettings(0xC1, 0x83, 0x9A);
        click(9, R.id.list_item_segmented_seg2);
        assertSettings(0xD1, 0x83, 0x9A);
        click(10, R.id.list_item_segmented_seg2);
        assertSettings(0xD1, 0x03, 0x9A);
        assertTrue(on(10, R.id.list_item_segmented_seg2));
        click(11, R.id.list_item_segmented_seg3);
        assertSettings(0xD2, 0x03, 0x9A);
        assertFalse(on(11, R.id.list_item_segmented_seg2));
    }

    @Test
    public void lcdBoxWithoutBacklightHasNoBacklightRow() {
        open(StandInBox.LCD);
        // Without the backlight there is one row fewer; the date-format row takes position 10 and
        // shows only two segments.
        assertEquals(18, list.getCount());
        assertEquals(-1, shadowOf(list).findIndexOfItemContainingText("Backlight"));
        assertEquals("Date format", text(10, R.id.list_item_segmented_textView));
        assertEquals(View.GONE, row(10).findViewById(R.id.list_item_segmented_seg3).getVisibility());
    }

    @Test
    public void dstRowsTimeZoneNextChangeAndVersion() {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        TimeZone.setDefault(berlin);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(berlin));
        open(0);
        // With daylight saving on, row 8 shows the zone id, row 9 the next transition in the tab's
        // date and time formats, and row 11 the firmware version.
        assertEquals("Europe/Berlin", detail(8));
        Date next = new Date(DateTimeZone.getDefault().nextTransition(System.currentTimeMillis()));
        assertEquals(android.text.format.DateFormat.getDateFormat(tab).format(next) + ", "
                + android.text.format.DateFormat.getTimeFormat(tab).format(next), detail(9));
        assertEquals("2.7", detail(11));
        assertEquals(0x80, s.box.written.get(BleDevice.DST_UUID)[0] & 0x80);

        // Switching it off clears 0x80 of the DST bytes and hides the two zone rows, so the
        // version moves to row 9.
        click(7, R.id.list_item_switch_switch);
        assertEquals(0, s.box.written.get(BleDevice.DST_UUID)[0] & 0x80);
        assertEquals(11, list.getCount());
        assertEquals("2.7", detail(9));

        // Tokyo has no transition ahead, so turning the switch back on shows the no-DST text.
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        TimeZone.setDefault(tokyo);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(tokyo));
        click(7, R.id.list_item_switch_switch);
        assertTrue(on(7, R.id.list_item_switch_switch));
        assertEquals("No daylight saving time", detail(9));
        // on, 9 h = 36 quarter hours + 48; no next change
        assertArrayEquals(new byte[]{(byte) 0xD4, 0, 0, 0, 0}, s.box.written.get(BleDevice.DST_UUID));
    }
}
