package com.selvarel.android.marathonclocksystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.selvarel.android.marathonclocksystem.tabAlarmBox.TabComfortActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import standin.StandInBox;

/**
 * The comfort tab: the box's logged readings, through the sync, in the day charts and their labels.
 */
@RunWith(RobolectricTestRunner.class)
public class ComfortTabTest {

    private static final long HOUR = 3600_000L;

    private final BoxScreen s = new BoxScreen(StandInBox.SENSOR);
    private long today;             // local midnight
    private View page;              // the data page on screen

    @Before
    public void setUp() {
        // the loaders' queries run as soon as they are started; their results reach the tab through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        today = cal.getTimeInMillis();
        // the first sync (which erases the box's log) tells the app that the box has the sensor
        s.addBox();
        s.open(true);
        s.controller.pause().stop().destroy();
    }

    /** The box screen opened again, on its comfort tab: the sync brings in what the box logged. */
    private ActivityController<TabComfortActivity> comfortTab() {
        s.open(false);
        ActivityController<TabComfortActivity> tab = s.tab("Condition tab", TabComfortActivity.class);
        show(tab.get());
        return tab;
    }

    private void show(TabComfortActivity tab) {
        ViewPager pager = tab.findViewById(R.id.activity_conditions_viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (!text(p, R.id.activity_conditions_page_dateTextView).equals(s.app.getString(R.string.loading_data))) {
                page = p;
            }
        }
    }

    /** A swipe settles on the side page: the pager scrolls there over the next frames, then goes idle. */
    private void swipe(TabComfortActivity tab, int toPage) {
        ViewPager pager = tab.findViewById(R.id.activity_conditions_viewPager);
        pager.setCurrentItem(toPage);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pager.computeScroll();
        pager.computeScroll();
        BoxScreen.idle();
        show(tab);
    }

    private static String text(View p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /** [now or average, max, min] of the temperature, then of the humidity. */
    private void assertLabels(String... expected) {
        int[] ids = {R.id.activity_conditions_page_tempTextView, R.id.activity_conditions_page_tempMaxTextView,
                R.id.activity_conditions_page_tempMinTextView, R.id.activity_conditions_page_humidityTextView,
                R.id.activity_conditions_page_humidityMaxTextView, R.id.activity_conditions_page_humidityMinTextView};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(page, ids[i]));
        }
    }

    @Test
    public void todayShowsTheLoggedReadingsAndTheLiveOne() {
        s.box.logReading(today - HOUR, 30f, 90);          // yesterday
        s.box.logReading(today + HOUR, 18f, 40);
        s.box.logReading(today + 2 * HOUR, 24f, 60);
        s.box.logReading(today + 3 * HOUR, 75f, 120);     // out of the sensor's range: dropped
        s.box.tempC = 25f;
        s.box.humidity = 45;
        comfortTab();

        assertEquals("Today", text(page, R.id.activity_conditions_page_dateTextView));
        assertEquals("Now", text(page, R.id.activity_conditions_page_tempNow));
        // the live reading above the logged ones is today's max
        assertLabels("25.0°", "25.0°", "18.0°", "45%", "60%", "40%");
        XYPlot chart = page.findViewById(R.id.activity_conditions_page_chart1);
        XYSeries temps = chart.getSeriesSet().iterator().next();
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(2, temps.size());
        assertEquals(today + HOUR, temps.getX(0).longValue());
        assertEquals(24f, temps.getY(1).floatValue(), 0.01);
    }

    @Test
    public void swipeShowsEarlierDaysAndADayWithoutReadingsSaysSo() {
        s.box.logReading(today - 14 * HOUR, 10f, 30);
        s.box.logReading(today - 10 * HOUR, 14f, 50);
        TabComfortActivity tab = comfortTab().get();

        swipe(tab, 0);
        assertEquals("Yesterday", text(page, R.id.activity_conditions_page_dateTextView));
        assertEquals("Average", text(page, R.id.activity_conditions_page_tempNow));
        assertLabels("12.0°", "14.0°", "10.0°", "40%", "50%", "30%");

        swipe(tab, 0);
        String weekday = new SimpleDateFormat("EEEE").format(new Date(today - 48 * HOUR));
        assertTrue(text(page, R.id.activity_conditions_page_dateTextView).startsWith(weekday + ", "));
        assertEquals(View.VISIBLE, page.findViewById(R.id.activity_conditions_page_tempNoData).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.activity_conditions_page_humidityNoData).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.activity_conditions_page_chart1).getVisibility());

        swipe(tab, 2);
        assertEquals("Yesterday", text(page, R.id.activity_conditions_page_dateTextView));
        swipe(tab, 2);
        assertEquals("Today", text(page, R.id.activity_conditions_page_dateTextView));
    }

    @Test
    public void maxAndMinInFahrenheitTodayAndOnAPastDay() {
        s.box.logReading(today - 14 * HOUR, 10f, 30);
        s.box.logReading(today - 10 * HOUR, 14f, 50);
        s.box.logReading(today + HOUR, 18f, 40);
        s.box.logReading(today + 2 * HOUR, 24f, 60);
        s.box.tempC = 21.5f;
        ActivityController<TabComfortActivity> tab = comfortTab();
        assertLabels("21.5°", "24.0°", "18.0°", "45%", "60%", "40%");

        // °F chosen in the settings tab; coming back to this tab reloads today
        s.manager().mTempUnitsC = false;
        tab.pause().resume();
        BoxScreen.idle();
        show(tab.get());
        assertLabels("70.7°", "75.2°", "64.4°", "45%", "60%", "40%");

        swipe(tab.get(), 0);
        assertLabels("53.6°", "57.2°", "50.0°", "40%", "50%", "30%");
    }

    @Test
    public void aBoxWithoutTheSensorOpensWithoutCharts() {
        // as in a new process, where no comfort screen has been opened before
        ReflectionHelpers.setStaticField(TabComfortActivity.class, "mAdapter", null);
        s.manager().setFeatures(0);
        TabComfortActivity tab = Robolectric.buildActivity(TabComfortActivity.class,
                new Intent(s.app, TabComfortActivity.class).putExtra("DEVICE_ADDRESS", BoxScreen.ADDRESS)).setup().get();
        BoxScreen.idle();
        assertNull(tab.getLoaderManager().getLoader(TabComfortActivity.LOADER_BETWEEN));
    }
}
