/*
 * Drives TabAlarmBoxActivity through the BoxScreen wiring and checks what the user sees and how
 * the screen ends. That covers its progress dialogs, the action bar's name field, the battery menu
 * and the result it finishes with. Leaving sets RESULT_OK with an int extra DISCONNECTION_CODE.
 * These tests pin its values: 0 for back, up or a return from the background; 1 for a cancelled or
 * failed connection; 3 for a box whose owner key was set. Timing comes from the main looper: idle
 * runs all ready work, idleMainLooper advances the clock to the fast sync's 25-second repeat, and
 * runOneTask steps through a connection to catch a dialog midway.
 */
package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.ble.BleDevice;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.TabAlarmActivity;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.TabAlarmBoxActivity;
import com.selvarel.android.marathonclocksystem.utilities.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import standin.StandInBox;

/**
 * The box screen: connecting and syncing, leaving it, reconnecting, the name and the battery.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxScreenTest {

    /**
     * Every test gets a fresh manager through this constructor, and the box has the vibration
     * feature.
     */
    private final BoxScreen s = new BoxScreen(StandInBox.VIBRATION);

    /**
     * Asserts that the screen is finishing with RESULT_OK before reading the code; -1 means the
     * extra was not set.
     */
    private int disconnectionCode() {
        assertTrue(s.screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s.screen).getResultCode());
        return shadowOf(s.screen).getResultIntent().getIntExtra("DISCONNECTION_CODE", -1);
    }

    /** The action bar's menu as the framework makes it on each invalidation. */
    private Menu menu() {
        // A new RoboMenu is filled on each call, so the items reflect the screen's current battery
        // state.
        Menu menu = new RoboMenu(s.screen);
        s.screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Runs the main looper task by task until the screen shows a new dialog. */
    private Dialog runUntilNewDialog() {
        int shown = ShadowDialog.getShownDialogs().size();
        // Stops after 500 tasks, so a dialog that never appears ends the loop instead of hanging
        // the test.
        for (int i = 0; i < 500 && ShadowDialog.getShownDialogs().size() == shown; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void syncShowsItsStepsAndFastSyncRepeatsEvery25s() {
        AlarmBox alarmBox = s.addBox();
        s.open(false);

        // By the time open has idled, the sync dialog is dismissed; its last message names the
        // timer sync.
        ShadowProgressDialog dialog = (ShadowProgressDialog) shadowOf(ShadowDialog.getLatestDialog());
        assertTrue(dialog.hasBeenDismissed());
        assertEquals(s.app.getString(R.string.syncing), dialog.getTitle().toString());
        assertEquals(s.app.getString(R.string.timer_sync), dialog.getMessage().toString());
        assertEquals(BleDevice.SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(BoxScreen.ADDRESS));

        s.box.battery = 42;
        // The box's new level reaches the AlarmBox only on the next fast sync: after 24 seconds it
        // still reads the earlier 80, and at 25 seconds it reads 42.
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        assertEquals(80, alarmBox.getBatteryLevel());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(42, alarmBox.getBatteryLevel());
    }

    @Test
    public void backAndUpLeaveWithCode0AndKeepTheConnection() {
        s.addBox();
        s.open(false);
        // Back arrives through onKeyDown, and the screen finishes with code 0.
        s.screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, disconnectionCode());

        // Reopening builds a new controller and screen for the up case.
        s.open(false);
        shadowOf(s.screen).clickMenuItem(android.R.id.home);
        assertEquals(0, disconnectionCode());
        // Leaving with code 0 keeps the connection, so the device is still idle rather than
        // disconnected.
        assertEquals(BleDevice.SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(BoxScreen.ADDRESS));
    }

    @Test
    public void cancellingAFirstConnectionDisconnectsAndRemovesTheBox() {
        s.addBox();
        // the screen is not drawn yet, so the connection has not run
        s.controller = Robolectric.buildActivity(TabAlarmBoxActivity.class, new Intent(s.app, TabAlarmBoxActivity.class)
                .putExtra("DEVICE_ADDRESS", BoxScreen.ADDRESS).putExtra("FIRST_CONNECTION", true))
                .create().start().postCreate(null).resume();
        // Not built with setup, so the pairing dialog can be caught before the connection
        // completes.
        s.screen = s.controller.get();
        // Stepping task by task stops as soon as the pairing dialog shows.
        Dialog dialog = runUntilNewDialog();
        assertEquals(s.app.getString(R.string.pairing_attempt), shadowOf((ProgressDialog) dialog).getMessage().toString());

        // Cancelling the pairing dialog disconnects, removes the saved box from the manager and
        // ends with code 1.
        dialog.cancel();
        BoxScreen.idle();
        assertEquals(1, disconnectionCode());
        assertNull(AlarmBoxManager.get(s.app).getAlarmBox(BoxScreen.ADDRESS));
        assertEquals(BleDevice.SyncState.SYNC_STATE_DISCONNECTED, s.service.deviceStatus(BoxScreen.ADDRESS));
    }

    @Test
    public void aBoxOfAnotherPhoneEndsWithCode3() {
        s.addBox();
        // Set before opening, so the sync ends with code 3 and disconnects before the alarm
        // settings are written.
        s.box.ownerKey = 0x12345678;
        s.open(false);
        assertEquals(3, disconnectionCode());
        assertEquals(BleDevice.SyncState.SYNC_STATE_DISCONNECTED, s.service.deviceStatus(BoxScreen.ADDRESS));
        assertNull(s.box.written.get(BleDevice.ALARM_SETTINGS_UUID));

    }

    @Test
    public void aFailedConnectionEndsWithCode1() {
        s.addBox();
        // The box refuses only the next connection attempt, so this open ends with code 1.
        s.box.failNextConnection = true;
        s.open(false);
        assertEquals(1, disconnectionCode());
        assertEquals(BleDevice.SyncState.SYNC_STATE_DISCONNECTED, s.service.deviceStatus(BoxScreen.ADDRESS));
    }

    @Test
    public void aDroppedConnectionShowsReconnectingAndSyncsAgain() {
        s.addBox();
        s.open(false);
        // Clearing the record means the settings write found later can only come from the
        // reconnection's sync.
        s.box.written.clear();

        // The drop is noticed only as the looper runs, and the first new dialog is the
        // reconnecting one.
        s.box.dropConnection();
        Dialog dialog = runUntilNewDialog();
        // until the box answers, the device stays disconnected and the dialog keeps its title
        assertEquals(BleDevice.SyncState.SYNC_STATE_DISCONNECTED, s.service.deviceStatus(BoxScreen.ADDRESS));
        // The title is checked at every step of the wait, until the state leaves disconnected.
        while (s.service.deviceStatus(BoxScreen.ADDRESS) == BleDevice.SyncState.SYNC_STATE_DISCONNECTED) {
            assertEquals(s.app.getString(R.string.reconnecting), shadowOf(dialog).getTitle().toString());
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        BoxScreen.idle();
        assertFalse(dialog.isShowing());
        assertFalse(s.screen.isFinishing());
        // Two connections, the first open and the reconnect; the screen stays open and the sync
        // writes the settings again.
        assertEquals(2, s.box.connections);
        assertTrue(s.box.written.containsKey(BleDevice.ALARM_SETTINGS_UUID));
        assertEquals(BleDevice.SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(BoxScreen.ADDRESS));
    }

    @Test
    public void renameKeepsTheNewNameButNotABlankOne() {
        AlarmBox alarmBox = s.addBox();
        s.open(false);
        EditText name = s.screen.getActionBar().getCustomView().findViewById(R.id.view_actionbar_edittext);
        assertEquals("Bedroom", name.getText().toString());

        // On done, the name is trimmed of its leading and trailing spaces before it is kept.
        name.setText("  Kitchen ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Kitchen", alarmBox.getName());

        // A blank name is rejected, and the field is put back to the kept name.
        name.setText("   ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Kitchen", alarmBox.getName());
        assertEquals("Kitchen", name.getText().toString());
        // the new name is saved
        ReflectionHelpers.setStaticField(AlarmBoxManager.class, "sAlarmBoxManager", null);
        // With the singleton cleared, a new manager is built, which can only know Kitchen from
        // what was stored.
        assertEquals("Kitchen", s.manager().getName());
    }

    @Test
    public void batteryIconFollowsTheLevelAndATapShowsThePercentage() {
        s.addBox();
        s.box.battery = 35;
        s.open(false);
        Menu menu = menu();
        // At 35% the icon is the orange one, and the percentage item is hidden.
        assertEquals(R.drawable.ic_battery_orange, shadowOf(menu.findItem(R.id.battery_icon).getIcon()).getCreatedFromResId());
        assertTrue(menu.findItem(R.id.battery_icon).isVisible());
        assertFalse(menu.findItem(R.id.battery_level).isVisible());

        // A tap on the icon swaps it for the percentage text, and the menu is rebuilt to see the
        // change.
        s.screen.onOptionsItemSelected(menu.findItem(R.id.battery_icon));
        menu = menu();
        assertEquals("35%", menu.findItem(R.id.battery_level).getTitle().toString());
        assertTrue(menu.findItem(R.id.battery_level).isVisible());
        assertFalse(menu.findItem(R.id.battery_icon).isVisible());

        s.box.battery = 10;
        // 25 seconds bring the next fast sync, which reads level 10; the tap on the percentage
        // then swaps back to the icon, now red.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        s.screen.onOptionsItemSelected(menu.findItem(R.id.battery_level));
        menu = menu();
        assertEquals(R.drawable.ic_battery_red, shadowOf(menu.findItem(R.id.battery_icon).getIcon()).getCreatedFromResId());
    }

    @Test
    public void backFromTheBackgroundClosesTheScreenWithCode0AndStopsTheFastSync() {
        AlarmBox alarmBox = s.addBox();
        s.open(false);
        ActivityController<TabAlarmActivity> tab = s.tab("Alarm Tab", TabAlarmActivity.class);

        // home: the screen and its tab go away and nothing of the app comes to the front
        tab.pause();
        s.controller.pause();
        // Three seconds after both have paused, the application marks itself as in the background.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(((MyApplication) s.app).wasInBackground);

        // Resuming from the background closes the screen with code 0.
        s.controller.resume();
        assertEquals(0, disconnectionCode());
        s.box.battery = 20;
        // The closed screen's fast sync no longer runs, so a minute later the level is still the
        // earlier 80.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(80, alarmBox.getBatteryLevel());
    }
}
