package au.com.velnelor.networks.qtrac.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Checks that the map can be shown and that location is on.
 */
public class LocationOnCheck {

	/**
	 * Whether the map can be used (Google Play services). If location is off the user is asked to turn it on.
	 */
	public static boolean checkMapAvailability(Activity activity) {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext()) != ConnectionResult.SUCCESS) {
			return false;
		}
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			promptToFix(activity);
		}
		return true;
	}

	/**
	 * Asks the user to turn location on.
	 */
	public static void promptToFix(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Location")
				.setMessage("The map needs location services. Please turn them on.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
