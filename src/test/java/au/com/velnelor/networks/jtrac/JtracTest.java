package au.com.velnelor.networks.jtrac;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.clickText;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.dialog;
import static au.com.velnelor.networks.qtrac.AppDriver.dialogButton;
import static au.com.velnelor.networks.qtrac.AppDriver.find;
import static au.com.velnelor.networks.qtrac.AppDriver.indexOf;
import static au.com.velnelor.networks.qtrac.AppDriver.lastSms;
import static au.com.velnelor.networks.qtrac.AppDriver.listPage;
import static au.com.velnelor.networks.qtrac.AppDriver.loggedSms;
import static au.com.velnelor.networks.qtrac.AppDriver.menu;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.page;
import static au.com.velnelor.networks.qtrac.AppDriver.returnTo;
import static au.com.velnelor.networks.qtrac.AppDriver.rows;
import static au.com.velnelor.networks.qtrac.AppDriver.runDownload;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static au.com.velnelor.networks.qtrac.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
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
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.Preferences;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.ses.CurrentMap;
import au.com.velnelor.networks.sdr.activity.DownloadUpdateService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Splices, manholes and markers: lists, maps, details, JTrac entry and exit by SMS. */
@RunWith(RobolectricTestRunner.class)
public class JtracTest extends AppDriver.WithServer {
	private static <T extends Activity> T open(FragmentActivity screen, String row, Class<T> details) {
		ListView list = listPage(screen);
		int i = indexOf(list, row);
		list.performItemClick(null, i, list.getItemIdAtPosition(i));
		return next(screen, details);
	}

	private static String details(Activity details) {
		return rows((ListView) details.findViewById(R.id.list));
	}

	private static String search(FragmentActivity screen, String query) {
		final ListView list = listPage(screen);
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

	private static SpliceDetailsActivity splice(String name) {
		return open(tile(signIn(), R.id.tileSplices, SplicesActivity.class), name, SpliceDetailsActivity.class);
	}

	@Test
	public void theSplicesListSearchesByIdNameOrManholeAndShowsASplice() {
		SplicesActivity splices = tile(signIn(), R.id.tileSplices, SplicesActivity.class);
		String all = rows(listPage(splices));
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
		SplicesActivity splices = tile(signIn(), R.id.tileSplices, SplicesActivity.class);
		final ListView list = listPage(splices);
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
		SplicesActivity splices = tile(signIn(), R.id.tileSplices, SplicesActivity.class);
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
		menu(manholes); // the action bar builds the menu again: the manhole opens once
		assertNull(shadowOf(manholes).getNextStartedActivity());

		click(details, R.id.btn_map);
		CurrentMap map = next(details, CurrentMap.class);
		assertEquals("splice", map.getIntent().getStringExtra("type"));
		assertEquals("KGFL-SP1", map.getIntent().getStringExtra("name"));
		assertEquals(-36.7956, map.getIntent().getDoubleExtra("latitude", 0), 0.0001);
	}

	@Test
	public void theManholesListSearchesAndAManholeListsItsSplices() {
		ManholesActivity manholes = tile(signIn(), R.id.tileManholes, ManholesActivity.class);
		String all = rows(listPage(manholes));
		assertTrue(all, all.contains("BEND-MH1 (P9)") && all.contains("BEND-MH2") && all.contains("KGFL-MH1"));
		String found = search(manholes, "bull");
		assertTrue(found, found.contains("BEND-MH2") && !found.contains("BEND-MH1"));

		ManholeDetailsActivity manhole = open(manholes, "BEND-MH2", ManholeDetailsActivity.class);
		String details = details(manhole);
		assertTrue(details, details.contains("Alt. Name Bull St pit") && details.contains("EO EO1002"));
		click(manhole, R.id.btn_checkSplices);
		SplicesActivity splices = next(manhole, SplicesActivity.class);
		final ListView list = listPage(splices);
		await("the manhole's splices", new AppDriver.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertTrue(rows(list).contains("BEND-SP2"));
	}

	@Test
	public void theManholesMapOpensAManhole() {
		ManholesActivity manholes = tile(signIn(), R.id.tileManholes, ManholesActivity.class);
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
		runDownload(markers.getComponentName(), sync);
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
		final MarkersActivity markers = tile(main, R.id.tileMarkers, MarkersActivity.class);
		await("the empty list", new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.screen(markers).contains("No Markers Found. Click Synchronize to get Markers.");
			}
		});
		syncMarkers(markers);
		String rows = rows(listPage(tile(main, R.id.tileMarkers, MarkersActivity.class)));
		assertTrue(rows, rows.contains("Hargreaves St crossing (Cable)") && rows.contains("NO_NAME (Duct)")
				&& rows.contains("High St joint (Joint)"));
	}

	@Test
	public void theMarkersListSearchesAndTheListAndMapShowAMarker() {
		Main main = signIn();
		syncMarkers(tile(main, R.id.tileMarkers, MarkersActivity.class));
		MarkersActivity markers = tile(main, R.id.tileMarkers, MarkersActivity.class);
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
