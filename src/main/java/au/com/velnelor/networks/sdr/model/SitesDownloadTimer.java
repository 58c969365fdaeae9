package au.com.velnelor.networks.sdr.model;

import android.content.Context;

import au.com.velnelor.networks.qtrac.util.BaseDownloadTimer;

/**
 * Configures the base timer with a weekly download interval and separate keys for successful
 * downloads and for attempts.
 */
public class SitesDownloadTimer extends BaseDownloadTimer
{
	public SitesDownloadTimer()
	{
		// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
		mDownloadFrequency = 7 * 24 * 60 * 60 * 1000L; //7 days = 7 days * 24 hours * 60 minutes * 60 seconds * 1000 milliseconds
		mDownloadTimeStampKey = "sitesDownloadTimestamp";
		mDownloadAttemptTimeStampKey = "sitesDownloadAttemptTimestamp";
	}

	/**
	 * Return whether it's time to do a site download. Avoid download attempts for 1 minute after the previous attempt.
	 */
	@Override
	public boolean isDownloadNeeded (Context context)
	{
		boolean rc = super.isDownloadNeeded (context);
		long now = System.currentTimeMillis();
		long lastDownloadAttempt = getDownloadAttemptTimestamp(context);
		long timeSinceLastDownloadAttempt = now - lastDownloadAttempt;

		// If not enough time has passed since last download attempt then return false
		if (lastDownloadAttempt != NEVER && timeSinceLastDownloadAttempt < MINUTE)
		{
			rc = false;
		}
		return rc;
	}

}
