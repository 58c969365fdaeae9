package au.com.velnelor.networks.calendar.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.calendar.dao.CalendarEvent;
import au.com.velnelor.networks.calendar.dao.CalendarService;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.atom.activity.AtomTabActivity;
import au.com.velnelor.networks.ticket.atom.model.TaskSummary;
import au.com.velnelor.networks.ticket.ifms.activity.PrActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Shows one device calendar in a week view and opens the matching ATOM or IFMS ticket when an
 * event is tapped. The calendar is the first whose name contains "velnelor" in any letter case, or
 * else one the user picks.
 */
public class CalendarActivity extends VelnelorSherlockActivity implements WeekView.MonthChangeListener, WeekView.EventClickListener, WeekView.EventLongPressListener {

	private static final int TYPE_DAY_VIEW = 1;
	private static final int TYPE_THREE_DAY_VIEW = 2;
	private static final int TYPE_WEEK_VIEW = 3;

	private static final int ATOM_TICKET = 0;
	private static final int IFMS_TICKET = 1;
	private static final int OTHER_TICKET = 2;

	private String mPasCalendarId;
	private ArrayAdapter<String> mCalendarsAdapter;
	private Spinner mCalendarsSpinner;
	private TextView mError;
	private Button mChoseCalendarButton;
	private Set<String> mAllCalendars;


	private WeekView mWeekView;
	private int mWeekViewType = TYPE_THREE_DAY_VIEW;
	
