package com.selvarel.android.marathonclocksystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.ble.BleSyncService;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.TabAlarmBoxActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInBox;

/**
 * Test wiring: a stand-in box in range, the real BleSyncService bound as Android would bind it,
 * and the box screen with its tabs hosted as a TabActivity hosts them.
 */
public class BoxScreen {

    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInBox box;
    public final BleSyncService service;
    public ActivityController<TabAlarmBoxActivity> controller;
    public TabAlarmBoxActivity screen;

    public BoxScreen(int features) {
        // the manager is a process-wide singleton: each test starts from a fresh one
        ReflectionHelpers.setStaticField(AlarmBoxManager.class, "sAlarmBoxManager", null);
        box = new StandInBox(app, ADDRESS, features);
        service = Robolectric.buildService(BleSyncService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BleSyncService.class),
                new ComponentName(app, BleSyncService.class), service.onBind(null));
    }

    public AlarmBox manager() {
        return AlarmBoxManager.get(app).getAlarmBox(ADDRESS);
    }

    /** A saved box, as the launcher has added it. */
    public AlarmBox addBox() {
        AlarmBoxManager.get(app).addAlarmBox(new AlarmBox(ADDRESS, "Bedroom"));
        return manager();
    }

    /** Opens the box screen as the launcher does and lets the sync run. */
    public TabAlarmBoxActivity open(boolean firstConnection) {
        return open(new Intent(app, TabAlarmBoxActivity.class).putExtra("DEVICE_ADDRESS", ADDRESS)
                .putExtra("FIRST_CONNECTION", firstConnection).putExtra("ERASE_DATA", firstConnection));
    }

    /** Opens the box screen with the intent the launcher started and lets the sync run. */
    public TabAlarmBoxActivity open(Intent intent) {
        controller = Robolectric.buildActivity(TabAlarmBoxActivity.class, intent).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    /** Starts the tab of this tag inside the box screen. */
    public <T extends Activity> ActivityController<T> tab(String tag, Class<T> tabClass) {
        // the layout's TabHost: Robolectric's getTabHost() hands out a new, empty one
        TabHost host = screen.findViewById(android.R.id.tabhost);
        Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<T> tab = Robolectric.buildActivity(tabClass, intent);
        shadowOf(tab.get()).setParent(screen);
        tab.setup();
        idle();
        return tab;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
