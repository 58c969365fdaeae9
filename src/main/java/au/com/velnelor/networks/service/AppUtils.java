/*
 * Static helpers that pause the calling thread, read a whole raw Android resource into memory as
 * text or bytes, and turn Dates into text and back using the fixed patterns declared below. Each
 * date helper builds a new SimpleDateFormat on every call and uses the default locale. Loading and
 * parsing failures are logged and give null instead of throwing.
 */
package au.com.velnelor.networks.service;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {
    public static final String SIMPLE_DATE_FORMAT = "dd MMM yy";
    public static final String JSON_DATE_FORMAT = "MMM dd, yyyy hh:mm:ss a";
    public static final String SITE_AUDIT_DATE_FORMAT = "dd/MM/yyyy HH:mm";

    /**
     * An interrupt ends the sleep early, and no exception reaches the caller.
     */
    public static void delayBy(long millisec) {
        try {
            Thread.sleep(millisec);
        }
        catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * Copies the resource into memory in 4096-byte chunks, then decodes it with the platform
     * default charset through ByteArrayOutputStream.toString. If opening or reading throws, it
     * logs and returns null.
     */
    public static String loadResToString(int res, Context context) {
        String jsonString = null;
        try {
            InputStream is = context.getResources().openRawResource(res);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = 0;
            // read gives -1 only at end of stream, and only the count actually read is written, so
            // a 5000-byte resource is copied as 4096 bytes and then 904.
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            baos.close();
            is.close();
            jsonString = baos.toString();
        }
        catch (Exception e) {
            Log.e(LogTag.APP_TAG, "ResourceUtils failed to load resource to string", e);
        }
        return jsonString;
    }

    /**
     * Uses the same copy loop as loadResToString but returns the raw bytes without any charset
     * decoding. It returns null on failure.
     */
    public static byte[] loadResToByteArray(int res, Context context) {
        byte jsonString[] = null;
        try {

            InputStream is = context.getResources().openRawResource(res);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = 0;
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            baos.close();
            is.close();
            jsonString = baos.toByteArray();
        }
        catch (Exception e) {
            Log.e(LogTag.APP_TAG, "ResourceUtils failed to load resource to byte", e);
        }
        return jsonString;
    }


    /**
     * A fresh formatter on each call means no formatter state is shared between threads.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
        return df.format(date);
    }

    public static String formatSiteAuditDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat(SITE_AUDIT_DATE_FORMAT);
        return df.format(date);
    }

    /**
     * Expects text matching JSON_DATE_FORMAT, with a 12-hour clock and an AM/PM marker. A
     * ParseException is logged and gives null.
     */
    public static Date parseDate(String expirationTime) {
        final SimpleDateFormat sdf = new SimpleDateFormat(JSON_DATE_FORMAT);
        Date date = null;
        try {
            date = sdf.parse(expirationTime);
        }
        catch (ParseException e) {
            Log.e(LogTag.APP_TAG, "AppUtils failed to parse date: " + expirationTime, e);
        }
        return date;
    }

}
