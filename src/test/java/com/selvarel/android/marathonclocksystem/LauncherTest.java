/*
 * Drives the launcher through Robolectric as a user would: launch() starts the manifest's launcher
 * activity, tap() clicks a list row and returns the intent started for result, returnTo() feeds
 * the box screen's result code and intent back, and rows() reads the list after idling the main
 * looper. Each test builds a BoxScreen with no feature bits and saves or advertises one box. It
 * then checks the rows shown, the extras of the started intent and the toast shown for each
 * returned result.
 */
package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.android.marathonclocksystem.ble.BleDevice;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.TabAlarmBoxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher: its list of boxes, the scan and the results of the box screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * The texts that follow the name in each row, which is the address, so a saved box named
     * Bedroom reads "Bedroom|" followed by the address.
     */
    private static final String ROW = "|" + BoxScreen.ADDRESS;

    /** Started as the home screen starts the app: the manifest's MAIN / LAUNCHER activity. */
    private static DeviceListActivity launch() throws Exception {
        // The class comes from the launch intent's component, so a change of launcher activity in
        // the manifest reaches these tests; the cast fails with ClassCastException if it is not a
        // DeviceListActivity.
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (DeviceListActivity) Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
    }

    /** The rows a list shows, each row's texts joined by "|". */
    static List<String> rows(Activity activity, int listId) {
        // Idled first so that list refreshes posted to the main looper are in place; only the rows
        // currently laid out as children are read.
        BoxScreen.idle();
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * A TextView gives its text; any other view is taken as a ViewGroup, and its children's texts
     * are joined by "|" depth first, so nested groups flatten into one string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            texts.add(texts(((ViewGroup) view).getChildAt(i)));
        }
        return String.join("|", texts);
    }

    private static List<String> rows(DeviceListActivity launcher) {
        return rows(launcher, R.id.activity_device_list_listView);
    }

    private static ShadowActivity.IntentForResult tap(DeviceListActivity launcher, int position) {
        ListView list = launcher.findViewById(R.id.activity_device_list_listView);
        // The position is passed as the row id as well; the result is null if the click started no
        // activity for result.
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(launcher).getNextStartedActivityForResult();
    }

    /** The box screen's result, handed to the launcher. */
    private static void returnTo(DeviceListActivity launcher, Intent started, Activity screen) {
        shadowOf(launcher).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void listsTheSavedBoxesAndOpensOne() throws Exception {
        BoxScreen s = new BoxScreen(0);
        s.addBox();
        DeviceListActivity launcher = launch();
        assertEquals(Arrays.asList("Bedroom" + ROW), rows(launcher));

        Intent started = tap(launcher, 0).intent;
        assertEquals(TabAlarmBoxActivity.class.getName(), started.getComponent().getClassName());
        // Opening a saved box does not ask the box screen to erase it; a first connection in the
        // scan test does.
        assertFalse(started.getBooleanExtra("ERASE_DATA", false));
        s.open(started);
        assertEquals(BleDevice.SyncState.SYNC_STATE_IDLE, s.service.deviceStatus(BoxScreen.ADDRESS));
        // The first byte written to the lock characteristic is 0 here, against 1 after a first
        // connection in the scan test.
        assertEquals(0, s.box.written.get(BleDevice.LOCK_UUID)[0]);
    }

    @Test
    public void scanAddsAFoundBoxAndDropsItWhenItsFirstConnectionFails() throws Exception {
        BoxScreen s = new BoxScreen(0);
        s.box.advertise(s.app, "Kitchen");
        DeviceListActivity launcher = launch();
        assertTrue(shadowOf(launcher).clickMenuItem(R.id.scan));
        // nothing is scanned until the user grants the location permission asked for
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertEquals(Arrays.asList(), rows(launcher));
        // The shadow only records the permission request, so the test grants it and calls the
        // launcher's callback itself.
        shadowOf(s.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("Kitchen" + ROW), rows(launcher));

        s.box.failNextConnection = true;
        Intent started = tap(launcher, 0).intent;
        assertTrue(started.getBooleanExtra("FIRST_CONNECTION", false));
        assertTrue(started.getBooleanExtra("ERASE_DATA", false));
        assertEquals("Kitchen", s.manager().getName());
        s.open(started);
        assertTrue(s.screen.isFinishing());
        assertNull(s.manager());
        returnTo(launcher, started, s.screen);
        assertEquals(s.app.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), rows(launcher));

        // found again, its first connection succeeds: the box is erased and stays saved
        shadowOf(launcher).clickMenuItem(R.id.scan);
        started = tap(launcher, 0).intent;
        s.open(started);
        assertEquals(1, s.box.written.get(BleDevice.LOCK_UUID)[0]);
        s.screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnTo(launcher, started, s.screen);
        assertEquals(Arrays.asList("Kitchen" + ROW), rows(launcher));
    }

    @Test
    public void tellsWhatTheBoxScreenReturnedAndRefreshesTheList() throws Exception {
        BoxScreen s = new BoxScreen(0);
        s.addBox();
        DeviceListActivity launcher = launch();
        Intent started = tap(launcher, 0).intent;
        // Indexed by disconnection code: code 0 shows no toast, and codes 1 to 3 show these
        // messages.
        String[] told = {null, s.app.getString(R.string.connection_failed),
                s.app.getString(R.string.box_disconnected), s.app.getString(R.string.box_locked)};
        for (int code = 0; code < 4; code++) {
            ShadowToast.reset();
            s.manager().setName("Box " + code);   // renamed on the box screen
            shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("DISCONNECTION_CODE", code));
            assertEquals(told[code], ShadowToast.getTextOfLatestToast());
            // The new name shows after every code, so the list is rebuilt on each result, not only
            // on a failure.
            assertEquals(Arrays.asList("Box " + code + ROW), rows(launcher));
        }
    }
}
