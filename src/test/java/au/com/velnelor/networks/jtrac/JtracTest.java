package au.com.velnelor.networks.jtrac;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import au.com.velnelor.networks.jtrac.manholes.ManholeDetailsActivity;
import au.com.velnelor.networks.jtrac.manholes.ManholesActivity;
import au.com.velnelor.networks.jtrac.splices.JTracWorkDetails;
import au.com.velnelor.networks.jtrac.splices.SpliceDetailsActivity;
import au.com.velnelor.networks.jtrac.splices.SplicesActivity;
import au.com.velnelor.networks.markers.MarkerDetailsActivity;
import au.com.velnelor.networks.markers.MarkersActivity;
import au.com.velnelor.networks.qtrac.AppDriver;
import au.com.velnelor.networks.qtrac.Login;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.Preferences;
import au.com.velnelor.networks.qtrac.QTracMainActivity;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.Terms;
import au.com.velnelor.networks.qtrac.helpers.Messages;
import au.com.velnelor.networks.qtrac.helpers.MessagesDao;
import au.com.velnelor.networks.qtrac.ses.CurrentMap;
import au.com.velnelor.networks.sdr.activity.DownloadUpdateService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import qtrac.stub.StubServer;

/** Splices, manholes and markers: lists, maps, details, JTrac entry and exit by SMS. */
@RunWith(RobolectricTestRunner.class)
public class JtracTest {
	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = AppDriver.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static Main signIn() {
		final QTracMainActivity launcher = Robolectric.buildActivity(QTracMainActivity.class).setup().get();
		await("the install", new AppDriver.Condition() {
			public boolean holds() {
				return shadowOf(launcher).peekNextStartedActivity() != null;
			}
		});
		Terms terms = next(launcher, Terms.class);
		click(terms, R.id.btnAccept);
		shadowOf(launcher).receiveResult(new Intent(launcher, Terms.class), shadowOf(terms).getResultCode(),
				shadowOf(terms).getResultIntent());
		final Login login = next(launcher, Login.class);
		((EditText) login.findViewById(R.id.username)).setText("tech1");
		((EditText) login.findViewById(R.id.password)).setText("Passw0rd!");
		click(login, R.id.btnLogin);
		await("the sign-in", new AppDriver.Condition() {
			public boolean holds() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		return next(login, Main.class);
	}

	private static <T extends Activity> T tile(int tile, Class<T> screen) {
		Main main = signIn();
		click(main, tile);
		return next(main, screen);
	}

	private static Fragment page(FragmentActivity activity, int position) {
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	private static ListView list(FragmentActivity activity) {
		final ListView list = ((ListFragment) page(activity, 0)).getListView();
		await("the list", new AppDriver.Condition() {
			public boolean holds() {
				return list.getAdapter() != null && !list.getAdapter().isEmpty();
			}
		});
		return list;
	}

	/** The texts of every row of a list, as its adapter draws them, one row a line. */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts(adapter.getView(i, null, list), sb);
			sb.append("\n");
		}
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append(" ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	private static <T extends Activity> T open(FragmentActivity screen, String row, Class<T> details) {
		ListView list = list(screen);
		String[] rows = rows(list).split("\n");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].contains(row)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return next(screen, details);
			}
		}
		throw new AssertionError("no " + row + " in\n" + rows(list));
	}

	private static String details(Activity details) {
		return rows((ListView) details.findViewById(R.id.list));
	}

	private static View find(View view, Object what) {
		if (what instanceof Class ? ((Class<?>) what).isInstance(view)
				: view instanceof TextView && ((String) what).contentEquals(((TextView) view).getText())
						|| what.equals(view.getContentDescription())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void clickText(Activity activity, String text) {
		find(activity.getWindow().getDecorView(), text).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void dialogButton(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	private static String search(FragmentActivity screen, String query) {
		final ListView list = list(screen);
		final String before = rows(list);
		SearchView search = (SearchView) find(screen.getWindow().getDecorView(), SearchView.class);
		if (search == null || !search.isShown()) {
			clickText(screen, "Search");
			search = (SearchView) find(screen.getWindow().getDecorView(), SearchView.class);
		}
		search.setQuery(query, false);
		await("the search", new AppDriver.Condition() {
			public boolean holds() {
				return !rows(list).equals(before);
			}
		});
		return rows(list);
	}

	/** Taps a map marker and its info window; returns the screen that opens. */
	private static <T extends Activity> T openOnMap(FragmentActivity screen, String title, Class<T> details) {
		GoogleMap map = ((SupportMapFragment) page(screen, 1)).getMap();
		StringBuilder titles = new StringBuilder();
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals(title)) {
				map.clickMarker(marker);
				map.clickInfoWindow();
				return next(screen, details);
			}
			titles.append(marker.getTitle()).append(" ");
		}
		throw new AssertionError("no marker " + title + " in " + titles);
	}

	/** Hands the result of the screen the caller started back to the caller, as Android does. */
	private static void returnTo(Activity caller, Activity callee) {
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		idle();
	}

	private static String lastSms() {
		SmsManager sms = SmsManager.getDefault();
		assertEquals("0491570006", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		return shadowOf(sms).getLastSentTextMessageParams().getText();
	}

	private static String loggedSms() {
		StringBuilder sb = new StringBuilder();
		for (Messages message : new MessagesDao().findAllActions(context())) {
			sb.append(message.getRawMessage()).append("\n");
		}
		return sb.toString();
	}

	private static SpliceDetailsActivity splice(String name) {
		return open(tile(R.id.tileSplices, SplicesActivity.class), name, SpliceDetailsActivity.class);
	}

	@Test
	public void theSplicesListSearchesByIdNameOrManholeAndShowsASplice() {
		SplicesActivity splices = tile(R.id.tileSplices, SplicesActivity.class);
		String all = rows(list(splices));
		assertTrue(all, all.contains("BEND-SP1") && all.contains("BEND-SP2") && all.contains("KGFL-SP1"));
		String found = search(splices, "kgfl");
		assertTrue(found, found.contains("KGFL-SP1") && !found.contains("BEND"));
		found = search(splices, "BEND-MH2");
		assertTrue(found, found.contains("BEND-SP2") && !found.contains("BEND-SP1"));
		found = search(splices, "1");
		assertTrue(found, found.contains("BEND-SP1") && !found.contains("BEND-SP2"));

		String details = details(open(splices, "BEND-SP1", SpliceDetailsActivity.class));
		assertTrue(details, details.contains("Name BEND-SP1") && details.contains("Address 60 Hargreaves St")
				&& details.contains("Manhole BEND-MH1") && details.contains("Model FOSC 400"));
	}

	@Test
	public void aTemporarySpliceSearchesForAKnownJointOrShowsTheManualOne() {
		SplicesActivity splices = tile(R.id.tileSplices, SplicesActivity.class);
		final ListView list = list(splices);
		clickText(splices, "Add Temporary Splice");
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("bend");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		await("the search", new AppDriver.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == 2;
			}
		});
		assertTrue(rows(list).contains("BEND-SP2"));

		clickText(splices, "Add Temporary Splice");
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("TEMP-77");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		SpliceDetailsActivity manual = next(splices, SpliceDetailsActivity.class);
		assertTrue(details(manual).contains("Joint Name TEMP-77"));
	}

	@Test
	public void theSplicesMapShowsTheSplicesAroundTheCameraAndOpensOne() {
		SplicesActivity splices = tile(R.id.tileSplices, SplicesActivity.class);
		SpliceDetailsActivity details = openOnMap(splices, "KGFL-SP1", SpliceDetailsActivity.class);
		assertTrue(details(details).contains("Town Kangaroo Flat"));
	}

	@Test
	public void enteringASpliceAsksForThePinThenSendsTheWorkDetailsBySms() {
		SpliceDetailsActivity details = splice("BEND-SP2");
		click(details, R.id.btn_enterSite);
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("PIN"));
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		next(details, Preferences.class);

		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("PINCode", "1234").commit();
		click(details, R.id.btn_enterSite);
		JTracWorkDetails work = next(details, JTracWorkDetails.class);
		click(work, R.id.orderTypeWO);
		((EditText) work.findViewById(R.id.orderReference)).setText("55501");
		clickText(work, "Splicing");
		returnTo(details, work);
		String text = "JTRAC-1234.AE.JN-BEND-SP2 : Bendigo.JT-FOSC 450, Velnelor.MH-BEND-MH2.WT-3.WO-WO55501.HP-Y.";
		assertEquals(text, ((TextView) dialog().findViewById(R.id.msgText)).getText().toString());
		assertEquals("Splicing", ((TextView) dialog().findViewById(R.id.workType)).getText().toString());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(text, lastSms());
		assertTrue(loggedSms().contains(text));
	}

	@Test
	public void exitingASpliceSendsTheExitSms() {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("PINCode", "1234").commit();
		SpliceDetailsActivity details = splice("BEND-SP1");
		click(details, R.id.btn_exitSite);
		assertEquals("Exit Asset", ((TextView) dialog().findViewById(R.id.taskType)).getText().toString());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("JTRAC-1234.AL.", lastSms());
		assertTrue(loggedSms().contains("JTRAC-1234.AL."));
	}

	@Test
	public void checkManholesOpensTheSplicesManholeAndMapOpensTheCurrentMap() {
		SpliceDetailsActivity details = splice("KGFL-SP1");
		click(details, R.id.btn_checkManholes);
		ManholesActivity manholes = next(details, ManholesActivity.class);
		assertEquals("KGFL-MH1", manholes.getIntent().getStringExtra("manholeName"));
		ManholeDetailsActivity manhole = next(manholes, ManholeDetailsActivity.class);
		assertTrue(details(manhole).contains("Name KGFL-MH1"));

		click(details, R.id.btn_map);
		CurrentMap map = next(details, CurrentMap.class);
		assertEquals("splice", map.getIntent().getStringExtra("type"));
		assertEquals("KGFL-SP1", map.getIntent().getStringExtra("name"));
		assertEquals(-36.7956, map.getIntent().getDoubleExtra("latitude", 0), 0.0001);
	}

	@Test
	public void theManholesListSearchesAndAManholeListsItsSplices() {
		ManholesActivity manholes = tile(R.id.tileManholes, ManholesActivity.class);
		String all = rows(list(manholes));
		assertTrue(all, all.contains("BEND-MH1 (P9)") && all.contains("BEND-MH2") && all.contains("KGFL-MH1"));
		String found = search(manholes, "bull");
		assertTrue(found, found.contains("BEND-MH2") && !found.contains("BEND-MH1"));

		ManholeDetailsActivity manhole = open(manholes, "BEND-MH2", ManholeDetailsActivity.class);
		String details = details(manhole);
		assertTrue(details, details.contains("Alt. Name Bull St pit") && details.contains("EO EO1002"));
		click(manhole, R.id.btn_checkSplices);
		SplicesActivity splices = next(manhole, SplicesActivity.class);
		final ListView list = list(splices);
		await("the manhole's splices", new AppDriver.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertTrue(rows(list).contains("BEND-SP2"));
	}

	@Test
	public void theManholesMapOpensAManhole() {
		ManholesActivity manholes = tile(R.id.tileManholes, ManholesActivity.class);
		ManholeDetailsActivity manhole = openOnMap(manholes, "BEND-MH1", ManholeDetailsActivity.class);
		assertTrue(details(manhole).contains("Alt. Name Hargreaves St pit"));
	}

	/** Runs Sync Markers as the app does with the app in front: the download, its broadcast, Install. */
	private static void syncMarkers(MarkersActivity markers) {
		clickText(markers, "Sync Markers");
		Intent sync = shadowOf(markers).getNextStartedService();
		while (!sync.getComponent().getClassName().equals(DownloadUpdateService.class.getName())) {
			sync = shadowOf(markers).getNextStartedService();
		}
		assertEquals("5", sync.getStringExtra("DownloadType"));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = markers.getComponentName();
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		Robolectric.buildIntentService(DownloadUpdateService.class, sync).create().handleIntent();
		idle();
		assertEquals("Install Markers Update?", shadowOf(dialog()).getTitle().toString());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		await("the update", new AppDriver.Condition() {
			public boolean holds() {
				return "Updated Successfully.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void syncMarkersBringsTheServersMarkersIntoTheList() {
		Main main = signIn();
		click(main, R.id.tileMarkers);
		final MarkersActivity markers = next(main, MarkersActivity.class);
		await("the empty list", new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.screen(markers).contains("No Markers Found. Click Synchronize to get Markers.");
			}
		});
		syncMarkers(markers);
		click(main, R.id.tileMarkers);
		String rows = rows(list(next(main, MarkersActivity.class)));
		assertTrue(rows, rows.contains("Hargreaves St crossing (Cable)") && rows.contains("NO_NAME (Duct)")
				&& rows.contains("High St joint (Joint)"));
	}

	@Test
	public void theMarkersListSearchesAndTheListAndMapShowAMarker() {
		Main main = signIn();
		click(main, R.id.tileMarkers);
		syncMarkers(next(main, MarkersActivity.class));
		click(main, R.id.tileMarkers);
		MarkersActivity markers = next(main, MarkersActivity.class);
		String found = search(markers, "duct");
		assertTrue(found, found.contains("NO_NAME (Duct)") && !found.contains("Joint"));
		found = search(markers, "high");
		assertTrue(found, found.contains("High St joint") && !found.contains("Duct"));
		String details = details(open(markers, "High St joint", MarkerDetailsActivity.class));
		assertTrue(details, details.contains("Name High St joint") && details.contains("Depth 1.1")
				&& details.contains("GPS Northing 5925950") && details.contains("Symbol MK3"));

		details = details(openOnMap(markers, "unamed (Duct)", MarkerDetailsActivity.class));
		assertTrue(details, details.contains("Type Duct") && details.contains("Length 8.5"));
	}
}
