/*
 * Builds list tiles for trouble tickets from JSON objects by mapping fields onto the inherited
 * display slots. It also derives a severity rank, priority and creation time, which drive
 * colouring, ordering and equality. parse reads the required fields first, then the optional
 * phase, accept flag, affected services and note, using the helpers below to shorten the date and
 * extract a four-character site code. A ticket built with the empty constructor compares with
 * severity and priority -1 and creation time 0.
 */
package au.com.velnelor.networks.ticket.ifms.model;

import android.util.Log;

import au.com.velnelor.networks.qtrac.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IfmsTicket extends Ticket {
    public static final String PR = "ifmsprnumber";

    public static final String CREATED = "ifmsprcreatedtime";
    public static final String SEVERITY = "ifmsprseverity";
    public static final String PRIORITY = "ifmsprpriority";
    public static final String OWNER = "ifmsprowner";
    public static final String CURRENT = "ifmsprcurrent";
    public static final String AFFECTED_SERVICES = "ifmsaffectedservices";
    public static final String PHASE = "ifmsaffectedphase";
    public static final String CAN_ACCEPT = "ifmsprcanaccept";
    public static final String NOTE = "ifmsaffectednote";
    /**
     * Read once when the class loads and used by date2display to drop the current year.
     */
    private static final int thisYear = Calendar.getInstance().get(Calendar.YEAR);


    private String pr;

    private int mSeverity = -1;
    private int mPriority = -1;
    private long mCreatedDate = 0;
    public static IfmsTicket parse(JSONObject jsonItem) throws JSONException {

        IfmsTicket t = new IfmsTicket();
        // If any required field up to the priority is missing, getString or getInt throws
        // JSONException out of parse.
        t.pr = jsonItem.getString(PR);
        t.topLeft = jsonItem.getString(PR);
        t.iconText = jsonItem.getString(SEVERITY);
        t.middle = jsonItem.getString(OWNER);
        t.bottom = jsonItem.getString(CURRENT);
        String datetime = jsonItem.getString(CREATED);
        t.topRight = date2display(datetime);
        t.mCreatedDate = date2long(datetime);

        int priority = jsonItem.getInt(PRIORITY);
        t.mSeverity = t.severity2number(jsonItem.getString(SEVERITY));
        t.mPriority = priority;

        // severity numbers as produced by severity2number
        switch (t.mSeverity) {
            case 0:
                t.iconColor = R.color.tile_red;
                break;
            case 1:
                t.iconColor = R.color.tile_orange;
                break;
            case 2:
                t.iconColor = R.color.tile_yellow;
                break;
            default:
                t.iconColor = R.color.tile_blue;
                break;
        }


        // A failure here among the optional fields is only logged, and assignments made before the
        // failing field stay in place, so a ticket may have a phase but no note.
        try {
            String phase = jsonItem.getString(PHASE);
            t.hidden1 = phase;
            t.topMiddle = phase;
            String canAccept = jsonItem.getString(CAN_ACCEPT);
            // A "Y" accept flag takes precedence; otherwise any phase other than OPN gets the grey
            // background, and open tickets keep the default.
            if ("Y".equalsIgnoreCase(canAccept)) {
                t.backgroundColor = R.color.pink;
            } else if (!"OPN".equalsIgnoreCase(phase)) {
                // non open tickets get a grey background
                t.backgroundColor = R.color.light_grey;
            }
            String affected = jsonItem.getString(AFFECTED_SERVICES);
            if (affected != null && affected.length() > 0) {
                t.middle = affected;
                t.siteCode = affectedString2siteCode(affected);
            }
            String note = jsonItem.getString(NOTE);
            if (note != null && note.length() > 0) {
                t.bottom = note;
            }
        } catch (JSONException e) {
            Log.e("qTrac", "corrupt json " + e);
        }

        return t;
    }

    public IfmsTicket() {

    }

    @Override
    public String getId() {
        return topLeft;
    }

    public int compareTo(Ticket anotherTicket) {
        int result = 0;
        // Throws ClassCastException if given a Ticket of another type.
        IfmsTicket another = (IfmsTicket) anotherTicket;

        if (this == another){
            // They can never be greater than or lesser than themselves.
        } else {
            if (mPriority > another.mPriority) {
               result = 1;
            } else if (mPriority < another.mPriority) {
               result = -1;
            } else if (mSeverity < another.mSeverity) {
               result = -1;
            } else if (mSeverity > another.mSeverity) {
               result = 1;
            } else if (mCreatedDate < another.mCreatedDate){
               result = 1;
            } else if (mCreatedDate > another.mCreatedDate){
               result = -1;
            }
        }
        return result;
    }

    public boolean equals(Object other) {

        return other != null &&  (this == other  || (other instanceof IfmsTicket &&
                ((pr == null ? ((IfmsTicket) other).pr == null : pr.equals(((IfmsTicket) other).pr)) &&
                mSeverity == ((IfmsTicket) other).mSeverity && mPriority == ((IfmsTicket) other).mPriority &&
                mCreatedDate == ((IfmsTicket) other).mCreatedDate)));
    }

    /**
     * Combines the same four fields that equals compares, so equal tickets share a hash.
     */
    public int hashCode() {
        int result = 0;
        result = (pr != null ? pr.hashCode() : 0);
        result = result * 31 + mSeverity;
        result = result * 31 + mPriority;
        result = result * 31 + Long.valueOf(mCreatedDate).hashCode();

        return  result;
    }

    /**
     * Matching is case-insensitive, and any unknown or null value ranks 99, which sorts after all
     * known severities and gets the blue icon.
     */
    private int severity2number(String severity) {
        if ("I".equalsIgnoreCase(severity)) {
            return 0;
        } else if ("D".equalsIgnoreCase(severity)) {
            return 1;
        } else if ("H".equalsIgnoreCase(severity)) {
            return 2;
        } else if ("N".equalsIgnoreCase(severity)) {
            return 3;
        }

        return 99;
    }

    private static long date2long(String dateStr) {
        // Month names use the default locale, and parse reads from the start of the string and
        // ignores text after the year, so the time of day is dropped. An unparseable value yields
        // 0, which sorts as oldest.
        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
        long l = 0;
        try {
            Date d = f.parse(dateStr);
            l = d.getTime();
        } catch (ParseException e) {
        }

        return l;
    }

    private static String date2display(String datetime) {
        // Keeps the text before the first space, the dd-MMM-yyyy part; a value without a space
        // makes indexOf return -1 and substring throw.
        String rc = datetime.substring(0, datetime.indexOf(' '));
        if (rc.endsWith("-" + thisYear)) {
            rc = rc.substring(0, rc.length() - 5);
        }

        return rc;
    }

    public static String affectedString2siteCode(String affectedStr)
    {
        String siteCode = "";
        // Entries are NAME:VALUE pairs separated by semicolons; only the text between the first
        // and second colon is taken as the value, and names are matched untrimmed.
        String [] affected = affectedStr.split(";");
        ArrayList<String> summs = new ArrayList<String>();
        for (String s: affected) {
            String[] nameValue = s.split(":");
            if (nameValue.length > 1) {
                String name = nameValue[0];
                String value = nameValue[1].trim();
                if ("SUMM".equals(name) || "JV-ID".equals(name) || "XMN".equals(name) || "WBTS".equals(name)) {
                    if (value.length() >= 4) {
                        summs.add(value.substring(0, 4));
                    }
                } else if (name.startsWith("GSM")) {
                    // Cellname is either like 4ZTM0 or X-ST22315_H
                    if (value.length() >= 6) {
                        if (value.charAt(1) == '-') {
                            // For a cell name like X-ST22315_H the dash in second place means ST22
                            // is taken; other values of six or more characters give their first
                            // four, and shorter ones are skipped.
                            summs.add(value.substring(2, 6));
                        } else {
                            summs.add(value.substring(0, 4));
                        }
                    }
                }
            }
        }
        // Returns the first candidate whose second character is not X and which has no space, or
        // an empty string when none qualifies; for "SUMM:AXCD1;GSM1:X-ST22315_H" the AXCD
        // candidate is skipped and ST22 is returned.
        for (String aSumm: summs) {
            if (aSumm.charAt(1) == 'X' || aSumm.contains(" ")) {
                // It is X or has spaces in. Not wanted.
            } else if (aSumm.length() == 4) {
                siteCode = aSumm;
                break;
            } else if (aSumm.length() >= 5) {
                siteCode = aSumm.substring(0, 4);
                break;
            }
        }
        return siteCode;
    }
}
