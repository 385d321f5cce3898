/*
 * Edits and runs the countdown timer of one AlarmBox, chosen by the DEVICE_ADDRESS intent extra,
 * inside a tab of TabAlarmBoxActivity. Three number pickers set the duration in seconds. Toggle
 * buttons, whose tags encode a group and a value, set the chime, volume and vibration. The
 * start/stop and reset buttons change the TimerObject's running and finished flags, save every box
 * through AlarmBoxManager and ask the parent activity to send the matching request. While the
 * timer runs, a Handler reposts a runnable every 500 ms to refresh the remaining time. A receiver
 * registered in onResume and unregistered in onPause redraws the display when a timer position
 * broadcast arrives.
 */
package com.selvarel.android.marathonclocksystem.tabAlarmBox;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.selvarel.android.marathonclocksystem.R;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.alarmBox.TimerObject;
import com.selvarel.android.marathonclocksystem.utilities.SelvarelActivity;

import java.util.ArrayList;

/**
 * Every listener below reads or writes mCurrentTimer, so onCreate must assign it before any view
 * can fire.
 */
public class TabTimerActivity extends SelvarelActivity {
	private final static String TAG = TabTimerActivity.class.getSimpleName();

    // initialize data
    private AlarmBox mCurrentAlarmBox;
    /**
     * Taken from mCurrentAlarmBox, so changes made here are saved along with that box by
     * saveAlarmBoxes.
     */
    private TimerObject mCurrentTimer;

    //Android UI Vars
    private NumberPicker mPickerHour, mPickerMin, mPickerSec;
    /**
     * mStopSound is only enabled while a chime demo may be playing, and its text is swapped
     * between the stop-demo and sound strings.
     */
    private Button mStopSound, mStartButton, mResetButton;
    private RelativeLayout mSoundView, mVibrateView;    //use this layout to hide speaker and/or vibrator icon
    
    //Volume buttons
    private ToggleButton mVolOff;
    private ToggleButton mVolLow;
    private ToggleButton mVolMed;
    private ToggleButton mVolHigh;

    //Vibration buttons
    private ToggleButton mVibrateOff;
    private ToggleButton mVibrateLow;
    private ToggleButton mVibrateMed;
    private ToggleButton mVibrateHigh;

    //Chime ID ToggleButtons
    private ToggleButton mChime1;
    private ToggleButton mChime2;
    private ToggleButton mChime3;
    private ToggleButton mChime4;
    private ToggleButton mChime5;
    private ToggleButton mChimeR;

    //TabActivity info
    private TabAlarmBoxActivity mTabActivity;

    //Handler for timing tasks
    private Handler handler;
    /**
     * Posted 30 s after a chime or volume change; it only resets the stop-demo button and does not
     * end playback itself.
     */
    private Runnable stopDemoRunnable;
    /**
     * Self-reposting tick that pulls the remaining time from the timer and redraws; at most one
     * chain should be pending at a time.
     */
    private Runnable rUpdateTimerPosition;
    
	//helper arraylist
    private ArrayList<ToggleButton> arrayButtons;
    
