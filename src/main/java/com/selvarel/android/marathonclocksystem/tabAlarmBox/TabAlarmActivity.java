/*
 * Shows the alarms of one alarm box, found through AlarmBoxManager by the "DEVICE_ADDRESS" intent
 * extra, as a list whose rows show each alarm's name, days, time and an on/off switch. Tapping an
 * alarm row opens AlarmActivity for that alarm's index. On a box without an LCD that holds fewer
 * than MAX_ALARMS alarms, an extra last row first adds a new alarm and then opens it. The click
 * listener, the adapter and the switch listener all read the same mCurrentAlarmBox list, so a row
 * position is the alarm index, and edits or toggles lead to a sync request on the parent
 * TabAlarmBoxActivity.
 */
package com.selvarel.android.marathonclocksystem.tabAlarmBox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.selvarel.android.marathonclocksystem.R;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmObject;
import com.selvarel.android.marathonclocksystem.utilities.SelvarelActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TabAlarmActivity extends SelvarelActivity {

    private static final String TAG = TabAlarmActivity.class.getSimpleName();

    /**
     * Alarm cap that applies only to boxes without an LCD: at 7 alarms the add row disappears, and
     * LCD boxes never show it.
     */
    private final int MAX_ALARMS = 7;

    public static final int REQUEST_CODE_ALARM = 1;

    /**
     * Set once in onCreate and then used without a null check by every listener and adapter
     * method, so the intent's address must match a box that AlarmBoxManager knows.
     */
    private AlarmBox mCurrentAlarmBox;
    private TabAlarmBoxActivity mTabActivity;

    // UI
    private ListView listView;
    private AlarmAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_alarm);

        Intent intent = getIntent();
        AlarmBoxManager tempManager = AlarmBoxManager.get(this);
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra("DEVICE_ADDRESS"));

        this.listView = findViewById(R.id.activity_tab_alarm_listView);

        mAdapter = new AlarmAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mListViewOnItemClickListener);

        // This cast only works when the activity runs as a child of TabAlarmBoxActivity; the
        // reference is what sync requests go through.
        mTabActivity = (TabAlarmBoxActivity) getParent();

    }

    private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // The add row exists under exactly the condition getCount and getItemViewType use, and
            // it is the row just past the last alarm: with no LCD and 3 alarms, rows 0 to 2 are
            // alarms and row 3 adds one.
            boolean displayNewAlarm = false;
            int count = mCurrentAlarmBox.getAlarms().size();

            if ((!mCurrentAlarmBox.hasLCD()) && (count < MAX_ALARMS)) {
                if (position == count) {
                    displayNewAlarm = true;
                }
            }

            if (displayNewAlarm) {
                // User has tapped to create a new alarm
                createNewAlarm();

            } else {

                Intent intentTransition = new Intent(TabAlarmActivity.this, AlarmActivity.class);

                intentTransition.putExtra("DEVICE_ADDRESS", mCurrentAlarmBox.getAddress());
                intentTransition.putExtra("ALARM_NUM", position);

                // AlarmActivity gets a delete mode: 0 for LCD boxes, 1 for other existing alarms,
                // and 2 from createNewAlarm for a new alarm.
                if (mCurrentAlarmBox.hasLCD()) {
                    intentTransition.putExtra("ALARM_DELETE_ENABLED", 0);
                } else {
                    intentTransition.putExtra("ALARM_DELETE_ENABLED", 1);
                }

                startActivityForResult(intentTransition, REQUEST_CODE_ALARM);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row on return, because AlarmActivity may have changed the shared alarm
        // list.
        mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode);

        // A missing result intent counts as disconnection code 0.
        int code = (data != null) ? data.getIntExtra("DISCONNECTION_CODE", 0) : 0;

        if (requestCode == REQUEST_CODE_ALARM) {

            // A cancelled result or any nonzero disconnection code skips the sync.
            if ((resultCode == Activity.RESULT_OK) && (code == 0)) {
                // alarm activity requesting a sync
                mTabActivity.requestAlarmSync();
            }

        }

    }

    private void createNewAlarm() {
        Log.d(TAG,"createNewAlarm");
        AlarmObject newAlarm = new AlarmObject(getString(R.string.alarm_name));

        // The alarm is added before launching so that AlarmActivity finds it at the last index:
        // with 3 alarms, the new one is index 3.
        mCurrentAlarmBox.addAlarm(newAlarm);

        Intent intentTransition = new Intent(TabAlarmActivity.this, AlarmActivity.class);
        intentTransition.putExtra("DEVICE_ADDRESS", mCurrentAlarmBox.getAddress());
        // use alarm num as the index alarm just created
        intentTransition.putExtra("ALARM_NUM", mCurrentAlarmBox.getAlarms().size() - 1);
        intentTransition.putExtra("ALARM_DELETE_ENABLED", 2);   // marks a newly created alarm

        startActivityForResult(intentTransition, REQUEST_CODE_ALARM);
    }

    /**
     * Index 0 is Sunday and 6 is Saturday, so the array needs at least 7 entries. Any mix that
     * matches no named case returns the abbreviations in week order with a trailing space, for
     * example Sunday and Monday give the Sunday and Monday abbreviations joined by spaces.
     */
    public String alarmDaysToString(boolean[] alarmDays) {
        String returnString = "";

        // cases
        // no days selected: One time only
        // all 7 days selected: Daily
        // Just Mon-Fri: Weekday
        // Just Saturday and Sunday: Weekend
        // otherwise: "name of days"
        int weekendCount = 0;
        int weekdayCount = 0;

        // first build the text string
        if (alarmDays[0]) {
            returnString += getString(R.string.sunday_abbrev) + " ";
            weekendCount += 1;
        }
        if (alarmDays[1]) {
            returnString += getString(R.string.monday_abbrev) + " ";
            weekdayCount += 1;
        }
        if (alarmDays[2]) {
            returnString += getString(R.string.tuesday_abbrev) + " ";
            weekdayCount += 1;
        }
        if (alarmDays[3]) {
            returnString += getString(R.string.wednesday_abbrev) + " ";
            weekdayCount += 1;
        }
        if (alarmDays[4]) {
            returnString += getString(R.string.thursday_abbrev) + " ";
            weekdayCount += 1;
        }
        if (alarmDays[5]) {
            returnString += getString(R.string.friday_abbrev) + " ";
            weekdayCount += 1;
        }
        if (alarmDays[6]) {
            returnString += getString(R.string.saturday_abbrev) + " ";
            weekendCount += 1;
        }

        // check all weekdays
        if (weekdayCount == 5) {
            // Five weekdays plus exactly one weekend day matches neither branch, falls through,
            // and keeps the listed abbreviations.
            if (weekendCount == 2) {
                // Daily alarm
                returnString = getString(R.string.daily);
                return returnString;
            } else if (weekendCount == 0) {
                // Weekday alarm
                returnString = getString(R.string.weekday);
                return returnString;
            }
        }

        // check weekend only
        if (weekendCount == 2 && weekdayCount == 0) {
            returnString = getString(R.string.weekend);
        } else if (weekdayCount + weekendCount == 0) {
            returnString = getString(R.string.once);
        }

        return returnString;
    }

    // ALARM LIST VIEW //
    private class AlarmAdapter extends BaseAdapter {

        /**
         * The two row types must stay below getViewTypeCount's value of 2, because ListView
         * recycles views per type.
         */
        public static final int TYPE_ALARM = 0;
        public static final int TYPE_ALARM_NEW = 1;

        private class ViewHolder {
            int row;
            TextView alarmName;
            TextView alarmDays;
            TextView alarmTime;
            Switch alarmSwitch;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // Must match the add-row condition in the click listener and getItemViewType, or
            // positions stop matching alarm indices.
            int count = mCurrentAlarmBox.getAlarms().size();
            // without an LCD and below the alarm limit, add a row for the + button
            if ((!mCurrentAlarmBox.hasLCD()) && (count < MAX_ALARMS)) {
                count += 1;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows read alarms from mCurrentAlarmBox by position instead of through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            int count = mCurrentAlarmBox.getAlarms().size();
            int viewType = TYPE_ALARM;
            if ((!mCurrentAlarmBox.hasLCD()) && (count < MAX_ALARMS)) {
                if (position == count) {
                    viewType = TYPE_ALARM_NEW;
                }
            }
            return viewType;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            int type = getItemViewType(position);
            // A new holder is made on each call and replaced by the tagged one when a row is
            // recycled; add rows never use it.
            ViewHolder viewHolder = new ViewHolder();

            if (view == null) {
                if (type == TYPE_ALARM) {
                    view = getLayoutInflater().inflate(R.layout.list_item_alarm, viewGroup, false);

                    viewHolder.alarmName = view.findViewById(R.id.alarm_list_item_alarmNameTextView);
                    viewHolder.alarmTime = view.findViewById(R.id.alarm_list_item_alarmTimeTextView);
                    viewHolder.alarmDays = view.findViewById(R.id.alarm_list_item_alarmDaysTextView);
                    viewHolder.alarmSwitch = view.findViewById(R.id.alarm_list_item_switch);

                    view.setTag(viewHolder);

                } else if (type == TYPE_ALARM_NEW) {
                    view = getLayoutInflater().inflate(R.layout.list_item_alarm_new, viewGroup, false);

                }
            } else {
                // ListView hands back only views of the same type, so a recycled alarm row always
                // carries the holder set at inflation.
                if (type == TYPE_ALARM)
                    viewHolder = (ViewHolder) view.getTag();
            }

            if (type == TYPE_ALARM) {
                AlarmObject currentAlarm = mCurrentAlarmBox.getAlarms().get(position);

                viewHolder.row = position;
                viewHolder.alarmName.setText(currentAlarm.name);

                // alarm days
                viewHolder.alarmDays.setText(alarmDaysToString(currentAlarm.alarmDays));

                String formatString;

                // alarm time
                if (mCurrentAlarmBox.mTimeFormat24) {
                    formatString = "H:mm";
                } else {
                    formatString = "h:mm a";
                }

                SimpleDateFormat sdf = new SimpleDateFormat(formatString, Locale.getDefault());

                viewHolder.alarmTime.setText(sdf.format(currentAlarm.alarmTime));

                // detach the listener so setting the recycled switch does not trigger a sync
                viewHolder.alarmSwitch.setOnCheckedChangeListener(null);
                viewHolder.alarmSwitch.setChecked(currentAlarm.alarmOn);
                viewHolder.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                // The position is stored as the switch tag so that mSwitchListener can map a
                // toggle back to its alarm index.
                viewHolder.alarmSwitch.setTag(position);
            }

            return view;
        }
    }

    private CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log.d(TAG,"switch in row " + compoundButton.getTag().toString());

            // The tag goes through a string and back to an int. The toggle changes the shared
            // alarm in place, and the following requestAlarmSync is what carries the change beyond
            // this list.
            AlarmObject currentAlarm = mCurrentAlarmBox.getAlarms().get(Integer.parseInt(compoundButton.getTag().toString()));
            currentAlarm.alarmOn = isChecked;

            mTabActivity.requestAlarmSync();
        }
    };
}
