/*
 * Keeps the login token in the default shared preferences along with two times: when the token was
 * saved or refreshed, and when it was last verified. Callers write these through the save and
 * invalidate methods. They read them back as the raw token, a validity flag, display strings, and
 * the delay before the next verification. An empty token means no login, so isTokenValid and
 * isLoginNeeded always give opposite answers.
 */
package au.com.velnelor.networks.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;

public class AuthenticationToken
{
	/**
	 * Set once by init from the first context any method passes, then reused by every later call.
	 */
	private static SharedPreferences m_preferences = null;
    private static final int HOUR = 60*60*1000;
    private static final int MINUTE = 60*1000;
    private static final int SECOND = 1*1000;

	private static void init(Context context)
	{
		if (m_preferences == null)
		{
			m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}
	/**
	 * Writes the token and resets oauthTokenTimestamp in one commit, which restarts the hour used
	 * by getVerifyInMilliSeconds.
	 */
	public static void saveToken (Context context, String oauthToken)
	{
		init (context);
		SharedPreferences.Editor editor = m_preferences.edit();
		editor.putString("oauthToken", oauthToken);
		long timestamp = System.currentTimeMillis();
		editor.putLong("oauthTokenTimestamp", timestamp);
		editor.commit();
	}
	public static void saveTokenTimestamp (Context context)
	{
		init (context);
		SharedPreferences.Editor editor = m_preferences.edit();
		long timestamp = System.currentTimeMillis();
		editor.putLong("oauthTokenTimestamp", timestamp);
		editor.commit();
	}
	private static void saveTokenValidateTimestamp (Context context, long timestamp)
	{
		init (context);
		SharedPreferences.Editor editor = m_preferences.edit();
		editor.putLong("oauthTokenValidateTimestamp", timestamp);
		editor.commit();
	}
	public static void saveTokenValidateTimestamp (Context context)
	{
		init (context);
		saveTokenValidateTimestamp (context, System.currentTimeMillis());
	}
	public static String getToken (Context context)
	{
		init (context);
		String token = m_preferences.getString ("oauthToken", "");
		return token;
	}
	/**
	 * After this, isTokenValid is false, so getVerifyInMilliSeconds returns HOUR until a new token
	 * is saved.
	 */
	public static void invalidateToken(Context context)
	{
		init (context);
		SharedPreferences.Editor editor = m_preferences.edit();
		editor.putString("oauthToken", ""); // by setting empty, invalidates
		editor.putLong("oauthTokenTimestamp", 1); // by setting 1, invalidates
		editor.putLong("oauthTokenValidateTimestamp", 0); // by setting 0, the next token is verified soon
		editor.commit();		
	}
	public static boolean isTokenValid(Context context)
	{
		init (context);
		String oauthToken = m_preferences.getString ("oauthToken", "");
		return (oauthToken.length() > 0);
	}
	public static String getTokenLastReadAgo(Context context)
	{
		init (context);
		long oauthTokenTimestamp = m_preferences.getLong("oauthTokenTimestamp", 0L);
		long now = System.currentTimeMillis();
		// A missing timestamp reads as 0, the epoch, so the phrase then spans from the epoch; the
		// span is reported at one-minute resolution.
		String result = (String) DateUtils.getRelativeTimeSpanString(oauthTokenTimestamp, now, 1 * MINUTE);
		return result;
	}
	public static String getTokenLastRead(Context context)
	{
		init (context);
		long oauthTokenTimestamp = m_preferences.getLong("oauthTokenTimestamp", 0L);
		Time t = new Time(Time.getCurrentTimezone());
		t.set(oauthTokenTimestamp);
		// Formats in the device's current time zone as day/month/year and 24-hour time, followed
		// by an am/pm marker.
		return t.format("%d/%m/%Y %H:%M %P");
	}
	public static String getTokenLastVerifyCheckAgo(Context context)
	{
		init (context);
		long oauthTokenTimestamp = m_preferences.getLong("oauthTokenValidateTimestamp", 0L);
		long now = System.currentTimeMillis();
		String result = (String) DateUtils.getRelativeTimeSpanString(oauthTokenTimestamp, now, 1 * MINUTE);
		return result;
	}
	public static String getTokenLastVerifyCheck(Context context)
	{
		init (context);
		long oauthTokenTimestamp = m_preferences.getLong("oauthTokenValidateTimestamp", 0L);
		Time t = new Time(Time.getCurrentTimezone());
		t.set(oauthTokenTimestamp);
		return t.format("%d/%m/%Y %H:%M %P");
	}
	public static boolean isLoginNeeded(Context context)
	{
		init (context);
		return (getToken(context).length() <= 0 );
	}
	/**
	 * Picks the wait before the next token check. It returns HOUR when there is no token, or when
	 * the token was checked before and its timestamp is under an hour old. It returns 5*MINUTE
	 * when the token was never checked, or when its timestamp is 0 or an hour or more old. For
	 * example, a token saved 20 minutes ago and already checked gives 3,600,000 ms; one saved 90
	 * minutes ago gives 300,000 ms.
	 */
	public static int getVerifyInMilliSeconds (Context context)
	{
		int verifyDelay = HOUR; // in milliseconds
		int verifySoon = 5*MINUTE;
		int verifyNormal = HOUR;
		
    	
		init (context);
		if (isTokenValid(context) == true)
		{
			long oauthTokenValidateTimestamp = m_preferences.getLong("oauthTokenValidateTimestamp", 0L);
	    	
			// oauthTokenValidateTimestamp == 0 means we have not checked before
			if (oauthTokenValidateTimestamp == 0)
			{
				// do it straight after login
				verifyDelay = verifySoon;
			}
			else
			{
	    		long oauthTokenTimestamp = m_preferences.getLong("oauthTokenTimestamp", 0L);
	    		if (oauthTokenTimestamp == 0)
	    		{
	    			// shouldn't get here, but touch wood
	    			verifyDelay = verifySoon;
	    		}
	    		else
	    		{
	    			long now = System.currentTimeMillis();
	    			if (now - oauthTokenTimestamp < HOUR)
	    			{
	    				// less than an hour since the token timestamp, so its ok to wait an hour, normally
	    				verifyDelay = verifyNormal;
	    			}
	    			else
	    			{
	    				// we can't wait for an hour and need to verify our token pretty soon
	    				verifyDelay = verifySoon;
	    			}
	    		}
			}
		}
		else
		{
			verifyDelay = HOUR;
		}
		return verifyDelay;
	}
	public static String getWantVerifyIdeal(Context context)
	{
		init (context);
		long now = System.currentTimeMillis();
		// Turns the chosen delay into a future relative phrase at one-minute resolution; for
		// example, 300,000 ms reads as five minutes from now.
		String result = (String) DateUtils.getRelativeTimeSpanString(now + getVerifyInMilliSeconds(context), now, 1 * MINUTE);
		return result;		
	}
}
