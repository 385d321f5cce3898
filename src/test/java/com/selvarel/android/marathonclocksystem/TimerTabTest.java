/*
 * Checks that the timer tab's choices and commands reach the box: open() syncs a BoxScreen with
 * the given feature bits, scroll() sets a picker the way a finished user scroll does so the tab's
 * change listener runs, and click() idles the looper after each click. assertTimer and assertDemo
 * compare the last bytes written to the timer and demo characteristics. Time moves only when a
 * test idles the main looper for a span, and that span drives the countdown, the periodic syncs,
 * the end of the demo and the finish notification.
 */
package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selvarel.android.marathonclocksystem.ble.BleDevice;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.TabTimerActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInBox;

// the timer model counts on System.currentTimeMillis: instrumented, it reads the looper's clock
@Config(instrumentedPackages = "com.selvarel.android.marathonclocksystem.alarmBox")
@RunWith(RobolectricTestRunner.class)
public class TimerTabTest {

    private static final int START = R.id.activity_tab_timer_startButton, RESET = R.id.activity_tab_timer_resetButton,
            MIN = R.id.activity_timer_minPicker, SEC = R.id.activity_timer_secPicker,
            DEMO_STOP = R.id.activity_timer_soundDemoStopButton;

    private BoxScreen s;
    private TabTimerActivity tab;

    private void open(int features) {
        s = new BoxScreen(features);
        s.addBox();
        s.open(true);
        tab = s.tab("Timer Tab", TabTimerActivity.class).get();
    }

