package au.com.velnelor.networks.qtrac;

import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Base of the activities that show a map.
 */
public abstract class AbstractMapActivity extends SherlockFragmentActivity {

	/** Whether the map (Google Play services) can be used; tells the user if not. */
	protected boolean readyToGo() {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
			return true;
		}
		Toast.makeText(this, "Maps are not available on this device", Toast.LENGTH_LONG).show();
		return false;
	}
}
