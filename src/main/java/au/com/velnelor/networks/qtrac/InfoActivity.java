/*
 * Shows a scrollable text report built by RuntimeInfo.toString and lets the user email that same
 * text from the action bar. onCreate builds the report once and keeps it in mInfo, and the email
 * listener later reads mInfo. The email therefore carries the text shown when the screen was
 * created, not a fresh report. The action bar's home button acts as the back key.
 */
package au.com.velnelor.networks.qtrac;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import au.com.velnelor.networks.security.PinToken;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class InfoActivity extends SherlockActivity {
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	private Context mContext;
	/**
	 * Report text set once in onCreate and reused verbatim as the email body, so what is sent
	 * matches what is displayed.
	 */
	private String mInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qtrac_info);
		getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
		mContext = getApplicationContext();

        mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
		
        PinToken.setContext(getBaseContext());

		TextView allText = (TextView) findViewById(R.id.allInfo);
		// Without a scrolling movement method the TextView would clip a report longer than its
		// height instead of letting the user scroll it.
		allText.setMovementMethod(new ScrollingMovementMethod());

		int versionCode = -1;
		try {
			final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("QTrac", e);
		}

		mInfo = RuntimeInfo.toString(this);
		allText.setText(mInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		{
			// Order value 2 places the item among other menu entries; the flags keep it in the
			// action bar with its title shown.
			MenuItem item = menu.add(Menu.NONE, Menu.NONE, 2, "Email");
			item.setIcon(R.drawable.ic_dialog_email);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item.setOnMenuItemClickListener(onEmailMenuItemClickListener);
		}

		return true;
	}

	
	/**
	 * Builds a send intent typed as an RFC 822 message so the chooser offers email apps, with the
	 * stored report appended after a short greeting.
	 */
	private MenuItem.OnMenuItemClickListener onEmailMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support-dropbox@mail.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "The qTrac info!");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi, " + "\nHere's the app info. " + "\n\n" + mInfo);
			startActivity(Intent.createChooser(emailIntent, "Send email..."));

			return true;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// Up/home behaves exactly like the back key rather than launching a parent activity.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			// Any other id falls through to the base class, whose result is returned unchanged.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
