/*
 * Lists the device's calendars by querying the calendar content provider for each calendar's id
 * and display name, and formats each row as one label string.
 */
package au.com.velnelor.networks.calendar.dao;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the user's calendars from the calendar provider.
 */
public class CalendarContentResolver {

	private Context mContext;

	public CalendarContentResolver(Context context) {
		mContext = context;
	}

	/**
	 * @return each calendar as "display name (id)"
	 */
	public Set<String> getCalendars() {
		// LinkedHashSet keeps the cursor's row order, and keeps an identical label only once.
		Set<String> calendars = new LinkedHashSet<String>();
		Cursor c = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME }, null, null, null);
		// query may return null, and then the set comes back empty instead of failing.
		if (c != null) {
			while (c.moveToNext()) {
				// Column indexes follow the projection, with 1 as the display name and 0 as the
				// id, so a calendar named Work with id 3 becomes "Work (3)".
				calendars.add(c.getString(1) + " (" + c.getLong(0) + ")");
			}
			c.close();
		}
		return calendars;
	}
}
