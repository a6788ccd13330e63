/*
 * Shows the notification settings screen: a check-interval spinner, a status-bar notification
 * checkbox and a vibrate checkbox. Values are loaded from the shared key-value slots on create and
 * again on resume. On pause the choices are saved through the database, and the repeating alarm is
 * registered or cancelled depending on how the enabled state and interval changed.
 */
package com.prisatix.webcuts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.prisatix.webcuts.sql.DBUtil;
import com.prisatix.webcuts.sql.DatabaseHelper;

public class FBSettingActivity extends Activity 
{
	CheckBox _vibrateCheckBox;
	CheckBox _notificationCheckBox;
	Spinner _intervalSpinner;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_setting);
        
        _intervalSpinner = (Spinner)findViewById(R.id.spinner1);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.account_settings_check_frequency_entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _intervalSpinner.setAdapter(adapter);
        
        _notificationCheckBox = (CheckBox)findViewById(R.id.check1);
        _vibrateCheckBox = (CheckBox)findViewById(R.id.check2);

        getValue();
    }
    
    public static int[] _values = {1, 10, 15, 30, 60};
    
    private void getValue()
    {
    	// The interval is stored as the spinner position, with -1 meaning unset so the spinner
    	// keeps its default entry; a non-numeric stored value throws NumberFormatException, which
    	// getValue does not catch.
    	String intervalStr = Constants.getKeyvalue(DatabaseHelper.INTERVAL_KEY, "-1");
    	int interval  = Integer.parseInt(intervalStr);
    	
    	String vibrateStr = Constants.getKeyvalue(DatabaseHelper.VIBRATE_KEY, "0");
    	boolean vibrate = Integer.parseInt(vibrateStr) == 1;
    	
    	// Status-bar notification defaults to enabled, vibrate to off.
    	String openStr = Constants.getKeyvalue(DatabaseHelper.STATUSBAR_KEY, "1");
    	boolean  opened = Integer.parseInt(openStr) == 1;
    	
    	if (interval != -1)
    	{
    		_intervalSpinner.setSelection(interval);
    	}
    	_vibrateCheckBox.setChecked(vibrate);
    	_notificationCheckBox.setChecked(opened);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Re-reads the stored values so changes saved while this screen was hidden are shown.
    	getValue();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	try
    	{
    		int interval = _intervalSpinner.getSelectedItemPosition();
            boolean vibrate = _vibrateCheckBox.isChecked();
            boolean  opened = _notificationCheckBox.isChecked();
            
            // The enabled state and previous interval are read before the insert and the state
            // again after it, so the alarm decision compares old and new settings.
            boolean preOpenStatus = Alarm_Service.isNotificationEnabled();
            String intervalStr = Constants.getKeyvalue(DatabaseHelper.INTERVAL_KEY, "-1");
            int preValue  = Integer.parseInt(intervalStr);
            
            DBUtil.db.insertNotification(null, interval, vibrate ? 1 : 0, opened ? 1 : 0, null, null);

            boolean curOpenStatus = Alarm_Service.isNotificationEnabled();
            // Off after being on cancels the alarm; on after being off, or on with a new interval
            // such as position 2 changed to 3, registers it; unchanged settings leave the alarm
            // alone.
            if (preOpenStatus && !curOpenStatus)
            {
            	Facebook.cancelAlarm(this);
            	Logger.i("FBSettingActivity", "cancel alarm.");
            }
            else if(curOpenStatus)
            {
            	if (preValue != interval || !preOpenStatus)
            	{
            		Logger.i("FBSettingActivity", "setRepeating............");
        			Facebook.registerAlarm(this);
            	}
            }
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
