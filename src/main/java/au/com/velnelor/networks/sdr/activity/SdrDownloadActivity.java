/*
 * Shows when each of five data sets was last downloaded and offers buttons that each start
 * DownloadUpdateService, passing one of the integer codes below, as a string, in the DOWNLOAD_TYPE
 * extra. onCreate binds the views, fills in the last-update lines, shows the pre-release button
 * only for users with beta permission, and hides all seven download buttons when there is no
 * network. onResume runs the network check again each time the screen comes back, so the buttons
 * follow the current connectivity. Analytics tracking starts in onCreate and stops in onStop.
 */
package au.com.velnelor.networks.sdr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.sdr.model.DownloadLog;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.service.ServiceAdapter;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class SdrDownloadActivity extends VelnelorSherlockActivity {
	private Button mQTracDownloadButton;	
	private Button mQTracPreReleaseDownloadButton;
	private Button mSitesDownloadButton;
	private Button mHazardsDownloadButton;
	private Button mManholesDownloadButton;
	private Button mSplicesDownloadButton;
	private Button mMarkersDownloadButton;
	private TextView m_errorText;
	private TextView mQTracMessageText;	
	private TextView mSitesMessageText;
	private TextView mHazardsMessageText;
	private TextView mManholesMessageText;
	private TextView mSplicesMessageText;
	private TextView mMarkersMessageText;
	
	/**
	 * Download codes sent to the service. Each is sent as its decimal string, so MARKERS_DOWNLOAD
	 * arrives as "5" and anything reading the extra gets a String, not an int.
	 */
	public static final int SITE_DOWNLOAD = 1;
	public static final int HAZARD_DOWNLOAD = 2;
	public static final int MANHOLES_DOWNLOAD = 3;
	public static final int SPLICES_DOWNLOAD = 4;
	public static final int MARKERS_DOWNLOAD = 5;
	public static final int QTRAC_DOWNLOAD = 6;
	public static final int QTRAC_PRE_RELEASE_DOWNLOAD = 7;
	/**
	 * Key of the Intent extra that carries the download code.
	 */
	public static final String DOWNLOAD_TYPE = "DownloadType";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.sdr_download);
        
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Paired with activityStop in onStop, so each visible session is reported as one activity
        // start and stop.
        EasyTracker.getInstance().activityStart(this);
        
        m_errorText = (TextView)findViewById(R.id.error);
        mQTracMessageText = ((TextView)findViewById(R.id.qTracMessage));
        mQTracDownloadButton = (Button)findViewById(R.id.qTracDownloadButton);
        mQTracPreReleaseDownloadButton = (Button)findViewById(R.id.qTracPreReleaseDownloadButton);
        mSitesMessageText = ((TextView)findViewById(R.id.sitesMessage));
        mSitesDownloadButton = (Button)findViewById(R.id.sitesDownloadButton);
        mHazardsMessageText = ((TextView)findViewById(R.id.hazardsMessage));
        mHazardsDownloadButton = (Button)findViewById(R.id.hazardsDownloadButton);
        mManholesMessageText = ((TextView)findViewById(R.id.manholesMessage));
        mManholesDownloadButton = (Button)findViewById(R.id.manholesDownloadButton);
        mSplicesMessageText = ((TextView)findViewById(R.id.splicesMessage));
        mSplicesDownloadButton = (Button)findViewById(R.id.splicesDownloadButton);
        mMarkersMessageText = ((TextView)findViewById(R.id.markersMessage));
        mMarkersDownloadButton = (Button)findViewById(R.id.markersDownloadButton);
        
        // Each line is the "Last update: " prefix joined to whatever DownloadLog returns for that
        // data set; the QTrac message view gets no text here.
        mSitesMessageText.setText("Last update: " + DownloadLog.getLastSiteDownloadDate(this));
        mHazardsMessageText.setText("Last update: " + DownloadLog.getLastHazardDownloadDate(this));
        mManholesMessageText.setText("Last update: " + DownloadLog.getLastManholeDownloadDate(this));
        mSplicesMessageText.setText("Last update: " + DownloadLog.getLastSpliceDownloadDate(this));
        mMarkersMessageText.setText("Last update: " + DownloadLog.getLastMarkerDownloadDate(this));
        
        // This only ever makes the button visible. Without beta permission it keeps the visibility
        // it had when the layout was inflated.
        if (UserCache.hasQtracBetaPermission(this)) {
        	mQTracPreReleaseDownloadButton.setVisibility(View.VISIBLE);
        }
        
		// With no connection, the error text is shown and every download button is hidden, so no
		// download can be requested offline. This check happens once at creation; onResume repeats
		// it with the opposite branch as well.
		if (!ServiceAdapter.isNetworkAvailable(this)) {
			m_errorText.setVisibility(View.VISIBLE);
			m_errorText.setText("You have no intenet connection.");
	
			mQTracDownloadButton.setVisibility(View.GONE);
			mQTracPreReleaseDownloadButton.setVisibility(View.GONE);
			mSitesDownloadButton.setVisibility(View.GONE);
			mHazardsDownloadButton.setVisibility(View.GONE);
			mManholesDownloadButton.setVisibility(View.GONE);
			mSplicesDownloadButton.setVisibility(View.GONE);
			mMarkersDownloadButton.setVisibility(View.GONE);
		} 
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	    	// The Up button behaves like Back and the event is marked as consumed. Any other menu
	    	// item goes to the superclass.
	    	onBackPressed();
	        result = true;
	        break;
	        
	    default:
	    	result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}
	
	
	
	
	/**
	 * Click handlers are public, take a View and return void, which is the signature Android needs
	 * for methods named in a layout's onClick attribute. Each one shows a toast and hands the work
	 * to the service rather than downloading on the UI thread.
	 */
	public void onQtracDownloadButtonClick(View view) {
		Toast.makeText(getApplicationContext(), "Scheduling download... " +
        		"Check notification area for progress.", Toast.LENGTH_LONG).show();
		// Code 6 is sent as the string "6".
		Intent intent = new Intent(this, DownloadUpdateService.class).putExtra(
    			DOWNLOAD_TYPE, String.valueOf(QTRAC_DOWNLOAD));
		startService(intent);
	}
	
	/**
	 * Same flow as the main QTrac download, but with code 7 for the pre-release build.
	 */
	public void onQtracPreReleaseDownloadButtonClick(View view) {
		Toast.makeText(getApplicationContext(), "Scheduling download... " +
        		"Check notification area for progress.", Toast.LENGTH_LONG).show();
		Intent intent = new Intent(this, DownloadUpdateService.class).putExtra(
				DOWNLOAD_TYPE, String.valueOf(QTRAC_PRE_RELEASE_DOWNLOAD));
		startService(intent);
	}
	
	/**
	 * Sites, hazards, manholes, splices and markers all follow the same pattern and differ only in
	 * the code they send.
	 */
	public void onSitesDownloadButtonClick(View view) {
		Toast.makeText(getApplicationContext(), "Scheduling Update... " +
                "Check notification area for progress.", Toast.LENGTH_LONG).show();
			Intent siteIntent = new Intent(this, DownloadUpdateService.class).putExtra(
				DOWNLOAD_TYPE, String.valueOf(SITE_DOWNLOAD));
		startService(siteIntent);
	}

	public void onHazardsDownloadButtonClick(View view) {
		Toast.makeText(getApplicationContext(), "Scheduling Update... " +
                "Check notification area for progress.", Toast.LENGTH_LONG).show();
		Intent hazardIntent = new Intent(this, DownloadUpdateService.class).putExtra(
				DOWNLOAD_TYPE, String.valueOf(HAZARD_DOWNLOAD));
		startService(hazardIntent);
	}

	public void onManholesDownloadButtonClick(View view) {
		Toast.makeText(getApplicationContext(), "Scheduling Update... " +
                "Check notification area for progress.", Toast.LENGTH_LONG).show();
		Intent manHoleIntent = new Intent(this, DownloadUpdateService.class).putExtra(
				DOWNLOAD_TYPE, String.valueOf(MANHOLES_DOWNLOAD));
		startService(manHoleIntent);
	}

	public void onSplicesDownloadButtonClick(View view) {
		Toast.makeText(getApplicationContext(), "Scheduling Update... " +
                "Check notification area for progress.", Toast.LENGTH_LONG).show();
		Intent spliceIntent = new Intent(this, DownloadUpdateService.class).putExtra(
				DOWNLOAD_TYPE, String.valueOf(SPLICES_DOWNLOAD));
		startService(spliceIntent);
	}
	
	/**
	 * On markers download button click.
	 *
	 * @param view the view
	 */
	public void onMarkersDownloadButtonClick(View view) {
		// Markers use code 5; the service receives it as the string "5".
		Toast.makeText(getApplicationContext(), "Scheduling Update... " +
                "Check notification area for progress.", Toast.LENGTH_LONG).show();
		Intent markerIntent = new Intent(this, DownloadUpdateService.class).putExtra(
				DOWNLOAD_TYPE, String.valueOf(MARKERS_DOWNLOAD));
		startService(markerIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This runs on every resume, so the buttons are hidden or restored to match the current
		// connectivity.
		if (!ServiceAdapter.isNetworkAvailable(this)) {
			m_errorText.setVisibility(View.VISIBLE);
			m_errorText.setText("You have no internet connection");
			mQTracDownloadButton.setVisibility(View.GONE);
			mQTracPreReleaseDownloadButton.setVisibility(View.GONE);
			mSitesDownloadButton.setVisibility(View.GONE);
			mHazardsDownloadButton.setVisibility(View.GONE);
			mManholesDownloadButton.setVisibility(View.GONE);
			mSplicesDownloadButton.setVisibility(View.GONE);
			mMarkersDownloadButton.setVisibility(View.GONE);
		} else {
			// Back online: the error is hidden and the buttons are shown again. The pre-release
			// button is restored only with beta permission. For example, after going offline and
			// back, a user without permission still has it GONE, while a user with permission sees
			// it again.
			m_errorText.setVisibility(View.GONE);
			mQTracDownloadButton.setVisibility(View.VISIBLE);
			if (UserCache.hasQtracBetaPermission(this)) {
				mQTracPreReleaseDownloadButton.setVisibility(View.VISIBLE);
			}
			mSitesDownloadButton.setVisibility(View.VISIBLE);
			mHazardsDownloadButton.setVisibility(View.VISIBLE);
			mManholesDownloadButton.setVisibility(View.VISIBLE);
			mSplicesDownloadButton.setVisibility(View.VISIBLE);
			mMarkersDownloadButton.setVisibility(View.VISIBLE);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onStop()
	 */
	@Override
	protected void onStop() {
		// Ends the analytics session that onCreate started.
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
