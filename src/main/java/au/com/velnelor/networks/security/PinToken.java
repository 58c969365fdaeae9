/*
 * Keeps the last PIN-session activity time in milliseconds in the default shared preferences. -1
 * means none: clear writes it and getTimestamp returns it when nothing was saved, and QTracSession
 * counts only positive values as a live session.
 */
package au.com.velnelor.networks.security;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

/**
 * The time of the last activity in the PIN session.
 */
public class PinToken {
	private static final String PIN_TIMESTAMP = "pinTokenTimestamp";
	private static final int MINUTE = 60 * 1000;

	/** Records activity in the PIN session now. */
	public static void setContext(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(PIN_TIMESTAMP, System.currentTimeMillis()).commit();
	}

	public static long getTimestamp(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(PIN_TIMESTAMP, -1 /* invalid default value */);
	}

	public static String getLastActivityAgo(Context context) {
		long pinTimestamp = getTimestamp(context);
		long now = System.currentTimeMillis();
		// Minute resolution, so spans shorter than a minute are not shown in seconds.
		return DateUtils.getRelativeTimeSpanString(pinTimestamp, now, 1 * MINUTE).toString();
	}

	public static void clear(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PIN_TIMESTAMP, -1).commit();
	}
}
