/*
 * Records in the default SharedPreferences when a download last succeeded and when one was last
 * attempted, and decides from a frequency whether another is due. Subclasses set the two
 * preference keys and mDownloadFrequency. Callers record outcomes with setDownloaded and
 * setDownloadAttempt, then check isDownloadNeeded or read the relative-time strings.
 * invalidateToken sets both stamps back to NEVER, so the next check reports a download as needed.
 */
package au.com.velnelor.networks.qtrac.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public abstract class BaseDownloadTimer {

	public static final int SECOND = 1000;
	public static final int MINUTE = 60 * SECOND;
	public static final int HOUR = 60 * MINUTE;
	
	/**
	 * Default returned by the getters when a key is absent; isDownloadNeeded treats it as due
	 * whatever the age.
	 */
	protected static final long NEVER = -1;
	
	protected String mDownloadTimeStampKey;
	protected String mDownloadAttemptTimeStampKey;
	/**
	 * Milliseconds that must pass since the last success, e.g. 2 * HOUR = 7,200,000.
	 */
	protected long mDownloadFrequency;
	
	/**
	 * 
	 * @param context
	 * @return true when the last update was greater than the frequency period, or the update has never been done
	 */
	public boolean isDownloadNeeded(Context context) {
		long now = System.currentTimeMillis();
		long ts = getDownloadTimestamp(context);
		// Example: with a frequency of HOUR (3,600,000) and a download 3,000,000 ms ago, age is
		// 3,000,000 and nothing is due until 600,000 ms later.
		long age = (now - ts);
		
		// if never set or age is over, allow an update
		// if ts is NEVER then do the update, otherwise check the age
		boolean rc = ((ts == NEVER) ? true : (age >= mDownloadFrequency));

		return rc;
	}
	
	public void setDownloaded(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		long timestamp = System.currentTimeMillis();
		editor.putLong(mDownloadTimeStampKey, timestamp);
		// commit persists the stamp before returning, so the next isDownloadNeeded measures age
		// from this moment.
		editor.commit();
	}
	
	public long getDownloadTimestamp(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		long ts = preferences.getLong(mDownloadTimeStampKey, NEVER);
		return ts;
	}
	
	public void setDownloadAttempt(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		long timestamp = System.currentTimeMillis();
		editor.putLong(mDownloadAttemptTimeStampKey, timestamp);
		editor.commit();
	}
	
	public long getDownloadAttemptTimestamp(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		long ts = preferences.getLong(mDownloadAttemptTimeStampKey, NEVER);
		return ts;
	}
	
	public String getDownloadAttemptAgo(Context context) {
		long now = System.currentTimeMillis();
		// Formats the attempt time relative to now at minute resolution, giving text such as "5
		// minutes ago".
		String rc = (String) DateUtils.getRelativeTimeSpanString(getDownloadAttemptTimestamp(context), now, DateUtils.MINUTE_IN_MILLIS);
		return rc;
	}
	
	public String getDownloadAgo(Context context) {
		long now = System.currentTimeMillis();
		String rc = (String) DateUtils.getRelativeTimeSpanString(getDownloadTimestamp(context), now, DateUtils.MINUTE_IN_MILLIS);
		return rc;
	}
	
	public void invalidateToken(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Writing NEVER reads back the same as a missing key, because the getters also default to
		// NEVER.
		editor.putLong(mDownloadAttemptTimeStampKey, NEVER);
		editor.putLong(mDownloadTimeStampKey, NEVER);
		editor.commit();
	}
		
}
