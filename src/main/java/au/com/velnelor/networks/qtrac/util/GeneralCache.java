/*
 * Stores strings and booleans in the app's default SharedPreferences through static methods.
 * Several fixed keys have their own save/get pairs, and the auto-update settings are read and
 * written under keys the caller passes. Each accessor calls init first, which looks up the
 * preferences once and keeps them in a static field for every later call. String getters return an
 * empty string for a missing key and the boolean getter returns false, so callers cannot tell an
 * unset value from a saved empty or false one.
 */
package au.com.velnelor.networks.qtrac.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GeneralCache {
	/**
	 * Null until the first init, then shared by every method for the life of the process.
	 */
	private static SharedPreferences m_preferences = null;

	private static final String IFMS_PR = "IfmsPR";
	private static final String ATOM_CO = "AtomCO";
	private static final String ATOM_EO = "AtomEO";
	private static final String JR = "JR";
	private static final String PTW = "PTW";
	private static final String WORK_REFERENCE_TYPE = "WR_TYPE";
	private static final String WORK_TYPE = "W_TYPE";
	
	/**
	 * Public keys that callers pass to the generic auto-update getters and savers below.
	 */
	public static final String AUTO_UPDATE_INTERVAL = "AutoUpdateInterval";
	public static final String AUTO_UPDATE_INTERVAL_CUSTOM_TIME = "AutoUpdateCustomTime";
	public static final String AUTO_UPDATE_MODE_WIFI = "AutoUpdateWiFi";
	public static final String AUTO_UPDATE_HAZARDS = "AutoUpdateHazards";
	public static final String AUTO_UPDATE_MANHOLES = "AutoUpdateManholes";
	public static final String AUTO_UPDATE_SITES = "AutoUpdateSites";
	public static final String AUTO_UPDATE_SPLICES = "AutoUpdateSplices";
	public static final String AUTO_UPDATE_MARKERS = "AutoUpdateMarkers";
	
	/**
	 * Only the first caller's context is used for the lookup; contexts passed later are ignored
	 * once the field is set.
	 */
	private static void init(Context context) {
		if(m_preferences == null)
			m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Each fixed-key save delegates to save, which writes the value as a string under that key and
	 * commits at once.
	 */
	public static void saveIfmsPR(Context context, String pr) {
		save(context, IFMS_PR, pr);
	}

	public static String getIfmsPR(Context context) {
		init(context);
		// An empty string comes back both when nothing was saved and when an empty value was
		// saved.
		String token = m_preferences.getString(IFMS_PR, "");
		return token;
	}

	public static void saveAtomCO(Context context, String co) {
		save(context, ATOM_CO, co);
	}
	
	public static String getAtomCO(Context context) {
		init(context);
		String token = m_preferences.getString(ATOM_CO, "");
		return token;
	}
	
	public static void saveAtomEO(Context context, String eo) {
		save(context, ATOM_EO, eo);
	}
	
	public static String getAtomEO(Context context) {
		init(context);
		String token = m_preferences.getString(ATOM_EO, "");
		return token;
	}
	
	public static void saveJR(Context context, String jr) {
		save(context, JR, jr);
	}
	
	public static String getJR(Context context) {
		init(context);
		String token = m_preferences.getString(JR, "");
		return token;
	}
	
	public static void savePTW(Context context, String ptw) {
		save(context, PTW, ptw);
	}
	
	public static String getPTW(Context context) {
		init(context);
		String token = m_preferences.getString(PTW, "");
		return token;
	}
	
	public static void saveWorkReferenceType(Context context, String wr) {
		save(context, WORK_REFERENCE_TYPE, wr);
	}
	
	public static String getWorkReferenceType(Context context) {
		init(context);
		String token = m_preferences.getString(WORK_REFERENCE_TYPE, "");
		return token;
	}

	public static void saveWorkType(Context context, String wt) {
		save(context, WORK_TYPE, wt);
	}
	
	public static String getWorkType(Context context) {
		init(context);
		String token = m_preferences.getString(WORK_TYPE, "");
		return token;
	}

	public static boolean getAutoUpdateBooleanPreference(Context context, String key) {
		init(context);
		// A missing key reads as false, so an unset auto-update toggle counts as off.
		return m_preferences.getBoolean(key, false);
	}

	public static String getAutoUpdatePreference(Context context, String key) {
		init(context);
		// Reads the value as a string; a key last written with putBoolean makes getString throw
		// ClassCastException.
		return m_preferences.getString(key, "");
	}

	/**
	 * Booleans need their own editor call because save only writes strings.
	 */
	public static void saveAutoUpdateBooleanPreference(Context context, String key, boolean value) {
		init(context);
		SharedPreferences.Editor editor = m_preferences.edit();
    	editor.putBoolean(key, value);
    	editor.commit();
	}
	
	public static void saveAutoUpdatePreference(Context context, String key, String value) {
		save(context, key, value);
	}
	
	/**
	 * Shared writer for every string value; commit stores the value before returning, so any later
	 * getter call sees it.
	 */
	private static void save(Context context, String name, String value) {
		init(context);
		SharedPreferences.Editor editor = m_preferences.edit();
    	editor.putString(name, value);
    	editor.commit();
	}
}
