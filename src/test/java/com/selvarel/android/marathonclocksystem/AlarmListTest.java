/*
 * Checks how the alarm tab renders each alarm's row and how a row's switch reaches the box. Alarms
 * are put into the manager's box before the screen opens. The tab is then started inside that
 * screen, and each row is read from its ListView once Robolectric has populated the items.
 */
package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmObject;
import com.selvarel.android.marathonclocksystem.ble.BleDevice;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.TabAlarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

import standin.StandInBox;

/**
 * The alarm tab's rows and their switches.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    /**
     * Built for each test, which also resets the manager singleton; each test adds its own box.
     */
    private final BoxScreen s = new BoxScreen(StandInBox.VIBRATION);

    /**
     * The minute is always 5, and each listed day index sets that entry of alarmDays, 0 being
     * Sunday as the rows below show.
     */
    private AlarmObject alarm(AlarmBox box, String name, int hour, int... days) {
        AlarmObject alarm = new AlarmObject(name);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 5);
        alarm.alarmTime = cal.getTime();
        for (int day : days) {
            alarm.alarmDays[day] = true;
        }
        box.addAlarm(alarm);
        return alarm;
    }

    private View row(ListView list, int position) {
        // Makes the adapter's views children of the list, so getChildAt can return them.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowNameTimeAndDays() {
        // The 12-hour form with AM and PM is asserted for the US locale.
        Locale.setDefault(Locale.US);
        AlarmBox box = s.addBox();
        alarm(box, "Work", 19);
        alarm(box, "Every day", 7, 0, 1, 2, 3, 4, 5, 6);
        alarm(box, "Office", 7, 1, 2, 3, 4, 5);
        alarm(box, "Lie-in", 9, 0, 6);
        alarm(box, "Gym", 6, 1, 3);
        s.open(false);
        ListView list = s.tab("Alarm Tab", TabAlarmActivity.class).get().findViewById(R.id.activity_tab_alarm_listView);

        View first = row(list, 0);
        assertEquals("Work", text(first, R.id.alarm_list_item_alarmNameTextView));
        // Hour 19 with minute 5 shows as 7:05 PM in 12-hour form.
        assertEquals("7:05 PM", text(first, R.id.alarm_list_item_alarmTimeTextView));
        assertEquals("Once", text(first, R.id.alarm_list_item_alarmDaysTextView));
        assertEquals("Daily", text(row(list, 1), R.id.alarm_list_item_alarmDaysTextView));
        assertEquals("Weekdays", text(row(list, 2), R.id.alarm_list_item_alarmDaysTextView));
        assertEquals("Weekend", text(row(list, 3), R.id.alarm_list_item_alarmDaysTextView));
        assertEquals("Mon Wed ", text(row(list, 4), R.id.alarm_list_item_alarmDaysTextView));
        // five alarms and the add row
        assertEquals(6, list.getAdapter().getCount());

        // The tab is started again after the change so that its rows are built with the 24-hour
        // format.
        box.mTimeFormat24 = true;
        list = s.tab("Alarm Tab", TabAlarmActivity.class).get().findViewById(R.id.activity_tab_alarm_listView);
        assertEquals("19:05", text(row(list, 0), R.id.alarm_list_item_alarmTimeTextView));
    }

    @Test
    public void aSwitchTurnedOffReachesTheBoxAsItsStatusBit() {
        AlarmBox box = s.addBox();
        alarm(box, "Work", 7, 1);
        alarm(box, "Gym", 8, 3);
        s.open(false);
        // Bit i of the status byte is alarm i's on state, so two alarms that are both on give
        // 0b11.
        assertEquals(0b11, s.box.written.get(BleDevice.ALARM_STATUS_UUID)[0]);
        ListView list = s.tab("Alarm Tab", TabAlarmActivity.class).get().findViewById(R.id.activity_tab_alarm_listView);

        ((Switch) row(list, 0).findViewById(R.id.alarm_list_item_switch)).setChecked(false);
        // Idling lets the switch change sync to the box.
        BoxScreen.idle();
        assertEquals(false, box.getAlarms().get(0).alarmOn);
        // Switching alarm 0 off clears bit 0 and leaves 0b10, and the box still holds both alarms.
        assertEquals(0b10, s.box.written.get(BleDevice.ALARM_STATUS_UUID)[0]);
        assertEquals(2, s.box.alarms.size());
    }
}
