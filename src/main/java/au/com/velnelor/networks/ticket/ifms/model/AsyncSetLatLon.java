/*
 * Looks up each site code in order and builds two parallel lists, one map coordinate and one
 * distance label per code, measured from the device's best cached location. onPreExecute shows a
 * toast, or cancels when there is no activity. doInBackground then fills the lists on the worker
 * thread and returns null, so callers read the results from the protected lists rather than from
 * the task's result.
 */
package au.com.velnelor.networks.ticket.ifms.model;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.helpers.SiteModel;
import au.com.velnelor.networks.qtrac.util.FlatEarthDistance;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class AsyncSetLatLon extends AsyncTask<String, String, String> {

    protected Activity mActivity;

    /**
     * Entries line up by index with mSiteCodes, and a blank string marks a code with no usable
     * position.
     */
    protected List<String> mDistances = new ArrayList<String>();
    /**
     * Holds (-1, -1) for an empty code, an unknown site, or a site whose latitude or longitude is
     * zero.
     */
    protected List<LatLng> mLatLngs = new ArrayList<LatLng>();

    private List<String> mSiteCodes;

    public AsyncSetLatLon(Activity activity, List<String> siteCodes) {
        mActivity = activity;
        mSiteCodes = siteCodes;
    }

    @Override
    protected void onPreExecute() {
        if (mActivity != null && !isCancelled()) {
            Toast.makeText(mActivity.getApplicationContext(), "Calculating Distances...", Toast.LENGTH_LONG).show();
        } else {
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        if (mActivity != null && !isCancelled()) {
            // Without a cached location the origin stays at 0, 0 and distances are measured from
            // there.
            double currentLatitude = 0;
            double currentLongitude = 0;
            Location lastKnownLocation = BestCachedLocation.getLocation(mActivity.getApplicationContext());
            if (lastKnownLocation != null) {
                currentLatitude = lastKnownLocation.getLatitude();
                currentLongitude = lastKnownLocation.getLongitude();
            }
            SiteDao siteDao = new SiteDao();
            for (String aSiteCode : mSiteCodes) {
                if (mActivity != null && !isCancelled()) {
                    if (!aSiteCode.isEmpty()) {
                        SiteModel site = siteDao.findBySiteCode(mActivity.getBaseContext(), aSiteCode);
                        if (site != null && site.getLatitude() != 0 && site.getLongitude() != 0) {

                            mLatLngs.add(new LatLng(site.getLatitude(), site.getLongitude()));
                            if (site.getLatitude() != 0) {
                                // The integer result gets a suffix, so 12 becomes "12km".
                                int distance = FlatEarthDistance.distanceInKm(currentLatitude, currentLongitude, site.getLatitude(), site.getLongitude());
                                mDistances.add(new String(distance + "km"));
                            } else {
                                mDistances.add(new String(""));
                            }
                        } else {
                            mLatLngs.add(new LatLng(-1, -1));
                            mDistances.add(new String(""));
                        }
                    } else {
                        mLatLngs.add(new LatLng(-1, -1));
                        mDistances.add(new String(""));
                    }
                } else {
                    // Cancellation stops the loop, leaving both lists shorter than mSiteCodes but
                    // still equal in length to each other.
                    break;
                }
            }
        } else {
            cancel(true);
        }
        return null;
    }
}
