package au.com.velnelor.networks.qtrac.ses;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.clickText;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.dialogButton;
import static au.com.velnelor.networks.qtrac.AppDriver.idle;
import static au.com.velnelor.networks.qtrac.AppDriver.indexOf;
import static au.com.velnelor.networks.qtrac.AppDriver.menu;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.openSite;
import static au.com.velnelor.networks.qtrac.AppDriver.rows;
import static au.com.velnelor.networks.qtrac.AppDriver.runService;
import static au.com.velnelor.networks.qtrac.AppDriver.screen;
import static au.com.velnelor.networks.qtrac.AppDriver.setLocation;
import static au.com.velnelor.networks.qtrac.AppDriver.setupMediaProvider;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static au.com.velnelor.networks.qtrac.AppDriver.takePhoto;
import static au.com.velnelor.networks.qtrac.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import au.com.velnelor.networks.qtrac.AppDriver;
import au.com.velnelor.networks.qtrac.Login;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.audit.AuditSiteImageDao.AuditSiteImageColumns;
import au.com.velnelor.networks.qtrac.audit.SiteAudit;
import au.com.velnelor.networks.qtrac.audit.SiteAuditDetailActivity;
import au.com.velnelor.networks.qtrac.audit.SiteQaActivity;
import au.com.velnelor.networks.qtrac.audit.UploadAuditFromDbService;
import au.com.velnelor.networks.qtrac.audit.UploadAuditService;
import au.com.velnelor.networks.qtrac.helpers.CarPark;
import au.com.velnelor.networks.qtrac.helpers.CarParkDao;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardActivity;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardDownloadService;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.whs.activity.InspectionActivity;
import au.com.velnelor.networks.whs.service.TemplateService;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import qtrac.stub.StubServer;

/** A site's extras: hazards, routines, car parks, PRs at the site, site audit with photos, site QA. */
@RunWith(RobolectricTestRunner.class)
public class SiteExtrasTest extends AppDriver.WithServer {
	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	/**
	 * A null convertView makes a fresh row that shows only this item.
	 */
	private static View row(ListView list, String text) {
		return list.getAdapter().getView(indexOf(list, text), null, list);
	}

