/*
 * Stores and reports two times in the default SharedPreferences: when templates were last read and
 * when inspections were last sent. Each public method first calls init, which caches the
 * preferences lazily in a static field, so callers need no setup step. The save methods write the
 * current wall-clock time in milliseconds. The plain getters return that raw value, and the Ago
 * methods turn it into a relative text measured from now.
 */
package au.com.velnelor.networks.whs.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

/**
 * Central place for managing template/inspection timestamps.
 */

public class TemplateOperations {
	/**
	 * Shared static cache; whichever Context reaches init first supplies the preferences used
	 * afterwards.
	 */
	private static SharedPreferences m_preferences = null;
	private static final String WHS_READ_TEMPLATES = "whsReadTemplates";
	private static final String WHS_SEND_INSPECTIONS = "whsSendInspections";

	private static void init(Context context) {
		if (m_preferences == null) {
			m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	public static void saveTemplatesReadTimestamp(Context context) {
		TemplateOperations.init(context);
		SharedPreferences.Editor editor = m_preferences.edit();
		editor.putLong(WHS_READ_TEMPLATES, System.currentTimeMillis());
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}

	public static long getTemplatesReadTimestamp(Context context) {
		TemplateOperations.init(context);
		// Returns 0 when no timestamp has been saved yet.
		long timestamp = m_preferences.getLong(WHS_READ_TEMPLATES, 0);
		return timestamp;
	}

	public static String getTemplatesReadAgo(Context context) {
		TemplateOperations.init(context);
		long timestamp = m_preferences.getLong(WHS_READ_TEMPLATES, 0);

		final long now = System.currentTimeMillis();

		// The last argument sets a one-minute resolution (60,000 ms), so spans shorter than a
		// minute are reported at minute granularity. A missing timestamp counts as 0, the epoch.
		String result = (String) DateUtils.getRelativeTimeSpanString(timestamp, now, 1000 * 60L);
		return result;
	}

	public static void saveInspectionSendTimestamp(Context context) {
		TemplateOperations.init(context);
		SharedPreferences.Editor editor = m_preferences.edit();
		editor.putLong(WHS_SEND_INSPECTIONS, System.currentTimeMillis());
		editor.commit();
	}

	public static long getInspectionSendTimestamp(Context context) {
		TemplateOperations.init(context);
		long timestamp = m_preferences.getLong(WHS_SEND_INSPECTIONS, 0);
		return timestamp;
	}

	public static String getInspectionSendAgo(Context context) {
		TemplateOperations.init(context);
		long timestamp = m_preferences.getLong(WHS_SEND_INSPECTIONS, 0);

		final long now = System.currentTimeMillis();

		String result = (String) DateUtils.getRelativeTimeSpanString(timestamp, now, 1000 * 60L);
		return result;
	}

}
