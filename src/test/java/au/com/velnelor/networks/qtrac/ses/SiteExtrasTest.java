package au.com.velnelor.networks.qtrac.ses;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.AppDriver;
import au.com.velnelor.networks.qtrac.Login;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.QTracMainActivity;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.Terms;
import au.com.velnelor.networks.qtrac.audit.AuditSiteImageDao.AuditSiteImageColumns;
import au.com.velnelor.networks.qtrac.audit.SiteAudit;
import au.com.velnelor.networks.qtrac.audit.SiteAuditDetailActivity;
import au.com.velnelor.networks.qtrac.audit.SiteQaActivity;
import au.com.velnelor.networks.qtrac.audit.UploadAuditFromDbService;
import au.com.velnelor.networks.qtrac.audit.UploadAuditService;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardActivity;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardDownloadService;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.whs.WhsTest;
import au.com.velnelor.networks.whs.activity.InspectionActivity;
import au.com.velnelor.networks.whs.service.TemplateService;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import qtrac.stub.StubServer;

/** A site's extras: hazards, routines, car parks, PRs at the site, site audit with photos, site QA. */
@RunWith(RobolectricTestRunner.class)
public class SiteExtrasTest {
	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = AppDriver.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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
		return logIn(next(launcher, Login.class));
	}

	private static Main logIn(final Login login) {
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

	/** Runs the service the app started, on its own thread as Android does, until it stops itself. */
	private static void runService(Class<? extends IntentService> service) {
		Intent intent = shadowOf((Application) context()).getNextStartedService();
		while (intent != null && !intent.getComponent().getClassName().equals(service.getName())) {
			intent = shadowOf((Application) context()).getNextStartedService();
		}
		assertNotNull(service.getSimpleName() + " was not started", intent);
		final ServiceController<? extends IntentService> controller = Robolectric.buildService(service, intent).create()
				.startCommand(0, 1);
		await(service.getSimpleName(), new AppDriver.Condition() {
			public boolean holds() {
				return shadowOf(controller.get()).isStoppedBySelf();
			}
		});
		idle();
	}

	private static SitesActivity sites(Main main) {
		click(main, R.id.tileSites);
		return next(main, SitesActivity.class);
	}

	/** Opens a site's details from the list of sites. */
	private static SiteDetailsActivity openSite(Main main, String code) {
		SitesActivity sites = sites(main);
		final ListView list = ((SitesList) sites.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0")).getListView();
		await("the sites", new AppDriver.Condition() {
			public boolean holds() {
				return list.getAdapter() != null && !list.getAdapter().isEmpty();
			}
		});
		int position = indexOf(list, code);
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		final SiteDetailsActivity details = next(sites, SiteDetailsActivity.class);
		await("the site details", new AppDriver.Condition() {
			public boolean holds() {
				return list(details).getAdapter() != null;
			}
		});
		return details;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append(" ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The texts of every row of a list, one row a line. */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(texts(list.getAdapter().getView(i, null, list))).append("\n");
		}
		return sb.toString();
	}

	private static int indexOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no " + text + " in\n" + rows(list));
	}

	private static View row(ListView list, String text) {
		return list.getAdapter().getView(indexOf(list, text), null, list);
	}

	private static void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	private static void more(SiteDetailsActivity details, int button) {
		click(details, R.id.btn_more);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	private static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		RoboMenuItem item = menu.findMenuItem(title);
		assertNotNull("no menu " + title, item);
		item.click();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	private static void clickText(Activity activity, String text) {
		for (View view : activity.getWindow().getDecorView().getTouchables()) {
			if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
				view.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no " + text + " in\n" + screen(activity));
	}

	private static int colour(View row) {
		return ((ColorDrawable) row.findViewById(R.id.iconTile).getBackground()).getColor();
	}

	@Test
	public void hazardsComeByDownloadListByRiskShowTheirPhotosAndFixedSignsThemOff() {
		Main main = signIn();
		runService(HazardDownloadService.class);
		final SiteDetailsActivity details = openSite(main, "BEND");
		String rows = rows(list(details));
		int tray = rows.indexOf("Loose cable tray over the roof walkway (Tess Tech)");
		assertTrue(rows, tray > 0 && rows.indexOf("Slippery stairs to the roof when wet (Sam Site)") > tray);
		assertEquals(context().getResources().getColor(R.color.tile_red), colour(row(list(details), "Loose cable tray")));

		row(list(details), "Loose cable tray").findViewById(R.id.iconTile).performClick();
		HazardActivity hazard = next(details, HazardActivity.class);
		final ViewPager photos = (ViewPager) hazard.findViewById(R.id.imagePager);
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
		PreferenceManager.getDefaultSharedPreferences(context()).edit().remove("hazardDownloadTimestamp").commit();
		Robolectric.buildActivity(Main.class).setup();
		runService(HazardDownloadService.class);
		rows = rows(list(openSite(main, "BEND")));
		assertTrue(rows, rows.contains("Slippery stairs") && !rows.contains("Loose cable tray"));
	}

	@Test
	public void routinesListByDueDateCloseWithACommentAndCountOnTheMap() {
		Main main = signIn();
		final SiteDetailsActivity details = openSite(main, "BEND");
		String rows = rows(list(details));
		String[] due = { "Battery discharge test", "Aircon filter clean", "GSM alarm check", "Generator run" };
		int[] colours = { R.color.tile_red, R.color.tile_orange, R.color.tile_blue, R.color.tile_darkblue };
		for (int i = 0; i < due.length; i++) {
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

		SitesActivity sites = sites(main);
		((ViewPager) sites.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		SitesMap map = (SitesMap) sites.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-36.76, 144.28), 14));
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

	@Test
	public void carParksNearTheCameraShowAsMarkersWithTheirDetails() {
		SitesActivity sites = sites(signIn());
		((ViewPager) sites.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		final GoogleMap map = ((SitesMap) sites.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getMap();
		await("the car parks", new AppDriver.Condition() {
			public boolean holds() {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-36.76, 144.28), 14));
				return marker(map, "Wilson Hargreaves St") != null;
			}
		});
		Marker carPark = marker(map, "Wilson Hargreaves St");
		assertTrue(carPark.getSnippet(), carPark.getSnippet().startsWith(
				"WILSON#Wilson Hargreaves St#40 Hargreaves St, Bendigo#2.1#") && carPark.getSnippet().endsWith(
				"#Enter from Hargreaves St"));
		map.clickMarker(carPark);
		map.clickInfoWindow();
		Intent drive = shadowOf(sites).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, drive.getAction());
		assertEquals("http://maps.google.com/maps?daddr=-36.7591,144.2787", drive.getDataString());
	}

	@Test
	public void aSiteWithOpenPrsWarnsAndTheExitCommentGoesOnEachPr() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("PINCode", "1234").commit();
		SiteDetailsActivity details = openSite(signIn(), "BEND");
		String rows = rows(list(details));
		assertTrue(rows, rows.contains("Active Incidents")
				&& rows.contains("There are active incidents (PRs) at this site: PR4100201, PR4100205"));

		click(details, R.id.btn_exitSite);
		WorkDetailsExit exit = next(details, WorkDetailsExit.class);
		((EditText) exit.findViewById(R.id.prComments)).setText("Left site, power restored");
		clickText(exit, "OK");
		shadowOf(details).receiveResult(exit.getIntent(), shadowOf(exit).getResultCode(), shadowOf(exit).getResultIntent());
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
		Intent camera = shadowOf(item).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(item).receiveResult(camera, Activity.RESULT_OK, null);
		((EditText) item.findViewById(R.id.comment)).setText(comment);
		menu(item, "Save");
		shadowOf(audit).receiveResult(item.getIntent(), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
		idle();
	}

	private static SiteAudit audit(Main main) throws Exception {
		SiteDetailsActivity details = openSite(main, "BEND");
		more(details, R.id.btnSiteAudit);
		SiteAudit audit = next(details, SiteAudit.class);
		Robolectric.setupContentProvider(WhsTest.MediaProvider.class, MediaStore.AUTHORITY);
		addItem(audit, "Rusty cabinet door");
		addItem(audit, "Cable ladder sagging");
		assertTrue(rows(audit.getListView()), rows(audit.getListView()).contains("Rusty cabinet door")
				&& rows(audit.getListView()).contains("Cable ladder sagging"));
		return audit;
	}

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
		int port = mServer.getPort();
		mServer.stop();
		menu(audit, "Send");
		runService(UploadAuditService.class);
		DatabaseAdapter dba = new DatabaseAdapter(context());
		assertEquals(2, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));

		mServer = StubServer.start(port);
		logIn(Robolectric.buildActivity(Login.class).setup().get());
		runService(UploadAuditFromDbService.class);
		assertAuditReceived();
		assertEquals(0, dba.count(AuditSiteImageColumns.CONTENT_URI, null, null));
	}

	/** A swipe from left to right across a row of a list. */
	private static void swipe(ListView list, int position) {
		View row = list.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int x = 40; x <= list.getWidth() - 10; x += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + list.getWidth(), MotionEvent.ACTION_UP,
				list.getWidth() - 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void siteQaListsTheSitesInspectionsAndASwipeDeletesOne() {
		Main main = signIn();
		runService(TemplateService.class);
		SiteDetailsActivity details = openSite(main, "BEND");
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
		more(details, R.id.btnSiteQa);
		assertEquals(1, list(next(details, SiteQaActivity.class)).getAdapter().getCount());
	}
}
