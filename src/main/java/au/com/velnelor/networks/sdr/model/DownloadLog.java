/*
 * Records, for each content type, the wall-clock time of its latest download in the default shared
 * preferences, and formats that time back for display. Each public save/get pair forwards to the
 * two private helpers with its own preference key. Adding a type therefore needs only a new key
 * and a new pair. Values are stored as longs holding epoch milliseconds.
 */
package au.com.velnelor.networks.sdr.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;

/*
Store the dates of when each type of object was downloaded
 */
public class DownloadLog
{
    /**
     * Preference keys must stay distinct, since a shared key would make two types report the same
     * time.
     */
    private static final String SITES = "siteDownloadTimestamp";
    private static final String HAZARD = "hazardDownloadTimestamp";
    private static final String MANHOLES = "manholesDownloadTimestamp";
    private static final String SPLICES = "splicesDownloadTimestamp";
    private static final String MARKERS = "markersDownloadTimestamp";

    public static void saveLastSiteDownloadInfo(Context context)
    {
        saveDownloadInfo(context, SITES);
    }

    public static String getLastSiteDownloadDate(Context context)
    {
        return getDownloadDate(context, SITES);
    }

    public static void saveLastHazardDownloadInfo(Context context)
    {
        saveDownloadInfo(context, HAZARD);
    }

    public static String getLastHazardDownloadDate(Context context)
    {
        return getDownloadDate(context, HAZARD);
    }

    public static void saveLastManholeDownloadInfo(Context context)
    {
        saveDownloadInfo(context, MANHOLES);
    }

    public static String getLastManholeDownloadDate(Context context)
    {
        return getDownloadDate(context, MANHOLES);
    }

    public static void saveLastSpliceDownloadInfo(Context context)
    {
        saveDownloadInfo(context, SPLICES);
    }

    public static String getLastSpliceDownloadDate(Context context)
    {
        return getDownloadDate(context, SPLICES);
    }

    public static void saveLastMarkerDownloadInfo(Context context)
    {
        saveDownloadInfo(context, MARKERS);
    }

    public static String getLastMarkerDownloadDate(Context context)
    {
        return getDownloadDate(context, MARKERS);
    }

    private static void saveDownloadInfo(Context context, String what)
    {
        SharedPreferences m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = m_preferences.edit();

        long timestamp = System.currentTimeMillis();
        editor.putLong(what, timestamp);
        // commit writes synchronously, so the time is stored before the method returns.
        editor.commit();
    }

    private static String getDownloadDate(Context context, String what)
    {
        SharedPreferences m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The -9999 default for a missing key, like any stored value at or below zero, reports
        // "Never".
        long siteLastDownload = m_preferences.getLong(what, -9999);
        String lastDownload;
        if (siteLastDownload <= 0)
        {
            lastDownload = "Never";
        } else
        {
            lastDownload = ts2string(siteLastDownload);
        }
        return lastDownload;
    }

    private static String ts2string(long ts)
    {
        // Uses the device's default locale and time zone, giving day, short month name, four-digit
        // year and 24-hour time.
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm");
        return df.format(ts);
    }

}
