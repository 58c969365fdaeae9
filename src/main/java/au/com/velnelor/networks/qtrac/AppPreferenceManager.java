/*
 * Keeps the selected server environment in static fields and maps it to host addresses. Until
 * setEnvironmentDefault or setEnvironment runs, the statics hold production and the default local
 * address. setEnvironment stores the choice by name in the default shared preferences and then
 * resets the service adapters. From then on the getters read the statics. In mock mode the main
 * and routine host getters return the local address, while the car park and app download getters
 * return the production ones.
 */
package au.com.velnelor.networks.qtrac;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the environment the app talks to: production (default), a local server at the
 * address of the "localServerAddress" setting, or mock answers from res/raw.
 */
public class AppPreferenceManager {
	private static final String TAG = "AppPreferenceManager";

	public static final String ENVIRONMENT = "environment";
	public static final String LOCAL_SERVER_ADDRESS = "localServerAddress";
	public static final String DEFAULT_LOCAL_SERVER_ADDRESS = "http://127.0.0.1:8089";

	/**
	 * These are indexes into ENVIRONMENT_NAMES. The preference stores the name, not the number, so
	 * the constants and the list order must stay aligned.
	 */
	private static final int PRODUCTION = 0;
	private static final int LOCAL = 1;
	private static final int MOCK = 2;
	private static final List<String> ENVIRONMENT_NAMES = Arrays.asList("Production", "Local", "Mock");

	private static final String PRODUCTION_HOST = "https://qtrac.velnelor.example";
	private static final String PRODUCTION_ROUTINE_HOST = "https://routine.velnelor.example";
	private static final String PRODUCTION_APP_DOWNLOAD_HOST = "https://apps.example";
	private static final String PRODUCTION_CAR_PARK_HOST = "https://pws.wilsonparking.com.au";

	/**
	 * Process-wide state shared by every caller and lost when the process ends.
	 * setEnvironmentDefault reloads it from the stored preferences.
	 */
	private static int mEnvironment = PRODUCTION;
	private static String mLocalHost = DEFAULT_LOCAL_SERVER_ADDRESS;

	/**
	 * Loads the stored environment (production if none) and the local server address, and stores them.
	 */
	public static void setEnvironmentDefault(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored name that is not in the list gives indexOf -1, which falls back to production,
		// as does a missing preference.
		int index = ENVIRONMENT_NAMES.indexOf(prefs.getString(ENVIRONMENT, ENVIRONMENT_NAMES.get(PRODUCTION)));
		setEnvironment(context, index < 0 ? PRODUCTION : index);
	}

	/**
	 * Positions outside 0 to 2 throw at the ENVIRONMENT_NAMES lookup.
	 */
	public static void setEnvironment(Context context, int position) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mEnvironment = position;
		// The local address is re-read and written back, so after this call the setting is always
		// stored, holding the default when none was saved.
		mLocalHost = prefs.getString(LOCAL_SERVER_ADDRESS, DEFAULT_LOCAL_SERVER_ADDRESS);
		// commit writes synchronously, so the choice is on disk before the service adapters are
		// reset.
		prefs.edit().putString(ENVIRONMENT, ENVIRONMENT_NAMES.get(position))
				.putString(LOCAL_SERVER_ADDRESS, mLocalHost).commit();
		Log.d(TAG, "environment " + getConfiguredEnvironmentName() + " at " + getConfiguredHost());

		// rebuild the service URLs for the new hosts
		ServiceAdapter.resetEnvironment(context.getApplicationContext());
		ServiceAdapterCacheable.resetEnvironment();
		ServiceAdapter.initMockConfigurations();
	}

	public static List<String> getAllEnvironmentNames() {
		return ENVIRONMENT_NAMES;
	}

	public static int getEnvironmentIndex(Context context) {
		return mEnvironment;
	}

	public static String getConfiguredEnvironmentName() {
		return ENVIRONMENT_NAMES.get(mEnvironment);
	}

	public static String getConfiguredHost() {
		// Any environment but production gets the local address, so Mock also yields mLocalHost
		// here.
		return mEnvironment == PRODUCTION ? PRODUCTION_HOST : mLocalHost;
	}

	public static String getConfiguredRoutineHost() {
		return mEnvironment == PRODUCTION ? PRODUCTION_ROUTINE_HOST : mLocalHost;
	}

	public static String getConfiguredCarParkHost() {
		// The test is reversed compared with the main host: only Local points at the local server,
		// so Mock still gets the production car park host.
		return mEnvironment == LOCAL ? mLocalHost : PRODUCTION_CAR_PARK_HOST;
	}

	public static String getConfiguredAppDownloadHost() {
		return mEnvironment == LOCAL ? mLocalHost : PRODUCTION_APP_DOWNLOAD_HOST;
	}

	public static String getConfiguredLocalHost() {
		return mLocalHost;
	}

	public static String getConfiguredLocalRoutineHost() {
		return mLocalHost;
	}

	public static String getConfiguredWebAppName() {
		return "auth-server";
	}

	public static String getConfiguredQtracWebAppName() {
		return "qtrac-web";
	}

	public static String getConfiguredRoutineWebAppName() {
		return "routine";
	}

	public static boolean useLocalServer() {
		return mEnvironment == LOCAL;
	}

	public static boolean isMockRequest() {
		return mEnvironment == MOCK;
	}

	public static long mockRequestDelay() {
		return 100;
	}

	/** The OAuth client secret of client "qtrac". */
	public static String getSecretKey() {
		return "qtrac-local-secret";
	}

	public static boolean sendInstallSMS() {
		return true;
	}

	public static boolean useHazards() {
		return true;
	}

	public static boolean useRoutines() {
		return true;
	}

	public static boolean useNewPTW(Context context) {
		// Unlike the fixed switches around it, this one reads the useNewPTW setting, and it is on
		// when the setting was never stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useNewPTW", true);
	}

	public static boolean useNewPermissions(Context context) {
		return true;
	}
}
