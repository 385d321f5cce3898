/*
 * Drives the alarm tab and the editor it starts through the same steps Android would. A BoxScreen
 * opens a saved box's screen and its alarm tab. A row tap captures the intent the tab starts for a
 * result, and the editor is built from that intent while the box screen and tab are paused and
 * stopped. After the editor finishes, returnToTab hands its result back to the tab, brings both
 * screens back and idles the looper, so the box's stored alarm bytes and the tab's rows can be
 * checked. Call tap and returnToTab in pairs, because returnToTab reads the request and editor
 * fields that the latest tap set.
 */
package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.selvarel.android.marathonclocksystem.alarmBox.AlarmObject;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.AlarmActivity;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.TabAlarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.StandInBox;

/** The alarm tab's add row and the alarm editor. */
@RunWith(RobolectricTestRunner.class)
public class AlarmEditorTest {

    private BoxScreen s;
    private ActivityController<TabAlarmActivity> tab;
    /**
     * The intent the tab started for its editor; returnToTab delivers the result against it, so it
     * must come from the latest tap.
     */
    private ShadowActivity.IntentForResult request;
    private ActivityController<AlarmActivity> editor;

    /** The box screen of a saved box holding these alarms, then its alarm tab. */
    private void openAlarmTab(int features, AlarmObject... alarms) {
        s = new BoxScreen(features);
        // The alarms go into the manager's box before the screen opens, so the opening sync
        // already sends them to the box.
        s.addBox().getAlarms().addAll(Arrays.asList(alarms));
        // Opens as a box seen before: the FIRST_CONNECTION and ERASE_DATA extras are both false.
        s.open(false);
        tab = s.tab("Alarm Tab", TabAlarmActivity.class);
    }

    private List<String> rows() {
        // The tab lists its alarms first and ends with the add row, as the assertions below rely
        // on.
        return LauncherTest.rows(tab.get(), R.id.activity_tab_alarm_listView);
    }

    /** Taps a row; the editor it starts covers the box screen. */
    private AlarmActivity tap(int position) {
        ListView list = tab.get().findViewById(R.id.activity_tab_alarm_listView);
        // The click goes through the list's item listener, which starts the editor for a result
        // instead of showing it in place.
        list.performItemClick(list.getChildAt(position), position, position);
        request = shadowOf(tab.get()).getNextStartedActivityForResult();
        // The order mirrors a launch on Android: the covered screens pause, the editor is created,
        // started and resumed, and only then do the covered screens stop.
        s.controller.pause();
        tab.pause();
        editor = Robolectric.buildActivity(AlarmActivity.class, request.intent).setup();
        s.controller.stop();
        tab.stop();
        return editor.get();
    }

