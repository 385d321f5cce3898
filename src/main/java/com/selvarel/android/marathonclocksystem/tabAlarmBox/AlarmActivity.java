/*
 * Lets the user edit one alarm of a box in place. onCreate finds the box by the DEVICE_ADDRESS
 * extra and the alarm by its ALARM_NUM index, then copies the alarm's name, hour, minute and seven
 * day flags into the views. Save writes the views back into that same AlarmObject, and delete
 * removes it from the box's list; both then persist through AlarmBoxManager and finish with
 * RESULT_OK. Back removes and persists a new alarm, then finishes with RESULT_CANCELED.
 */
package com.selvarel.android.marathonclocksystem.tabAlarmBox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.selvarel.android.marathonclocksystem.R;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmObject;
import com.selvarel.android.marathonclocksystem.utilities.SelvarelActivity;

import java.util.Calendar;

/**
 * Edits the name, time and days of one alarm of a box. ALARM_DELETE_ENABLED is 0 for an LCD box
 * (no delete), 1 when delete is offered and 2 for a new alarm that back removes again.
 */
public class AlarmActivity extends SelvarelActivity {

    private static final String TAG = AlarmActivity.class.getSimpleName();

    /**
     * Sunday first, the order of AlarmObject.alarmDays.
     */
    private static final int[] DAY_BUTTON_IDS = {R.id.activity_alarm_day0, R.id.activity_alarm_day1,
            R.id.activity_alarm_day2, R.id.activity_alarm_day3, R.id.activity_alarm_day4,
            R.id.activity_alarm_day5, R.id.activity_alarm_day6};

    private AlarmBox mCurrentAlarmBox;
    private AlarmObject mAlarm;
    private int mDeleteEnabled;

    // UI
    private EditText mNameEditText;
    private TimePicker mTimePicker;
    /**
     * Filled in onCreate in DAY_BUTTON_IDS order, so button i reads and writes alarmDays[i].
     */
    private final ToggleButton[] mDayButtons = new ToggleButton[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        Intent intent = getIntent();
        mCurrentAlarmBox = AlarmBoxManager.get(this).getAlarmBox(intent.getStringExtra("DEVICE_ADDRESS"));
        // ALARM_NUM defaults to 0, so a missing extra edits the box's first alarm.
        mAlarm = mCurrentAlarmBox.getAlarms().get(intent.getIntExtra("ALARM_NUM", 0));
        // A missing extra gives 0, which hides delete and makes back keep the alarm.
        mDeleteEnabled = intent.getIntExtra("ALARM_DELETE_ENABLED", 0);

        mNameEditText = findViewById(R.id.activity_alarm_nameEditText);
        mNameEditText.setText(mAlarm.name);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mAlarm.alarmTime);
        mTimePicker = findViewById(R.id.activity_alarm_timePicker);
        // Only the display follows the box's 24-hour setting; getCurrentHour still returns 0 to
        // 23, so save needs no AM/PM handling.
        mTimePicker.setIs24HourView(mCurrentAlarmBox.mTimeFormat24);
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        for (int i = 0; i < 7; i++) {
            mDayButtons[i] = findViewById(DAY_BUTTON_IDS[i]);
            mDayButtons[i].setChecked(mAlarm.alarmDays[i]);
        }

        Button saveButton = findViewById(R.id.activity_alarm_saveButton);
        saveButton.setOnClickListener(mSaveOnClickListener);

        Button deleteButton = findViewById(R.id.activity_alarm_deleteButton);
        // Modes 0 and 2 both hide the button, so a new alarm can be dropped only through back.
        if (mDeleteEnabled == 1) {
            deleteButton.setOnClickListener(mDeleteOnClickListener);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener mSaveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A blank name keeps the previous one.
            String name = mNameEditText.getText().toString().trim();
            if (!name.equals("")) {
                mAlarm.name = name;
            }

            // Commits a value still being typed into the picker.
            mTimePicker.clearFocus();
            // Starts from now and overwrites only hour, minute, second and millisecond, so the
            // stored Date carries today's date; with seconds zeroed, 07:30 saved twice on one day
            // gives equal times.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            mAlarm.alarmTime = calendar.getTime();

            for (int i = 0; i < 7; i++) {
                mAlarm.alarmDays[i] = mDayButtons[i].isChecked();
            }

            saveAndFinish();
        }
    };

    private View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Removes the very instance loaded in onCreate, not an index; saveAndFinish then
            // persists the shorter list.
            mCurrentAlarmBox.getAlarms().remove(mAlarm);
            saveAndFinish();
        }
    };

    /**
     * Saves the boxes and returns RESULT_OK with DISCONNECTION_CODE 0, on which TabAlarmActivity
     * syncs the alarms.
     */
    private void saveAndFinish() {
        Log.d(TAG, "saveAndFinish");
        AlarmBoxManager.get(this).saveAlarmBoxes();

        Intent intent = new Intent();
        intent.putExtra("DISCONNECTION_CODE", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A new alarm left with back is dropped again.
        if (mDeleteEnabled == 2) {
            // The new alarm is already in the box's list, so back must both remove it and persist
            // the removal, or the next load would bring it back.
            mCurrentAlarmBox.getAlarms().remove(mAlarm);
            AlarmBoxManager.get(this).saveAlarmBoxes();
        }
        // No result intent is set, so the caller gets no DISCONNECTION_CODE, even in mode 2 where
        // the list changed.
        setResult(RESULT_CANCELED);
        finish();
    }
}
