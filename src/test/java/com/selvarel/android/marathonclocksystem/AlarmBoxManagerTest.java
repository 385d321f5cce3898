/*
 * Runs on Robolectric against the alarm-box model and its stored data. The timer test moves the
 * clock and reads the time left after each step, the persistence test saves through one manager
 * and reads through a fresh one, and the query test inserts readings out of order and checks each
 * timestamp filter. restart resets the singleton, so each test that calls it gets a manager built
 * from what was last saved.
 */
package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmObject;
import com.selvarel.android.marathonclocksystem.alarmBox.TimerObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;

/**
 * The model's rules: the timer's count-down, the boxes kept across restarts, the readings' time bounds.
 * The model's package is instrumented so that its clock is Robolectric's, moved by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selvarel.android.marathonclocksystem.alarmBox")
public class AlarmBoxManagerTest {

    /**
     * Upper-case, while the lookup after the restart uses the lower-case form and must still find
     * the box.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app started anew: the manager reads the saved boxes back. */
    private AlarmBoxManager restart() {
        // Reaches the private static singleton by its name, so renaming that field breaks every
        // test that calls restart.
        ReflectionHelpers.setStaticField(AlarmBoxManager.class, "sAlarmBoxManager", null);
        return AlarmBoxManager.get(app);
    }

    private static void pass(long ms) {
        // Moves Robolectric's clock; the model's package is instrumented, so its timing follows
        // these steps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void timerCountsDownFromItsEndAndFinishesAtZero() {
        TimerObject timer = new AlarmBox(ADDRESS, "Box").getTimer();
        timer.timerDuration = 90;
        timer.timerRunning = true;
        // Ends 90 s from now; 30.5 s later 59.5 s are left, counted as 60.
        timer.restartTimer();
        pass(30_500);
        timer.updateTimerDurationRemaining();
        assertEquals(60, timer.timerDurationRemaining);   // a started second counts whole

        timer.timerRunning = false;                        // stopped: the time left stays
        pass(10_000);
        timer.updateTimerDurationRemaining();
        assertEquals(60, timer.timerDurationRemaining);

        timer.timerRunning = true;
        timer.resumeTimer();
        // Resumed with 60 s left: 59.001 s later 0.999 s remain, rounded up to 1 while still
        // running; 999 ms more reach exactly 0, which stops and finishes the timer.
        pass(59_001);
        timer.updateTimerDurationRemaining();
        assertEquals(1, timer.timerDurationRemaining);
        assertTrue(timer.timerRunning);
        pass(999);
        timer.updateTimerDurationRemaining();
        assertEquals(0, timer.timerDurationRemaining);
        assertFalse(timer.timerRunning);
        assertTrue(timer.timerFinished);

        timer.timerRunning = true;
        // Restarting a finished timer gives back the full 90 s with no time passed.
        timer.restartTimer();
        timer.updateTimerDurationRemaining();
        assertEquals(90, timer.timerDurationRemaining);
    }

    @Test
    public void boxesWithTheirAlarmsAndTimerSurviveARestart() {
        AlarmBoxManager manager = restart();
        AlarmBox box = new AlarmBox(ADDRESS, "Bedroom");
        AlarmBox gone = new AlarmBox("C0:FF:EE:00:00:02", "Kitchen");
        manager.addAlarmBox(box);
        manager.addAlarmBox(gone);
        // Deleted before the save, so only one box is written.
        manager.deleteAlarmBox(gone);
        AlarmObject alarm = new AlarmObject("Work");
        alarm.alarmDays[1] = true;
        alarm.alarmTime = new Date(1_700_000_000_000L);
        alarm.alarmOn = false;
        box.addAlarm(alarm);
        TimerObject timer = box.getTimer();
        timer.chimeId = 3;
        timer.timerDuration = 300;
        timer.timerRunning = true;
        // Started with 300 s, so 100 s after the restart 200 s must be left.
        timer.restartTimer();
        manager.saveAlarmBoxes();

        manager = restart();
        assertEquals(1, manager.getAlarmBoxes().size());
        assertNull(manager.getAlarmBox("C0:FF:EE:00:00:02"));
        AlarmBox back = manager.getAlarmBox(ADDRESS.toLowerCase());
        assertEquals("Bedroom", back.getName());
        AlarmObject backAlarm = back.getAlarms().get(0);
        assertEquals("Work", backAlarm.name);
        assertArrayEquals(new boolean[]{false, true, false, false, false, false, false}, backAlarm.alarmDays);
        assertEquals(new Date(1_700_000_000_000L), backAlarm.alarmTime);
        assertFalse(backAlarm.alarmOn);
        TimerObject backTimer = back.getTimer();
        assertEquals(3, backTimer.chimeId);
        // the running timer goes on counting down to the same end
        pass(100_000);
        backTimer.updateTimerDurationRemaining();
        assertTrue(backTimer.timerRunning);
        assertEquals(200, backTimer.timerDurationRemaining);
    }

    /**
     * Checks the row count first, then each timestamp in the given order, so both the filter and
     * the ascending sort are tested; the cursor is closed here.
     */
    private static void assertTimes(Cursor c, long... expected) {
        assertEquals(expected.length, c.getCount());
        for (long t : expected) {
            c.moveToNext();
            assertEquals(t, c.getLong(c.getColumnIndex("timestamp")));
        }
        c.close();
    }

    @Test
    public void timestampQueriesTakeTheLowerBoundAndLeaveTheUpper() {
        AlarmBoxManager manager = restart();
        // t2 is one day, 86,400,000 ms, after t1; each bound gets a reading on it and one 1 ms
        // before it.
        long t1 = 1_800_000_000_000L, t2 = t1 + 24 * 3600_000L;
        manager.insertCondition(ADDRESS, t2, 23f, 53);
        // Inserted out of time order, so the orders expected below come from the query's sort, not
        // from insertion.
        manager.insertCondition(ADDRESS, t1 - 1, 20f, 50);
        manager.insertCondition(ADDRESS, t1, 21.5f, 51);
        manager.insertCondition(ADDRESS, t2 - 1, 22f, 52);
        manager.insertCondition("C0:FF:EE:00:00:02", t1, 30f, 60);     // another box's

        assertTimes(manager.queryConditionsAll(ADDRESS), t1 - 1, t1, t2 - 1, t2);
        // Before t1 leaves t1 itself out, so only t1 - 1 remains.
        assertTimes(manager.queryConditionsBeforeTimestamp(ADDRESS, t1), t1 - 1);
        // After t1 takes t1 itself and runs to the end, t2 included.
        assertTimes(manager.queryConditionsAfterTimestamp(ADDRESS, t1), t1, t2 - 1, t2);
        // Between takes t1 and leaves t2 out, so t2 - 1 is the last row.
        assertTimes(manager.queryConditionsBetweenTimestamps(ADDRESS, t1, t2), t1, t2 - 1);
    }
}
