/*
 * Background service that listens for location fixes from one provider chosen at creation and
 * re-registers that listener on a timer. onCreate picks the provider, requests updates with a
 * 60-second minimum interval, and schedules a task that posts back to the handler every 90 seconds
 * to remove and re-request the same updates. onDestroy cancels the timer and removes the listener.
 * Fixes with an error above 200 metres are dropped before calculateDistance is applied.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.TimerTask;

public class GPSService extends Service implements LocationListener {

    private final static String LOG_TAG = "GPSService";
    private GPSService thisService = null;
    /**
     * Bound to the looper of the thread that constructs the service, so the re-registration posted
     * from the Timer thread runs there instead.
     */
    private Handler handler = new Handler();

    // GPS body
    private LocationManager	locMgr 			= null;
    private String			provider 		= null;
    private long			minTime			= 0;
    private float			minDistance		= 0;

    // Timer
    private java.util.Timer timer = new java.util.Timer();

    // Extra safety checks
    private PowerManager.WakeLock globalLock = null;

    @Override
    public void onCreate() {
        super.onCreate();

        thisService = this;

        locMgr = (LocationManager) getSystemService (LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy (Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired (false);
        criteria.setBearingRequired (false);
        criteria.setSpeedRequired (false);
        criteria.setCostAllowed (false);
        criteria.setPowerRequirement (Criteria.POWER_LOW);

        // Get most appropriate provider
        provider = locMgr.getBestProvider (criteria, true);
        if (provider == null) {
            // Use a default if there is no appropriate one
            provider	= LocationManager.GPS_PROVIDER;
        }
        if (provider.trim().length() == 0) {
            // Use a default if the provider name is blank
            provider	= LocationManager.GPS_PROVIDER;
        }

        Log.d(LOG_TAG, "Service Created Using "+provider);

        // Initial location updates
        minTime		= 60 * 1000;
        minDistance	= 0;
        // With minTime at 60000 ms and minDistance at 0, updates are limited only by time, not by
        // movement.
        locMgr.requestLocationUpdates (provider, minTime, minDistance, this);

        PowerManager pMgr = (PowerManager)getSystemService(POWER_SERVICE);
        globalLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);

        TimerTask checkLocationListener = new  TimerTask() {
            @Override
            public void run() {
                // uses the handler to re-register for location updates
                // on the service's thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locMgr.removeUpdates(thisService);
                        locMgr.requestLocationUpdates(provider, minTime, minDistance, thisService);

                    }
                });
            }
        };
        // This is 1.5 times minTime: 60000 ms gives 90000 ms, used both as the first delay and as
        // the period.
        long timerTicker = (long)(minTime*1.5);
        timer.schedule(checkLocationListener, timerTicker, timerTicker);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        locMgr.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d (LOG_TAG, "OnBind Called: "+arg0);
        // Returning null means binding yields no interface, so the service works only when
        // started.
        return null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onLocationChanged(Location newlocation) {

        // getAccuracy is in metres, so a fix with a wider error radius is skipped.
        if (newlocation.getAccuracy() > 200) {
            return;		// bad accuracy
        }
        double targetLatitude = 0.0;
        double targetLongitude = 0.0;

        double dist = calculateDistance(targetLatitude, targetLongitude, newlocation.getLatitude(), newlocation.getLongitude(), 'M');

        // Get the distance back to the reference point
        if (dist < 5) {				// proximity 5
        }
    }

    /**
     * Great-circle distance by the spherical law of cosines: the central angle in degrees times 60
     * gives nautical miles, and times 1.1515 gives statute miles, which is the result for 'M' or
     * any other unit char. 'K' converts this to kilometres and 'N' back to nautical miles.
     * Example: (0,0) to (0,1) is 1 degree, which is 69.09 miles, 111.19 km or about 60 nautical
     * miles.
     */
    private static double calculateDistance(double lat1, double lon1, double lat2, double lon2, char unit)
    {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    /*
     * This function converts decimal degrees to radians
     */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /*
     * This function converts radians to decimal degrees
     */
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

}
