/*
 * Shows one day of temperature and humidity readings for a single AlarmBox as two androidplot
 * charts, with summary labels, on the middle page of a ViewPager. onCreate looks up the box,
 * builds XYSeries views over static lists, opens the pager on page 1, computes the day window and
 * starts the between-timestamps loader. onLoadFinished refills the lists and computes the axis
 * bounds, the extremes and the averages. It then calls notifyDataSetChanged, and because
 * getItemPosition returns POSITION_NONE, every page is rebuilt from that shared static state.
 * Settling a swipe on a side page moves mOffset one day, recomputes the window and restarts the
 * loader.
 */
package com.selvarel.android.marathonclocksystem.tabAlarmBox;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.selvarel.android.marathonclocksystem.DeviceListActivity;
import com.selvarel.android.marathonclocksystem.R;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.database.SQLiteCursorLoader;
import com.selvarel.android.marathonclocksystem.utilities.SelvarelActivity;
import com.selvarel.android.marathonclocksystem.utilities.MyApplication;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Handles the Cursor loader callbacks itself. Most state is static because the nested loader
 * classes are static and can reach only static fields of the activity.
 */
public class TabComfortActivity extends SelvarelActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = TabComfortActivity.class.getSimpleName();

    /**
     * Shared with the page-change listener, onResume, onLoadFinished and
     * updateTimestampsAndReload, each of which triggers a page rebuild through the adapter.
     */
    private static ConditionsPagerAdapter mAdapter;
    private static ViewPager mViewPager;

    /**
     * Holds the page the pager last selected. Page 1 is the only page that shows data, and 0 and 2
     * act as swipe targets for the previous and next day.
     */
    private static int mSelectedPageIndex;

    /**
     * Start of the displayed day in epoch milliseconds, at local midnight minus mOffset days, as
     * set by updateTimestamps. The loaders and the domain bounds of both plots read it.
     */
    private static long timestamp1;
    /**
     * End of the displayed window, always timestamp1 plus 86,400,000 ms.
     */
    private static long timestamp2;

    /**
     * Number of days before today that are displayed: 0 is today, 1 is yesterday, and so on. It
     * never goes below 0.
     */
    private static int mOffset=0;
    /**
     * True while a query is pending. While it is set, instantiateItem keeps the "no data" labels
     * hidden so an empty list is not shown as missing data before the result arrives.
     */
    private static boolean mLoading=true;

    /**
     * Loader ids that onCreateLoader maps to the four loader classes below. The activity's own
     * calls use LOADER_BETWEEN.
     */
    public static final int LOADER_ALL=0;
    public static final int LOADER_GREATER_THAN=1;
    public static final int LOADER_LESS_THAN=2;
    public static final int LOADER_BETWEEN=3;

    /**
     * Loads every stored condition row for the current box's address.
     */
    private static class ConditionListAllCursorLoader extends SQLiteCursorLoader {
        public ConditionListAllCursorLoader(Context c) {
            super(c);
        }

        @Override
        protected Cursor loadCursor() {
            return AlarmBoxManager.get(getContext())
                    .queryConditionsAll(mCurrentAlarmBox.getAddress());
        }
    }

    /**
     * Loads rows for the current box before timestamp1, as queryConditionsBeforeTimestamp defines
     * it.
     */
    private static class ConditionListLessCursorLoader extends SQLiteCursorLoader {
        public ConditionListLessCursorLoader(Context c) {
            super(c);
        }

        @Override
        protected Cursor loadCursor() {
            return AlarmBoxManager.get(getContext())
                    .queryConditionsBeforeTimestamp(mCurrentAlarmBox.getAddress(), timestamp1);
        }
    }

    /**
     * Loads rows for the current box after timestamp1.
     */
    private static class ConditionListGreaterCursorLoader extends SQLiteCursorLoader {
        public ConditionListGreaterCursorLoader(Context c) {
            super(c);
        }

        @Override
        protected Cursor loadCursor() {
            return AlarmBoxManager.get(getContext())
                    .queryConditionsAfterTimestamp(mCurrentAlarmBox.getAddress(), timestamp1);
        }
    }

    /**
     * Loads rows for the current box between timestamp1 and timestamp2, which is the one-day
     * window the charts show.
     */
    private static class ConditionListBetweenCursorLoader extends SQLiteCursorLoader {
        public ConditionListBetweenCursorLoader(Context c) {
            super(c);
        }

        @Override
        protected Cursor loadCursor() {
            // Marks a load as in progress at query time, so any page built before onLoadFinished
            // suppresses the "no data" labels.
            mLoading = true;
                    return AlarmBoxManager.get(getContext())
                    .queryConditionsBetweenTimestamps(mCurrentAlarmBox.getAddress(), timestamp1, timestamp2);
        }
    }

    /**
     * Set in onCreate from the DEVICE_ADDRESS extra. The loaders and instantiateItem read its
     * address, units flag and live readings.
     */
    private static AlarmBox mCurrentAlarmBox;

    /**
     * Temperature Y values in display units, Celsius or converted to Fahrenheit when mTempUnitsC
     * is false. Each entry pairs with the entry at the same index in xAxisTemp.
     */
    private static ArrayList<Number> valuesTemp;
    /**
     * Humidity Y values in percent, at most 100. Each entry pairs with the entry at the same index
     * in xAxisHumidity.
     */
    private static ArrayList<Number> valuesHumidity;
    /**
     * X values are the reading timestamps in milliseconds, matching the fixed domain bounds
     * timestamp1..timestamp2 on the plots.
     */
    private static ArrayList<Number> xAxisTemp;
    private static ArrayList<Number> xAxisHumidity;

    /**
     * Unpadded day extremes, always stored in Celsius, and converted for display in
     * instantiateItem.
     */
    private static float mMaxTemp;
    private static float mMinTemp;
    /**
     * Average of the day's temperatures, already in display units because it is summed after
     * conversion.
     */
    private static float mAverageTemp;

    /**
     * Humidity extremes and average as whole percent values. The average is truncated by integer
     * division.
     */
    private static int mMaxHumidity;
    private static int mMinHumidity;
    private static int mAverageHumidity;

    /**
     * Fixed Y-axis bounds of the two plots. onLoadFinished pads these by a quarter of the data
     * range.
     */
    private static float minY, maxY, minYHumidity, maxYHumidity;

    /**
     * These series read the lists live, so clearing or refilling the lists changes what a plot
     * draws without creating a new series.
     */
    private static XYSeries mXYSeriesTemp;
    private static XYSeries mXYSeriesHumidity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_comfort);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setTitle(R.string.comfort);
        }

        Intent intent = getIntent();

        AlarmBoxManager tempManager = AlarmBoxManager.get(this);
        // The box is looked up by the address passed in the "DEVICE_ADDRESS" extra, and everything
        // below depends on its sensor flag.
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra("DEVICE_ADDRESS"));

        // only set up the charts if the AlarmBox has a temperature/humidity sensor
        if (mCurrentAlarmBox.hasTemperatureHumidity()) {

            valuesTemp = new ArrayList<>();
            valuesHumidity = new ArrayList<>();
            xAxisTemp = new ArrayList<>();
            xAxisHumidity = new ArrayList<>();
            // Default axis ranges used before the first load completes: -41 to 71 for temperature
            // and 0 to 101 for humidity.
            maxY = 71;
            minY = -41;
            maxYHumidity = 101;
            minYHumidity = 0;

            mXYSeriesTemp = new XYSeries() {

                @Override
                public int size() {
                    // Reports the list's current size, so an empty list draws nothing.
                    return valuesTemp.size();
                }

                @Override
                public Number getX(int index) {
                    // Index-for-index with valuesTemp. Both lists are filled together in
                    // onLoadFinished.
                    return xAxisTemp.get(index);
                }

                @Override
                public Number getY(int index) {
                    return valuesTemp.get(index);
                }

                @Override
                public String getTitle() {
                    // No title is needed, because instantiateItem removes the legend and title
                    // widgets.
                    return null;
                }

            };

            mXYSeriesHumidity = new XYSeries() {

                @Override
                public int size() {
                    return valuesHumidity.size();
                }

                @Override
                public Number getX(int index) {
                    // Index-for-index with valuesHumidity.
                    return xAxisHumidity.get(index);
                }

                @Override
                public Number getY(int index) {
                    return valuesHumidity.get(index);
                }

                @Override
                public String getTitle() {
                    return null;
                }

            };

            mViewPager = findViewById(R.id.activity_conditions_viewPager);
            mAdapter = new ConditionsPagerAdapter();
            // The adapter starts with two pages because mOffset is 0, so page 1 is the last page
            // and shows today.
            mViewPager.setAdapter(mAdapter);
            mSelectedPageIndex = 1;
            mViewPager.setCurrentItem(mSelectedPageIndex);
            mViewPager.setOnPageChangeListener(mOnPageChangeListener);
            // The flag and the window must be set before initLoader, because the loader reads
            // timestamp1 and timestamp2 when it queries.
            mLoading = true;
            updateTimestamps();
            getLoaderManager().initLoader(LOADER_BETWEEN, null, this);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        // When the app is flagged as returning from the background, the activity sets RESULT_OK
        // with a DISCONNECTION_CODE of 0 and finishes, as the up and back handlers do.
        MyApplication myApp = (MyApplication)this.getApplication();
        if (myApp.wasInBackground) {
            Log.d(TAG, "launching from BACKGROUND");
            if (getActionBar() != null) {
                Intent backIntent = new Intent();
                setResult(RESULT_OK, backIntent);
                backIntent.putExtra("DISCONNECTION_CODE", 0);
                finish();
            }
        }

        super.onResume();
        // A box without the sensor has no charts to reload (onCreate set none up).
        if (!mCurrentAlarmBox.hasTemperatureHumidity()) {
            return;
        }
        // Every resume shows today again: the offset is reset, pages are rebuilt with the current
        // state and the day window is recomputed.
        mOffset = 0;
        mAdapter.notifyDataSetChanged();
        updateTimestamps();
        // restartLoader, unlike initLoader, discards any earlier result and runs the query again
        // with the new timestamps.
        getLoaderManager().restartLoader(LOADER_BETWEEN, null, this);
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only records the position; the day changes later, in onPageScrollStateChanged, once
            // the swipe has settled.
            mSelectedPageIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The day changes only after a swipe has settled. Landing on page 0 steps one day back
            // and landing on page 2 steps one day forward. Page 2 does not exist while mOffset is 0.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (mSelectedPageIndex == 0) {
                    // Example: with mOffset 1 (yesterday), settling on page 0 sets mOffset to 2,
                    // and the window moves to the day before yesterday.
                    mOffset++;
                    updateTimestampsAndReload();
                } else if (mSelectedPageIndex == 2) {
                    // This guard keeps the offset from going negative, so the displayed day never
                    // passes today.
                    if (mOffset > 0) {
                        mOffset--;
                    }
                    // The reload also snaps the pager back to page 1, so the next swipe starts
                    // from the middle again.
                    updateTimestampsAndReload();
                }
            }
        }
    };

    private class ConditionsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // With mOffset 0 there is no later day to swipe to, so only pages 0 and 1 exist.
            // Otherwise page 2 exists for moving forward.
            if (mOffset==0) {
                return 2;
            }
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh layout is inflated for every page, so each rebuild starts from the layout's
            // default visibility and text.
            View view = inflater.inflate(R.layout.activity_conditions_page, null);

            TextView tv = view.findViewById(R.id.activity_conditions_page_dateTextView);
            Button buttonLeft = view.findViewById(R.id.activity_conditions_page_leftButton);
            Button buttonRight = view.findViewById(R.id.activity_conditions_page_rightButton);

            XYPlot plot = view.findViewById(R.id.activity_conditions_page_chart1);
            XYPlot plot2 = view.findViewById(R.id.activity_conditions_page_chart2);

            LinearLayout tempLabels = view.findViewById(R.id.activity_conditions_page_tempDetailsLayout);
            LinearLayout humidityLabels = view.findViewById(R.id.activity_conditions_page_humidityDetailsLayout);
            TextView noDataTemp = view.findViewById(R.id.activity_conditions_page_tempNoData);
            TextView noDataHumidity = view.findViewById(R.id.activity_conditions_page_humidityNoData);
            TextView nowTemp = view.findViewById(R.id.activity_conditions_page_tempTextView);
            TextView maxTemp = view.findViewById(R.id.activity_conditions_page_tempMaxTextView);
            TextView minTemp = view.findViewById(R.id.activity_conditions_page_tempMinTextView);
            TextView nowHumidity = view.findViewById(R.id.activity_conditions_page_humidityTextView);
            TextView maxHumidity = view.findViewById(R.id.activity_conditions_page_humidityMaxTextView);
            TextView minHumidity = view.findViewById(R.id.activity_conditions_page_humidityMinTextView);
            TextView nowAveTemp = view.findViewById(R.id.activity_conditions_page_tempNow);
            TextView nowAveHumidity = view.findViewById(R.id.activity_conditions_page_humidityNow);
            TextView tv4am = view.findViewById(R.id.activity_conditions_page_time1TextView);
            TextView tv8am = view.findViewById(R.id.activity_conditions_page_time2TextView);
            TextView tv4pm = view.findViewById(R.id.activity_conditions_page_time3TextView);
            TextView tv8pm = view.findViewById(R.id.activity_conditions_page_time4TextView);


            // The four time-axis labels use the locale's short time format for 4:00, 8:00, 16:00
            // and 20:00. Only the hour fields matter; the fixed date does not.
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(2015, Calendar.JANUARY, 1, 4, 0, 0);
            tv4am.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.getTime()));
            cal.set(Calendar.HOUR_OF_DAY, 8);
            tv8am.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.getTime()));
            cal.set(Calendar.HOUR_OF_DAY, 16);
            tv4pm.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.getTime()));
            cal.set(Calendar.HOUR_OF_DAY, 20);
            tv8pm.setText(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(cal.getTime()));


            // only the middle page shows data; the side pages are placeholders while swiping
            if (position==1) {

                // date label at the top
                if (mOffset == 0) {
                    // current day
                    tv.setText(R.string.today);
                    // On today's page, the right button is hidden because there is no later day.
                    buttonRight.setVisibility(View.INVISIBLE);
                } else if (mOffset == 1) {
                    // previous day
                    tv.setText(R.string.yesterday);
                } else {

                    // For days older than yesterday, the label is built from timestamp1, the local
                    // midnight that starts the displayed day.
                    Date nowDate = new Date(timestamp1);

                    // any other day
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                    // The weekday name comes first, then the locale's long date. For example, the
                    // label reads "Monday, " followed by the long date.
                    SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE"); // the day of the week spelled out completely
                    tv.setText(simpleDateformat.format(nowDate) + ", " + dateFormat.format(nowDate));
                }


                // TEMPERATURE

                LineAndPointFormatter series1Format = new LineAndPointFormatter();
                // The formatter's line and point styling comes from the temperature XML resource,
                // and point labels end up switched off by the null set after configure.
                series1Format.setPointLabelFormatter(new PointLabelFormatter());

                series1Format.configure(getApplicationContext(),
                        R.xml.line_point_formatter_temperature);
                series1Format.setPointLabelFormatter(null);



                // The series is added to the freshly inflated plot. Because the series reads the
                // static lists, it shows whatever onLoadFinished stored last.
                plot.addSeries(mXYSeriesTemp, series1Format);
                // The domain is fixed to the day window, so points are placed by their timestamps
                // across the full 24 hours.
                plot.setDomainBoundaries(timestamp1, timestamp2, BoundaryMode.FIXED);

                // The range uses the padded bounds from onLoadFinished, or the defaults from
                // onCreate before the first load.
                plot.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);
                plot.setPlotMargins(0, 0, 0, 0);
                plot.setPlotPadding(0, 0, 0, 0);
                plot.getGraphWidget().setGridPaddingTop(25);
                plot.getGraphWidget().setGridPaddingBottom(25);
                plot.setDomainLabelWidget(null);
                plot.setBackgroundPaint(null);
                plot.getGraphWidget().setBackgroundPaint(null);
                plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
                plot.setBorderPaint(null);
                plot.getGraphWidget().setDomainLabelWidth(0);
                plot.getGraphWidget().setRangeLabelWidth(0);
                plot.getGraphWidget().setDomainLabelPaint(null);
                plot.getGraphWidget().setDomainOriginLabelPaint(null);

                // left side labels
                plot.getGraphWidget().setRangeLabelHorizontalOffset(-140f);
                // Range labels are drawn at a negative horizontal offset, to the left of the grid,
                // in the gray50 color.
                plot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.gray50));
                plot.getGraphWidget().getRangeLabelPaint().setTextSize(45);
                // SUBDIVIDE with 3 splits the fixed range into evenly spaced steps, so the labels
                // stay at the same positions whatever the bounds.
                plot.setRangeStep(XYStepMode.SUBDIVIDE, 3);
                // Temperature labels show one decimal place followed by a degree sign.
                plot.setRangeValueFormat(new DecimalFormat("#.0°"));
                plot.getGraphWidget().setRangeOriginLabelPaint(null);


                plot.getGraphWidget().setDomainOriginLinePaint(null);
                plot.getGraphWidget().setRangeOriginLinePaint(null);
                // The title, legend and domain label widgets are removed, leaving the plot area
                // and the range labels.
                plot.getLayoutManager().remove(plot.getTitleWidget());
                plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
                plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
                plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);

                plot.getLayoutManager().remove(plot.getLegendWidget());
                plot.getLayoutManager().remove(plot.getDomainLabelWidget());


                // HUMIDITY

                LineAndPointFormatter series2format = new LineAndPointFormatter();
                series2format.setPointLabelFormatter(new PointLabelFormatter());

                series2format.configure(getApplicationContext(),
                        R.xml.line_point_formatter_humidity);
                series2format.setPointLabelFormatter(null);


                // The humidity plot is set up like the temperature plot, but uses its own bounds,
                // style resource and label offset.
                plot2.addSeries(mXYSeriesHumidity, series2format);
                plot2.setDomainBoundaries(timestamp1, timestamp2, BoundaryMode.FIXED);

                plot2.setRangeBoundaries(minYHumidity, maxYHumidity, BoundaryMode.FIXED);
                plot2.setPlotMargins(0, 0, 0, 0);
                plot2.setPlotPadding(0, 0, 0, 0);
                plot2.getGraphWidget().setGridPaddingTop(25);
                plot2.getGraphWidget().setGridPaddingBottom(25);
                plot2.setDomainLabelWidget(null);
                plot2.setBackgroundPaint(null);
                plot2.getGraphWidget().setBackgroundPaint(null);
                plot2.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
                plot2.setBorderPaint(null);
                plot2.getGraphWidget().setDomainLabelWidth(0);
                plot2.getGraphWidget().setRangeLabelWidth(0);
                plot2.getGraphWidget().setDomainLabelPaint(null);
                plot2.getGraphWidget().setDomainOriginLabelPaint(null);

                // left side labels
                plot2.getGraphWidget().setRangeLabelHorizontalOffset(-90f);
                plot2.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.gray50));
                plot2.getGraphWidget().getRangeLabelPaint().setTextSize(45);
                plot2.setRangeStep(XYStepMode.SUBDIVIDE, 3);
                // Humidity labels are whole numbers because the values and bounds are whole
                // percents.
                plot2.setRangeValueFormat(new DecimalFormat("#"));
                plot2.getGraphWidget().setRangeOriginLabelPaint(null);


                plot2.getGraphWidget().setDomainOriginLinePaint(null);
                plot2.getGraphWidget().setRangeOriginLinePaint(null);
                plot2.getLayoutManager().remove(plot2.getTitleWidget());
                plot2.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
                plot2.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
                plot2.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);

                plot2.getLayoutManager().remove(plot2.getLegendWidget());
                plot2.getLayoutManager().remove(plot2.getDomainLabelWidget());

                // A past day with no temperature rows hides the chart and labels. The "no data"
                // text appears only after loading has finished, so a pending query does not look
                // like an empty day.
                if (valuesTemp.size()==0 && mOffset !=0) {
                    tempLabels.setVisibility(View.GONE);
                    plot.setVisibility(View.GONE);
                    if (!mLoading) {
                        noDataTemp.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    tempLabels.setVisibility(View.VISIBLE);
                    // The plot is redrawn so it shows the series contents as they are now.
                    plot.redraw();
                    plot.setVisibility(View.VISIBLE);

                    // Today shows the box's live reading as "now". Other days show the day's
                    // average from the database.
                    if (mOffset == 0) {
                        // we might be able to report actual temperature/humidity from the DB
                        // and/or report the current temp/humidity

                        // LEFT LABELS
                        nowAveTemp.setText(R.string.now);
                        // The live reading is shown as a bound below -30 °C, which the Fahrenheit
                        // branch shows as -22 °F. Above 70 °C, "- -" is shown instead of a value.
                        if (mCurrentAlarmBox.mCurrentTempC<(-30)) {
                            if (mCurrentAlarmBox.mTempUnitsC) {
                                nowTemp.setText("<-30°");
                            }
                            else {
                                nowTemp.setText("<-22°");
                            }

                        }
                        else if (mCurrentAlarmBox.mCurrentTempC>70) {
                            nowTemp.setText("- -");
                        }
                        else if (mCurrentAlarmBox.mTempUnitsC) {
                            nowTemp.setText(String.format("%.1f°", mCurrentAlarmBox.mCurrentTempC));
                        }
                        else {
                            // The live value is stored in Celsius and converted only when the box
                            // is set to Fahrenheit.
                            nowTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC)));
                        }


                        // The day's maximum is raised to the live reading when that reading is
                        // higher and still in range (70 °C or below), so "max" includes the
                        // current value.
                        if (mCurrentAlarmBox.mCurrentTempC>mMaxTemp && mCurrentAlarmBox.mCurrentTempC<=70) {
                            if (mCurrentAlarmBox.mTempUnitsC) {
                                maxTemp.setText(String.format("%.1f°", mCurrentAlarmBox.mCurrentTempC));
                            }
                            else {
                                maxTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC)));
                            }
                        }
                        else {
                            if (mCurrentAlarmBox.mTempUnitsC) {
                                maxTemp.setText(String.format("%.1f°", mMaxTemp));
                            }
                            else {
                                maxTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mMaxTemp)));
                            }
                        }

                        // Likewise, the minimum is lowered to the live reading when that reading
                        // is lower and at or above -30 °C.
                        if (mCurrentAlarmBox.mCurrentTempC<mMinTemp && mCurrentAlarmBox.mCurrentTempC>=(-30)) {
                            if (mCurrentAlarmBox.mTempUnitsC) {
                                minTemp.setText(String.format("%.1f°", mCurrentAlarmBox.mCurrentTempC));
                            }
                            else {
                                minTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC)));
                            }
                        }
                        else {
                            if (mCurrentAlarmBox.mTempUnitsC) {
                                minTemp.setText(String.format("%.1f°", mMinTemp));
                            }
                            else {
                                minTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mMinTemp)));
                            }
                        }


                        // GRAPH
                        if (valuesTemp.size()==0) {
                            // we weren't able to fill the list above
                            if (mCurrentAlarmBox.mCurrentTempC<(-30)) {
                                // With no rows today, mMaxTemp and mMinTemp may be left from an
                                // earlier load. Both labels are therefore overwritten with the
                                // live reading, or with its out-of-range text.
                                if (mCurrentAlarmBox.mTempUnitsC) {
                                    maxTemp.setText("<-30°");
                                    minTemp.setText("<-30°");
                                }
                                else {
                                    maxTemp.setText("<-22°");
                                    minTemp.setText("<-22°");
                                }


                            }
                            else if (mCurrentAlarmBox.mCurrentTempC>70) {
                                maxTemp.setText("- -");
                                minTemp.setText("- -");
                            }
                            else {
                                if (mCurrentAlarmBox.mTempUnitsC) {
                                    maxTemp.setText(String.format("%.1f°", mCurrentAlarmBox.mCurrentTempC));
                                    minTemp.setText(String.format("%.1f°", mCurrentAlarmBox.mCurrentTempC));
                                }
                                else {
                                    maxTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC)));
                                    minTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mCurrentAlarmBox.mCurrentTempC)));
                                }
                            }

                        }
                    }
                    else {
                        // For past days, the "average" caption replaces "now".
                        nowAveTemp.setText(R.string.average);

                        // mAverageTemp is already in display units, so unlike the extremes it is
                        // printed without conversion.
                        nowTemp.setText(String.format("%.1f°", mAverageTemp));
                        if (mCurrentAlarmBox.mTempUnitsC) {
                            maxTemp.setText(String.format("%.1f°", mMaxTemp));
                            minTemp.setText(String.format("%.1f°", mMinTemp));
                        }
                        else {
                            // The extremes are stored in Celsius and converted for Fahrenheit
                            // display.
                            maxTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mMaxTemp)));
                            minTemp.setText(String.format("%.1f°", DeviceListActivity.convertCtoF(mMinTemp)));
                        }
                    }

                }

                // Humidity follows the same rules as temperature: a past day with no rows hides
                // the chart and shows "no data" only after loading has finished.
                if (valuesHumidity.size()==0 && mOffset != 0) {
                    humidityLabels.setVisibility(View.GONE);
                    plot2.setVisibility(View.GONE);
                    if (!mLoading) {
                        noDataHumidity.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    humidityLabels.setVisibility(View.VISIBLE);
                    plot2.redraw();
                    plot2.setVisibility(View.VISIBLE);

                    if (mOffset == 0) { // this is the CURRENT DAY

                        nowAveHumidity.setText(R.string.now);

                        // The live humidity is shown as "<5%" below 5, "- -" above 100, ">99%"
                        // above 99 up to 100, and otherwise as its value.
                        if (mCurrentAlarmBox.mCurrentHumidity<5) {
                            nowHumidity.setText("<5%");
                        }
                        else if (mCurrentAlarmBox.mCurrentHumidity>100) {
                            nowHumidity.setText("- -");
                        }
                        else if (mCurrentAlarmBox.mCurrentHumidity>99) {
                            nowHumidity.setText(">99%");
                        }
                        else {
                            nowHumidity.setText(mCurrentAlarmBox.mCurrentHumidity + "%");
                        }

                        // The day's humidity extremes are widened by the live reading when it lies
                        // in the range 5 to 100.
                        if (mCurrentAlarmBox.mCurrentHumidity>mMaxHumidity && mCurrentAlarmBox.mCurrentHumidity<=100) {
                            maxHumidity.setText(mCurrentAlarmBox.mCurrentHumidity + "%");
                        }
                        else {
                            maxHumidity.setText(mMaxHumidity + "%");
                        }
                        if (mCurrentAlarmBox.mCurrentHumidity<mMinHumidity && mCurrentAlarmBox.mCurrentHumidity>=5) {
                            minHumidity.setText(mCurrentAlarmBox.mCurrentHumidity + "%");
                        }
                        else {
                            minHumidity.setText(mMinHumidity + "%");
                        }

                        // GRAPH
                        if (valuesHumidity.size()==0) {
                            // we weren't able to fill the list above
                            maxHumidity.setText(mCurrentAlarmBox.mCurrentHumidity + "%");
                            minHumidity.setText(mCurrentAlarmBox.mCurrentHumidity + "%");
                        }
                    }
                    else {
                        nowAveHumidity.setText(R.string.average);

                        // The average is an int from the integer division in onLoadFinished. For
                        // example, readings of 40 and 45 show "42%".
                        nowHumidity.setText(mAverageHumidity + "%");
                        maxHumidity.setText(mMaxHumidity + "%");
                        minHumidity.setText(mMinHumidity + "%");
                    }
                }
            }
            else {
                // Side pages only show "loading" text while the user swipes. Their charts, labels
                // and buttons stay hidden.
                plot.setVisibility(View.GONE);
                plot2.setVisibility(View.GONE);
                noDataHumidity.setVisibility(View.GONE);
                noDataTemp.setVisibility(View.GONE);
                buttonLeft.setVisibility(View.INVISIBLE);
                buttonRight.setVisibility(View.INVISIBLE);
                tempLabels.setVisibility(View.GONE);
                humidityLabels.setVisibility(View.GONE);
                tv.setText(R.string.loading_data);
            }




            // The page is added to the container here, and destroyItem removes it.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, which is
            // how new data and a new offset reach the views.
            return PagerAdapter.POSITION_NONE;
        }
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Up navigation returns RESULT_OK with DISCONNECTION_CODE 0 and finishes, then passes the
        // event on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent backIntent = new Intent();
                setResult(RESULT_OK, backIntent);
                backIntent.putExtra("DISCONNECTION_CODE", 0);
                finish();
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key ends the activity the same way as up navigation, and the key event still
        // goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent backIntent = new Intent();
            setResult(RESULT_OK, backIntent);
            backIntent.putExtra("DISCONNECTION_CODE", 0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Maps each loader id to its loader class. Any other id returns null.
        if (id==LOADER_ALL) {
            return new ConditionListAllCursorLoader(this);
        }
        else if (id==LOADER_GREATER_THAN) {
            return new ConditionListGreaterCursorLoader(this);
        }
        else if (id==LOADER_LESS_THAN) {
            return new ConditionListLessCursorLoader(this);
        }
        else if (id==LOADER_BETWEEN) {
            return new ConditionListBetweenCursorLoader(this);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        // A null cursor skips the recompute, but the loading flag is still cleared and the pages
        // are rebuilt below.
        if (c!=null) {
            Log.d(TAG, "conditions retrieved: " + c.getCount());
            // The cursor is positioned on the first row before the loop, because each row is read
            // and then the cursor is advanced at the end of each iteration.
            c.moveToFirst();

            // Columns are looked up by name: "timestamp", "tempC" and "humidity".
            int timestampIndex = c.getColumnIndex("timestamp");
            int tempCIndex = c.getColumnIndex("tempC");
            int humidityIndex = c.getColumnIndex("humidity");
            long timestamp;

            // values for Y-axes
            float tempC;
            int humidity;

            // The lists are cleared first so that the new result replaces the previous day rather
            // than adding to it.
            valuesTemp.clear();
            valuesHumidity.clear();
            xAxisTemp.clear();
            xAxisHumidity.clear();
            // maxY = 200 is a sentinel meaning "no temperature seen yet". No stored value reaches
            // it: values kept below are under 70.1 °C, which is about 158 °F.
            maxY = 200;
            minY = -41;
            maxYHumidity = 101;
            minYHumidity = 0;

            mAverageTemp = 0;
            mAverageHumidity = 0;
            int countTemp = 0;
            int countHumidity = 0;

            // The loop runs once per row, as counted by getCount, so an empty cursor leaves all
            // lists empty.
            for(int i=0; i<c.getCount(); i++) {
                timestamp = c.getLong(timestampIndex);
                tempC = c.getFloat(tempCIndex);
                humidity = c.getInt(humidityIndex);



                // Readings of 70.1 °C or more are skipped, so out-of-range temperatures never
                // reach the chart or the statistics.
                if (tempC<70.1) {
                    if (!mCurrentAlarmBox.mTempUnitsC) {
                        // Conversion happens before the value is stored, so the list, the bounds
                        // and the running sum all use display units.
                        tempC = (float) DeviceListActivity.convertCtoF(tempC);
                    }
                    valuesTemp.add(tempC);
                    xAxisTemp.add(timestamp);
                    // On the first kept reading, both bounds are set to that reading. Later
                    // readings widen one bound at a time.
                    if (maxY>199) { // first run (200)
                        maxY = tempC;
                        minY = tempC;
                    }
                    else {
                        if (tempC>maxY) {
                            maxY = tempC;
                        } else if (tempC<minY) {
                            minY = tempC;
                        }
                    }

                    mAverageTemp += tempC;
                    countTemp++;
                }
                // A humidity reading is kept only when it is 100 or less, and it is tracked
                // separately from temperature. A row can therefore add to one series but not the
                // other.
                if (humidity<101) {
                    valuesHumidity.add(humidity);
                    xAxisHumidity.add(timestamp);
                    // The starting value of 101 is the humidity sentinel, since no kept reading
                    // exceeds 100.
                    if (maxYHumidity>100) { // first run
                        maxYHumidity = humidity;
                        minYHumidity = humidity;
                    }
                    else {
                        if (humidity>maxYHumidity) {
                            maxYHumidity = humidity;
                        } else if (humidity<minYHumidity) {
                            minYHumidity = humidity;
                        }
                    }

                    mAverageHumidity += humidity;
                    countHumidity++;
                }

                // Moves the cursor to the next row for the next iteration.
                c.moveToNext(); // increment through cursor object
            }
            if (valuesTemp.size()!=0) {
                // mMaxTemp and mMinTemp keep the unpadded extremes in Celsius, before the axis
                // padding below is applied; instantiateItem converts them for display.
                mMaxTemp = mCurrentAlarmBox.mTempUnitsC ? maxY : (maxY - 32) * 5 / 9;
                mMinTemp = mCurrentAlarmBox.mTempUnitsC ? minY : (minY - 32) * 5 / 9;
                // add 1/4 of the total range above and below
                float rangePadding = (maxY-minY)/4;
                if (rangePadding<1) { // minimum padding of 1
                    rangePadding = 1;
                }
                // Example: readings of 20, 22 and 26 give a range of 6, a padding of 1.5, and axis
                // bounds of 18.5 to 27.5. A flat day at 21 gets the minimum padding of 1, giving
                // 20 to 22.
                minY -= rangePadding;
                maxY += rangePadding;
                // countTemp is at least 1 here, because it rises each time a value is added to
                // valuesTemp.
                mAverageTemp /= countTemp;
            }
            if (valuesHumidity.size()!=0) {
                // The humidity extremes are saved before padding, so the labels show the real day
                // values.
                mMaxHumidity = (int) maxYHumidity;
                mMinHumidity = (int) minYHumidity;
                // add 1/4 of the total range above and below
                float rangePadding = (maxYHumidity - minYHumidity) / 4;
                if (rangePadding < 1) { // minimum padding of 1
                    rangePadding = 1;
                }
                // Example: readings of 40, 55 and 60 give a padding of 5, so the bounds are 35 to
                // 65, rounded to whole numbers.
                minYHumidity = Math.round(minYHumidity - rangePadding);
                maxYHumidity = Math.round(maxYHumidity + rangePadding);
                // The bounds are clamped to the 0 to 100 scale. For example, readings of 98 and 99
                // pad to 97 and 100.
                if (minYHumidity<0) {
                    minYHumidity = 0;
                }
                if (maxYHumidity>100) {
                    maxYHumidity = 100;
                }
                // Integer division truncates the average. For example, readings of 41 and 44 sum
                // to 85 and give 42.
                mAverageHumidity /= countHumidity;
            }
        }


        // Clearing the flag lets rebuilt pages show the "no data" labels when a past day returned
        // no rows.
        mLoading = false;

        // Rebuilds every page, since getItemPosition returns POSITION_NONE, so the new values and
        // bounds are shown.
        mAdapter.notifyDataSetChanged();

        if (c != null) {
            // The cursor is closed only after every row has been copied into the lists, which keep
            // no link to the cursor.
            c.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Sets the window from local midnight today, stepped back by mOffset whole days of 86,400,000
     * ms each. It must run before any loader start, because the loaders read the result.
     */
    private void updateTimestamps() {
        Calendar cal1 = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(new Date());

        cal1.clear();
        // Setting only year, month and day after clear() leaves the time at 00:00:00.000 local
        // time.
        cal1.set(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DAY_OF_MONTH)); // mOffset = 0 for current day
        long lowerTimestamp = cal1.getTime().getTime();
        // The long literal makes the product a long. For example, mOffset 3 subtracts 259,200,000
        // ms.
        lowerTimestamp -= mOffset * 1000L * 24 * 60 * 60;
        timestamp1 = lowerTimestamp;
        // 86,400,000 ms is one day, and this product fits in an int.
        timestamp2 = timestamp1 + 24*60*60*1000; // add 24 hours
        Log.d(TAG, "timestamp1: " + timestamp1 + " timestamp2: " + timestamp2);

        // Asks the framework to rebuild the options menu after the window changes.
        invalidateOptionsMenu();
    }

    /**
     * Called after a swipe settles on a side page, once mOffset has been changed.
     */
    private void updateTimestampsAndReload() {
        updateTimestamps();
        // The restart must follow updateTimestamps, because the new query reads timestamp1 and
        // timestamp2.
        getLoaderManager().restartLoader(LOADER_BETWEEN, null, this);
        // Emptying the lists and setting mLoading keeps the rebuilt page from showing the old
        // day's data or a premature "no data" label.
        valuesTemp.clear();
        valuesHumidity.clear();
        mLoading = true;
        mAdapter.notifyDataSetChanged();
        // The pager jumps back to the middle page without animation, so the page for the new day
        // sits at position 1.
        mViewPager.setCurrentItem(1, false);
    }

}