    /**
     * Shared by all fourteen toggle buttons, so one handler decodes the group from each button's
     * tag instead of from its identity.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = 
    		new CompoundButton.OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 // button tag: tens digit = setting type, units digit = value
            	int newValue = Integer.parseInt(buttonView.getTag().toString());
            	 
             	// Example: tag 13 gives 13/10 = 1, the chime group, and 13 % 10 = 3, so chimeId
             	// becomes 3 and the fourth chime button is checked.
             	if(newValue/10 == 1){
             		mCurrentTimer.chimeId = newValue % 10;
         			mTabActivity.playChimeVibrationDemo(mCurrentTimer.chimeId,mCurrentTimer.chimeVolume, 0, 0);
             	} else if(newValue/10 == 2){
         			//don't allow to set vol=0 if vibration=0
         			if(mCurrentAlarmBox.hasVibration() && newValue%10 == 0 && mCurrentTimer.vibrationStrength == 0){
         				// The rule that sound and vibration cannot both be off applies only to
         				// boxes with vibration; on other boxes the volume-off button is hidden
         				// instead.
         				new AlertDialog.Builder(TabTimerActivity.this)
           			    .setMessage(R.string.cannot_disable_both_sound_and_vibration)
          			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
           	             public void onClick(DialogInterface dialog, int which) {
           	            	 //do nothing
           	             }
          			    })
           			    .setIcon(android.R.drawable.ic_dialog_alert).show();
         				// Called before returning so the button just pressed is unchecked again
         				// and the stored volume stays as it was.
         				updateSettingButtons();
         				return;
         			}
         			
         			// Volume group: tag 21, for example, stores chimeVolume 1 and replays the
         			// current chime at that level.
         			mCurrentTimer.chimeVolume = newValue % 10;
	         		mTabActivity.playChimeVibrationDemo(mCurrentTimer.chimeId,mCurrentTimer.chimeVolume,0,0);
         		} else if(newValue/10 == 3){
         			//don't allow to set vibration=0 if vol=0
         			if(mCurrentAlarmBox.hasVibration() && newValue%10 == 0 && mCurrentTimer.chimeVolume == 0){
         				new AlertDialog.Builder(TabTimerActivity.this)
           			    .setMessage(R.string.cannot_disable_both_sound_and_vibration)
          			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
           	             public void onClick(DialogInterface dialog, int which) {
           	            	 //do nothing
           	             }
          			    })
           			    .setIcon(android.R.drawable.ic_dialog_alert).show();
         				updateSettingButtons();
         				return;
         			}
         			
         			// Vibration group, for example tag 32 gives strength 2; the demo passes zero
         			// chime and volume so only the vibration is played.
         			mCurrentTimer.vibrationStrength = newValue%10;
         			if(mCurrentTimer.vibrationStrength > 0)
         				mTabActivity.playChimeVibrationDemo(0,0,mCurrentTimer.vibrationId,mCurrentTimer.vibrationStrength);
         		}
             	
             	// Tags below 30 are the chime and volume groups, so only a sound change with
             	// nonzero volume arms the stop-demo button; vibration changes never do.
             	if(newValue < 30 && mCurrentTimer.chimeVolume > 0){
         			mStopSound.setText(R.string.stop_demo);
         			mStopSound.setEnabled(true);
         			// Removing first restarts the 30 s window, so a burst of taps leaves one
         			// pending reset timed from the last tap.
         			handler.removeCallbacks(stopDemoRunnable);
                    handler.postDelayed(stopDemoRunnable, 30000);		//stop after 30 seconds of playing
             	}
             	
             	// Every accepted change is saved at once, including the no-op case where an
             	// already checked button is tapped and unchecked.
             	AlarmBoxManager.get(TabTimerActivity.this).saveAlarmBoxes();
                // Rechecks exactly one button per group from the stored values; this also undoes
                // the uncheck that a second tap on a toggle button causes.
                updateSettingButtons();
             }
    };
	
    /**
     * One button serves as both start and stop; the current flags decide which action a tap
     * performs.
     */
    private View.OnClickListener mTimerStartButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //stop sound demo if currently playing
            handler.removeCallbacks(stopDemoRunnable);

