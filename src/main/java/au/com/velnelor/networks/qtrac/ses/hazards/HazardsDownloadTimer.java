/*
 * Keeps hazard download timing in the default SharedPreferences under two keys: the last
 * successful download and the last attempt. Both hold millisecond epoch times, with -1 meaning
 * unset. isDownloadNeeded checks the success time against a two-hour window. The setters store the
 * current clock and commit synchronously. The "Ago" methods format either time relative to now at
 * minute granularity. invalidateToken resets both keys to -1, which makes the next check report
 * that a download is needed.
 */
package au.com.velnelor.networks.qtrac.ses.hazards;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class HazardsDownloadTimer {
    private static final String HAZARDS_DOWNLOAD_TIMESTAMP = "hazardDownloadTimestamp";
    private static final String HAZARDS_DOWNLOAD_ATTEMPT_TIMESTAMP = "hazardDownloadAttemptTimestamp";
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms.
     */
    public static final long HAZARDS_DOWNLOAD_FREQUENCY = 2 * 60 * 60 * 1000; // only download every 2 hours 

    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;

    public static boolean isDownloadNeeded(Context ctx) {
        long now = System.currentTimeMillis();
        long tm = getDownloadTimestamp(ctx);
        boolean rc = false;
        // Example: a success 90 minutes ago gives diff 5,400,000, below 7,200,000, so the result
        // is false; at exactly two hours diff equals the window and the result is true. A clock
        // set backwards gives a negative diff, which also counts as within the window.
        long diff = now - tm;
        if (tm == -1) {
            // download needed
            rc = true;
        }
        else if (diff < HAZARDS_DOWNLOAD_FREQUENCY) {
            // within freq
            rc = false;
        }
        else {
            // expired timestamp
            rc = true;
        }
        return rc;
    }

    // called after the file has been downloaded
    public static void setDownloaded(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();

        long tm = System.currentTimeMillis();
        editor.putLong(HAZARDS_DOWNLOAD_TIMESTAMP, tm);
        // commit writes synchronously, so the new time is stored before the caller goes on.
        editor.commit();
    }

    public static long getDownloadTimestamp(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Returns -1 when no success has ever been stored.
        long tm = preferences.getLong(HAZARDS_DOWNLOAD_TIMESTAMP, -1);
        return tm;
    }

    public static void setDownloadAttempt(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();

        long tm = System.currentTimeMillis();
        editor.putLong(HAZARDS_DOWNLOAD_ATTEMPT_TIMESTAMP, tm);
        editor.commit();
    }

    public static long getDownloadAttemptTimestamp(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        long tm = preferences.getLong(HAZARDS_DOWNLOAD_ATTEMPT_TIMESTAMP, -1);
        return tm;
    }

    public static String getDownloadAttemptAgo(Context ctx) {
        long now = System.currentTimeMillis();
        // The MINUTE resolution sets the smallest unit the relative text reports.
        CharSequence txt = DateUtils.getRelativeTimeSpanString(getDownloadAttemptTimestamp(ctx), now, MINUTE);
        return (String) txt;
    }

    public static String getDownloadAgo(Context ctx) {
        long now = System.currentTimeMillis();
        CharSequence txt = DateUtils.getRelativeTimeSpanString(getDownloadTimestamp(ctx), now, MINUTE);
        return (String) txt;
    }

    public static void invalidateToken(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();

        // -1 matches the unset default, so isDownloadNeeded returns true on its next call.
        long tm = -1;
        editor.putLong(HAZARDS_DOWNLOAD_ATTEMPT_TIMESTAMP, tm);
        editor.putLong(HAZARDS_DOWNLOAD_TIMESTAMP, tm);
        editor.commit();
    }

}
