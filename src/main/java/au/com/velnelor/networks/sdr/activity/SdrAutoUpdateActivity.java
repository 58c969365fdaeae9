package au.com.velnelor.networks.sdr.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.GeneralCache;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.sdr.hrlper.AutoUpdateSchedular;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.security.SecureRandom;
import java.util.Calendar;

/**
 * The Class SdrAutoUpdateActivity provides a UI to allow user to configure automatic update settings
 * for SDR. 
 */
public class SdrAutoUpdateActivity extends VelnelorSherlockActivity {
	
	/** The Constant TAG. */
	private static final String TAG = "AutoUpdatePreferences";
	
	/** The Constant SCHEDULAR_ID. */
	public static final int SCHEDULAR_ID = 2886;
	
	/** The Constant ATTEMPT_NUMBER. */
	public static final String ATTEMPT_NUMBER = "AttemptNumber";
	
	/** The rg interval. */
	RadioGroup rgInterval;
	
    /** The rb never. */
    RadioButton rbNever;
    
    /** The rb overnight. */
    RadioButton rbOvernight;
    
    /** The rb custom. */
    RadioButton rbCustom;
    
    /** The custom time. */
    TextView customTime;
    
    /** The selected interval. */
    String selectedInterval;
    
    /** The cb site update. */
    CheckBox cbSiteUpate;
    
    /** The cb hazards update. */
    CheckBox cbHazardsUpdate;
    
    /** The cb manholes update. */
    CheckBox cbManholesUpdate;
    
    /** The cb splices update. */
    CheckBox cbSplicesUpdate;
    
    /** The cb markers update. */
    CheckBox cbMarkersUpdate;
    
    CheckBox cbWiFiUpdate;

	/* (non-Javadoc)
	 * @see au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.sdr_auto_update);
        
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        EasyTracker.getInstance().activityStart(this);
		
    	
    	// Get reference to the radio group and radio buttons
    	rgInterval = (RadioGroup)findViewById(R.id.rgUpdateInterval);
    	rbNever = (RadioButton)findViewById(R.id.rbNever);
    	rbOvernight = (RadioButton)findViewById(R.id.rbOvernight);
    	rbCustom = (RadioButton)findViewById(R.id.rbCustom);
    	customTime = (TextView)findViewById(R.id.txtCustomTime);
    	customTime.setVisibility(View.GONE);
    	
    	// Load previously saved values for the time
    	String storedTime = GeneralCache.getAutoUpdatePreference(this, "AutoUpdateCustomTime");
    	if(storedTime == null || "".equals(storedTime.trim())){
    		storedTime = "00:00";
    	}
    	
    	setCustomTimeText(storedTime);
    	
    	// Load the previously saved value for radio button selection
    	selectedInterval = GeneralCache.getAutoUpdatePreference(this, "AutoUpdateInterval");
    	
    	if (selectedInterval == null || ("").equals(selectedInterval.trim())){
    		//Default selected "Never" if preference value is null
    		rbNever.setChecked(true);
    	} else if (rbNever.getText().equals(selectedInterval)){
    		rbNever.setChecked(true);
    	}else if (rbOvernight.getText().equals(selectedInterval)){
    		rbOvernight.setChecked(true);
    	}else if (rbCustom.getText().equals(selectedInterval)){
    		rbCustom.setChecked(true);
    		 customTime.setVisibility(View.VISIBLE); 
    	}
    	
    	
    	// Listener for the custom text
		customTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(SdrAutoUpdateActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    	String time = "";
                    	if(selectedHour < 10 ){
                    		time += "0"+selectedHour;
                    	} else {
                    		time += ""+selectedHour;
                    	}
                    	
                    	time += ":";
                    	
                    	if(selectedMinute < 10){
                    		time += "0"+selectedMinute;
                    	} else {
                    		time += ""+selectedMinute;
                    	}
                    	
                    	setCustomTimeText(time);
                    	
                    }
                }, hour, minute, true);//Yes 24 hour time
                
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
	
			}
		});
		
		// Listener for the radio group
    	rgInterval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		 // This will get the radiobutton that has changed in its check state
    		@Override
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			RadioButton rb = (RadioButton)findViewById(checkedId);
    			selectedInterval = rb.getText().toString();
    			
    			if(rbCustom.getText().equals(selectedInterval)){
    				customTime.setVisibility(View.VISIBLE);
    			} else {
    				customTime.setVisibility(View.GONE);
    			}

    		}
    		});
    	
    	// Initialise the checkboxes
    	cbSiteUpate = (CheckBox)findViewById(R.id.cbSitesUpdate);
    	cbSiteUpate.setChecked(GeneralCache.getAutoUpdateBooleanPreference(this, "AutoUpdateSites"));
    	
    	cbHazardsUpdate = (CheckBox)findViewById(R.id.cbHazardsUpdate);
    	cbHazardsUpdate.setChecked(GeneralCache.getAutoUpdateBooleanPreference(this, "AutoUpdateHazards"));
    	
    	cbManholesUpdate = (CheckBox)findViewById(R.id.cbManholesUpdate);
    	cbManholesUpdate.setChecked(GeneralCache.getAutoUpdateBooleanPreference(this, "AutoUpdateManholes"));
    	
    	cbSplicesUpdate = (CheckBox)findViewById(R.id.cbSplicesUpdate);
    	cbSplicesUpdate.setChecked(GeneralCache.getAutoUpdateBooleanPreference(this, "AutoUpdateSplices"));
    	
    	cbMarkersUpdate = (CheckBox)findViewById(R.id.cbMarkersUpdate);
    	cbMarkersUpdate.setChecked(GeneralCache.getAutoUpdateBooleanPreference(this, "AutoUpdateMarkers"));
    	
    	cbWiFiUpdate = (CheckBox)findViewById(R.id.cbWiFiUpdate);
    	cbWiFiUpdate.setChecked(GeneralCache.getAutoUpdateBooleanPreference(this, "AutoUpdateWiFi"));
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	    	onBackPressed();
	        result = true;
	        break;
	        
	    default:
	    	result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Sets the custom time text.
	 *
	 * @param time the new custom time text
	 */
	private void setCustomTimeText(String time){
		SpannableString content = new SpannableString(time);
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    customTime.setText(content);
	}
	
	
	/**
	 * On save settings click.
	 *
	 * @param view the view
	 */
	public void onSaveSettingsClick(View view) {
    	try{
    		// Save interval setting
    		GeneralCache.saveAutoUpdatePreference(this, "AutoUpdateInterval", selectedInterval);
    		if(rbCustom.getText().equals(selectedInterval)){
    			GeneralCache.saveAutoUpdatePreference(this, "AutoUpdateCustomTime", customTime.getText().toString());
    		}
    		GeneralCache.saveAutoUpdateBooleanPreference(this, "AutoUpdateSites", cbSiteUpate.isChecked());
    		GeneralCache.saveAutoUpdateBooleanPreference(this, "AutoUpdateHazards", cbHazardsUpdate.isChecked());
    		GeneralCache.saveAutoUpdateBooleanPreference(this, "AutoUpdateManholes", cbManholesUpdate.isChecked());
    		GeneralCache.saveAutoUpdateBooleanPreference(this, "AutoUpdateSplices", cbSplicesUpdate.isChecked());
    		GeneralCache.saveAutoUpdateBooleanPreference(this, "AutoUpdateMarkers", cbMarkersUpdate.isChecked());
    		GeneralCache.saveAutoUpdateBooleanPreference(this, "AutoUpdateWiFi", cbWiFiUpdate.isChecked());
    		
    		// Show success message
    		Toast.makeText(getApplicationContext(), "Preferences saved successfully.", Toast.LENGTH_LONG).show();
    		Log.d(TAG, "Preferences saved successfully.");
    		
    		// Update the time according to new settings
    		updateScheduleTime(getApplicationContext());
    		
    		// Go back to previous activity
    		onBackPressed();
    	} catch(Exception e){
    		Toast.makeText(getApplicationContext(), "Couldn't save preferences.", Toast.LENGTH_LONG).show();
    		Log.e(TAG, "Couldn't save preferences. Error: "+e);
    	}
    	
    }
	
