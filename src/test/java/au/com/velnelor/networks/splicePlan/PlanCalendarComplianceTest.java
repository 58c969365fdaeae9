package au.com.velnelor.networks.splicePlan;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.idle;
import static au.com.velnelor.networks.qtrac.AppDriver.menu;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.page;
import static au.com.velnelor.networks.qtrac.AppDriver.rows;
import static au.com.velnelor.networks.qtrac.AppDriver.screen;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Spinner;

import au.com.velnelor.networks.calendar.activity.CalendarActivity;
import au.com.velnelor.networks.calendar.dao.CalendarService;
import au.com.velnelor.networks.compliance.ComplianceSearchActivity;
import au.com.velnelor.networks.compliance.ComplianceTrainingListActivity;
import au.com.velnelor.networks.jtrac.splices.SpliceDetailsActivity;
import au.com.velnelor.networks.qtrac.AppDriver;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.Preferences;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.splicePlan.model.KmlReader;
import au.com.velnelor.networks.splicePlan.model.NavigationDataSet;
import au.com.velnelor.networks.splicePlan.model.NavigationSaxHandler;
import au.com.velnelor.networks.splicePlan.model.Placemark;
import au.com.velnelor.networks.splicePlan.view.SplicePlanActivity;
import au.com.velnelor.networks.splicePlan.view.SplicePlanMapFragment;
import au.com.velnelor.networks.ticket.ifms.activity.PrActivity;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.widget.SearchView;
import com.alamkanak.weekview.WeekView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/** The splice plan, the calendar and the compliance search, each from Main once signed in. */
@RunWith(RobolectricTestRunner.class)
public class PlanCalendarComplianceTest extends AppDriver.WithServer {
	/**
	 * Item ids of Main's options menu, as clickMenuItem takes them.
	 */
	private static final int MENU_PREFERENCES = 1;
	private static final int MENU_CALENDAR = 3;
	private static final int MENU_SPLICE_PLAN = 4;

	@Before
	public void setUp() throws Exception {
		// Before each test, queries for CalendarContract URIs reach a new DeviceCalendar with its
		// own in-memory database.
		ProviderInfo calendar = new ProviderInfo();
		calendar.authority = CalendarContract.AUTHORITY;
		Robolectric.buildContentProvider(DeviceCalendar.class).create(calendar);
	}

