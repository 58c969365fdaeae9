/*
 * Mirrors a User into the default shared preferences under fixed keys, so screens can read the
 * signed-in user without a server call. save writes every parsed field plus the current time.
 * isUserStale compares that time with a one-day limit. clear removes every key, the separately set
 * Inx username included. Each getter reads straight from preferences with an empty, false, zero or
 * "unknown" default, so an empty cache yields those defaults rather than errors.
 */
package au.com.velnelor.networks.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in user's details, kept in the preferences.
 */
public class UserCache {
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long STALE_MS = 24 * 60 * 60 * 1000; // 1 day

	private static final String USERNAME = "userUsername";
	private static final String FULLNAME = "userFullname";
	private static final String EMAIL = "userEmail";
	private static final String EMPLOYEE_ID = "userEmployeeId";
	private static final String EMPLOYEE = "userEmployee";
	private static final String STAFF_AUTH = "userStaffAuth";
	private static final String DAYS_TO_PASSWORD_EXPIRY = "userDaysToPasswordExpiry";
	private static final String ADMIN = "userQtracAdmin";
	private static final String IFMS_SU = "userQtracIfmsSu";
	private static final String BETA = "userQtracBeta";
	private static final String COMPANY = "userCompany";
	private static final String INDUCTION_STATUS = "userInductionStatus";
	private static final String INX_USERNAME = "userInxUsername";
	/**
	 * Time of the last save, read by isUserStale.
	 */
	private static final String TIMESTAMP = "userTimestamp";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * One editor and one commit write all fields and the timestamp together; the Inx username is
	 * left as it is.
	 */
	public static void save(Context context, User user) {
		prefs(context).edit()
				.putString(USERNAME, user.getUsername())
				.putString(FULLNAME, user.getFullname())
				.putString(EMAIL, user.getEmail())
				.putString(EMPLOYEE_ID, user.getEmployeeId())
				.putBoolean(EMPLOYEE, user.isEmployee())
				.putBoolean(STAFF_AUTH, user.isStaffAuthAccount())
				.putInt(DAYS_TO_PASSWORD_EXPIRY, user.getDaysToPasswordExpiry())
				.putBoolean(ADMIN, user.hasQtracAdminPermission())
				.putBoolean(IFMS_SU, user.hasQtracIfmsSuPermission())
				.putBoolean(BETA, user.hasQtracBetaPermission())
				.putString(COMPANY, user.getCompany())
				.putString(INDUCTION_STATUS, user.getInductionStatus())
				.putLong(TIMESTAMP, System.currentTimeMillis())
				.commit();
	}

	public static void clear(Context context) {
		// Removes every key this class writes, so a following isUserStale returns true.
		prefs(context).edit().remove(USERNAME).remove(FULLNAME).remove(EMAIL).remove(EMPLOYEE_ID).remove(EMPLOYEE)
				.remove(STAFF_AUTH).remove(DAYS_TO_PASSWORD_EXPIRY).remove(ADMIN).remove(IFMS_SU).remove(BETA)
				.remove(COMPANY).remove(INDUCTION_STATUS).remove(INX_USERNAME).remove(TIMESTAMP).commit();
	}

	/** Whether the cached user is older than a day. */
	public static boolean isUserStale(Context context) {
		// A missing timestamp reads as 0, so after clear or before any save the difference is the
		// whole epoch time and the user is stale. A save 25 hours ago is also past the 24-hour
		// limit.
		return System.currentTimeMillis() - prefs(context).getLong(TIMESTAMP, 0) > STALE_MS;
	}

	public static String getUsername(Context context) {
		return prefs(context).getString(USERNAME, "");
	}

	public static String getFullname(Context context) {
		return prefs(context).getString(FULLNAME, "");
	}

	public static String getEmail(Context context) {
		return prefs(context).getString(EMAIL, "");
	}

	public static String getEmployeeId(Context context) {
		return prefs(context).getString(EMPLOYEE_ID, "");
	}

	public static boolean isEmployee(Context context) {
		return prefs(context).getBoolean(EMPLOYEE, false);
	}

	public static boolean isStaffAuthAccount(Context context) {
		return prefs(context).getBoolean(STAFF_AUTH, false);
	}

	public static int getDaysToPasswordExpiry(Context context) {
		return prefs(context).getInt(DAYS_TO_PASSWORD_EXPIRY, 0);
	}

	public static boolean hasQtracAdminPermission(Context context) {
		return prefs(context).getBoolean(ADMIN, false);
	}

	public static boolean hasQtracIfmsSuPermission(Context context) {
		return prefs(context).getBoolean(IFMS_SU, false);
	}

	public static boolean hasQtracBetaPermission(Context context) {
		return prefs(context).getBoolean(BETA, false);
	}

	public static String getCompany(Context context) {
		return prefs(context).getString(COMPANY, "");
	}

	public static String getInductionStatus(Context context) {
		return prefs(context).getString(INDUCTION_STATUS, "");
	}

	public static String getInxUsername(Context context) {
		// Defaults to "unknown", unlike the empty string used by the other getters.
		return prefs(context).getString(INX_USERNAME, "unknown");
	}

	/**
	 * Written on its own, outside save, and kept across later saves.
	 */
	public static void setInxUsername(Context context, String inxUsername) {
		prefs(context).edit().putString(INX_USERNAME, inxUsername).commit();
	}
}
