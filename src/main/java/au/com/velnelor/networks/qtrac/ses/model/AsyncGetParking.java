/*
 * Background task that downloads car park data only when the local car park table has no rows,
 * logging and swallowing a service failure.
 */
package au.com.velnelor.networks.qtrac.ses.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.CarParkDao;
import au.com.velnelor.networks.service.CarParkService;
import au.com.velnelor.networks.service.ServiceException;

/**
 * Fills the carpark table from the car park service when it is empty.
 */
public class AsyncGetParking extends AsyncTask<Object, Integer, Void> {
	private static final String TAG = "AsyncGetParking";
	private Context mContext;

	public AsyncGetParking(Context context) {
		// Keeps the application context so the running task does not hold the activity that
		// started it.
		mContext = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Object... objects) {
		try {
			// Because of the count check, a table that already holds rows is never refreshed here.
			if (CarParkDao.count(mContext) == 0) {
				CarParkService.refreshDataFromServer(mContext);
			}
		} catch (ServiceException e) {
			Log.w(TAG, "Car parks not loaded: " + e.getMessage());
		}
		return null;
	}
}
