/*
 * Fetches the PR list for one site off the main thread through the cacheable service adapter, then
 * hands the raw string to the callback on the main thread.
 */
package au.com.velnelor.networks.qtrac.ses.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;

/**
 * Gets the IFMS PRs open at a site. The callback is always called, with "" on error.
 */
public class GetPRsAtSiteTask extends AsyncTask<String, String, String> {
	private static final String TAG = "GetPRsAtSiteTask";

	public interface Callback {
		void onGetPRsAtSite(String prs);
	}

	private Context mContext;
	private String mSiteCode;
	private Callback mCallback;

	public GetPRsAtSiteTask(Context context, String siteCode, Callback callback) {
		super();
		// The application context keeps the running task from holding an activity.
		mContext = context.getApplicationContext();
		mSiteCode = siteCode;
		mCallback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			return ServiceAdapterCacheable.getPRsAtSite(mContext, mSiteCode);
		} catch (ServiceException se) {
			Log.e(TAG, "can't get the PRs at " + mSiteCode + " " + se);
		} catch (Exception e) {
			Log.e(TAG, "can't get the PRs at " + mSiteCode + " " + e);
		}
		return "";
	}

	@Override
	protected void onPostExecute(String prs) {
		// The result is passed through unchanged, so a null from the adapter arrives as null, not
		// as the empty string used for errors.
		mCallback.onGetPRsAtSite(prs);
	}
}
