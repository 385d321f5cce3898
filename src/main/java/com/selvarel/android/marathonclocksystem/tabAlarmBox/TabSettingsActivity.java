/*
 * Shows and edits the settings of one alarm box, chosen by the address passed in the launching
 * intent, as a grouped list. The rows fall into sections in a fixed order: snooze, alarm, display,
 * daylight saving, version and a trailing header. Section sizes depend on the box's snooze and DST
 * flags and on whether it has an LCD and a backlight. getItemViewType and getView recompute the
 * same section offsets, and getCount must agree with their total. Number settings open a
 * number-picker dialog, while switches and segmented toggles write straight to the box. Every
 * accepted change runs in the same order: refresh the list, save all boxes through the manager,
 * then ask the parent tab activity to sync the alarm settings.
 */
package com.selvarel.android.marathonclocksystem.tabAlarmBox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selvarel.android.marathonclocksystem.R;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.utilities.SelvarelActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class TabSettingsActivity extends SelvarelActivity
{
	private static final String TAG = TabSettingsActivity.class.getSimpleName();
	
	private ListView listView;
	/**
	 * Model that every dialog and listener edits in place. All row counts and labels are read from
	 * it, so it must be non-null before the list first asks the adapter for rows.
	 */
	private AlarmBox mCurrentAlarmBox;
	private AlarmBoxSettingsAdapter mAdapter;
	/**
	 * Formatters turn picker values into labels. They are built once in onCreate and handed to the
	 * picker in popupDialog.
	 */
	private NumberPicker.Formatter mMinuteFormatter;
	private NumberPicker.Formatter mSnoozeCountFormatter;
	private NumberPicker.Formatter mEveryMinuteFormatter;
	
	/**
	 * Which value the open picker dialog edits: 0 is alarm sound duration, 1 is maximum snoozes, 2
	 * is snooze duration and -1 is none. The positive button reads it to choose the field to
	 * write.
	 */
	private int mSnoozeEditing = -1;
	/**
	 * Picker of the most recently opened dialog. The positive button reads its value, and each
	 * popupDialog call replaces it.
	 */
	private NumberPicker mNumberPicker;
	
	/**
	 * Parent activity that receives requestAlarmSettingsSync after each saved change.
	 */
	private TabAlarmBoxActivity mTabActivity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_settings);
        
        final Intent intent = getIntent();
        
        // Look up the alarm box for the address passed in the intent
        AlarmBoxManager tempManager = AlarmBoxManager.get(this);
        // The key is the DEVICE_ADDRESS string extra. Every later method reads mCurrentAlarmBox
        // without a null check.
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra("DEVICE_ADDRESS"));
        
        listView = findViewById(R.id.activity_tab_settings_listView);
        mAdapter = new AlarmBoxSettingsAdapter();
        listView.setAdapter(mAdapter);
        // Clicks reach the listener only on rows where isEnabled returns true, which are the
        // snooze and alarm picker rows.
        listView.setOnItemClickListener(mOnItemClickListener);
        
        mMinuteFormatter = new NumberPicker.Formatter() {
        	  public String format(int value) {
        	    return value + " " + getString(R.string.min_label);
        	  }
        	};	
        
        // Snooze duration label: the every string, the value and the min_label string, matching
        // the detail text getView shows for the same row.
        mEveryMinuteFormatter = new NumberPicker.Formatter() {
      	  public String format(int value) {
      	    return getString(R.string.every) + " " + value + " " + getString(R.string.min_label);
      	  }
      	};	
      	
        // A value of 0 means no limit on snoozes and shows the unlimited string. Any other value
        // shows as a bare number, as the maximum snoozes row does.
        mSnoozeCountFormatter = new NumberPicker.Formatter() {
        	  public String format(int value) {
        		  if(value == 0)
        		  {
        			  return getString(R.string.unlimited);      			  
        		  }
        		  else
        		  {
        			  return "" + value;
        		  }
        	  }
        	};
        	
        // The cast requires this activity to be hosted as a child of a TabAlarmBoxActivity. The
        // dialog and both listeners call requestAlarmSettingsSync on this reference.
        mTabActivity = (TabAlarmBoxActivity)getParent();  
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();    
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Maps a clicked position to a picker dialog. When snooze is on, the two snooze picker
			// rows at positions 2 and 3 push the alarm section down by two.
			int snooze_pickers_offset = 0;
			if( mCurrentAlarmBox.mSnoozeEnabled ) { snooze_pickers_offset = 2; }
				
			// The alarm-section checks run before the fixed position 2 and 3 checks. That way,
			// with snooze off, position 2 is the alarm header and 3 the sound duration row, not
			// the snooze pickers. Example: with snooze off, position 3 equals 2+0+1 and opens
			// dialog 0. With snooze on, position 3 falls through to popupDialog(2), and position 5
			// opens dialog 0.
			if( position == 0 || position == 1 ){}
			//past the alarm section
			else if( position >= 2+2+snooze_pickers_offset) {}
			//header of the alarm section
			else if( position == 2+snooze_pickers_offset ) {}
			//alarm sound duration
			else if( position == 2+snooze_pickers_offset+1 ) { popupDialog(0); }
			//maximum snoozes
			else if( position == 2 ) { popupDialog(1); }
			//snooze duration
			else if( position == 3 ) { popupDialog(2); }
		}
	};
	
	private void popupDialog(int num)
	{
		// Recorded before the dialog shows, so the shared positive-button handler knows which
		// field the picker edits.
		mSnoozeEditing = num;
		// First we inflate the layout we want into a view object.
		View alertDialogView = getLayoutInflater().inflate(R.layout.alert_dialog_number_picker, null);
	
		mNumberPicker = alertDialogView.findViewById(R.id.alert_dialog_number_picker_picker);
		int title_id;
		
		if(num == 0)
		{
			title_id = R.string.alarm_sound_duration;
			// Alarm sound duration runs from 1 to 15 minutes and starts at the box's auto-snooze
			// timeout.
			mNumberPicker.setMaxValue(15);
			mNumberPicker.setMinValue(1);
			mNumberPicker.setFormatter(mMinuteFormatter);
			mNumberPicker.setValue(mCurrentAlarmBox.mAutoSnoozeTimeout);
		}
		else if(num == 1)
		{
			title_id = R.string.maximum_snoozes;	
			// Maximum snoozes runs from 0 to 9, and the formatter shows 0 as unlimited.
			mNumberPicker.setMaxValue(9);
			mNumberPicker.setMinValue(0);
			mNumberPicker.setFormatter(mSnoozeCountFormatter);
			mNumberPicker.setValue(mCurrentAlarmBox.mSnoozeMax);
		}
		else
		{
			// Any other code, in practice 2, edits the snooze duration, from 1 to 15 minutes.
			title_id = R.string.snooze_duration;	
			mNumberPicker.setMaxValue(15);
			mNumberPicker.setMinValue(1);
			mNumberPicker.setFormatter(mEveryMinuteFormatter);
			mNumberPicker.setValue(mCurrentAlarmBox.mSnoozeDuration);
		}
		
		// Blocking focus on the picker's children keeps its text field from taking focus, so
		// values change only through the wheel.
		mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		// The hidden method is looked up on the picker's runtime class. Every reflection failure
		// is caught and only printed, so the dialog still opens with the value set above.
		try 
		{
			// call the picker's hidden changeValueByOne(true) through reflection
			Method method = mNumberPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			method.setAccessible(true);
			method.invoke(mNumberPicker, true);
		} 
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		new AlertDialog.Builder(this)
		.setTitle(title_id)
		.setView(alertDialogView)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {
				// Writes the picker value to the field chosen by mSnoozeEditing. For example, code
				// 1 with the wheel on 0 stores mSnoozeMax = 0, which the row then shows as
				// unlimited.
				if(mSnoozeEditing == 0)
				{
					mCurrentAlarmBox.mAutoSnoozeTimeout = mNumberPicker.getValue();
				}
				else if(mSnoozeEditing == 1)
				{
					mCurrentAlarmBox.mSnoozeMax = mNumberPicker.getValue();	
				}
				else
				{
					mCurrentAlarmBox.mSnoozeDuration = mNumberPicker.getValue();	
				}
				// Rebinds the rows so the detail text shows the new value, persists every box,
				// then asks the parent tab activity to sync.
				mAdapter.notifyDataSetChanged();
				AlarmBoxManager.get(TabSettingsActivity.this).saveAlarmBoxes();
				mTabActivity.requestAlarmSettingsSync();
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelling only clears the editing code; the box keeps its old value.
				mSnoozeEditing = -1;
			}
		}).show();
		
	}
	
    /**
     * No item objects back the rows: getItem returns null, and each row's content is read from
     * mCurrentAlarmBox by position.
     */
    private class AlarmBoxSettingsAdapter extends BaseAdapter
    {
    	/**
    	 * View type codes returned by getItemViewType. They must stay within 0 to
    	 * getViewTypeCount()-1 so the ListView can recycle rows per type.
    	 */
    	public static final int TYPE_SECTION_HEADER = 0;
		public static final int TYPE_SWITCH = 1;
		public static final int TYPE_DOUBLE = 2;
		public static final int TYPE_SINGLE = 3;
		public static final int TYPE_SEGMENTED = 4;
		
		@Override
		public int getViewTypeCount(){ return 5; }

        @Override
        public int getCount()
        {
        	// Adds up the section sizes. Example: with snooze on, an LCD with a backlight and DST
        	// on, the total is 4 + 2 + 6 + 4 + 2 + 1 = 19 rows. With everything off and no LCD, it
        	// is 2 + 2 + 0 + 2 + 2 + 1 = 9.
        	int addCount = 0;
        	
        	//if LCD
        	if(mCurrentAlarmBox.hasLCD())      
        	{
        		// Together with the 4 added below, this makes the LCD section 5 rows, plus 1 when
        		// the box has a backlight. The result must match lcd_offset in getItemViewType and
        		// getView.
        		addCount++;
        		//if backlight
        		if(mCurrentAlarmBox.hasBacklight()) { addCount++; }
        		addCount += 4; //header, switch, 3 seg
        	}
        	
        	addCount += 2; //snooze header and switch
        	
        	// The two snooze picker rows appear only while snooze is enabled.
        	if(mCurrentAlarmBox.mSnoozeEnabled) { addCount += 2; } 
        	
        	addCount += 2; //alarm header and double

        	addCount += 2; //dst header and switch
            if(mCurrentAlarmBox.isDstEnabled()) { addCount += 2; } 
        	
            addCount += 2; //header, double "version"          		      		
            
            return addCount + 1; // + 1 for the trailing header
        }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) { return position; }
        
        @Override
    	public int getItemViewType(int position)
    	{
        	// Positions are matched against cumulative section ends in list order: snooze, alarm,
        	// LCD, DST, version, and anything after that is a header. Example with snooze off, an
        	// LCD without a backlight and DST off: snooze is 0–1, alarm 2–3, LCD 4–8 (header 4,
        	// switch 5, toggles 6–8), DST 9–10, version 11–12 and the trailing header 13. That is
        	// getCount's 14 rows.
        	int result = TYPE_SECTION_HEADER;
        	
        	int snooze_offset = 2;
        	if(mCurrentAlarmBox.mSnoozeEnabled) { snooze_offset = 4; } //1 header, 1 switch, 2 double
        	
        	int alarms_offset = 2; //1 header, 1 double 
        	
        	int lcd_offset = 0; //1 header, 1 switch, 3 or 4 seg
        	//if LCD
        	if(mCurrentAlarmBox.hasLCD()) 
        	{
        		//if backlight
        		if(mCurrentAlarmBox.hasBacklight()) { lcd_offset = 6; }
        		else { lcd_offset = 5; }
        	}
        	
        	int dst_offset = 2; //1 header, 1 switch
            if(mCurrentAlarmBox.isDstEnabled()) { dst_offset += 2; } //1 double time zone, 1 double next change
        	
        	int version_offset = 2; //header, double "version"
        	
        	// Positions 2 and 3 reach this branch only when snooze_offset is 4.
        	if(position < snooze_offset)		
        	{
        		if(position == 0)
        		{
        			result = TYPE_SECTION_HEADER;
        		}
        		else if(position == 1)
        		{
        			result = TYPE_SWITCH;
        		}
        		else if(position == 2)
        		{
        			result = TYPE_DOUBLE;
        		}
        		else if(position == 3)
        		{
        			result = TYPE_DOUBLE;
        		}
        		
        	}
        	else if(position < snooze_offset + alarms_offset)
        	{
        		if(position == snooze_offset)
        		{
        			result = TYPE_SECTION_HEADER;
        		}
        		else if(position == snooze_offset + 1)
        		{
        			result = TYPE_DOUBLE;	
        		}
        	}
        	else if(position < snooze_offset + alarms_offset + lcd_offset)
        	{
        		if(position == snooze_offset + alarms_offset)
        		{
        			result = TYPE_SECTION_HEADER;
        		}
        		else if(position == snooze_offset + alarms_offset + 1)
        		{
        			result = TYPE_SWITCH;
        		}
        		else if(position == snooze_offset + alarms_offset + 2)
        		{
        			result = TYPE_SEGMENTED;
        		}
        		else if(position == snooze_offset + alarms_offset + 3)
        		{
        			result = TYPE_SEGMENTED;
        		}
        		else if(position == snooze_offset + alarms_offset + 4)
        		{
        			result = TYPE_SEGMENTED;
        		}
        		else if(position == snooze_offset + alarms_offset + 5)
        		{
        			// This position lies inside the LCD section only when lcd_offset is 6, which
        			// is when the box has a backlight.
        			if( mCurrentAlarmBox.hasBacklight() )
        			{
        				result = TYPE_SEGMENTED;		
        			}
        		}
        	}
        	else if(position < snooze_offset + alarms_offset + lcd_offset + dst_offset)
        	{
        		if(position == snooze_offset + alarms_offset + lcd_offset)
        		{
        			result = TYPE_SECTION_HEADER;
        		}
        		else if(position == snooze_offset + alarms_offset + lcd_offset+ 1)
        		{
        			result = TYPE_SWITCH;
        		}
        		else if(position == snooze_offset + alarms_offset + lcd_offset+ 2)
        		{
        			result = TYPE_DOUBLE;
        		}
        		else if(position == snooze_offset + alarms_offset + lcd_offset+ 3)
        		{
        			result = TYPE_DOUBLE;
        		}
        	}
        	else if(position < snooze_offset + alarms_offset + lcd_offset + dst_offset + version_offset)
        	{
        		if(position == snooze_offset + alarms_offset + lcd_offset + dst_offset)
        		{
        			result = TYPE_SECTION_HEADER;
        		}
        		else if(position == snooze_offset + alarms_offset + lcd_offset + dst_offset + 1)
        		{
        			result = TYPE_DOUBLE;
        		}	
        	}
        	else 
        	{
        		// Any position past the version section, which is the last row, is the trailing
        		// header.
        		result = TYPE_SECTION_HEADER;
        	}
        	
        	return result;
    	}
    	
        @Override
        public boolean isEnabled(int position)
        {
        	// Only the picker rows stay true, so only they can be clicked: the two snooze rows
        	// when snooze is on, and the alarm sound duration row. Example with snooze off:
        	// positions 0 and 1 are false, 2 (the alarm header) is false, 3 is true, and 4 onward
        	// are false.
        	boolean result = true;
        	
        	int snooze_offset = 2;
        	if(mCurrentAlarmBox.mSnoozeEnabled) { snooze_offset = 4; } //1 header, 1 switch, 2 double
        	
        	int alarms_offset = 2; //1 header, 1 double 
        	
        	int lcd_offset = 0;
        	//if LCD
        	if(mCurrentAlarmBox.hasLCD()) 
        	{
        		//if backlight
        		if(mCurrentAlarmBox.hasBacklight()) { }
        		else { lcd_offset = 5; }
        	}
        	
        	int dst_offset = 2;
            if(mCurrentAlarmBox.isDstEnabled()) { dst_offset += 2; }
        	
        	// The snooze header and switch are disabled. Positions 2 and 3 in this range are the
        	// snooze pickers and keep the default true.
        	if(position < snooze_offset)		
        	{
        		if(position == 0)
        		{
        			result = false;
        		}
        		else if(position == 1)
        		{
        			result = false;
        		}
        	}
        	else if(position < snooze_offset + alarms_offset)
        	{
        		// The alarm header is disabled; the row after it keeps the default true.
        		if(position == snooze_offset)
        		{
        			result = false;
        		}
        	}
        	else 
        	{
        		// the remaining sections have no clickable rows
    			result = false;
        	}
        	
        	return result;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	View view = null;
        	
        	// The type decides which layout is inflated and which holder is filled. After the next
        	// branch, only the holder for this type is valid.
        	int type = getItemViewType(position);
            
            // Initialize our ViewHolder
            ViewHolderSwitch vhSwitch = new ViewHolderSwitch();
            ViewHolderDouble vhDouble = new ViewHolderDouble();
            ViewHolderHeader vhHeader = new ViewHolderHeader();
            ViewHolderSegmented vhSegmented = new ViewHolderSegmented();
                    
            // A new row inflates the layout for its type and stores a holder of its child views as
            // the view's tag. A recycled row reuses its tag, and the ListView only hands back a
            // view of the same type.
            if (convertView == null)
            {
            	if( type == TYPE_SECTION_HEADER )
            	{
                    view = getLayoutInflater().inflate(R.layout.list_header_grouped, parent, false);
                    vhHeader.textView = view.findViewById(R.id.list_header_textView);
                    view.setTag(vhHeader);
            	}
            	else if(type == TYPE_DOUBLE)
            	{
                    view = getLayoutInflater().inflate(R.layout.list_item_double_label, parent, false);
                    vhDouble.mainTextView = view.findViewById(R.id.list_item_double_mainTextView);
                    vhDouble.detailTextView = view.findViewById(R.id.list_item_double_detailTextView);
                    vhDouble.disclosureImage = view.findViewById(R.id.list_item_double_disclosureImageView);                    
                    view.setTag(vhDouble);
            	}
            	else if(type == TYPE_SWITCH)
            	{
                    view = getLayoutInflater().inflate(R.layout.list_item_switch, parent, false);
                    vhSwitch.textView = view.findViewById(R.id.list_item_switch_textView);
                    vhSwitch.alarmSwitch = view.findViewById(R.id.list_item_switch_switch);
                    view.setTag(vhSwitch);
            	}
            	else if(type == TYPE_SEGMENTED)
            	{
                    view = getLayoutInflater().inflate(R.layout.list_item_segmented, parent, false);
                    vhSegmented.textView = view.findViewById(R.id.list_item_segmented_textView);
                    vhSegmented.toggle1 = view.findViewById(R.id.list_item_segmented_seg1);
                    vhSegmented.toggle2 = view.findViewById(R.id.list_item_segmented_seg2);
                    vhSegmented.toggle3 = view.findViewById(R.id.list_item_segmented_seg3);
                    view.setTag(vhSegmented);
            	}
            } 
            else
            {
                view = convertView;
            	
            	if( type == TYPE_SECTION_HEADER )
            	{
                    vhHeader = (ViewHolderHeader)view.getTag();
            	}
            	else if(type == TYPE_DOUBLE)
            	{
                    vhDouble = (ViewHolderDouble)view.getTag();
            	}
            	else if(type == TYPE_SWITCH)
            	{
                    vhSwitch = (ViewHolderSwitch)view.getTag();
            	}
            	else if(type == TYPE_SEGMENTED)
            	{
                    vhSegmented = (ViewHolderSegmented)view.getTag();
            	}
            }
            
            // These offsets repeat getItemViewType's, so each branch binds the same kind of row
            // that chose the layout.
            int snooze_offset = 2;
        	if(mCurrentAlarmBox.mSnoozeEnabled) { snooze_offset = 4; } //1 header, 1 switch, 2 double
        	
        	int alarms_offset = 2; //1 header, 1 double 
        	
        	int lcd_offset = 0; //1 header, 1 switch, 3 or 4 seg
        	//if LCD
        	if(mCurrentAlarmBox.hasLCD()) 
        	{
        		//if backlight
        		if(mCurrentAlarmBox.hasBacklight()) { lcd_offset = 6; }
        		else { lcd_offset = 5; }
        	}
        	
        	int dst_offset = 2; //1 header, 1 switch
            if(mCurrentAlarmBox.isDstEnabled()) { dst_offset += 2; } //1 double time zone, 1 double next change
        	
            int version_offset = 2; //header, double "version"
        	
        	if(position < snooze_offset)		
        	{
        		if(position == 0)
        		{
                    // Section headers are shown with empty text.
                    vhHeader.textView.setText("");
                    vhHeader.row = position;
        		}
        		else if(position == 1)
        		{
                    vhSwitch.textView.setText(R.string.snooze_enabled);
                    // The listener is removed before setChecked and restored after it. Otherwise,
                    // binding a recycled switch to the model value would fire mSwitchListener and
                    // trigger a save and sync.
                    vhSwitch.alarmSwitch.setOnCheckedChangeListener(null);
                    vhSwitch.alarmSwitch.setChecked(mCurrentAlarmBox.mSnoozeEnabled);
                    vhSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                    // The tag tells mSwitchListener which flag the switch controls: 0 is snooze, 1
                    // is scroll display and 2 is DST update.
                    vhSwitch.alarmSwitch.setTag(0);
                    vhSwitch.row = position;    			
        		}
        		else if(position == 2)
        		{
                    vhDouble.mainTextView.setText(R.string.maximum_snoozes);
                    // Zero means unlimited, matching the picker's formatter.
                    if(mCurrentAlarmBox.mSnoozeMax == 0)
                    {
                        vhDouble.detailTextView.setText(R.string.unlimited);    			  
                    }
                    else
                    {
                        vhDouble.detailTextView.setText("" + mCurrentAlarmBox.mSnoozeMax);
                    }
                    // The disclosure indicator shows on rows that open a picker and is hidden on
                    // read-only rows. It is set every time because a recycled row may carry either
                    // state.
                    vhDouble.disclosureImage.setVisibility(View.VISIBLE);                    
                    vhDouble.row = position;    			
        		}
        		else if(position == 3)
        		{
                    vhDouble.mainTextView.setText(R.string.snooze_duration);
                    vhDouble.detailTextView.setText(getString(R.string.every) + " " + mCurrentAlarmBox.mSnoozeDuration + " " + getString(R.string.min_label));
                    vhDouble.disclosureImage.setVisibility(View.VISIBLE);                    
                    vhDouble.row = position;    			
        		}
        		
        	}
        	else if(position < snooze_offset + alarms_offset)
        	{
        		if(position == snooze_offset)
        		{
                    vhHeader.textView.setText("");
                    vhHeader.row = position;
        		}
        		else if(position == snooze_offset + 1)
        		{
                    vhDouble.mainTextView.setText(R.string.alarm_sound_duration);
                    vhDouble.detailTextView.setText(mCurrentAlarmBox.mAutoSnoozeTimeout + " " + getString(R.string.min_label));
                    vhDouble.disclosureImage.setVisibility(View.VISIBLE);                                        
                    vhDouble.row = position;
        		}	
        	}
        	else if(position < snooze_offset + alarms_offset + lcd_offset)
        	{
        		if(position == snooze_offset + alarms_offset)
        		{
                    vhHeader.textView.setText("");
                    vhHeader.row = position;
        		}
        		else if(position == snooze_offset + alarms_offset + 1)
        		{
                    vhSwitch.textView.setText(R.string.scroll_display);
                    vhSwitch.alarmSwitch.setOnCheckedChangeListener(null);
                    vhSwitch.alarmSwitch.setChecked(mCurrentAlarmBox.mScrollView);
                    vhSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                    vhSwitch.alarmSwitch.setTag(1);
                    vhSwitch.row = position;  
        		}
        		else if(position == snooze_offset + alarms_offset + 2)
        		{
                    vhSegmented.textView.setText(R.string.temperature);
                    // Each toggle gets the same on and off text, so its label stays fixed while
                    // its checked state marks the selected option.
                    vhSegmented.toggle1.setTextOn(getString(R.string.celsius_abbrev));
                    vhSegmented.toggle1.setTextOff(getString(R.string.celsius_abbrev));
                    vhSegmented.toggle2.setTextOn(getString(R.string.fahrenheit_abbrev));
                    vhSegmented.toggle2.setTextOff(getString(R.string.fahrenheit_abbrev));
				    // Listeners are removed while the model state is copied in. Exactly one toggle
				    // ends up checked, and nothing is written back to the box.
				    vhSegmented.toggle1.setOnCheckedChangeListener(null);
				    vhSegmented.toggle2.setOnCheckedChangeListener(null);
				    vhSegmented.toggle1.setChecked(mCurrentAlarmBox.mTempUnitsC);
				    vhSegmented.toggle2.setChecked(!mCurrentAlarmBox.mTempUnitsC);
                    // Tags encode setting and option. The tens digit picks the setting (1
                    // temperature, 2 time format, 3 date format, 4 backlight), and the units digit
                    // picks the option; mOnCheckedChangeListener decodes them.
                    vhSegmented.toggle1.setTag(10);
                    vhSegmented.toggle2.setTag(11);                    
	                vhSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
				    vhSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
				    // Only the backlight row uses the third toggle. A row recycled from the
				    // backlight row would otherwise keep it visible.
				    vhSegmented.toggle3.setVisibility(View.GONE);                   
                    vhSegmented.row = position;             			
        		}
        		else if(position == snooze_offset + alarms_offset + 3)
        		{
                    vhSegmented.textView.setText(R.string.time_format);
                    vhSegmented.toggle1.setTextOn("12");
                    vhSegmented.toggle1.setTextOff("12");
                    vhSegmented.toggle2.setTextOn("24");
                    vhSegmented.toggle2.setTextOff("24");
				    vhSegmented.toggle1.setOnCheckedChangeListener(null);
				    vhSegmented.toggle2.setOnCheckedChangeListener(null);
				    // The first toggle is 12-hour, so it is checked when mTimeFormat24 is false.
				    vhSegmented.toggle1.setChecked(!mCurrentAlarmBox.mTimeFormat24);
				    vhSegmented.toggle2.setChecked(mCurrentAlarmBox.mTimeFormat24);
                    vhSegmented.toggle1.setTag(20);
                    vhSegmented.toggle2.setTag(21);                    
	                vhSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
				    vhSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
				    vhSegmented.toggle3.setVisibility(View.GONE);                   
                    vhSegmented.row = position;   
        		}
        		else if(position == snooze_offset + alarms_offset + 4)
        		{
                    vhSegmented.textView.setText(R.string.date_format);
                    vhSegmented.toggle1.setTextOn(getString(R.string.mm_dd));
                    vhSegmented.toggle1.setTextOff(getString(R.string.mm_dd));
                    vhSegmented.toggle2.setTextOn(getString(R.string.dd_mm));
                    vhSegmented.toggle2.setTextOff(getString(R.string.dd_mm));
				    vhSegmented.toggle1.setOnCheckedChangeListener(null);
				    vhSegmented.toggle2.setOnCheckedChangeListener(null);
				    vhSegmented.toggle1.setChecked(mCurrentAlarmBox.mDateFormatMD);
				    vhSegmented.toggle2.setChecked(!mCurrentAlarmBox.mDateFormatMD);
                    vhSegmented.toggle1.setTag(30);
                    vhSegmented.toggle2.setTag(31);                    
	                vhSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
				    vhSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
				    vhSegmented.toggle3.setVisibility(View.GONE);                   
                    vhSegmented.row = position;   
        		}
        		else if(position == snooze_offset + alarms_offset + 5)
        		{
        			if( mCurrentAlarmBox.hasBacklight() )
        			{
                        vhSegmented.textView.setText(R.string.backlight);
                        // Visibility is restored because a row recycled from a two-option row has
                        // the third toggle hidden.
                        vhSegmented.toggle3.setVisibility(View.VISIBLE);                    	
					    vhSegmented.toggle1.setTextOn(getString(R.string.low));
	                    vhSegmented.toggle1.setTextOff(getString(R.string.low));
	                    vhSegmented.toggle2.setTextOn(getString(R.string.med));
	                    vhSegmented.toggle2.setTextOff(getString(R.string.med));
	                    vhSegmented.toggle3.setTextOn(getString(R.string.high));
	                    vhSegmented.toggle3.setTextOff(getString(R.string.high));
					    vhSegmented.toggle1.setOnCheckedChangeListener(null);
					    vhSegmented.toggle2.setOnCheckedChangeListener(null);
					    vhSegmented.toggle3.setOnCheckedChangeListener(null);
					    // All three toggles are cleared first because a recycled row may have any
					    // of them checked. Then exactly one is checked by brightness: 0 is low, 1
					    // is medium and any other value is high.
					    vhSegmented.toggle1.setChecked(false);
					    vhSegmented.toggle2.setChecked(false);
					    vhSegmented.toggle3.setChecked(false);
					    if( mCurrentAlarmBox.mBacklightBrightness == 0 )
					    {
					    	vhSegmented.toggle1.setChecked( true ); 
					    }
					    else if( mCurrentAlarmBox.mBacklightBrightness == 1 )
					    {
					    	vhSegmented.toggle2.setChecked( true ); 
					    }
					    else
					    {
					    	vhSegmented.toggle3.setChecked( true ); 
					    }
	                    vhSegmented.toggle1.setTag(40);
	                    vhSegmented.toggle2.setTag(41); 
	                    vhSegmented.toggle3.setTag(42); 			
					    vhSegmented.toggle1.setOnCheckedChangeListener(mOnCheckedChangeListener);
					    vhSegmented.toggle2.setOnCheckedChangeListener(mOnCheckedChangeListener);
					    vhSegmented.toggle3.setOnCheckedChangeListener(mOnCheckedChangeListener);
	                    vhSegmented.row = position;       			
        			}
        		}
        	}
        	else if(position < snooze_offset + alarms_offset + lcd_offset + dst_offset)
        	{
        		if(position == snooze_offset + alarms_offset + lcd_offset)
        		{
                    vhHeader.textView.setText("");
                    vhHeader.row = position;
        		}
        		else if(position == snooze_offset + alarms_offset + lcd_offset+ 1)
        		{
                    vhSwitch.textView.setText(R.string.auto_dst_update);
                    vhSwitch.alarmSwitch.setOnCheckedChangeListener(null);
                    vhSwitch.alarmSwitch.setChecked(mCurrentAlarmBox.isDstEnabled());
                    vhSwitch.alarmSwitch.setOnCheckedChangeListener(mSwitchListener);
                    vhSwitch.alarmSwitch.setTag(2);
                    vhSwitch.row = position; 
        		}
        		else if(position == snooze_offset + alarms_offset + lcd_offset+ 2)
        		{       		      		
                    // Shows the ID of Joda-Time's default zone. The row opens nothing, so it has
                    // no disclosure indicator.
                    final DateTimeZone tz = DateTimeZone.getDefault();
                    vhDouble.mainTextView.setText(R.string.time_zone);
                    vhDouble.detailTextView.setText(tz.getID());
                    vhDouble.disclosureImage.setVisibility(View.GONE);                                        
                    vhDouble.row = position;        			
        		}
        		else if(position == snooze_offset + alarms_offset + lcd_offset+ 3)
        		{       			
        	    	// The JDK default zone's daylight-saving use is checked first. Zones without
        	    	// daylight saving show the no_dst string instead of a date.
        	    	if(TimeZone.getDefault().useDaylightTime())
        	    	{
                        final DateTimeZone tz = DateTimeZone.getDefault();

                        final long now = System.currentTimeMillis();
                        // Joda-Time returns the same instant when it finds no later offset change.
                        // In that case the lookup is repeated from one millisecond later.
                        long nxt = tz.nextTransition(now);
                        if (nxt == now) {
                            nxt = tz.nextTransition(nxt + 1);
                        }
                        
                        final Date nxtDate = new Date(nxt);
                        // The date and time are formatted with the device's own date and time
                        // format settings and joined with a comma.
                        final DateFormat df = android.text.format.DateFormat.getDateFormat(TabSettingsActivity.this);
                        final DateFormat tf = android.text.format.DateFormat.getTimeFormat(TabSettingsActivity.this);
                        final String dateString = df.format(nxtDate);
                        final String timeString = tf.format(nxtDate);
                        
                        vhDouble.detailTextView.setText(dateString + ", " + timeString);
        	    	}
        	    	else
        	    	{
                        vhDouble.detailTextView.setText(R.string.no_dst);
        	    	}
        			
                    vhDouble.mainTextView.setText(R.string.next_change);
                    vhDouble.disclosureImage.setVisibility(View.GONE);                                        
                    vhDouble.row = position;       			
        		}
        	}
        	else if(position < snooze_offset + alarms_offset + lcd_offset + dst_offset + version_offset)
        	{
        		if(position == snooze_offset + alarms_offset + lcd_offset + dst_offset)
        		{
                    vhHeader.textView.setText("");
                    vhHeader.row = position;        			        			
        		}
        		else if(position == snooze_offset + alarms_offset + lcd_offset + dst_offset + 1)
        		{
                    vhDouble.mainTextView.setText(R.string.device_version);
        	    	// Shows the firmware version string reported by the box.
        	    	vhDouble.detailTextView.setText(mCurrentAlarmBox.getFirmwareVersion());
                    vhDouble.disclosureImage.setVisibility(View.GONE);                                        
                    vhDouble.row = position;        			
        		}	
        	}
        	else 
        	{
                vhHeader.textView.setText("");
                vhHeader.row = position;
        	}
             
            return view;
        }
	    /**
	     * Holders cache a row's child views in its tag, so rebinding a recycled row needs no
	     * findViewById. The row field records the position last bound.
	     */
	    private class ViewHolderHeader
	    {
	    	TextView textView;
	    	int row;
	    }
	    
	    private class ViewHolderSwitch
	    {
	    	TextView textView;
	    	Switch alarmSwitch;
	    	int row;
	    }
	    
	    private class ViewHolderDouble
	    {
	    	TextView mainTextView;
	    	TextView detailTextView;
	    	ImageView disclosureImage;
	    	int row;
	    }
	    
	    private class ViewHolderSegmented
	    {
	    	TextView textView;
	    	ToggleButton toggle1, toggle2, toggle3;
	    	int row;
	    }
	    
    	/**
    	 * Handles the three switches, choosing the flag by the tag set in getView. Snooze and DST
    	 * change getCount, so notifyDataSetChanged adds or removes their detail rows before every
    	 * box is saved and the parent syncs. Example: turning snooze on grows the list by two rows
    	 * and moves the alarm header from position 2 to 4.
    	 */
    	private CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener()
	    {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    {
			    // The tag must be 0, 1 or 2. Any other value changes no flag but still triggers
			    // the refresh, save and sync.
			    int tag = Integer.parseInt(buttonView.getTag().toString());
			    if( tag == 0 )
			    {
			    	mCurrentAlarmBox.mSnoozeEnabled = isChecked;				    	
			    }
			    else if ( tag == 1 )
			    {
			    	mCurrentAlarmBox.mScrollView = isChecked;				    	
			    }
			    else if ( tag == 2 )
			    {
			    	mCurrentAlarmBox.setDstEnabled(isChecked);				    	
			    }			
			    mAdapter.notifyDataSetChanged();
				AlarmBoxManager.get(TabSettingsActivity.this).saveAlarmBoxes();
				mTabActivity.requestAlarmSettingsSync();
		    }
		};
		
		/**
		 * Handles every segmented toggle, and isChecked is ignored. The toggle's option is written
		 * to the box whichever way it flipped, and the rebind after notifyDataSetChanged re-checks
		 * the toggles from the model. Example: tapping "24" (tag 21) gives 21/10 = 2 and 21%10 =
		 * 1, so mTimeFormat24 becomes true and the "12" toggle is unchecked on rebind.
		 */
		private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	    {
	    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	        { 
		        int tag = Integer.parseInt(buttonView.getTag().toString());
		        if(tag/10 == 1)
		        {
		        	if(tag%10 == 0)
		        	{
		        		mCurrentAlarmBox.mTempUnitsC = true;
		        	}
		        	else
		        	{
		        		mCurrentAlarmBox.mTempUnitsC = false;
		        	}
		        }
		        else if(tag/10 == 2)
		        {
		        	if(tag%10 == 0)
		        	{
		        		mCurrentAlarmBox.mTimeFormat24 = false;
		        	}
		        	else
		        	{
		        		mCurrentAlarmBox.mTimeFormat24 = true;
		        	}
		        }
		        else if(tag/10 == 3)
		        {
		        	if(tag%10 == 0)
		        	{
		        		mCurrentAlarmBox.mDateFormatMD = true;
		        	}
		        	else
		        	{
		        		mCurrentAlarmBox.mDateFormatMD = false;
		        	}
		        }
		        else if(tag/10 == 4)
		        {
		        	// The units digit is the brightness level itself: tag 40 gives 0, 41 gives 1
		        	// and 42 gives 2, matching the order getView uses to check the toggles.
		        	mCurrentAlarmBox.mBacklightBrightness = tag%10;
		        }				 
		        
				// Same refresh, save and sync order as the switch listener and the dialog's
				// positive button.
				mAdapter.notifyDataSetChanged();
				AlarmBoxManager.get(TabSettingsActivity.this).saveAlarmBoxes();
				mTabActivity.requestAlarmSettingsSync();
	        } 
	    };
    }
}
