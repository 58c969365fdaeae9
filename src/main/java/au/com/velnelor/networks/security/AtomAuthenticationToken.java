/*
 * Keeps an OAuth token, and the time it was last saved or refreshed, in the app's default shared
 * preferences through static helpers. Every public method first calls init, which caches the
 * preferences object on the first call; later calls reuse it whatever context they pass. An empty
 * token string means no token, and a timestamp of -1 means none. Writers use commit, so the values
 * are stored when they return.
 */
package au.com.velnelor.networks.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class AtomAuthenticationToken
{
	/**
	 * Shared by all callers once set; only init assigns it.
	 */
	private static SharedPreferences m_preferences = null;
	private static final String ATOM_TOKEN = "oauthAtomToken";
	private static final String ATOM_TOKEN_TIMESTAMP = "oauthAtomTokenTimestamp";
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
	public static void saveToken(Context context,String oauthToken)
	{
		init (context);
		
		SharedPreferences.Editor editor = m_preferences.edit();
		
		// Save token
		editor.putString(ATOM_TOKEN, oauthToken);
		
		// Save token timestamp
		long timestamp = System.currentTimeMillis();
		// Token and timestamp go into one editor, so a single commit stores both together.
		editor.putLong(ATOM_TOKEN_TIMESTAMP, timestamp);
		
		editor.commit();
	}
	public static String getToken (Context context)
	{
		init (context);
		String token = m_preferences.getString (ATOM_TOKEN, "");
		return token;
	}
	public static void invalidateToken(Context context)
	{
		init (context);
		SharedPreferences.Editor editor = m_preferences.edit();
		editor.putString(ATOM_TOKEN, ""); // by setting empty, invalidates
		editor.putLong(ATOM_TOKEN_TIMESTAMP, -1); // by setting -1, invalidates
		editor.commit();		
	}
	public static boolean isTokenValid(Context context)
	{
		init (context);
		String oauthToken = m_preferences.getString (ATOM_TOKEN, "");
		// Same test as isLoginNeeded, inverted; a missing key also reads as empty.
		return (oauthToken.length() > 0);
	}
	public static void saveTimestamp(Context context)
	{
		init (context);
		
		SharedPreferences.Editor editor = m_preferences.edit();
		
		long timestamp = System.currentTimeMillis();
		editor.putLong(ATOM_TOKEN_TIMESTAMP, timestamp);
		editor.commit();
	}
	public static long getTimestamp(Context context)
	{
		init (context);
		long ts = m_preferences.getLong (ATOM_TOKEN_TIMESTAMP, -1 /* invalid default value */ );
		return ts;
	}
	public static String getLastActivityAgo(Context context)
	{
		init (context);
		long pinTimestamp = getTimestamp(context);
		long now = System.currentTimeMillis();
		// Minimum resolution of one minute, so a timestamp 90 seconds old is described in minutes,
		// not seconds.
		String result = (String) DateUtils.getRelativeTimeSpanString(pinTimestamp, now, 1 * MINUTE);
		return result;
	}
	public static boolean isLoginNeeded(Context context)
	{
		init (context);
		return (getToken(context).length() <= 0 );
	}
}