	/**
	 * Update schedule time.
	 *
	 * @param ctx the ctx
	 */
	private void updateScheduleTime(Context ctx){
		// Create the intent for the service that will run at the specified time
		Intent updateIntent = new Intent(ctx, AutoUpdateSchedular.class);

		// Update the alarm manager with the intent and specify the time
		AlarmManager am = ((AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE));
		String time = this.getScheduledTime();
		
		if(time != null){		
			String[] hoursAndMins = time.split(":");
				
			Calendar schedulerCal = Calendar.getInstance();
			schedulerCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursAndMins[0]));
			schedulerCal.set(Calendar.MINUTE, Integer.parseInt(hoursAndMins[1]));
			schedulerCal.set(Calendar.SECOND, 0);
			
			
			
			// If the time is already passed for current day, set it to next day.
			if(Calendar.getInstance().getTimeInMillis() - schedulerCal.getTimeInMillis() > 0){
				schedulerCal.add( Calendar.DATE, 1 );
			}
				
			PendingIntent pi = PendingIntent.getService(ctx, SCHEDULAR_ID, updateIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			am.setRepeating(AlarmManager.RTC_WAKEUP, schedulerCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
			Log.d(TAG, "Autoupdate interval changed successfully.");
		} else {
			PendingIntent pendingIntent = PendingIntent.getService(ctx, SCHEDULAR_ID, updateIntent, 
							PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pendingIntent);
			Log.d(TAG, "Autoupdates set to Never");
		}	
	}
	
	
	/**
	 * Gets the scheduled time.
	 *
	 * @return the scheduled time
	 */
	private String getScheduledTime(){
		String time = null;
		if(rbOvernight.getText().equals(selectedInterval)){
			// Set the time as some time between midnight and 5:58am
			SecureRandom r = new SecureRandom();
			int hour = r.nextInt(6);
			
			int min = r.nextInt(59);
			
			time = hour+":"+min;
		} else if(rbCustom.getText().equals(selectedInterval)){
			time = customTime.getText().toString();
		}
		return time;
	}
	 
}