	/**
	 * idle lets whatever the button started settle before the caller looks for the next activity.
	 */
	private static void more(SiteDetailsActivity details, int button) {
		click(details, R.id.btn_more);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	/**
	 * Fails with ClassCastException if the icon tile's background is not a plain colour.
	 */
	private static int colour(View row) {
		return ((ColorDrawable) row.findViewById(R.id.iconTile).getBackground()).getColor();
	}

	@Test
	public void hazardsComeByDownloadListByRiskShowTheirPhotosAndFixedSignsThemOff() {
		Main main = signIn();
		runService(HazardDownloadService.class);
		final SiteDetailsActivity details = openSite(tile(main, R.id.tileSites, SitesActivity.class), "BEND");
		String rows = rows(list(details));
		// The tray row must come after at least one other row and before the stairs row, so
		// hazards list by risk with the tray ranked higher.
		int tray = rows.indexOf("Loose cable tray over the roof walkway (Tess Tech)");
		assertTrue(rows, tray > 0 && rows.indexOf("Slippery stairs to the roof when wet (Sam Site)") > tray);
		assertEquals(context().getResources().getColor(R.color.tile_red), colour(row(list(details), "Loose cable tray")));

		row(list(details), "Loose cable tray").findViewById(R.id.iconTile).performClick();
		HazardActivity hazard = next(details, HazardActivity.class);
		final ViewPager photos = (ViewPager) hazard.findViewById(R.id.imagePager);
		// Photos load asynchronously; until then the first page does not hold a BitmapDrawable.
		await("the photos", new AppDriver.Condition() {
			public boolean holds() {
				return photos.getChildCount() > 0
						&& ((ImageView) photos.getChildAt(0)).getDrawable() instanceof BitmapDrawable;
			}
		});
		assertEquals(2, photos.getAdapter().getCount());
		assertTrue(screen(hazard), screen(hazard).contains("Loose cable tray over the roof walkway\n  Tess Tech"));

		row(list(details), "Loose cable tray").findViewById(R.id.itemButton).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		await("the sign-off", new AppDriver.Condition() {
			public boolean holds() {
				return !rows(list(details)).contains("Loose cable tray");
			}
		});
		// Clearing the stored download time and downloading again rebuilds the list from the stub
		// server. If the tray stays away, the sign-off reached the server and was not only hidden
		// locally.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().remove("hazardDownloadTimestamp").commit();
		Robolectric.buildActivity(Main.class).setup();
		runService(HazardDownloadService.class);
		rows = rows(list(openSite(tile(main, R.id.tileSites, SitesActivity.class), "BEND")));
		assertTrue(rows, rows.contains("Slippery stairs") && !rows.contains("Loose cable tray"));
	}

	@Test
	public void theRaiseANewHazardRowShowsOnlyItsBigButton() {
		SiteDetailsActivity details = openSite(tile(signIn(), R.id.tileSites, SitesActivity.class), "BEND");
		View raise = row(list(details), "RAISE A NEW HAZARD");
		assertEquals(View.VISIBLE, raise.findViewById(R.id.itemButton2).getVisibility());
		assertEquals(View.GONE, raise.findViewById(R.id.itemButton).getVisibility());
	}

	@Test
	public void routinesListByDueDateCloseWithACommentAndCountOnTheMap() {
		Main main = signIn();
		final SiteDetailsActivity details = openSite(tile(main, R.id.tileSites, SitesActivity.class), "BEND");
		String rows = rows(list(details));
		String[] due = { "Battery discharge test", "Aircon filter clean", "GSM alarm check", "Generator run" };
		int[] colours = { R.color.tile_red, R.color.tile_orange, R.color.tile_blue, R.color.tile_darkblue };
		for (int i = 0; i < due.length; i++) {
			// The first routine has nothing before it. Each later one must list after the one
			// before it.
			assertTrue(rows, i == 0 || rows.indexOf(due[i]) > rows.indexOf(due[i - 1]));
			assertEquals(due[i], context().getResources().getColor(colours[i]), colour(row(list(details), due[i])));
		}

		row(list(details), "Aircon filter clean").findViewById(R.id.itemButton).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.closingComment)).setText("Filters replaced");
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		await("the close", new AppDriver.Condition() {
			public boolean holds() {
				return !rows(list(details)).contains("Aircon filter clean");
			}
		});
		assertTrue(rows(list(details)).contains("Generator run"));