    private View v(int id) {
        return tab.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private int picker(int id) {
        return ((NumberPicker) v(id)).getValue();
    }

    /** Where a user's scroll of the wheel ends: the value set, the listener told. */
    private void scroll(int id, int value) {
        // NumberPicker's setValue does not notify its listener, so the private setValueInternal is
        // called with true to run it as a scroll would.
        ReflectionHelpers.callInstanceMethod(v(id), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    private void click(int id) {
        v(id).performClick();
        BoxScreen.idle();
    }

    private boolean on(int id) {
        return ((CompoundButton) v(id)).isChecked();
    }

    /**
     * Byte layout as asserted: command, 0, duration in seconds, 0, seconds remaining, chime,
     * vibration; 1 min 30 s gives 90.
     */
    private void assertTimer(int command, int duration, int remaining, int chime, int vibration) {
        assertArrayEquals(new byte[]{(byte) command, 0, (byte) duration, 0, (byte) remaining, (byte) chime, (byte) vibration},
                s.box.written.get(BleDevice.TIMER_UUID));
    }

    private void assertDemo(int chime, int vibration) {
        assertArrayEquals(new byte[]{(byte) chime, (byte) vibration}, s.box.written.get(BleDevice.DEMO_UUID));
    }

    @Test
    public void durationStartStopResumeResetReachTheBox() {
        open(0);
        // With no feature bits, the vibration row and the sound-off choice are hidden, and Start
        // stays invisible until a duration is picked.
        assertEquals(View.GONE, v(R.id.activity_timer_vibrationLayout).getVisibility());
        assertEquals(View.GONE, v(R.id.activity_timer_vol_off).getVisibility());
        assertEquals(View.INVISIBLE, v(START).getVisibility());

        scroll(MIN, 1);
        scroll(SEC, 30);
        // a fast sync reads the stopped box and leaves the pick
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, v(START).getVisibility());
        click(START);
        // a start always takes the resume branch, here with the whole duration left
        assertTimer(2, 90, 90, 0x02, 0);
        assertEquals(1, s.box.timerState);
        assertEquals("Stop", text(START));
        assertFalse(v(SEC).isEnabled());

        // Ten seconds of looper time count the pickers down from 1:30 to 1:20.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, picker(MIN));
        assertEquals(20, picker(SEC));

        // Stop sends command 1 with the 80 s left, and Start afterwards resumes with command 2
        // from the same 80 s.
        click(START);
        assertTimer(1, 90, 80, 0x02, 0);
        assertEquals(0, s.box.timerState);
        assertEquals("Start", text(START));
        assertEquals(View.VISIBLE, v(RESET).getVisibility());
        click(START);
        assertTimer(2, 90, 80, 0x02, 0);
        // A reset of a stopped timer sends command 0 and puts the 1:30 duration back in the
        // pickers; a reset of a running one sends 3 and hides Reset.
        click(RESET);
        assertTimer(0, 90, 90, 0x02, 0);
        assertEquals(30, picker(SEC));
        click(START);
        click(RESET);
        assertTimer(3, 90, 90, 0x02, 0);
        assertEquals(View.INVISIBLE, v(RESET).getVisibility());
    }

    @Test
    public void soundChoicesPlayOnTheBoxAndNeverBothSilent() {
        open(StandInBox.VIBRATION);
        // Each sound choice plays a demo: the chime byte's high nibble follows the chime, giving
        // 0x22 for chime 3 at medium, and its low nibble is the volume, 2 for medium, 1 for low
        // and 0 for off.
        click(R.id.activity_timer_chime_3);
        assertDemo(0x22, 0);
        assertTrue(on(R.id.activity_timer_chime_3));
        assertFalse(on(R.id.activity_timer_chime_1));
        assertTrue(v(DEMO_STOP).isEnabled());
        assertEquals("Stop demo", text(DEMO_STOP));
        click(DEMO_STOP);
        assertDemo(0, 0);
        assertFalse(v(DEMO_STOP).isEnabled());

        // With vibration off, turning the sound off is refused with a dialog, medium stays checked
        // and no demo is written.
        click(R.id.activity_timer_vol_off);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sound and vibration cannot both be turned off.", shadowOf(refused).getMessage().toString());
        assertFalse(on(R.id.activity_timer_vol_off));
        assertTrue(on(R.id.activity_timer_vol_med));
        assertDemo(0, 0);

        // Vibration high writes 0x03 without enabling the demo stop button; with vibration on,
        // sound off is then allowed, and vibration off is refused with a new dialog.
        click(R.id.activity_timer_vibration_high);
        assertDemo(0, 0x03);
        assertFalse(v(DEMO_STOP).isEnabled());
        click(R.id.activity_timer_vol_off);
        assertDemo(0x20, 0);
        assertTrue(on(R.id.activity_timer_vol_off));
        click(R.id.activity_timer_vibration_off);
        assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(on(R.id.activity_timer_vibration_high));
        assertDemo(0x20, 0);

        click(R.id.activity_timer_vol_low);
        assertDemo(0x21, 0);
        assertTrue(v(DEMO_STOP).isEnabled());
        // After 30 s the sound demo ends on its own: the button is disabled and reads Sound again.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(v(DEMO_STOP).isEnabled());
        assertEquals("Sound", text(DEMO_STOP));

        // the choice goes with the timer
        scroll(SEC, 5);
        click(START);
        assertTimer(2, 5, 5, 0x21, 0x03);
    }

    @Test
    public void finishedTimerNotifiesAndStopRearmsTheDuration() {
        open(0);
        scroll(SEC, 5);
        click(START);
        // the countdown runs out on the phone, and its refresh ends with it
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The next scheduled main-looper task is more than 500 ms away, so no refresh is queued
        // within half a second.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 500);
        s.box.finishTimer();
        BoxScreen.idle();

        NotificationManager nm = (NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the tag of address plus "-timer" and by id 0.
        Notification n = shadowOf(nm).getNotification(BoxScreen.ADDRESS + "-timer", 0);
        assertNotNull(n);
        assertEquals("Timer finished", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // swiped away, it is not posted again while the timer stays finished
        nm.cancel(BoxScreen.ADDRESS + "-timer", 0);
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertNull(shadowOf(nm).getNotification(BoxScreen.ADDRESS + "-timer", 0));
        // The finished timer shows 0 minutes, with the pickers disabled and Stop on the button,
        // until the user stops it.
        assertEquals(0, picker(MIN));
        assertFalse(v(MIN).isEnabled());
        assertEquals("Stop", text(START));

        // Stopping a finished timer sends command 1 with the whole 5 s as remaining and puts 5
        // back in the seconds picker.
        click(START);
        assertTimer(1, 5, 5, 0x02, 0);
        assertEquals(5, picker(SEC));
        assertEquals("Start", text(START));
        assertNull(shadowOf(nm).getNotification(BoxScreen.ADDRESS + "-timer", 0));
        // started again, it notifies again when it finishes
        click(START);
        s.box.finishTimer();
        BoxScreen.idle();
        assertNotNull(shadowOf(nm).getNotification(BoxScreen.ADDRESS + "-timer", 0));
    }
}
