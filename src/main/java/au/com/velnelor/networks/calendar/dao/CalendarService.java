package au.com.velnelor.networks.calendar.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that read calendar names and events from the Android calendar provider.
 */
public class CalendarService {

	/**
	 * Read the users calendars into a set of strings.
	 * 
	 * As moment we mull all these together but we need a way so the user can add or remove some or all.
	 * 
	 * @param applicationContext
	 * @return
	 */
	public static Set<String> readCalendars(Context applicationContext) {
        CalendarContentResolver cal = new CalendarContentResolver(applicationContext);
        return cal.getCalendars();
    }
	
	/**
	 * Find the users PAS (aka SharePlex) calendar from the general list. For example
	 * "Calendar (Corporate Holidays)", "Calendar (Personal)", "Calendar (Phase)", "Contacts".
	 * We look for one with the word "velnelor" in the name. The bit inside the brackets is the id
	 * 
	 * @param cals
	 * @return
	 */
	public static String findPasCalendar(Set<String> cals) {
		String rc = "";
		for (String aCal:cals) {
			if (aCal.toLowerCase().contains("velnelor")) {
				int leftBracked = aCal.indexOf('(');
				// Takes the text between the first '(' and the last character, so "Calendar
				// (Velnelor)" gives "Velnelor". The name is taken to end with ')'. Without a '('
				// the index is -1 and only the last character is dropped. The first match in the
				// set's iteration order wins.
				rc = aCal.substring(leftBracked+1, aCal.length()-1);
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Find all the enties in the shareplex calendar
	 * @param context
	 * @param calendarId
	 * @param year
	 * @param month
	 * @return
	 */
	public static List<CalendarEvent> readCalendar(Context context, String calendarId, int year, int month) {
		List<CalendarEvent> rc = new ArrayList<CalendarEvent>();
		
		// An empty id skips the query and returns an empty list.
		if (!calendarId.isEmpty()) {
			ContentResolver cr = context.getContentResolver();
	        Uri.parse("content://com.android.calendar/instances/when").buildUpon();
	        
	        // months step 1 since that is what july comes back as
	        Calendar startTime = Calendar.getInstance();
	        //don't include the time (just the date)
	        startTime.set(Calendar.HOUR_OF_DAY, 0);
	        startTime.set(Calendar.MINUTE, 0);
	        // month is 1-based here, so 7 becomes Calendar.MONTH 6.
	        startTime.set(Calendar.MONTH, month-1);
	        startTime.set(Calendar.YEAR, year);
	        startTime.set(Calendar.DAY_OF_MONTH, 1);
	        Calendar endTime = (Calendar) startTime.clone();
	        // The window runs from the first of the month at 00:00 to the same moment one month
	        // later.
	        endTime.add(Calendar.MONTH, +1);

	        long dtstart = startTime.getTimeInMillis();
	        long dtend = endTime.getTimeInMillis();


	        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	        String s = dateFormat.format(new Date(dtstart));
	        String e = dateFormat.format(new Date(dtend));
	        System.out.println("s="+s+" e="+e);

	        // bascially complexity comes from finding all the instances of ONE instanceId from the eventId so that we can later
	        // update it or delete it. here we avoid the complexity snd just read all event of the calendar in a window
	        String selection = "dtstart >= "+ dtstart +" and dtend <= "+ dtend +" and title like \"%-%-%\" and calendar_id = ?";

	        // Look into our current Uri and lookup up all the events in our window

	        Cursor c = cr.query(Uri.parse("content://com.android.calendar/events"),
	                new String[] { "title", "description", "dtstart", "dtend", "eventLocation" }, selection, new String[] { calendarId },
	                null, null);

	        System.out.println("eventCursor count="+(c != null ? c.getCount() : 0));


			// Rows here are only events lying wholly inside the window, with at least two '-' in
			// the title. The calendar id is passed as a bound argument.
			if ((c != null) && (c.getCount() > 0)) {
				if (c.moveToFirst()) {
					do {
						// The projection order must match the column indexes loadEvent2 reads:
						// title 0, description 1, dtstart 2, dtend 3.
						CalendarEvent ce = loadEvent2(c);
						rc.add(ce);
					} while (c.moveToNext());
				}
			}
			if (c != null) {
				c.close();
			}
		}
		return rc;
	}
	
	
	private static CalendarEvent loadEvent(Cursor c) {
		CalendarEvent rc = new CalendarEvent();
		
		String title = c.getString(1);
		String description = c.getString(2);
		long start = c.getLong(3);
		long end = c.getLong(4);
		
		rc.setTitle(title);
		rc.setDescription(description);
		rc.setStart(new Date(start));
		rc.setEnd(new Date(end));
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        String s = dateFormat.format(new Date(start));
        String e = dateFormat.format(new Date(end));
        System.out.println("title="+title+" start="+s+" end="+e+"description="+description);
		
		return rc;
	}

	private static CalendarEvent loadEvent2(Cursor c) {
		CalendarEvent rc = new CalendarEvent();
		
		String title = c.getString(0);
		String description = c.getString(1);
		long start = c.getLong(2);
		long end = c.getLong(3);
		
		rc.setTitle(title);
		rc.setDescription(description);
		rc.setStart(new Date(start));
		rc.setEnd(new Date(end));
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        String s = dateFormat.format(new Date(start));
        String e = dateFormat.format(new Date(end));
        System.out.println("title="+title+" start="+s+" end="+e+"description="+description);
		
		return rc;
	}


	public static String findCalendarFromName(String calendarName) {
		int leftBracked = calendarName.indexOf('(');
		// Same rule as findPasCalendar: the text between the first '(' and the last character.
		return calendarName.substring(leftBracked+1, calendarName.length()-1);
	}

}