	/** The device calendar: the events and calendars tables behind content://com.android.calendar/events and /calendars. */
	public static class DeviceCalendar extends ContentProvider {
		/**
		 * The cursor of the latest query, so a test can check the caller closed it. Each query
		 * replaces it.
		 */
		static Cursor sLastCursor;
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			// In memory, so each test starts with just the two calendars below and no events.
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("create table events (title text, description text, dtstart integer, dtend integer, eventLocation text, calendar_id integer)");
			mDb.execSQL("create table calendars (_id integer, calendar_displayName text)");
			// addEvent uses 999 by default. Calendar 2 holds events that must not show while 999
			// exists.
			mDb.execSQL("insert into calendars values (999, 'Velnelor PAS'), (2, 'Personal')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The first path segment names the table, "events" or "calendars"; segments after it
			// are ignored.
			sLastCursor = mDb.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
			return sLastCursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert goes into events, whatever the URI. The returned URI ends in the new
			// row id, or in -1 if the insert failed.
			return Uri.withAppendedPath(uri, String.valueOf(mDb.insert("events", null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return mDb.delete(uri.getPathSegments().get(0), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Changes nothing and reports 0 rows.
			return 0;
		}
	}

	private static void awaitRows(final ListView list, final int rows) {
		await(rows + " rows", new AppDriver.Condition() {
			public boolean holds() {
				// The adapter is null until the list is loaded. The count must equal rows exactly,
				// so a list still filtering to more rows keeps the wait going.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
	}

	/** The texts the week view draws now, with where it draws them. */
	private static Map<String, PointF> drawn(WeekView weekView) {
		Canvas canvas = new Canvas();
		weekView.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		Map<String, PointF> texts = new HashMap<String, PointF>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			// Keyed by text: if a text is drawn twice, the later position wins. y is the text's
			// baseline.
			texts.put(shadow.getDrawnTextEvent(i).text, new PointF(shadow.getDrawnTextEvent(i).x, shadow.getDrawnTextEvent(i).y));
		}
		return texts;
	}

	/** A finger's tap at the point, as the week view gets it. */
	private static void tap(WeekView weekView, PointF point) {
		long now = SystemClock.uptimeMillis();
		weekView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		weekView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
		// A single tap is reported only after the double-tap timeout passes with no second tap.
		// Idling 50 ms past it delivers the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	/** Half an hour from the start of the hour the time is in, in the device's Velnelor calendar. */
	private static void addEvent(String title, Calendar start) {
		addEvent(title, start, 999);
	}

	private static void addEvent(String title, Calendar start, long calendar) {
		// Only minutes are cleared: 14:37:12 gives 14:00:12 to 14:30:12. The caller's Calendar is
		// changed too.
		start.set(Calendar.MINUTE, 0);
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendar);
		event.put("title", title);
		event.put("dtstart", start.getTimeInMillis());
		// 30 * 60 * 1000 = 1,800,000 ms, half an hour.
		event.put("dtend", start.getTimeInMillis() + 30 * 60 * 1000);
		context().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
	}

	@Test
	public void theSplicePlanShowsTheFieldJobAndItsRouteWithThePlacemarksOnTheMap() {
		Main main = signIn("tech1", "Passw0rd!");
		assertTrue(shadowOf(main).clickMenuItem(MENU_SPLICE_PLAN));
		SplicePlanActivity plan = next(main, SplicePlanActivity.class);
		String details = screen(plan);
		assertTrue(details, details.contains("FJ-100234") && details.contains("Bendigo CBD splice plan"));
		// the details page's view made again, as when it comes back from the back stack
		FragmentManager fragments = plan.getSupportFragmentManager();
		Fragment detailsPage = page(plan, 0);
		// Detaching and attaching rebuilds the details page's view.
		fragments.beginTransaction().detach(detailsPage).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(detailsPage).commit();
		fragments.executePendingTransactions();
		String rows = rows((ListView) detailsPage.getView().findViewById(R.id.list));
		// indexOf equal to lastIndexOf means the job appears once. The rebuilt view must not list
		// it twice.
		assertEquals(rows, rows.indexOf("FJ-100234"), rows.lastIndexOf("FJ-100234"));

		((ViewPager) plan.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		GoogleMap map = ((SplicePlanMapFragment) plan.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getMap();
		assertEquals(3, map.getPolylines().size());
		assertEquals(3, map.getMarkers().size());
		Marker joint = map.getMarkers().get(0);
		assertEquals("BGO-J001", joint.getTitle());
		assertEquals(-36.7570, joint.getPosition().latitude, 1e-9);
		assertEquals(144.2794, joint.getPosition().longitude, 1e-9);
		assertTrue(joint.getSnippet(), joint.getSnippet().contains("Manhole</i></b> BGO-MH01"));
		assertEquals(-36.7641, map.getPolylines().get(2).getPoints().get(1).latitude, 1e-9);

		// The info window of the joint's marker opens its splice, with the joint name as rowId.
		map.clickMarker(joint);
		map.clickInfoWindow();
		SpliceDetailsActivity splice = next(plan, SpliceDetailsActivity.class);
		assertEquals("BGO-J001", splice.getIntent().getStringExtra("rowId"));
		assertTrue(rows((ListView) splice.findViewById(R.id.list)).contains("Joint Name BGO-J001"));
	}

	@Test
	public void thePlansTextsAreReadWholeAsASaxParserHandsThemOverInPieces() throws Exception {
		// Entities make a SAX parser deliver a text in several pieces, and each text must come out
		// whole. The second placemark has its Point before its name, and the line's two points are
		// split by a newline.
		String kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Pall Mall &amp; View St</name>"
				+ "<description>Joint &lt; 2 km</description><ExtendedData><SchemaData><SimpleData name=\"Owner\">Velnelor &amp; Co"
				+ "</SimpleData></SchemaData></ExtendedData><LineString><coordinates>144.28,-36.75,0\n144.29,-36.76,0</coordinates>"
				+ "</LineString></Placemark><Placemark><Point><coordinates>144.3,-36.77,0</coordinates></Point><name>Pit</name>"
				+ "</Placemark></Document></kml>";
		NavigationSaxHandler handler = new NavigationSaxHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The kml element sets a default namespace.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader(kml)), handler);
		List<Placemark> placemarks = handler.getParsedData().getPlacemarks();
		Placemark line = placemarks.get(0);
		assertEquals("Pall Mall & View St", line.getTitle());
		assertTrue(line.toString(), line.toString().contains("description=Joint < 2 km,"));
		assertEquals("Velnelor & Co", line.getExtendedDataMap().get("Owner"));
		assertEquals(2, line.getLineStringCoordinatesAsLatLng().size());
		assertTrue(placemarks.get(1).toString(), placemarks.get(1).toString().contains("coordinates=144.3,-36.77,0,"));

		final List<NavigationDataSet> read = new ArrayList<NavigationDataSet>();
		new KmlReader(new KmlReader.Callback() {
			public void onDocumentParsed(NavigationDataSet navigationDataSet) {
				read.add(navigationDataSet);
			}
		}).read(new ByteArrayInputStream("<kml><Document></Document></kml>".getBytes("UTF-8")));
		assertEquals(0, read.get(0).getPlacemarks().size());
	}

	@Test
	public void theCalendarShowsTheTicketEventsOfTheDeviceCalendarAndAnIfmsOneOpensItsPr() {
		// "Team meeting" in calendar 999 and the ticket-numbered event in calendar 2 must not be
		// drawn. The two ticket events in 999, today and tomorrow, must be.
		addEvent("53155685-CM40-6", Calendar.getInstance());
		addEvent("Team meeting", Calendar.getInstance());
		addEvent("53155687-CM40-2", Calendar.getInstance(), 2);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		addEvent("SD00806977-F-1", tomorrow);
		Main main = signIn("tech1", "Passw0rd!");
		assertTrue(shadowOf(main).clickMenuItem(MENU_CALENDAR));
		CalendarActivity calendar = next(main, CalendarActivity.class);
		WeekView weekView = (WeekView) calendar.findViewById(R.id.weekView);
		Map<String, PointF> threeDays = drawn(weekView);
		assertTrue(threeDays.keySet().toString(), threeDays.containsKey("53155685-CM40-6") && threeDays.containsKey("SD00806977-F-1"));
		assertFalse(threeDays.containsKey("Team meeting") || threeDays.containsKey("53155687-CM40-2"));

		assertTrue(shadowOf(calendar).clickMenuItem(R.id.menu_action_day_view));
		assertTrue(shadowOf(calendar).clickMenuItem(R.id.menu_action_today));
		Map<String, PointF> today = drawn(weekView);
		assertFalse(today.containsKey("SD00806977-F-1"));
		PointF ifms = today.get("53155685-CM40-6");
		// The text is drawn at its baseline, so 2 px right of and above that point lies on the
		// event.
		tap(weekView, new PointF(ifms.x + 2, ifms.y - 2));
		Intent pr = shadowOf(calendar).getNextStartedActivity();
		assertEquals(PrActivity.class.getName(), pr.getComponent().getClassName());
		// The ticket id is the title up to its first dash: "53155685-CM40-6" gives "53155685".
		assertEquals("53155685", pr.getStringExtra("ticketId"));
	}

	@Test
	public void aMonthsEventsAreReadFromItsFirstDay() {
		Calendar first = Calendar.getInstance();
		// The first of next month at 09:00. From December this rolls into January of the next
		// year, which get(YEAR) follows.
		first.add(Calendar.MONTH, 1);
		first.set(Calendar.DAY_OF_MONTH, 1);
		first.set(Calendar.HOUR_OF_DAY, 9);
		addEvent("53155686-CM40-1", first);
		// Calendar.MONTH counts from 0 and readCalendar's month from 1, hence the + 1.
		assertEquals(1, CalendarService.readCalendar(context(), "999", first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1).size());
		// readCalendar must close the cursor it read.
		assertTrue(DeviceCalendar.sLastCursor.isClosed());
	}

	@Test
	public void withoutAVelnelorCalendarTheUserChosesTheCalendarToShow() {
		// Without calendar 999 the screen asks which calendar to show. The spinner shows a
		// calendar's name with its id in brackets.
		context().getContentResolver().delete(CalendarContract.Calendars.CONTENT_URI, "_id = 999", null);
		addEvent("53155688-CM40-3", Calendar.getInstance(), 2);
		Main main = signIn("tech1", "Passw0rd!");
		assertTrue(shadowOf(main).clickMenuItem(MENU_CALENDAR));
		CalendarActivity calendar = next(main, CalendarActivity.class);
		assertEquals("Personal (2)", ((Spinner) calendar.findViewById(R.id.calendarsSpinner)).getSelectedItem());
		click(calendar, R.id.choseCalendarButton);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(drawn((WeekView) calendar.findViewById(R.id.weekView)).containsKey("53155688-CM40-3"));
	}

	@Test
	public void anEmployeeSearchesPeopleAsTheyTypeAndSeesAPersonsTrainings() {
		Main main = signIn("tech1", "Passw0rd!");
		assertTrue(shadowOf(main).clickMenuItem(MENU_PREFERENCES));
		Preferences preferences = next(main, Preferences.class);
		Preference compliance = preferences.findPreference("complianceSearchButton");
		compliance.getOnPreferenceClickListener().onPreferenceClick(compliance);
		ComplianceSearchActivity search = next(preferences, ComplianceSearchActivity.class);
		ListView people = (ListView) search.findViewById(R.id.peopleList);
		// Three people before any query.
		awaitRows(people, 3);
		assertTrue(screen(search).contains("FIELD, Fiona (Linewise Pty Ltd)"));
		// the options menu the action bar asks the screen for
		SearchView searchView = (SearchView) new MenuWrapper(menu(search)).findItem(R.id.menu_search).getActionView();
		// false filters as typed, without submitting.
		searchView.setQuery("con", false);
		awaitRows(people, 1);
		assertEquals("CONTRACTOR, Colin (Sparkfield Comms)", people.getAdapter().getItem(0));
		// Only FIELD, Fiona matches "fi", so the click at row 0 opens her trainings.
		searchView.setQuery("fi", false);
		awaitRows(people, 1);
		shadowOf(people).performItemClick(0);
		ComplianceTrainingListActivity trainings = next(search, ComplianceTrainingListActivity.class);
		awaitRows((ListView) trainings.findViewById(R.id.peopleList), 1);
		String shown = screen(trainings);
		assertTrue(shown, shown.contains("FIELD, Fiona") && shown.contains("Velnelor Network Induction\nEXPIRED (expires on 15/08/2026)\nLinewise Pty Ltd"));
	}

	@Test
	public void typingInThePeopleSearchAfterTheNamesFailedLeavesTheListEmpty() {
		Main main = signIn("tech1", "Passw0rd!");
		// With the server stopped, loading the names fails.
		mServer.stop();
		assertTrue(shadowOf(main).clickMenuItem(MENU_PREFERENCES));
		Preferences preferences = next(main, Preferences.class);
		Preference compliance = preferences.findPreference("complianceSearchButton");
		compliance.getOnPreferenceClickListener().onPreferenceClick(compliance);
		// Counted before the screen opens, so the error toast it shows is the one awaited.
		final int toasts = ShadowToast.shownToastCount();
		ComplianceSearchActivity search = next(preferences, ComplianceSearchActivity.class);
		await("the error", new AppDriver.Condition() {
			public boolean holds() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		((SearchView) new MenuWrapper(menu(search)).findItem(R.id.menu_search).getActionView()).setQuery("con", false);
		// Typing after the failed load must not make a list.
		assertNull(((ListView) search.findViewById(R.id.peopleList)).getAdapter());
	}

	@Test
	public void aContractorSeesTheirOwnInductionStatus() {
		Main main = signIn("contractor1", "Contract0r!");
		// Signing in as a contractor caches the induction status.
		assertEquals("current", UserCache.getInductionStatus(context()));
		assertTrue(shadowOf(main).clickMenuItem(MENU_PREFERENCES));
		Preferences preferences = next(main, Preferences.class);
		Preference induction = preferences.findPreference("complianceSearchButton");
		// For a contractor the compliance preference opens their own trainings directly.
		assertEquals("My Induction Status", induction.getTitle());
		induction.getOnPreferenceClickListener().onPreferenceClick(induction);
		ComplianceTrainingListActivity trainings = next(preferences, ComplianceTrainingListActivity.class);
		awaitRows((ListView) trainings.findViewById(R.id.peopleList), 2);
		String shown = screen(trainings);
		assertTrue(shown, shown.contains("CONTRACTOR, Colin (Sparkfield Comms)") && shown.contains("Working at Heights\nEXPIRED"));
	}
}
