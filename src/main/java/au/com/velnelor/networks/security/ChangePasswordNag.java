package au.com.velnelor.networks.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

/**
 * This class nags the user to change their password if it is due to expire.  
 * The nag is displayed if 12 days or fewer till expire and once a day.
 */

public class ChangePasswordNag
{
	private static final long NAG_FREQUENCY_MS = 1000 * 60 * 60 * 24; // 1 day
	private static final String PWD_CHANGE_NAG_TIMESTAMP = "passwordChangeNagTimestamp";
	private static SharedPreferences m_preferences = null;
	private static final int NAG_DAYS_THRESHOLD = 12;
	
	private static void init(Context context)
	{
		if (m_preferences == null)
		{
			m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}
	/**
	 * Save the time of the nag
	 */
	public static void saveNagTimestamp (Context context, long timestamp)
	{
		init (context);
		
		SharedPreferences.Editor editor = m_preferences.edit();		
		// The timestamp for the nag
		editor.putLong(PWD_CHANGE_NAG_TIMESTAMP, timestamp);
		editor.commit();		
	}
	/**
	 * Save the time of the nag
	 */
	private static void saveNagTimestamp (Context context)
	{
		init (context);
		
		SharedPreferences.Editor editor = m_preferences.edit();		
		// The timestamp for the nag
		long timestamp = System.currentTimeMillis();
		editor.putLong(PWD_CHANGE_NAG_TIMESTAMP, timestamp);	
		editor.commit();		
	}
	/**
	 * Return the time of the nag
	 */
	private static long getNagTimestamp(Context context)
	{
		init (context);
		
		long ts = m_preferences.getLong (PWD_CHANGE_NAG_TIMESTAMP, -1 /*invalidate, as in more than 1 day ago */ );
		
		return ts;
	}
	/**
	 * Return how long ago was the last nag as a relative time
	 */
	public static String getLastNagAgo(Context context)
	{
		init (context);
		
		long nagTimestamp = getNagTimestamp(context);
		long now = System.currentTimeMillis();
		String result = (String) DateUtils.getRelativeTimeSpanString(nagTimestamp, now, 1 * 60000 /*min*/);
		
		return result;
	}
	/**
	 * Return whether we should nag.
	 */
	public static boolean isNagNeeded(Context context, int daysUntilExpire)
	{
		init (context);
		
		boolean doNag = false;

		if (daysUntilExpire <= NAG_DAYS_THRESHOLD)
		{
			long lastNagMs = getNagTimestamp(context);
			
			long now = System.currentTimeMillis(); 
			
			if (now > lastNagMs + NAG_FREQUENCY_MS)
			{
				// we're more than the frequency since last nag
				
				saveNagTimestamp (context);
				
				doNag = true;
			}
		}		
		
		return doNag;
	}

}