	private String mAtomTicketId;
	private String mAtomOrderNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);

		// Show the Up button in the action bar.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Google Analytics
		EasyTracker.getInstance().activityStart(this);


		// Get a reference for the week view in the layout.
		getSupportActionBar().setTitle("Calendar");
		mWeekView = (WeekView) findViewById(R.id.weekView);

		// Set an action when any event is clicked.
		mWeekView.setOnEventClickListener(this);

		// The week view has infinite scrolling horizontally. We have to provide the events of a
		// month every time the month changes on the week view.
		mWeekView.setMonthChangeListener(this);

		// Set long press listener for events.
		mWeekView.setEventLongPressListener(this);
		mError = (TextView) findViewById(R.id.error);

		// the week view shows the events of the PAS calendar, or of the one the user picks
		mAllCalendars = CalendarService.readCalendars(getApplicationContext());
		// An empty id means no name matched, and it makes readCalendar return no events.
		mPasCalendarId = CalendarService.findPasCalendar(mAllCalendars);
		// The picker is shown only when some calendars exist, so its spinner always has a
		// selection. With no calendars at all the id stays empty and every month loads no events.
		if (mPasCalendarId.isEmpty() && !mAllCalendars.isEmpty()) {
			displayCalendarChose();
		}

		// scroll to 3 hours before now since that is more relevent
		Date now = new Date();
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(now);
		// At 14:20 this scrolls to hour 11. From 00:00 to 03:59 the value is 0 or below, and the
		// view keeps its default position.
		int hourToScrollTo = cal.get(Calendar.HOUR_OF_DAY)-3;
		if (hourToScrollTo > 0) {
			mWeekView.goToHour(hourToScrollTo);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.calendar_menu_options, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// This ID represents the Home or Up button; treat it like back.
			onBackPressed();
			break;
		case R.id.menu_action_today:
			mWeekView.goToToday();
			break;
		case R.id.menu_action_day_view:
			// The item's check state changes only when the layout really switches, so choosing the
			// current view again does nothing.
			if (mWeekViewType != TYPE_DAY_VIEW) {
				item.setChecked(!item.isChecked());
				mWeekViewType = TYPE_DAY_VIEW;
				mWeekView.setNumberOfVisibleDays(1);

				// Lets change some dimensions to best fit the view.
				mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
				mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
				mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
			}
			break;
		case R.id.menu_action_three_day_view:
			if (mWeekViewType != TYPE_THREE_DAY_VIEW) {
				item.setChecked(!item.isChecked());
				mWeekViewType = TYPE_THREE_DAY_VIEW;
				mWeekView.setNumberOfVisibleDays(3);

				// Lets change some dimensions to best fit the view.
				mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
				mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
				mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
			}
			break;
		default:
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}

	/**
	 * This is a strange case. We only know a display name (but it might not be unique)
	 * and all we know is that the user has a bunch of calendars. These could be for example:
	 * "Calendar (Corporate Holidays)"
	 * "Calendar (Personal)"
	 * "Calendar (Phase)"
	 * "Delegate's Calendars"
	 *
	 * SO we need to figure out the PAS calendar. It will have the word "Velnelor" in it. Luckily this is usually true!
	 * When none is found the user is asked to pick one from the list.
	 */
	private void displayCalendarChose() {

		String error = "This is strange - you don't have a PAS calendar (ie \"Velnelor\" in the name). " +
				"We could only find these calendars so please chose one:";
		mError.setText(error);

		List<String> list = new ArrayList<String>();
		list.addAll(mAllCalendars);

		mCalendarsSpinner = (Spinner)findViewById(R.id.calendarsSpinner);

		mCalendarsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		mCalendarsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCalendarsSpinner.setAdapter(mCalendarsAdapter);

		mChoseCalendarButton = (Button) findViewById(R.id.choseCalendarButton);
		mChoseCalendarButton.setOnClickListener(onChoseCalendarButtonClickListner);
		mError.setVisibility(View.VISIBLE);
		mCalendarsSpinner.setVisibility(View.VISIBLE);
		mChoseCalendarButton.setVisibility(View.VISIBLE);
		// The week view stays hidden until a calendar is chosen, and the chooser button shows it
		// again.
		mWeekView.setVisibility(View.GONE);
	}


	/*
	 * THIS IS THE KEY. If we get a list of the event it is how the user does something and by using the descriptive name
	 * we can do something useful. So we simply use the title to determine what kind of ticket it is.
	 */
	@Override
	public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
		// The week view asks for each month as it scrolls, and a new list is read from the
		// calendar provider every time.
		return addEvents(newYear, newMonth);
	}

	/**
	 * Set up a callback to handle the chosen calendar
	 */
	private View.OnClickListener onChoseCalendarButtonClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getSelectedItem is not null here because the picker is only shown for a non-empty
			// calendar list.
			String calendarName = mCalendarsSpinner.getSelectedItem().toString();
			mPasCalendarId = CalendarService.findCalendarFromName(calendarName);
			mError.setVisibility(View.GONE);
			mCalendarsSpinner.setVisibility(View.GONE);
			mChoseCalendarButton.setVisibility(View.GONE);
			mWeekView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * This is probably the most odd bit. We basically have to find anything that looks like an ATOM or IFMS Id and that
	 * makes it colored and clickable. So all the noise below is to colour the entry and to make it work if clicked.
	 *
	 * Our IDs look like
	 *
	 * IFMS
	 * 53155685-x-x
	 *
	 * ATOM
	 * SD00798234-x-x
	 */

	private String getEventTitle(Calendar time) {
		return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onEventClick(WeekViewEvent event, RectF eventRect) {
		// bascially if there is a ticket reference maka tis clickable

		String ticketId = getTicketId(event.getName());
		// A title without any '-' gives an empty id, which counts as ATOM, so tapping it still
		// starts the task list fetch.
		int ticketType = getTicketType(ticketId);
		switch (ticketType) {
		case ATOM_TICKET:
			Toast.makeText(this, "Opening ATOM " + ticketId + " TBD", Toast.LENGTH_SHORT).show();
			// The order number is kept in a field because the task list arrives later on the UI
			// thread. A second tap before then replaces it, and only the latest is looked for.
			mAtomOrderNumber = ticketId;
			new AsyncGetTickets().execute();
			break;
		case IFMS_TICKET:
			Toast.makeText(this, "Opening IFMS " + ticketId, Toast.LENGTH_SHORT).show();
			// Only the ticket id comes from the event. The other extras are fixed values.
			Intent i = new Intent(getApplicationContext(), PrActivity.class);
			i.putExtra("ticketId", ticketId);
			i.putExtra("phase", "");
			i.putExtra("canAccept", false);
			i.putExtra("note", "");
			startActivity(i);
			break;
		default:
			break;
		}
	}

	@Override
	public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
		Toast.makeText(this, "Long pressed event: " + event.getName(), Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Builds one month of events from the chosen calendar, coloured by the ticket type found in
	 * each title. With an empty calendar id the list is empty.
	 */
	private List<WeekViewEvent> addEvents(int newYear, int newMonth) {
		List<WeekViewEvent> rc = new ArrayList<WeekViewEvent>();

		List<CalendarEvent> calEvents = CalendarService.readCalendar(this, mPasCalendarId, newYear, newMonth);
		long id = 0;
		Log.e("QTrac", "event count= " + calEvents.size());

		for (CalendarEvent ce : calEvents) {
			Calendar startTime = Calendar.getInstance();
			startTime.setTime(ce.getStart());
			Calendar endTime = Calendar.getInstance();
			endTime.setTime(ce.getEnd());

			Log.e("QTrac", "event " + ce.toString());
			// Titles of three characters or fewer are left out of the view entirely.
			if (ce.getTitle().length()>3) {
				String ticketId = getTicketId(ce.getTitle());
				// Ids count from 0 on each call, so they are unique only within one month's list.
				WeekViewEvent event = new WeekViewEvent(id++, ce.getTitle(), startTime, endTime);
				// colour the event by the kind of ticket its title refers to
				int ticketType = getTicketType(ticketId);
				switch (ticketType) {
				case ATOM_TICKET:
					event.setColor(getResources().getColor(R.color.velnelor_light_blue));
					break;
				case IFMS_TICKET:
					event.setColor(getResources().getColor(R.color.tile_orange));
					break;
				default:
					event.setColor(getResources().getColor(R.color.event_color_04));
					break;
				}
				rc.add(event);
			}
		}

		return rc;
	}

	/**
	 * Get the ticket Id. This will be of one of 4 format.
	 * 1. A Numeric value
	 * 2. A Numeric value-Chars eg 43388589-CM40-6
	 * 3. SD00806977-Char eg SD00806977-F and this will be an ATOM ticket for this user.
	 *    This will map to an ATOM order eg OR00916825 and then the "aim for that has a ticket id.
	 * 4. SD12345678-Char eg SD00806977-F and this will be an ATOM ticket for this user.
	 *    This will not map to an ATOM order and so we probably expect a 404
	 *
	 * @param text the event title
	 * @return the part before the first "-", "unknown" if there is nothing after it, or "" if there is no "-"
	 */
	private String getTicketId(String text) {
		String rc = "";
		if (text.contains("-")) {
			// we can do some checking here but really assume its right
			String[] parts = text.split("-");
			// split drops trailing empty strings, so "SD00798234-x-x" gives "SD00798234" and
			// "abc-" gives a single part and so "unknown". A title starting with "-" gives an
			// empty id.
			if ((parts!=null) && (parts.length>1)) {
				rc = parts[0];
			} else {
				rc = "unknown";
			}
		}
		return rc;
	}

	/**
	 * an IFMS has a sum total of 8 digits.
	 *
	 * @param ticketId
	 * @return IFMS_TICKET for an 8 character id, otherwise ATOM_TICKET
	 */
	private int getTicketType(String ticketId) {
		int rc = ATOM_TICKET;

		// Only the length is checked. "53155685" (8 characters) is IFMS, while "SD00798234" (10),
		// "unknown" (7) and "" all count as ATOM.
		if (ticketId.length() == 8) {
			rc = IFMS_TICKET;
		} else {
			// for now assume an atom ticket since that is what will fail to open later
			rc = ATOM_TICKET;
		}
		return rc;
	}



	/**
	 * A single task is clicked and so we call the myTask function to get all tasks. Once this is parsed and
	 * we have ticket we simply get the ticket and show it
	 *
	 */
	private class AsyncGetTickets extends AsyncTask<String, String, String> {
		/**
		 * m_result and m_error are written in doInBackground and read in onPostExecute, which
		 * AsyncTask runs afterwards on the UI thread.
		 */
		private ProgressDialog m_dialog;
		private String m_result;
		private String m_error;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg0) {

			try {
				m_result = ServiceAdapterCacheable.getAtomTaskList(getApplicationContext(), true);
			} catch (ServiceException se) {
				m_error = se.getMessage();
				Log.e("QTrac", "getTasks " + se);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On a service error the message is only logged and no ticket screen opens.
			if ((m_error == null) || (m_error.length() <= 0)) {
				onGetTicketsOk(m_result);
			}
		}
	}

	/**
	 * Take the list of tasks and open the one we want
	 *
	 * @param prsJson
	 */
	private void onGetTicketsOk(String prsJson) {
		List<TaskSummary> tasks = TaskSummary.parseResponse(prsJson);

		if (tasks.size() > 0) {
			for (TaskSummary t : tasks) {
				String orderNumber = "" + t.getOrder();
				// Only the first task whose order equals the tapped title's id is opened. When
				// none matches, nothing opens and no message is shown.
				if (orderNumber.equals(mAtomOrderNumber)) {
					mAtomTicketId = ""+t.getId(); // isued when launching the content
					Intent i = new Intent(getApplicationContext(), AtomTabActivity.class);
					i.putExtra("ticketId", mAtomTicketId);
					startActivity(i);
					// we found our ID so break out
					break;
				}
			}
		}
	}

}