    /**
     * Day arguments are indices 0 to 6, with 0 being Sunday, matching the activity_alarm_day ids
     * the loop builds.
     */
    private static void save(AlarmActivity editor, String name, int hour, int minute, int... days) {
        ((EditText) editor.findViewById(R.id.activity_alarm_nameEditText)).setText(name);
        TimePicker picker = editor.findViewById(R.id.activity_alarm_timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        for (int day : days) {
            // Each id is looked up by name at run time, so day 3 finds activity_alarm_day3; an
            // index without such an id would give no view.
            int id = editor.getResources().getIdentifier("activity_alarm_day" + day, "id", editor.getPackageName());
            editor.findViewById(id).performClick();
        }
        // Saving should finish the editor, which returnToTab then asserts.
        editor.findViewById(R.id.activity_alarm_saveButton).performClick();
    }

    /** The editor has finished: the tab gets its result and the box screen comes back, as on Android. */
    private void returnToTab() {
        // Fails if the last action in the editor (save, back or delete) did not finish it.
        assertTrue(editor.get().isFinishing());
        editor.pause();
        // Acts as the framework delivering onActivityResult to the tab, keyed by the intent the
        // tap captured.
        shadowOf(tab.get()).receiveResult(request.intent, shadowOf(editor.get()).getResultCode(),
                shadowOf(editor.get()).getResultIntent());
        // The covered screens restart and resume before the editor is stopped and destroyed, the
        // order Android uses when returning to a previous activity.
        s.controller.restart().resume();
        tab.restart().resume();
        editor.stop().destroy();
        // Runs the sync that the result started, so the box's stored alarms are current for the
        // assertions that follow.
        BoxScreen.idle();
        // The sync's progress dialog must be closed once the looper is idle.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static int deleteButton(AlarmActivity editor) {
        return editor.findViewById(R.id.activity_alarm_deleteButton).getVisibility();
    }

    /**
     * Keeps today's date and the current seconds; only the hour and minute are set.
     */
    private static AlarmObject alarm(String name, int hour, int minute) {
        AlarmObject alarm = new AlarmObject(name);
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        alarm.alarmTime = time.getTime();
        return alarm;
    }

    @Test
    public void addsAnAlarmTheBoxReceivesAndBackDiscardsANewOne() {
        openAlarmTab(0);
        // A box without alarms shows only the add row.
        assertEquals(Arrays.asList("Add alarm"), rows());

        AlarmActivity editor = tap(0);
        // A new alarm starts with the name Alarm and, having nothing to delete, hides its delete
        // button.
        assertEquals("Alarm", ((EditText) editor.findViewById(R.id.activity_alarm_nameEditText)).getText().toString());
        assertEquals(View.GONE, deleteButton(editor));
        save(editor, "Run", 6, 30, 1, 3);
        returnToTab();
        // Hour 6 and minute 30 sit in bytes 2 and 3; days 1 and 3 set bits 1 and 3 of the last
        // byte, giving 0b0001010.
        assertArrayEquals(new byte[]{0, 1, 6, 30, 0b0001010}, s.box.alarms.get(0));
        assertEquals(Arrays.asList("6:30 AM|Run|Mon Wed |", "Add alarm"), rows());

        // Row 1 is now the add row; back from a new alarm discards it, so neither the manager nor
        // the box gains a second alarm.
        tap(1).onBackPressed();
        returnToTab();
        assertEquals(1, s.manager().getAlarms().size());
        assertEquals(1, s.box.alarms.size());
        assertEquals(Arrays.asList("6:30 AM|Run|Mon Wed |", "Add alarm"), rows());
    }

    @Test
    public void editsAndDeletesAnAlarm() {
        openAlarmTab(0, alarm("Early", 5, 0), alarm("Late", 9, 15));
        assertEquals(2, s.box.alarms.size());

        AlarmActivity editor = tap(0);
        // An existing alarm can be deleted, so its button shows, and the picker opens at the
        // alarm's stored hour.
        assertEquals(View.VISIBLE, deleteButton(editor));
        assertEquals(5, ((TimePicker) editor.findViewById(R.id.activity_alarm_timePicker)).getHour());
        save(editor, "Dawn", 5, 45, 0, 6);
        returnToTab();
        // Days 0 and 6 set bits 0 and 6, giving 0b1000001, which the row shows as Weekend.
        assertArrayEquals(new byte[]{0, 2, 5, 45, 0b1000001}, s.box.alarms.get(0));
        assertEquals("5:45 AM|Dawn|Weekend|", rows().get(0));

        // After the delete, Late is the only alarm and is written at the first position with no
        // day bits, which the row shows as Once.
        tap(0).findViewById(R.id.activity_alarm_deleteButton).performClick();
        returnToTab();
        assertEquals(1, s.box.alarms.size());
        assertArrayEquals(new byte[]{0, 1, 9, 15, 0}, s.box.alarms.get(0));
        assertEquals(Arrays.asList("9:15 AM|Late|Once|", "Add alarm"), rows());
    }

    @Test
    public void anLcdBoxsAlarmsAreEditedNotAddedOrDeleted() {
        // LCD combined with 2 gives a box with two alarm slots that the opening sync fills, so the
        // tab shows two rows and no add row.
        openAlarmTab(StandInBox.LCD | 2);
        // Set on the manager's box after opening; the editor started next reads it and shows a
        // 24-hour picker.
        s.manager().mTimeFormat24 = true;
        assertEquals(2, rows().size());
        assertEquals(2, s.box.alarms.size());

        AlarmActivity editor = tap(1);
        // An LCD box's slots are fixed, so even an existing slot hides the delete button.
        assertEquals(View.GONE, deleteButton(editor));
        assertTrue(((TimePicker) editor.findViewById(R.id.activity_alarm_timePicker)).is24HourView());
        // a blank name keeps the alarm's name
        save(editor, " ", 18, 5, 0, 1, 2, 3, 4, 5, 6);
        returnToTab();
        // All seven days set bits 0 to 6, giving 0x7F; hour 18 and minute 5 are written as given,
        // and the row shows 18:05 and Daily.
        assertArrayEquals(new byte[]{1, 2, 18, 5, 0x7F}, s.box.alarms.get(1));
        assertEquals(2, rows().size());
        assertEquals("18:05|Alarm|Daily|", rows().get(1));
    }
}
