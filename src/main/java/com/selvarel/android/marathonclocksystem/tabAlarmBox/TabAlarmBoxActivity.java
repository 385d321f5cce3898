/*
 * Shows a tabbed screen for one alarm box, picked by the address in the launching intent, where
 * the user can rename the box in an editable action bar field. The screen has tabs for alarms, the
 * timer, comfort conditions (only when the box has temperature and humidity) and settings, and
 * each tab gets the same address. On its first service connection it binds to BleSyncService,
 * shows a progress dialog, and either follows a sync already running or asks the service to
 * disconnect and reconnect. Service broadcasts for this address update the dialog and battery
 * menu, or end the screen with a DISCONNECTION_CODE result. After the first successful sync, a
 * self-reposting runnable requests fast communications every 25 seconds until the app is flagged
 * as coming from the background.
 */
package com.selvarel.android.marathonclocksystem.tabAlarmBox;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.selvarel.android.marathonclocksystem.R;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBox;
import com.selvarel.android.marathonclocksystem.alarmBox.AlarmBoxManager;
import com.selvarel.android.marathonclocksystem.ble.BleDevice;
import com.selvarel.android.marathonclocksystem.ble.BleSyncService;
import com.selvarel.android.marathonclocksystem.utilities.MyApplication;

public class TabAlarmBoxActivity extends TabActivity {
    private final static String TAG = TabAlarmBoxActivity.class.getSimpleName();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy; the request
     * methods and dialog callbacks use it without a null check, so they rely on the service being
     * bound.
     */
    private BleSyncService mSyncService;
    /**
     * Looked up once in onCreate; every address sent to the service, to the tabs and used to
     * filter broadcasts comes from this object.
     */
    private AlarmBox mCurrentAlarmBox;
    private Handler mHandler;
    /**
     * A single reference reused for every dialog this screen shows; each new ProgressDialog.show
     * replaces it, so dismiss calls reach only the latest one.
     */
    private ProgressDialog mProgressDialog;
    private EditText mEditTextName;
    /**
     * Toggled by the battery menu items and read by onCreateOptionsMenu to show either the icon or
     * the percentage text, never both.
     */
    private boolean mBatteryLevelTextVisible = false;
    /**
     * Read from the intent and passed only to disconnectReconnect on the first service connection.
     */
    private boolean mEraseData = false;
    /**
     * Chooses the pairing messages over the connecting messages, which cancel path a connecting
     * dialog uses, and whether a failed attempt deletes the box from the list.
     */
    private boolean mFirstConnection = false;
    /**
     * Becomes true on the first ACTION_SYNC_SUCCESSFUL; after that the fast communications loop is
     * not restarted and popAndCheckAlarmBoxList neither deletes the box nor releases the sync.
     */
    private boolean mConnectionSuccessful = false;
    /**
     * Makes the dialog and connection request happen on the first onServiceConnected only, not
     * again if the service connects a second time.
     */
    private boolean mFirstLaunch = true;
    /**
     * Reposts itself through mHandler, so one run keeps the loop going until the background flag
     * stops it or onDestroy removes it.
     */
    private Runnable rFastConnection;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_alarm_box);

        //Get the current alarm box
        Intent intent = getIntent();
        // The box is found by the DEVICE_ADDRESS extra; everything later dereferences
        // mCurrentAlarmBox, so the address must match a stored box.
        AlarmBoxManager tempManager = AlarmBoxManager.get(this);
        mCurrentAlarmBox = tempManager.getAlarmBox(intent.getStringExtra("DEVICE_ADDRESS"));
        // Both flags default to false when the caller does not supply them.
        mFirstConnection = intent.getBooleanExtra("FIRST_CONNECTION", false);
        mEraseData = intent.getBooleanExtra("ERASE_DATA", false);


        //Setup action bar
        ActionBar actionBar = getActionBar();

        // The custom view only appears because DISPLAY_SHOW_CUSTOM is set in the display options
        // below.
        actionBar.setCustomView(R.layout.view_actionbar_edittext);

        mEditTextName = actionBar.getCustomView().findViewById(R.id.view_actionbar_edittext);

        mEditTextName.setText(mCurrentAlarmBox.getName());

        // Commits the name when the field loses focus, which also happens when the back key, Up
        // button or background return calls clearFocus before finishing.
        mEditTextName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String tempString = mEditTextName.getText().toString();
                    tempString = tempString.trim();

                    // A blank entry falls back to the stored name, e.g. "   " trims to "" and the
                    // old name is written back into the field.
                    if (tempString.equals("")) {
                        tempString = mCurrentAlarmBox.getName();
                    }

                    mEditTextName.setText(tempString);
                    mCurrentAlarmBox.setName(tempString);
                    // Saves the whole box list right away so the rename survives even if the
                    // screen is finished next.
                    AlarmBoxManager.get(TabAlarmBoxActivity.this).saveAlarmBoxes();

                    // Hides the keyboard that was opened for this field.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);
                }
            }
        });

        // Runs the same commit as losing focus for any editor action, whatever the actionId;
        // returning true consumes the event.
        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String tempString = mEditTextName.getText().toString();
                tempString = tempString.trim();

                if (tempString.equals("")) {
                    tempString = mCurrentAlarmBox.getName();
                }

                mEditTextName.setText(tempString);
                mCurrentAlarmBox.setName(tempString);
                AlarmBoxManager.get(TabAlarmBoxActivity.this).saveAlarmBoxes();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);

                return true;
            }
        });

        // Home with Up enabled makes android.R.id.home arrive in onMenuItemSelected.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_CUSTOM);

        // Get TabHost Reference
        TabHost tabHost = findViewById(android.R.id.tabhost);

        // Create the tabs
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Alarm Tab");
        // Tags only identify tabs; the tabs show icons and no text because the indicator label is
        // null.
        TabHost.TabSpec tab2 = tabHost.newTabSpec("Timer Tab");
        TabHost.TabSpec tab3 = tabHost.newTabSpec("Condition tab");
        TabHost.TabSpec tab4 = tabHost.newTabSpec("Settings tab");

        // Setting Title and Intent for the Tab
        tab1.setIndicator(null, getResources().getDrawable(R.drawable.selector_tab_alarm));
        // Each tab activity receives DEVICE_ADDRESS so it can look up the same box through
        // AlarmBoxManager.
        Intent intentTab1 = new Intent(this, TabAlarmActivity.class);
        intentTab1.putExtra("DEVICE_ADDRESS", mCurrentAlarmBox.getAddress());
        tab1.setContent(intentTab1);
        tabHost.addTab(tab1);

        tab2.setIndicator(null, getResources().getDrawable(R.drawable.selector_tab_timer));
        Intent intentTab2 = new Intent(this, TabTimerActivity.class);
        intentTab2.putExtra("DEVICE_ADDRESS", mCurrentAlarmBox.getAddress());
        tab2.setContent(intentTab2);
        tabHost.addTab(tab2);

        // The comfort tab is added only for boxes with temperature and humidity, so the settings
        // tab is third or fourth depending on the box.
        if (mCurrentAlarmBox.hasTemperatureHumidity()) {
            tab3.setIndicator(null, getResources().getDrawable(R.drawable.selector_tab_comfort));
            Intent intentTab3 = new Intent(this, TabComfortActivity.class);
            intentTab3.putExtra("DEVICE_ADDRESS", mCurrentAlarmBox.getAddress());
            tab3.setContent(intentTab3);
            tabHost.addTab(tab3);
        }

        tab4.setIndicator(null, getResources().getDrawable(R.drawable.selector_tab_settings));
        Intent intentTab4 = new Intent(this, TabSettingsActivity.class);
        intentTab4.putExtra("DEVICE_ADDRESS", mCurrentAlarmBox.getAddress());
        tab4.setContent(intentTab4);
        tabHost.addTab(tab4);

        // Initialize Sync Service
        Intent syncServiceIntent = new Intent(this, BleSyncService.class);
        // Binding is asynchronous; mSyncService stays null until onServiceConnected runs, and
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(syncServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Create Handler for fast communications in BLE sync Service
        mHandler = new Handler();

        // Requests a fast communications sync, then reposts itself 25000 ms later, so while the
        // loop runs there is one request every 25 seconds.
        rFastConnection = new Runnable() {
            @Override
            public void run() {
                // If launching from background do not attempt more fast communications syncs
                if (!((MyApplication) getApplication()).wasInBackground) {
                    mSyncService.startFastCommunicationsSync(mCurrentAlarmBox.getAddress());
                    mHandler.postDelayed(rFastConnection, 25000);
                }
            }
        };
    }


    @Override
    protected void onResume() {
        // A return from the background closes this screen with DISCONNECTION_CODE 0, the same
        // result as the back key.
        if (((MyApplication) this.getApplication()).wasInBackground) {
            // If launching from background return to the calling activity
            Log.d(TAG, "launching from BACKGROUND");

            // Clearing focus fires the focus listener, which saves any name being edited before
            // finish.
            if (mEditTextName.hasFocus()) {
                mEditTextName.clearFocus();
            }

            Intent intent = new Intent();
            setResult(android.app.Activity.RESULT_OK, intent);
            intent.putExtra("DISCONNECTION_CODE", 0);

            // finish does not stop this method, so the receiver is still registered below and
            // onPause still has a matching registration to remove.
            finish();
        }

        super.onResume();
        // Persists the box list each time the screen resumes.
        AlarmBoxManager.get(this).saveAlarmBoxes();
        // The receiver is registered only while resumed and is unregistered in onPause, so
        // broadcasts are missed while the screen is paused.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing, as when coming back from the background closes this screen
        if (mProgressDialog != null) {
            // Dismissing here keeps a dialog from outliving the activity window.
            mProgressDialog.dismiss();
        }
        // Unbinding is paired with the bindService call in onCreate.
        unbindService(mServiceConnection);
        mSyncService = null;
        // Removes any pending fast communications run so it cannot fire after the service
        // reference is cleared.
        mHandler.removeCallbacks(rFastConnection);
    }

    /**
     * Generates menu with battery level icons and corresponding text
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tab_alarmbox, menu);

        // Update battery level parameters of actionbar
        MenuItem batteryIcon = menu.findItem(R.id.battery_icon);

        // Levels above 60 show green, 11 to 60 orange and 10 or less red; e.g. 60 gives orange and
        // 10 gives red.
        if (mCurrentAlarmBox.getBatteryLevel() > 60) {
            batteryIcon.setIcon(R.drawable.ic_battery_green);
        } else if (mCurrentAlarmBox.getBatteryLevel() > 10) {
            batteryIcon.setIcon(R.drawable.ic_battery_orange);
        } else {
            batteryIcon.setIcon(R.drawable.ic_battery_red);
        }
        MenuItem batteryText = menu.findItem(R.id.battery_level);

        // The text item always carries the current level, e.g. "45%", even while hidden.
        batteryText.setTitle(mCurrentAlarmBox.getBatteryLevel() + "%");

        // Exactly one of the two battery items is visible at a time.
        if (mBatteryLevelTextVisible) {
            batteryIcon.setVisible(false);
            batteryText.setVisible(true);

        } else {
            batteryIcon.setVisible(true);
            batteryText.setVisible(false);
        }
        return true;
    }


    /**
     * Battery menu item click listener. When battery item is selected toggles icon to text
     * and back
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean intentCall;
        int id = item.getItemId();

        // Tapping either the icon or the text flips the display mode.
        if (id == R.id.battery_icon || id == R.id.battery_level) {
            //Toggle battery between icon and text
            mBatteryLevelTextVisible = !mBatteryLevelTextVisible;
            // Invalidating makes the framework call onCreateOptionsMenu again, which rebuilds both
            // items from the new flag.
            invalidateOptionsMenu();
            intentCall = true;
        } else {
            intentCall = super.onOptionsItemSelected(item);
        }
        return intentCall;
    }

    /**
     * Detect when the Up button is pushed on the action bar and return to the calling activity
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only the Up button is handled here; every item is still passed to the superclass
        // afterwards.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                // Clearing focus first saves any pending name edit through the focus listener.
                if (mEditTextName.hasFocus()) {
                    mEditTextName.clearFocus();
                }

                // Return to the calling activity
                Intent intent = new Intent();
                // Returns DISCONNECTION_CODE 0, the same result as the back key and a background
                // return.
                setResult(android.app.Activity.RESULT_OK, intent);
                intent.putExtra("DISCONNECTION_CODE", 0);

                finish();
                break;
        }
        // Reached after finish as well, so the superclass still sees the Up item.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Detect when the back key is pushed and return to the calling activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            // Back saves a pending name edit and returns code 0; other keys pass straight to the
            // superclass.
            case KeyEvent.KEYCODE_BACK:

                if (mEditTextName.hasFocus()) {
                    mEditTextName.clearFocus();
                }

                // Return to the calling activity
                Intent intent = new Intent();
                setResult(android.app.Activity.RESULT_OK, intent);
                intent.putExtra("DISCONNECTION_CODE", 0);

                finish();
                break;
        }
        // The superclass also receives the back key after finish has been called.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Manages the connection to the sync service
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only because the service hands out its LocalBinder to a client in the
            // same process.
            mSyncService = ((BleSyncService.LocalBinder) service).getService();
            Log.e(TAG, "Service Connection Successful");

            // The dialog and connection request below happen on the first connection only.
            if (mFirstLaunch) {
                mFirstLaunch = false;
                if (mFirstConnection) {
                    // Cancelable dialog: cancelling while pairing disconnects and returns code 1,
                    // so a new box that never synced is deleted.
                    mProgressDialog = ProgressDialog.show(TabAlarmBoxActivity.this, getString(R.string.connecting)
                            , getString(R.string.pairing_attempt), true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "connection canceled - onServiceConnected");
                            backAndDisconnect();
                        }
                    });
                } else {
                    // Cancelling an ordinary connection keeps the link unless it is still
                    // connecting or discovering services, and returns code 0.
                    mProgressDialog = ProgressDialog.show(TabAlarmBoxActivity.this, getString(R.string.connecting)
                            , getString(R.string.connecting_attempt), true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "connection canceled-keep connection");
                            backAndKeepConnection();

                        }
                    });
                }

                // If a sync is already in progress only update the dialog, otherwise disconnect and reconnect
                if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) != BleDevice.SyncState.SYNC_STATE_IDLE &&
                        mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) != BleDevice.SyncState.SYNC_STATE_CONNECTING
                        && mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) != BleDevice.SyncState.SYNC_STATE_DISCONNECTED) {

                    // Any state other than idle, connecting or disconnected means a sync is
                    // already under way, so only the dialog text is brought up to date.
                    updateProgressDialog();


                } else {

                    // Otherwise the connection is restarted and the erase flag from the intent is
                    // passed on.
                    mSyncService.disconnectReconnect(mCurrentAlarmBox.getAddress(), mEraseData);

                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is cleared here; later calls that use mSyncService expect it to
            // be bound again.
            mSyncService = null;
            Log.e(TAG, "Service Disconnected");
        }
    };

    /**
     * Gatt update receiver. Facilitates GATT sync processes
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast this receiver accepts is expected to carry DEVICE_ADDRESS, since it
            // is compared right away.
            final String updateDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");

            // Only process bluetooth communications from this address
            if (updateDeviceAddress.equalsIgnoreCase(mCurrentAlarmBox.getAddress())) {

                // Only broadcasts whose address matches this box, ignoring case, reach these
                // branches; updates for other boxes are dropped.
                if ("com.selvarel.android.marathonclocksystem.ACTION_SYNC_UPDATED".equals(action)) {
                    updateProgressDialog();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_BATTERY_UPDATED".equals(action)) {
                    // Rebuilding the menu picks up the new battery level.
                    invalidateOptionsMenu();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL".equals(action)) {
                    // A successful sync closes whichever dialog is current, whether it is a
                    // connecting dialog or a sync dialog opened by a request method.
                    mProgressDialog.dismiss();
                    // On the first success only, a pending post is removed and the runnable runs
                    // now, starting one 25 second loop; later successes leave the running loop
                    // alone.
                    if (!mConnectionSuccessful) {
                        mHandler.removeCallbacks(rFastConnection);
                        rFastConnection.run();
                    }
                    mConnectionSuccessful = true;
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_CONDITION_CURRENT".equals(action)
                        || "com.selvarel.android.marathonclocksystem.ACTION_CONDITION_LOG".equals(action)
                        || "com.selvarel.android.marathonclocksystem.ACTION_TIMER_POSITION".equals(action)) {
                    // Nothing to do here
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR".equals(action)) {
                    // A connection error ends the screen with code 1.
                    gattError();
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED".equals(action)) {
                    // A disconnect swaps the current dialog for a reconnecting dialog with the
                    // same cancel split as the first connection: pairing disconnects, an ordinary
                    // connection keeps the link.
                    mProgressDialog.dismiss();
                    if (mFirstConnection) {
                        mProgressDialog = ProgressDialog.show(TabAlarmBoxActivity.this, getString(R.string.reconnecting)
                                , getString(R.string.pairing_attempt), true, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.d(TAG, "connection canceled");
                                backAndDisconnect();
                            }
                        });
                    } else {
                        mProgressDialog = ProgressDialog.show(TabAlarmBoxActivity.this, getString(R.string.reconnecting)
                                , getString(R.string.connecting_attempt), true, true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.d(TAG, "connection canceled-keep connection");
                                backAndKeepConnection();

                            }
                        });
                    }
                } else if ("com.selvarel.android.marathonclocksystem.ACTION_LOCKED".equals(action)) {
                    // A locked box ends the screen with code 3.
                    unlockingFailed();
                }

            }
        }
    };

    /**
     * Disconnects the device, goes back to the calling activity, and removes the alarmbox from
     * the list if this was a first connection that did not succeed
     */
    private void backAndDisconnect() {

        // Disconnect from current alarm box
        mSyncService.disconnect(mCurrentAlarmBox.getAddress());

        // Code 1 is returned when the user cancels while pairing.
        Intent intent = new Intent();
        intent.putExtra("DISCONNECTION_CODE", 1);

        //Initialize and return result
        setResult(android.app.Activity.RESULT_OK, intent);

        // Check if in first connection option selected
        popAndCheckAlarmBoxList();

    }

    /**
     * Goes back to the calling activity, disconnecting only if the alarmbox is still connecting
     * or discovering services
     */
    private void backAndKeepConnection() {

        // Disconnects only while the link is connecting or discovering services; a box that is
        // further along keeps its connection.
        if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) != BleDevice.SyncState.SYNC_STATE_DISCONNECTED &&
                (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTING
                        || mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_DISCOVERING_SERVICES)) {

            mSyncService.disconnect(mCurrentAlarmBox.getAddress());

        }

        Intent intent = new Intent();
        // Code 0 is returned, as for the back key.
        intent.putExtra("DISCONNECTION_CODE", 0);

        //Initialize and return result
        setResult(android.app.Activity.RESULT_OK, intent);

        // Check if in first connection option selected
        popAndCheckAlarmBoxList();
    }


    /**
     * Detects if this is first connection option selected and connection was unsuccessful.
     * In this case the alarmbox is deleted from the list. If the connection was unsuccessful
     * the current sync is released before finishing.
     */
    private void popAndCheckAlarmBoxList() {

        // The box is deleted only for a first connection that never reached
        // ACTION_SYNC_SUCCESSFUL.
        if (mFirstConnection && !mConnectionSuccessful) {
            //Remove this alarm box from the list
            AlarmBoxManager tempManager = AlarmBoxManager.get(this);
            tempManager.deleteAlarmBox(mCurrentAlarmBox);
        }

        // The sync is released whenever no success was seen, first connection or not; e.g.
        // first=false and success=false releases but does not delete.
        if (!mConnectionSuccessful) {
            mSyncService.releaseCurrentSyncAndStartNext(mCurrentAlarmBox.getAddress());
        }
        // Every exit path in this group ends here, after the result has been set by the caller.
        finish();
    }

    /**
     * Disconnects if unlocking communications failed
     */
    private void unlockingFailed() {
        // Assumes a dialog has been shown; a lock message arrives while one of the connection
        // dialogs is current.
        mProgressDialog.dismiss();
        Intent intent = new Intent();
        // Code 3 marks a locked box.
        intent.putExtra("DISCONNECTION_CODE", 3);

        //Initialize and return result
        setResult(android.app.Activity.RESULT_OK, intent);

        // Check if in first connection option selected
        popAndCheckAlarmBoxList();
    }

    /**
     * Disconnect if this alarm box disconnected not locally
     */
    private void remoteDisconnection() {
        mProgressDialog.dismiss();
        Intent intent = new Intent();
        // Code 2 marks a disconnection that did not start on this side.
        intent.putExtra("DISCONNECTION_CODE", 2);

        //Initialize and return result
        setResult(android.app.Activity.RESULT_OK, intent);

        // Check if in first connection option selected
        popAndCheckAlarmBoxList();
    }

    /**
     * Disconnect if gatt error
     */
    private void gattError() {
        mProgressDialog.dismiss();
        Intent intent = new Intent();
        setResult(android.app.Activity.RESULT_OK, intent);
        // Same code 1 as backAndDisconnect, but no disconnect is requested here.
        intent.putExtra("DISCONNECTION_CODE", 1);

        // Deletes and releases on the same terms as the other exit paths.
        popAndCheckAlarmBoxList();
    }

    /**
     * Methods to request sync processes and update ui
     */

    public void requestAlarmSync() {
        // The sync is requested before the dialog is shown; the dialog closes when a success,
        // error, disconnect or lock broadcast arrives.
        mSyncService.startAlarmSync(mCurrentAlarmBox.getAddress());

        // Not cancelable, so back cannot close the dialog; the cancel listener only logs.
        mProgressDialog = ProgressDialog.show(TabAlarmBoxActivity.this, getString(R.string.syncing)
                , getString(R.string.alarm_sync), true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "connection canceled");
            }
        });
    }

    /**
     * Same pattern as requestAlarmSync, with the settings sync message.
     */
    public void requestAlarmSettingsSync() {
        mSyncService.startAlarmSettingsSync(mCurrentAlarmBox.getAddress());

        mProgressDialog = ProgressDialog.show(TabAlarmBoxActivity.this, getString(R.string.syncing)
                , getString(R.string.settings_sync), true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "connection canceled");
            }
        });

    }

    /**
     * The chime and vibration values are forwarded unchanged with this box's address; no dialog is
     * shown.
     */
    public void playChimeVibrationDemo(int chimeId,int chimeVol,int vibrationId,int vibrationStrength) {
        mSyncService.startPlayChimeVibrationSync(mCurrentAlarmBox.getAddress(),chimeId, chimeVol, vibrationId, vibrationStrength);
    }

    /**
     * Timer requests show no dialog of their own; any progress appears only if
     * updateProgressDialog has a dialog to update.
     */
    public void requestTimerRestart() {
        mSyncService.startTimerRestartSync(mCurrentAlarmBox.getAddress());

    }

    /**
     * Forwards a timer stop request for this box.
     */
    public void requestTimerStop() {
        mSyncService.startTimerStopSync(mCurrentAlarmBox.getAddress());
    }

    /**
     * Forwards a timer resume request for this box.
     */
    public void requestTimerResume() {
        mSyncService.startTimerResumeSync(mCurrentAlarmBox.getAddress());
    }

    public void requestTimerReset() {
        // Reset goes to the service's reset-stopped sync for this box.
        mSyncService.startTimerResetStoppedSync(mCurrentAlarmBox.getAddress());
    }

    /**
     * Updates progress dialog based on current connection state
     */
    private void updateProgressDialog() {
        // Does nothing before any dialog has been shown, or when the box is disconnected, which
        // the disconnect broadcast handles.
        if (mProgressDialog != null && mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) != BleDevice.SyncState.SYNC_STATE_DISCONNECTED) {
            // Maps the device state to the dialog text; e.g. SYNC_STATE_DST shows the time sync
            // message, and SYNC_STATE_LOCK shows connected.
            if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONNECTING) {
                if (mFirstConnection) {
                    mProgressDialog.setTitle(getString(R.string.connecting));
                    mProgressDialog.setMessage(getString(R.string.pairing_attempt));
                } else {
                    mProgressDialog.setTitle(getString(R.string.connecting));
                    mProgressDialog.setMessage(getString(R.string.connecting_attempt));
                }
            } else if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_DISCOVERING_SERVICES ||
                    mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_SUBSCRIBING ||
                    mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_LOCK) {
                mProgressDialog.setTitle(getString(R.string.connected));
                // A pending write replaces the progress message with the waiting text in this
                // state group and in the alarm and settings groups.
                if (mSyncService.deviceWritePending(mCurrentAlarmBox.getAddress())) {
                    mProgressDialog.setMessage(getString(R.string.waiting));
                } else {
                    mProgressDialog.setMessage(getString(R.string.discovering_services));
                }
            } else if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_BATTERY) {
                // The battery state has a single message with no pending write check.
                mProgressDialog.setTitle(R.string.syncing);
                mProgressDialog.setMessage(getString(R.string.battery_sync));
            } else if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_TIME ||
                    mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_DST) {
                mProgressDialog.setTitle(R.string.syncing);
                mProgressDialog.setMessage(getString(R.string.time_sync));
            } else if ((mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_ALARM) ||
                    (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_ALARM_STATUS)) {
                mProgressDialog.setTitle(R.string.syncing);
                if (mSyncService.deviceWritePending(mCurrentAlarmBox.getAddress())) {
                    mProgressDialog.setMessage(getString(R.string.waiting));
                } else {
                    mProgressDialog.setMessage(getString(R.string.alarm_sync));
                }
            } else if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_ALARM_SETTINGS) {
                mProgressDialog.setTitle(R.string.syncing);
                if (mSyncService.deviceWritePending(mCurrentAlarmBox.getAddress())) {
                    mProgressDialog.setMessage(getString(R.string.waiting));
                } else {
                    mProgressDialog.setMessage(getString(R.string.settings_sync));
                }
            } else if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONDITIONS_CURRENT
                    || mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_CONDITIONS_LOG) {
                // Both conditions states share the conditions sync message.
                mProgressDialog.setTitle(R.string.syncing);
                mProgressDialog.setMessage(getString(R.string.conditions_sync));
            } else if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_TIMER) {
                mProgressDialog.setTitle(R.string.syncing);
                mProgressDialog.setMessage(getString(R.string.timer_sync));
            } else if (mSyncService.deviceStatus(mCurrentAlarmBox.getAddress()) == BleDevice.SyncState.SYNC_STATE_IDLE) {
                // When idle, the dialog changes only if a write is pending; otherwise the previous
                // text stays.
                if (mSyncService.deviceWritePending(mCurrentAlarmBox.getAddress())) {
                    mProgressDialog.setTitle(R.string.syncing);
                    mProgressDialog.setMessage(getString(R.string.waiting));
                }
            }
        }
    }

    /**
     * Generate intent filter for gatt update receiver
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // These nine actions must match the strings tested in onReceive; a new action has to be
        // added in both places.
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_SYNC_UPDATED");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_BATTERY_UPDATED");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_SYNC_SUCCESSFUL");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONDITION_CURRENT");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONDITION_LOG");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_TIMER_POSITION");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_CONNECTION_ERROR");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_DISCONNECTED");
        intentFilter.addAction("com.selvarel.android.marathonclocksystem.ACTION_LOCKED");

        return intentFilter;
    }
}