		SitesActivity sites = tile(main, R.id.tileSites, SitesActivity.class);
		((ViewPager) sites.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". Page 1 can
		// only be found this way while the pager uses that adapter.
		SitesMap map = (SitesMap) sites.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-36.76, 144.28), 14));
		// Position 1 shows routines and position 0 shows sites, as routinesThenSites below relies
		// on.
		map.mSpinner.setSelection(1);
		idle();
		final GoogleMap googleMap = map.getMap();
		await("the routines", new AppDriver.Condition() {
			public boolean holds() {
				return marker(googleMap, "BNDN") != null;
			}
		});
		// more than a month overdue, overdue, today, to come
		assertEquals("ROUTINE#1#0#1#1", marker(googleMap, "BEND").getSnippet());
		assertEquals("ROUTINE#0#0#0#1", marker(googleMap, "BNDN").getSnippet());
		// KGFL has no routines, so it gets no marker while routines are shown.
		assertEquals(null, marker(googleMap, "KGFL"));
	}

	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		return null;
	}

	/** The info window the map's adapter draws for the marker with this title. */
	private static View window(GoogleMap map, String title) throws Exception {
		// Reads a private field by name. Renaming it makes this throw NoSuchFieldException when
		// the test runs. The adapter builds a new window on each call, so each assertion sees the
		// map's current mode.
		Field adapter = GoogleMap.class.getDeclaredField("mInfoWindowAdapter");
		adapter.setAccessible(true);
		return ((GoogleMap.InfoWindowAdapter) adapter.get(map)).getInfoWindow(marker(map, title));
	}

	private static CarPark carPark(String name, double latitude, double longitude) {
		CarPark carPark = new CarPark();
		carPark.setCompany("Wilson");
		carPark.setName(name);
		carPark.setAddress("Bull St, Bendigo");
		carPark.setLatitude(latitude);
		carPark.setLongitude(longitude);
		carPark.setInstructions("");
		carPark.setHeightRestriction_m("");
		carPark.setHours("");
		return carPark;
	}

	/** Routines then sites around BEND: the site's window shows its detail, not the routine counts. */
	private static void routinesThenSites(final GoogleMap map, Runnable routines, Runnable sites) throws Exception {
		routines.run();
		await("the routines", new AppDriver.Condition() {
			public boolean holds() {
				return marker(map, "BEND") != null;
			}
		});
		assertEquals(View.VISIBLE, window(map, "BEND").findViewById(R.id.snippetRow).getVisibility());
		sites.run();
		assertEquals(View.GONE, window(map, "BEND").findViewById(R.id.snippetRow).getVisibility());
		assertEquals(View.VISIBLE, window(map, "BEND").findViewById(R.id.infobox_car_txtDetail).getVisibility());
	}

	@Test
	public void bothMapsShowBareCarParksAndEachMarkersOwnWindowAroundTheVisibleArea() throws Exception {
		Main main = signIn();
		setLocation(-37.81, 144.96);
		List<CarPark> carParks = new ArrayList<CarPark>();
		// Thirty car parks 0.001° (about 110 m) apart go next to the device's location, far from
		// the Bendigo camera. Wilson Bull St can then only appear if markers follow the visible
		// area.
		for (int i = 0; i < 30; i++) {
			carParks.add(carPark("Melbourne " + i, -37.81 + i * 0.001, 144.96));
		}
		carParks.add(carPark("Wilson Bull St", -36.7575, 144.279)); // no height, hours or instructions
		CarParkDao.insertAll(context(), carParks);
		final SitesActivity sites = tile(main, R.id.tileSites, SitesActivity.class);
		ViewPager pager = (ViewPager) sites.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		idle();
		final SitesMap sitesMap = (SitesMap) sites.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		sitesMap.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-36.76, 144.28), 14));
		// A car park with empty height, hours and instructions must take a click without failing.
		sitesMap.getMap().clickMarker(marker(sitesMap.getMap(), "Wilson Bull St"));
		routinesThenSites(sitesMap.getMap(), new Runnable() {
			public void run() {
				sitesMap.mSpinner.setSelection(1);
				idle();
			}
		}, new Runnable() {
			public void run() {
				sitesMap.mSpinner.setSelection(0);
				idle();
			}
		});

		pager.setCurrentItem(2);
		idle();
		// The third page is a plain SupportMapFragment, found by view id rather than by pager tag.
		GoogleMap map = ((SupportMapFragment) sites.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-36.76, 144.28), 14));
		routinesThenSites(map, new Runnable() {
			public void run() {
				menu(sites, "Routines");
			}
		}, new Runnable() {
			public void run() {
				menu(sites, "Sites");
			}
		});
		assertNotNull(marker(map, "Wilson Bull St")); // reloaded around the visible area, not the device
		map.clickMarker(marker(map, "Wilson Bull St"));
	}

	@Test
	public void theDetailsShowWhileTheRoutinesAreStillComing() {
		Main main = signIn();
		// Each AsyncTask now runs on its own thread 300 ms late. Opening the site therefore
		// returns before the routines arrive.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(final Runnable task) {
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(300); // a slow network
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						task.run();
					}
				}).start();
			}
		});
		final SiteDetailsActivity details = openSite(tile(main, R.id.tileSites, SitesActivity.class), "BEND");
		// Checked straight after opening: the details must not wait for the routines.
		assertFalse(rows(list(details)), rows(list(details)).contains("Battery discharge test"));
		await("the routines", new AppDriver.Condition() {
			public boolean holds() {
				return rows(list(details)).contains("Battery discharge test");
			}
		});
	}

	@Test
	public void carParksNearTheCameraShowAsMarkersWithTheirDetails() {
		SitesActivity sites = tile(signIn(), R.id.tileSites, SitesActivity.class);
		((ViewPager) sites.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		final GoogleMap map = ((SitesMap) sites.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getMap();
		await("the car parks", new AppDriver.Condition() {
			public boolean holds() {
				// The camera move is repeated on every check, so the test does not depend on the
				// car parks being loaded at the first move.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-36.76, 144.28), 14));
				return marker(map, "Wilson Hargreaves St") != null;
			}
		});
		Marker carPark = marker(map, "Wilson Hargreaves St");
		// Fields are joined by '#', with the company upper-cased first. Only the ends of the
		// snippet are pinned.
		assertTrue(carPark.getSnippet(), carPark.getSnippet().startsWith(
				"WILSON#Wilson Hargreaves St#40 Hargreaves St, Bendigo#2.1#") && carPark.getSnippet().endsWith(
				"#Enter from Hargreaves St"));
		map.clickMarker(carPark);
		map.clickInfoWindow();
		Intent drive = shadowOf(sites).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, drive.getAction());
		// The destination is the car park's own position, not the camera's centre.
		assertEquals("http://maps.google.com/maps?daddr=-36.7591,144.2787", drive.getDataString());
	}

	@Test
	public void aSiteWithOpenPrsWarnsAndTheExitCommentGoesOnEachPr() throws Exception {
		// The site entry and exit flows expect a stored PIN.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("PINCode", "1234").commit();
		SiteDetailsActivity details = openSite(tile(signIn(), R.id.tileSites, SitesActivity.class), "BEND");
		String rows = rows(list(details));
		assertTrue(rows, rows.contains("Active Incidents")
				&& rows.contains("There are active incidents (PRs) at this site: PR4100201, PR4100205"));

		click(details, R.id.btn_exitSite);
		WorkDetailsExit exit = next(details, WorkDetailsExit.class);
		((EditText) exit.findViewById(R.id.prComments)).setText("Left site, power restored");
		clickText(exit, "OK");
		// Robolectric does not pass a finished activity's result back by itself, so it is handed
		// to the details by hand.
		shadowOf(details).receiveResult(exit.getIntent(), shadowOf(exit).getResultCode(), shadowOf(exit).getResultIntent());
		// Both PRs listed at BEND get the comment. PR4100203 is not listed there and must stay
		// untouched.
		for (final String pr : new String[] { "PR4100201", "PR4100205" }) {
			await("the comment on " + pr, new AppDriver.Condition() {
				public boolean holds() {
					try {
						return ServiceAdapterCacheable.getIfmsPr(context(), pr, false).contains("Left site, power restored");
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			});
		}
		assertFalse(ServiceAdapterCacheable.getIfmsPr(context(), "PR4100203", false).contains("Left site"));
	}

	/** Adds an item to the audit: a photo from the camera and a comment. */
	private static void addItem(SiteAudit audit, String comment) throws Exception {
		menu(audit, "Add");
		SiteAuditDetailActivity item = next(audit, SiteAuditDetailActivity.class);
		clickText(item, "Take Photo");
		takePhoto(item, 640, 480);
		((EditText) item.findViewById(R.id.comment)).setText(comment);
		menu(item, "Save");
		// Hands the saved item back to the audit list, which Robolectric does not do on its own.
		shadowOf(audit).receiveResult(item.getIntent(), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
		idle();
	}

	private static SiteAudit audit(Main main) throws Exception {
		SiteDetailsActivity details = openSite(tile(main, R.id.tileSites, SitesActivity.class), "BEND");
		more(details, R.id.btnSiteAudit);
		SiteAudit audit = next(details, SiteAudit.class);
		setupMediaProvider();
		addItem(audit, "Rusty cabinet door");
		addItem(audit, "Cable ladder sagging");
		assertTrue(rows(audit.getListView()), rows(audit.getListView()).contains("Rusty cabinet door")
				&& rows(audit.getListView()).contains("Cable ladder sagging"));
		return audit;
	}

	/**
	 * Expects exactly one audit, with the images in the order they were added. More than 100
	 * characters of content shows the photo data was really included.
	 */
	private void assertAuditReceived() {
		List<JsonObject> audits = mServer.getAudits();
		assertEquals(1, audits.size());
		assertEquals("BEND", audits.get(0).get("siteCode").getAsString());
		assertEquals("Bendigo Exchange", audits.get(0).get("siteName").getAsString());
		assertEquals(2, audits.get(0).getAsJsonArray("images").size());
		JsonObject first = audits.get(0).getAsJsonArray("images").get(0).getAsJsonObject();
		assertEquals("Rusty cabinet door", first.get("comment").getAsString());
		assertTrue(first.get("contentData").getAsString().length() > 100);
		assertEquals("Cable ladder sagging",
				audits.get(0).getAsJsonArray("images").get(1).getAsJsonObject().get("comment").getAsString());
	}

	@Test
	public void aSiteAuditSendsItsPhotosAndComments() throws Exception {
		menu(audit(signIn()), "Send");
		runService(UploadAuditService.class);
		assertAuditReceived();
	}

	@Test
	public void anAuditTheServerMissedIsKeptAndSentAfterTheNextSignIn() throws Exception {
		SiteAudit audit = audit(signIn());
		// The stub restarts on the same port, so the app's server address still reaches it.
		int port = mServer.getPort();
		mServer.stop();
		menu(audit, "Send");
		runService(UploadAuditService.class);
		DatabaseAdapter dba = new DatabaseAdapter(context());
		// Both images stay in the database while the upload fails.
		assertEquals(2, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));

		mServer = StubServer.start(port);
		signInAgainAndUpload();
		assertAuditReceived();
		assertEquals(0, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));
	}

	@Test
	public void anAuditItemWithoutAPhotoShowsNoPhotoInARecycledRow() throws Exception {
		SiteAudit audit = audit(signIn());
		menu(audit, "Add");
		SiteAuditDetailActivity item = next(audit, SiteAuditDetailActivity.class);
		((EditText) item.findViewById(R.id.comment)).setText("Door sign missing");
		menu(item, "Save");
		shadowOf(audit).receiveResult(item.getIntent(), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
		idle();
		ListView list = audit.getListView();
		// Row 0 has a photo. Its view is then passed back in as convertView for the third item,
		// which has none, so the recycled row must clear the old drawable.
		View photoRow = list.getAdapter().getView(0, null, list);
		assertNotNull(((ImageView) photoRow.findViewById(R.id.itemImage)).getDrawable());
		assertNull(((ImageView) list.getAdapter().getView(2, photoRow, list).findViewById(R.id.itemImage)).getDrawable());
	}

	/** Signs in again, then runs the upload of the audits kept in the database. */
	private static void signInAgainAndUpload() {
		next(signIn(Robolectric.buildActivity(Login.class).setup().get(), "tech1", "Passw0rd!"), Main.class);
		runService(UploadAuditFromDbService.class);
	}

	/** Opens the audit's item at this position. */
	private static SiteAuditDetailActivity openItem(SiteAudit audit, int position) {
		audit.getListAdapter().getView(position, null, audit.getListView()).findViewById(R.id.itemButton).performClick();
		return next(audit, SiteAuditDetailActivity.class);
	}

	private static String photo(SiteAudit audit, int position) {
		return ((FabItem) audit.getListAdapter().getItem(position)).getFilename();
	}

	@Test
	public void anItemKeepsItsPhotoWhenLeftWhenTheCameraIsCancelledAndWhenAnEditFails() throws Exception {
		SiteAudit audit = audit(signIn());
		// The item's photo file must survive leaving it, a cancelled camera and an editor result
		// that cannot be used.
		File photo = new File(photo(audit, 0));
		openItem(audit, 0).onBackPressed();
		assertTrue(photo.exists());

		SiteAuditDetailActivity item = openItem(audit, 0);
		clickText(item, "Take Photo");
		shadowOf(item).receiveResult(shadowOf(item).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		item.findViewById(R.id.auditImage).performLongClick();
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		// Two results come back for the same editor start: a bitmap in "data", then a media URI.
		// The original file and path must remain either way.
		Intent editor = shadowOf(item).getNextStartedActivity();
		shadowOf(item).receiveResult(editor, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		shadowOf(item).receiveResult(editor, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertTrue(photo.exists());
		menu(item, "Save");
		assertEquals(photo.getPath(), shadowOf(item).getResultIntent().getStringExtra("filename"));
	}

	@Test
	public void anUnreadablePhotoIsKeptAndSentOnceItCanBeRead() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a missing photo does not decode
		SiteAudit audit = audit(signIn());
		File photo = new File(photo(audit, 1));
		// Renaming the photo aside makes it unreadable until it is renamed back.
		File away = new File(photo.getPath() + ".away");
		assertTrue(photo.renameTo(away));
		menu(audit, "Send");
		runService(UploadAuditService.class);
		DatabaseAdapter dba = new DatabaseAdapter(context());
		assertEquals(1, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));
		// The readable photo is sent and only the unreadable one is kept.
		assertEquals(1, mServer.getAudits().get(0).getAsJsonArray("images").size());

		signInAgainAndUpload();
		assertEquals(1, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));
		assertTrue(away.renameTo(photo));
		signInAgainAndUpload();
		// Once readable, the kept photo must join the audit already received, not make a second
		// one.
		assertAuditReceived();
		assertEquals(0, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));
	}

	@Test
	public void aSecondMissedAuditOfTheSiteKeepsItsPhotosAndAPhotoThatFailsLaterIsStillSent() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Main main = signIn();
		int port = mServer.getPort();
		mServer.stop();
		SiteAudit audit = null;
		// Two audits of the same site are made while the server is down, keeping 2 + 2 = 4 images.
		for (int i = 0; i < 2; i++) {
			audit = audit(main);
			menu(audit, "Send");
			runService(UploadAuditService.class);
		}
		DatabaseAdapter dba = new DatabaseAdapter(context());
		assertEquals(4, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));

		mServer = StubServer.start(port);
		File photo = new File(photo(audit, 0));
		File away = new File(photo.getPath() + ".away");
		assertTrue(photo.renameTo(away));
		signInAgainAndUpload();
		// One of the four photos is unreadable: three are sent and one is kept.
		assertEquals(3, mServer.getAudits().get(0).getAsJsonArray("images").size());
		assertEquals(1, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));
		assertTrue(away.renameTo(photo));
		signInAgainAndUpload();
		// After the retry the server holds a single audit with all four images.
		assertEquals(1, mServer.getAudits().size());
		assertEquals(4, mServer.getAudits().get(0).getAsJsonArray("images").size());
		assertEquals(0, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));
	}

	/** A swipe from left to right across a row of a list. */
	private static void swipe(ListView list, int position) {
		// getChildAt counts laid-out rows, so position is among the visible rows, not in the
		// adapter.
		View row = list.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Event times grow with x, giving a finite speed. At a width of 480, moves go from 40 to
		// 460 in 30 px steps, and the up comes at 470.
		for (int x = 40; x <= list.getWidth() - 10; x += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + list.getWidth(), MotionEvent.ACTION_UP,
				list.getWidth() - 10, y, 0));
		// Lets the time-based work queued by the swipe run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void siteQaListsTheSitesInspectionsAndASwipeDeletesOne() {
		Main main = signIn();
		runService(TemplateService.class);
		SiteDetailsActivity details = openSite(tile(main, R.id.tileSites, SitesActivity.class), "BEND");
		// Each add opens an inspection and leaves one more QA row behind, giving two rows.
		for (int i = 0; i < 2; i++) {
			more(details, R.id.btnSiteQa);
			SiteQaActivity qa = next(details, SiteQaActivity.class);
			click(qa, R.id.addButton);
			assertEquals(InspectionActivity.class.getName(), shadowOf(qa).getNextStartedActivity().getComponent().getClassName());
		}
		more(details, R.id.btnSiteQa);
		SiteQaActivity qa = next(details, SiteQaActivity.class);
		idle();
		assertEquals(rows(list(qa)), 2, list(qa).getAdapter().getCount());
		assertTrue(rows(list(qa)), rows(list(qa)).contains("Site QA checklist"));

		swipe(list(qa), 0);
		assertEquals(1, list(qa).getAdapter().getCount());
		// Reopening still shows one row, so the delete lasted beyond the adapter.
		more(details, R.id.btnSiteQa);
		assertEquals(1, list(next(details, SiteQaActivity.class)).getAdapter().getCount());
	}
}