            // Stop path. A finished timer gets its full duration back so the next start counts
            // down from the top, while a running timer keeps its remaining time and can be
            // resumed.
            if(mCurrentTimer.timerRunning || mCurrentTimer.timerFinished) { //stop timer
                handler.removeCallbacks(rUpdateTimerPosition);
                if(mCurrentTimer.timerFinished)
                    mCurrentTimer.timerDurationRemaining = mCurrentTimer.timerDuration;
                mCurrentTimer.timerRunning = false;
                mCurrentTimer.timerFinished = false;
                AlarmBoxManager.get(TabTimerActivity.this).saveAlarmBoxes();
                // The flags are saved before the parent is asked to stop, so the stored state
                // already matches the request.
                mTabActivity.requestTimerStop();
                
                updateTimerUI();
            } else {                                            //start timer
                // Marked running before the UI update so that updateTimerUI draws the running
                // state and rUpdateTimerPosition keeps reposting.
                mCurrentTimer.timerRunning = true;
                mCurrentTimer.timerFinished = false;
                   
                if(mCurrentTimer.timerRunning != mCurrentTimer.timerFinished) {
                    mCurrentTimer.resumeTimer();
                    AlarmBoxManager.get(TabTimerActivity.this).saveAlarmBoxes();
                    mTabActivity.requestTimerResume();
                } else {
                    mCurrentTimer.restartTimer();
                    AlarmBoxManager.get(TabTimerActivity.this).saveAlarmBoxes();
                    mTabActivity.requestTimerRestart();
                }

                updateTimerUI();
                // Running the tick once now refreshes the display at once and starts the 500 ms
                // chain.
                rUpdateTimerPosition.run();
            }
            //cancel any timer notifications
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Timer notifications are tagged with the box address plus "-timer" and id 0, so this
            // clears only this box's timer notification.
            mNotificationManager.cancel(mCurrentAlarmBox.getAddress() + "-timer" , 0);
        }
    };

    /**
     * Reset always rewinds to the full duration; whether the timer then keeps counting depends on
     * the running flag.
     */
    private View.OnClickListener mTimerResetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.removeCallbacks(stopDemoRunnable);

            mCurrentTimer.timerDurationRemaining = mCurrentTimer.timerDuration;
            mCurrentTimer.timerFinished = false; //need to reset this here as timer might have finished
            // A running timer is restarted from its full duration and keeps running, while a
            // stopped one is only rewound and stays stopped.
            mCurrentTimer.restartTimer();
            AlarmBoxManager.get(TabTimerActivity.this).saveAlarmBoxes();
            if(mCurrentTimer.timerRunning) {    //restart timer
                mTabActivity.requestTimerRestart();
            } else {                            //reset timer
                mTabActivity.requestTimerReset();
            }

            updateTimerUI();
            
            //cancel any timer notification
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(mCurrentAlarmBox.getAddress() + "-timer" , 0);
        }
    };

    /**
     * Any of the three pickers rebuilds the whole duration from all three values, so their order
     * of change does not matter.
     */
    private NumberPicker.OnValueChangeListener mPickerListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            // Example: 1 h, 2 min, 3 s gives 3600 + 120 + 3 = 3723 seconds.
            long timerDuration = mPickerHour.getValue() * 3600 + mPickerMin.getValue() * 60 + mPickerSec.getValue();
            mCurrentTimer.timerDuration = timerDuration;
            // Remaining is set equal to the duration, so updateTimerUI treats the timer as fresh
            // and hides the reset button.
            mCurrentTimer.timerDurationRemaining = timerDuration;
            updateTimerUI();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_timer);

        //get device address and alarmbox
        Intent intent = getIntent();
        AlarmBoxManager tempManager = AlarmBoxManager.get(this);
        // getAlarmBox is given whatever address the launching intent carried; a missing extra
        // passes null to it.
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra("DEVICE_ADDRESS"));
        mCurrentTimer = mCurrentAlarmBox.getTimer();

        //reset durations beyond what the pickers can show (9:59:59)
        if(mCurrentTimer.timerDuration > 35999) {
            // 35999 is 9*3600 + 59*60 + 59; a longer stored duration could not be shown by the
            // hour picker, whose maximum is 9.
            mCurrentTimer.timerDuration = 0;
        }

        //Initialize UI elements
        mSoundView = findViewById(R.id.activity_timer_soundLayout);                               //layout
        mVibrateView = findViewById(R.id.activity_timer_vibrationLayout);                         //layout

        mPickerHour = findViewById(R.id.activity_timer_hourPicker);
        mPickerHour.setMaxValue(9);
        mPickerHour.setMinValue(0);
        // Blocking descendant focus stops the picker's text field from taking focus, so values
        // change only by scrolling.
        mPickerHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Example: 3723 s sets the hour picker to 3723/3600 = 1, minutes to 3723/60 % 60 = 62 % 60
        // = 2 and seconds to 3723 % 60 = 3.
        mPickerHour.setValue((int) (mCurrentTimer.timerDuration / 3600));
        mPickerHour.setOnValueChangedListener(mPickerListener);

        mPickerMin = findViewById(R.id.activity_timer_minPicker);
        mPickerMin.setMaxValue(59);
        mPickerMin.setMinValue(0);
        mPickerMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mPickerMin.setValue((int) (mCurrentTimer.timerDuration / 60 % 60));
        mPickerMin.setOnValueChangedListener(mPickerListener);

        mPickerSec = findViewById(R.id.activity_timer_secPicker);
        mPickerSec.setMaxValue(59);
        mPickerSec.setMinValue(0);
        mPickerSec.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mPickerSec.setValue((int) (mCurrentTimer.timerDuration % 60));
        mPickerSec.setOnValueChangedListener(mPickerListener);
        
        //set up array for initializing
        arrayButtons = new ArrayList<ToggleButton>();
        
        // The list lets updateSettingButtons clear and re-attach listeners on all fourteen buttons
        // in one loop; the order of adding is not used elsewhere.
        mChime1 = findViewById(R.id.activity_timer_chime_1);
        arrayButtons.add(mChime1);
        mChime2 = findViewById(R.id.activity_timer_chime_2);
        arrayButtons.add(mChime2);
        mChime3 = findViewById(R.id.activity_timer_chime_3);
        arrayButtons.add(mChime3);
        mChime4 = findViewById(R.id.activity_timer_chime_4);
        arrayButtons.add(mChime4);
        mChime5 = findViewById(R.id.activity_timer_chime_5);
        arrayButtons.add(mChime5);
        mChimeR = findViewById(R.id.activity_timer_chime_6);
        arrayButtons.add(mChimeR);
        
        mVolOff = findViewById(R.id.activity_timer_vol_off);
        arrayButtons.add(mVolOff);
        mVolLow = findViewById(R.id.activity_timer_vol_low);
        arrayButtons.add(mVolLow);
        mVolMed = findViewById(R.id.activity_timer_vol_med);
        arrayButtons.add(mVolMed);
        mVolHigh = findViewById(R.id.activity_timer_vol_high);
        arrayButtons.add(mVolHigh);
        
        mVibrateOff = findViewById(R.id.activity_timer_vibration_off);
        arrayButtons.add(mVibrateOff);
        mVibrateLow = findViewById(R.id.activity_timer_vibration_low);
        arrayButtons.add(mVibrateLow);
        mVibrateMed = findViewById(R.id.activity_timer_vibration_med);
        arrayButtons.add(mVibrateMed);
        mVibrateHigh = findViewById(R.id.activity_timer_vibration_high);
        arrayButtons.add(mVibrateHigh);

        mStopSound = findViewById(R.id.activity_timer_soundDemoStopButton);
        mStopSound.setEnabled(false);
        mStopSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(stopDemoRunnable);
                resetStopDemoButton();
                // Calling playChimeVibrationDemo with all zeros is the same call onPause makes
                // when the tab leaves the screen.
                mTabActivity.playChimeVibrationDemo(0, 0, 0, 0);
            }
        });

        mStartButton = findViewById(R.id.activity_tab_timer_startButton);
        mStartButton.setOnClickListener(mTimerStartButtonListener);

        mResetButton = findViewById(R.id.activity_tab_timer_resetButton);
        mResetButton.setOnClickListener(mTimerResetListener);

        //define stop demo handler and runnable
        handler = new Handler();
        // Only restores the button; any demo still playing after 30 s is not told to stop here.
        stopDemoRunnable = new Runnable() {
            @Override
            public void run() {
                resetStopDemoButton();
            }
        };

        //defines repeating handler for updating the timer position
        rUpdateTimerPosition = new Runnable() {
            @Override
            public void run() {
                // The timer computes the new remaining value itself; this tick then saves it and
                // redraws.
                mCurrentTimer.updateTimerDurationRemaining();
                AlarmBoxManager.get(TabTimerActivity.this).saveAlarmBoxes();
                updateTimerUI();
                // Reposts itself every 500 ms while the timer runs. The chain ends when the timer
                // stops running, or when onPause or a stop removes it.
                if(mCurrentTimer.timerRunning)
                    handler.postDelayed(rUpdateTimerPosition,500);
            }
        };
        
        // Boxes without vibration lose the vibration controls and the volume-off option, and a
        // stored volume of 0 is raised to 1 so the timer still makes a sound.
        if(!mCurrentAlarmBox.hasVibration()){
			mVibrateView.setVisibility(View.GONE);
			mVolOff.setVisibility(View.GONE);
			if(mCurrentTimer.chimeVolume == 0)
				mCurrentTimer.chimeVolume = 1;
		}
        // Runs before mTabActivity is set; this is fine because the change listeners are detached
        // while the buttons are checked.
        updateSettingButtons();
        // The parent is the hosting tab activity; every later demo or timer request goes through
        // it.
        mTabActivity = (TabAlarmBoxActivity) getParent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // All-zero arguments are used here so no demo keeps going once the tab is paused.
        mTabActivity.playChimeVibrationDemo(0, 0, 0, 0);
        handler.removeCallbacks(stopDemoRunnable);
        // Removing the tick here ends the refresh chain while the tab is hidden; onResume starts
        // it again.
        handler.removeCallbacks(rUpdateTimerPosition);
        AlarmBoxManager.get(this).saveAlarmBoxes();
        // Must pair with the registerReceiver in onResume; unregistering without a prior register
        // throws IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The display is redrawn first so a timer that finished or was stopped elsewhere shows its
        // current state.
        updateTimerUI();
        if(mCurrentTimer.timerRunning){
            // Removing before running keeps a second refresh chain from starting if one is still
            // pending.
            handler.removeCallbacks(rUpdateTimerPosition);
            rUpdateTimerPosition.run();
        }
    	registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    private void resetStopDemoButton(){
        mStopSound.setEnabled(false);
        mStopSound.setText(R.string.sound);
    }

    /**
     * Listeners come off first so that setChecked calls made in code do not run the decode, demo
     * and save logic in mOnCheckedChangeListener.
     */
    private void removeOnCheckedListeners() {
    	for(ToggleButton tempButton : arrayButtons)
    		tempButton.setOnCheckedChangeListener(null);
	}

	private void addOnCheckedListeners() {
        //set new toggle buttons onCheckedChanged listener
    	for(ToggleButton tempButton : arrayButtons)
    		tempButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}
    
    /**
     * Rebuilds the checked state of all three groups from the stored values; an out-of-range value
     * leaves every button in its group unchecked.
     */
    private void updateSettingButtons(){

        // Without this, the uncheck loop below would fire the listener for each button and
        // re-enter this method.
        removeOnCheckedListeners();

        //set all buttons to unchecked
        for(ToggleButton tempButton : arrayButtons)
        	tempButton.setChecked(false);
        
        //set appropriate buttons to checked
        switch(mCurrentTimer.chimeId){
            // chimeId 0 to 4 map to the first five chime buttons and 5 to the last one, whose
            // layout id is chime_6.
            case 0:
                mChime1.setChecked(true);
                break;
            case 1:
                mChime2.setChecked(true);
                break;
            case 2:
                mChime3.setChecked(true);
                break;
            case 3:
                mChime4.setChecked(true);
                break;
            case 4:
                mChime5.setChecked(true);
                break;
            case 5:
                mChimeR.setChecked(true);
                break;
        }
        // Volume and vibration strength both run from 0 (off) to 3 (high).
        switch(mCurrentTimer.chimeVolume){
            case 0:
                mVolOff.setChecked(true);
                break;
            case 1:
                mVolLow.setChecked(true);
                break;
            case 2:
                mVolMed.setChecked(true);
                break;
            case 3:
                mVolHigh.setChecked(true);
                break;
        }
        switch(mCurrentTimer.vibrationStrength){
            case 0:
                mVibrateOff.setChecked(true);
                break;
            case 1:
                mVibrateLow.setChecked(true);
                break;
            case 2:
                mVibrateMed.setChecked(true);
                break;
            case 3:
                mVibrateHigh.setChecked(true);
                break;
        }
        
        // Re-attached only after every group is set, so only taps made by the user reach the
        // listener.
        addOnCheckedListeners();
    }

    /**
     * Picks one of three layouts: running, finished or idle. Running is checked first, so it wins
     * if both flags are set.
     */
    private void updateTimerUI(){
        // Running: pickers show the remaining time and are locked, and the sound and vibration
        // settings are hidden with INVISIBLE, so the layout keeps its space.
        if(mCurrentTimer.timerRunning){
            long tempHour = mCurrentTimer.timerDurationRemaining / 3600;
            long tempMin = (mCurrentTimer.timerDurationRemaining / 60) % 60;
            long tempSec = mCurrentTimer.timerDurationRemaining % 60;

            mPickerHour.setValue((int) tempHour);
            mPickerMin.setValue((int) tempMin);
            mPickerSec.setValue((int) tempSec);

            // Hidden while counting, so sound settings cannot be changed while the timer runs.
            mSoundView.setVisibility(View.INVISIBLE);
            if(mCurrentAlarmBox.hasVibration())
                mVibrateView.setVisibility(View.INVISIBLE);
            mStartButton.setVisibility(View.VISIBLE);
            mStartButton.setText(R.string.stop);
            mStartButton.setBackgroundColor(getResources().getColor(R.color.timerRed));
            mResetButton.setVisibility(View.VISIBLE);
            mPickerHour.setEnabled(false);
            mPickerMin.setEnabled(false);
            mPickerSec.setEnabled(false);
        } else if(mCurrentTimer.timerFinished){
            // Finished: the refresh chain stops and the pickers read 0:00:00, while the start
            // button still reads stop, ready to clear the finished state.
            handler.removeCallbacks(rUpdateTimerPosition);
            mPickerHour.setValue(0);
            mPickerMin.setValue(0);
            mPickerSec.setValue(0);

            mSoundView.setVisibility(View.INVISIBLE);
            if(mCurrentAlarmBox.hasVibration())
                mVibrateView.setVisibility(View.INVISIBLE);
            mStartButton.setVisibility(View.VISIBLE);
            mStartButton.setText(R.string.stop);
            mStartButton.setBackgroundColor(getResources().getColor(R.color.timerRed));
            mResetButton.setVisibility(View.VISIBLE);
            mPickerHour.setEnabled(false);
            mPickerMin.setEnabled(false);
            mPickerSec.setEnabled(false);
        } else {
            // Idle: no refresh is needed, so any pending tick is dropped.
            handler.removeCallbacks(rUpdateTimerPosition);
            long tempHour;
            long tempMin;
            long tempSec;
            // A remaining time that differs from the duration means a paused countdown, so that
            // value is shown and reset is offered; otherwise the full duration is shown with reset
            // hidden.
            if (mCurrentTimer.timerDuration != mCurrentTimer.timerDurationRemaining) {
                tempHour = mCurrentTimer.timerDurationRemaining / 3600;
                tempMin = (mCurrentTimer.timerDurationRemaining / 60) % 60;
                tempSec = mCurrentTimer.timerDurationRemaining % 60;
                mResetButton.setVisibility(View.VISIBLE);
            } else {
                tempHour = mCurrentTimer.timerDuration / 3600;
                tempMin = (mCurrentTimer.timerDuration / 60) % 60;
                tempSec = mCurrentTimer.timerDuration % 60;
                mResetButton.setVisibility(View.INVISIBLE);
            }
            mPickerHour.setValue((int) tempHour);
            mPickerMin.setValue((int) tempMin);
            mPickerSec.setValue((int) tempSec);
            mSoundView.setVisibility(View.VISIBLE);
            if(mCurrentAlarmBox.hasVibration())
                mVibrateView.setVisibility(View.VISIBLE);
            // Start is hidden when there is nothing to count, that is when either the duration or
            // the remaining time is zero.
            if(mCurrentTimer.timerDuration == 0 || mCurrentTimer.timerDurationRemaining == 0)
                mStartButton.setVisibility(View.INVISIBLE);
            else
                mStartButton.setVisibility(View.VISIBLE);
            mStartButton.setText(R.string.start);
            mStartButton.setBackgroundColor(getResources().getColor(R.color.timerGreen));
            mPickerHour.setEnabled(true);
            mPickerMin.setEnabled(true);
            mPickerSec.setEnabled(true);
        }
    }

    /**
     * Only the timer position action redraws the display; the display redraws from the stored
     * timer and ignores any extras in the intent.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if("com.selvarel.android.marathonclocksystem.ACTION_TIMER_POSITION".equals(action)){
                updateTimerUI();
            }
        }
    };

    /**
     * Static and built anew on each onResume; it holds only the single timer position action.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_TIMER_POSITION");
        return intentFilter;
    }
}
