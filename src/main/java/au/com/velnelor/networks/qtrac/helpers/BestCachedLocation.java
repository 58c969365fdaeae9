/*
 * Returns the freshest cached fix from the GPS and network providers without requesting a new one,
 * or null when neither provider is enabled or has a fix.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Utility class to get the last known location.
 * 
 */
public class BestCachedLocation {

	private static String TAG = "BestCachedLocation";

	public static Location getLocation(Context context) {

		Location gpslocation = getLocationByProvider(context,
				LocationManager.GPS_PROVIDER);

		Location networkLocation = getLocationByProvider(context,
				LocationManager.NETWORK_PROVIDER);

		if (gpslocation == null) {
			Log.d(TAG, "No GPS Location available.");
			return networkLocation;
		}

		if (networkLocation == null) {
			Log.d(TAG, "No Network Location available");
			return gpslocation;
		}

		// getTime is in milliseconds, so the larger value is the newer fix; equal timestamps fall
		// to the network fix.
		if (gpslocation.getTime() > networkLocation.getTime()) {
			Log.d(TAG, "Both are old, returning gps(newer)");
			return gpslocation;
		} else {
			Log.d(TAG, "Both are old, returning network(newer)");
			return networkLocation;
		}

	}

	private static Location getLocationByProvider(Context context,
			String provider) {
		Location location = null;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// A disabled provider yields null, and an IllegalArgumentException from the manager is
		// logged and also yields null.
		try {
			if (locationManager.isProviderEnabled(provider)) {
				location = locationManager.getLastKnownLocation(provider);
			}
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Cannot acces Provider " + provider);
		}
		return location;
	}
}
