package au.com.velnelor.networks.qtrac.ses;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.clickText;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.dialogButton;
import static au.com.velnelor.networks.qtrac.AppDriver.find;
import static au.com.velnelor.networks.qtrac.AppDriver.idle;
import static au.com.velnelor.networks.qtrac.AppDriver.lastSms;
import static au.com.velnelor.networks.qtrac.AppDriver.listPage;
import static au.com.velnelor.networks.qtrac.AppDriver.loggedSms;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.openSite;
import static au.com.velnelor.networks.qtrac.AppDriver.page;
import static au.com.velnelor.networks.qtrac.AppDriver.returnTo;
import static au.com.velnelor.networks.qtrac.AppDriver.row;
import static au.com.velnelor.networks.qtrac.AppDriver.rows;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static au.com.velnelor.networks.qtrac.AppDriver.siteDetails;
import static au.com.velnelor.networks.qtrac.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import au.com.velnelor.networks.home.view.HomeActivity;
import au.com.velnelor.networks.qtrac.AppDriver;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.Preferences;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.MessageLog;
import au.com.velnelor.networks.qtrac.helpers.SMSGateway;
import au.com.velnelor.networks.qtrac.helpers.NotificationService;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

/** Sites: list, maps, details, entry/exit and other SMS, received SMS, the log book. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest extends AppDriver.WithServer {
	private static SitesActivity sites(String user, String password) {
		return tile(signIn(user, password), R.id.tileSites, SitesActivity.class);
	}

	private static void setPin() {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("PINCode", "1234").commit();
	}

	/**
	 * Waits until the adapter swaps its cursor. A query that leaves the same cursor in place keeps
	 * the wait going.
	 */
	private static String[] search(SitesActivity sites, final ListView list, String query) {
		final Cursor before = ((CursorAdapter) list.getAdapter()).getCursor();
		SearchView search = (SearchView) find(sites.getWindow().getDecorView(), SearchView.class);
		search.setQuery(query, false);
		await("the search", new AppDriver.Condition() {
			public boolean holds() {
				return ((CursorAdapter) list.getAdapter()).getCursor() != before;
			}
		});
		return rows(list).split("\n");
	}

	@Test
	public void theListShowsThePermittedSitesAndSearchesThem() {
		SitesActivity sites = sites("contractor1", "Contract0r!");
		ListView list = listPage(sites);
		String rows = rows(list);
		assertEquals(rows, 3, list.getAdapter().getCount());
		assertTrue(rows, rows.contains("Bendigo Exchange") && rows.contains("BNDN") && rows.contains("Epsom"));
		// KGFL exists (the map test opens it) but is not permitted for this user.
		assertFalse(rows, rows.contains("Kangaroo Flat"));

		find(sites.getWindow().getDecorView(), "Search").performClick();
		idle();
		String[] found = search(sites, list, "bendigo");
		assertEquals(2, found.length);
		assertTrue(found[0] + found[1], (found[0] + found[1]).contains("Bendigo North"));
		assertTrue(search(sites, list, "bndn2")[0].contains("Bendigo North"));
		assertTrue(search(sites, list, "jv004")[0].contains("Epsom"));
		assertTrue(search(sites, list, "3550001")[0].contains("Bendigo Exchange"));
		assertTrue(search(sites, list, "EPS")[0].contains("Epsom"));
		search(sites, list, "kgfl");
		// Searching a site outside the user's permitted sites finds nothing.
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * Unlike a lookup that returns null, a missing marker fails here at once.
	 */
	private static Marker marker(GoogleMap map, String code) {
		for (Marker marker : map.getMarkers()) {
			if (code.equals(marker.getTitle())) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + code);
	}

	/** The user moves the map to Bendigo; the sites around show up, and a tap on a marker's window opens its site. */
	private static String openFromMap(SitesActivity sites, GoogleMap map, String code) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-36.76, 144.28), 14));
		// Every nearby site must have a marker; marker() fails on any missing one.
		for (String site : new String[] { "BEND", "BNDN", "KGFL", "EPSM", "STRD" }) {
			marker(map, site);
		}
		map.clickMarker(marker(map, code));
		map.clickInfoWindow();
		return rows((ListView) siteDetails(next(sites, SiteDetailsActivity.class)).findViewById(R.id.list));
	}

	@Test
	public void bothMapsShowTheNearestSitesAndOpenOne() {
		SitesActivity sites = sites("tech1", "Passw0rd!");
		ViewPager pager = (ViewPager) sites.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		idle();
		assertTrue(openFromMap(sites, ((SitesMap) page(sites, 1)).getMap(), "EPSM").contains("Epsom"));

		pager.setCurrentItem(2);
		idle();
		GoogleMap map = ((SupportMapFragment) sites.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(openFromMap(sites, map, "KGFL").contains("Kangaroo Flat"));
	}

	@Test
	public void theDetailsShowTheSiteFromTheDatabase() {
		SiteDetailsActivity details = openSite(sites("tech1", "Passw0rd!"), "BEND");
		String rows = rows((ListView) details.findViewById(R.id.list));
		for (String text : new String[] { "Details", "Bendigo Exchange", "BEND1", "GSM", "60 Hargreaves St", "Key",
				"K1001", "Abloy", "General", "Rooftop GSM site on the exchange.", "Access",
				"Enter from the rear lane off Bull St.", "Steep stairs to the roof.", "Site manager 03 5400 0001",
				"Alarm code from the NOC" }) {
			assertTrue(text + " not in\n" + rows, rows.contains(text));
		}
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_checkAlarms).getVisibility());
	}

	@Test
	public void enteringASiteNeedsAPinThenSendsTheWorkDetailsBySms() {
		SiteDetailsActivity details = openSite(sites("tech1", "Passw0rd!"), "BEND");
		click(details, R.id.btn_enterSite);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Preferences.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

		setPin();
		click(details, R.id.btn_enterSite);
		WorkDetails work = next(details, WorkDetails.class);
		click(work, R.id.rbJR);
		((EditText) work.findViewById(R.id.orderReference)).setText("123");
		click(work, R.id.rb0607);
		click(work, R.id.rbst2_2);
		click(work, R.id.rbet_3);
		clickText(work.getWindow().getDecorView(), "OK");
		returnTo(details, work);
		// The order reference "123" becomes seven zero-padded digits after the JR prefix:
		// JR0000123.
		String entry = "QTRAC-1234.SN-BEND.SE.ST-7.ST2-2.ET-3.WO-JR0000123.SY-GSM.";
		assertEquals(entry, lastSms());
		assertTrue(loggedSms().contains(entry));
	}

	@Test
	public void aClosedSiteLeavesNoSmsReceiversBehind() {
		SiteDetailsActivity details = openSite(sites("tech1", "Passw0rd!"), "BEND");
		// Each open site details screen registers one SMSGateway.SENT receiver. Destroying it must
		// unregister that receiver.
		int open = smsSentReceivers();
		ActivityController<SiteDetailsActivity> again = Robolectric.buildActivity(SiteDetailsActivity.class,
				details.getIntent()).setup();
		siteDetails(again.get());
		assertEquals(open + 1, smsSentReceivers());
		again.pause().stop().destroy();
		assertEquals(open, smsSentReceivers());
	}

	private static int smsSentReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			n += w.getIntentFilter().hasAction(SMSGateway.SENT) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aPtwEntryNeedsItsNumberStartsTheOutageAndTheExitEndsIt() {
		setPin();
		SiteDetailsActivity details = openSite(sites("tech1", "Passw0rd!"), "BEND");
		click(details, R.id.btn_enterSite);
		WorkDetails work = next(details, WorkDetails.class);
		click(work, R.id.rbPTW);
		clickText(work.getWindow().getDecorView(), "OK");
		// A PTW entry without a number shows a dialog and keeps the form open.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(work.isFinishing());
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) work.findViewById(R.id.orderReference)).setText("42");
		clickText(work.getWindow().getDecorView(), "+1 h");
		clickText(work.getWindow().getDecorView(), "+15 min");
		clickText(work.getWindow().getDecorView(), "OK");
		returnTo(details, work);
		// The outage length is in minutes: +1 h and +15 min give PO-75. "42" becomes CHG0000042.
		assertEquals("QTRAC-1234.SN-BEND.SE.ST-4.PS.PO-75.PT-CHG0000042.SY-GSM.", lastSms());

		click(details, R.id.btn_exitSite);
		WorkDetailsExit exit = next(details, WorkDetailsExit.class);
		clickText(exit.getWindow().getDecorView(), "OK");
		returnTo(details, exit);
		// The exit ends the outage under the same PTW number.
		assertEquals("QTRAC-1234.SN-BEND.SL.PE.PT-CHG0000042.", lastSms());
	}

	@Test
	public void theNextEntryKeepsTheLastWorkTypeAndFollowsThePtwSettingOfTheMoment() {
		setPin();
		SiteDetailsActivity details = openSite(sites("tech1", "Passw0rd!"), "BEND");
		// Set after the site opened, so the entry must read the setting when it is made.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("useNewPTW", false).commit();
		click(details, R.id.btn_enterSite);
		WorkDetails work = next(details, WorkDetails.class);
		click(work, R.id.rb0604);
		((EditText) work.findViewById(R.id.orderReference)).setText("42");
		clickText(work.getWindow().getDecorView(), "OK");
		returnTo(details, work);
		// With the setting off, the reference goes out as typed: WO-42, without padding.
		assertEquals("QTRAC-1234.SN-BEND.SE.ST-4.WO-42.SY-GSM.", lastSms());

		// No work type is picked this time; the last one (ST-4) is reused.
		click(details, R.id.btn_enterSite);
		work = next(details, WorkDetails.class);
		((EditText) work.findViewById(R.id.orderReference)).setText("43");
		clickText(work.getWindow().getDecorView(), "OK");
		returnTo(details, work);
		assertEquals("QTRAC-1234.SN-BEND.SE.ST-4.WO-43.SY-GSM.", lastSms());
	}

	private static String more(SiteDetailsActivity details, int button) {
		click(details, R.id.btn_more);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
		return lastSms();
	}

	@Test
	public void exitAlarmsCallsAndOhsEachSendTheirSms() {
		setPin();
		SitesActivity sites = sites("tech1", "Passw0rd!");
		SiteDetailsActivity details = openSite(sites, "BEND");
		click(details, R.id.btn_exitSite);
		WorkDetailsExit exit = next(details, WorkDetailsExit.class);
		((EditText) exit.findViewById(R.id.orderReference)).setText("42");
		click(exit, R.id.endPoSiteCheckbox);
		clickText(exit.getWindow().getDecorView(), "OK");
		returnTo(details, exit);
		assertEquals("QTRAC-1234.SN-BEND.SL.PE.PT-CHG0000042.", lastSms());

		click(details, R.id.btn_checkAlarms);
		assertEquals("QTRAC-1234.SN-BEND.SC-AL.", lastSms());
		assertEquals("QTRAC-1234.SN-BEND.SC-CA.SY-GSM.", more(details, R.id.btnCallsOnSite));
		assertEquals("QTRAC-1234.SN-BEND.SD.SY-GSM.", more(details, R.id.btnOhs));

		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("useNewPTW", false).commit();
		details = openSite(sites, "BEND");
		click(details, R.id.btn_exitSite);
		// With the setting off, exit sends a bare SL at once, with no exit form.
		assertEquals("QTRAC-1234.SL.", lastSms());
		// The log lists the newest message first.
		assertTrue(loggedSms().startsWith("QTRAC-1234.SL.\nQTRAC-1234.SN-BEND.SD.SY-GSM.\nQTRAC-1234.SN-BEND.SC-CA.SY-GSM.\n"
				+ "QTRAC-1234.SN-BEND.SC-AL.\nQTRAC-1234.SN-BEND.SL.PE.PT-CHG0000042.\n"));
	}

	@Test
	public void theMapsNewCoordinatesAreSentBySms() {
		setPin();
		LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-36.76);
		here.setLongitude(144.28);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		SiteDetailsActivity details = openSite(sites("tech1", "Passw0rd!"), "BEND");
		click(details, R.id.btn_map);
		ActivityController<CurrentMap> controller = Robolectric.buildActivity(CurrentMap.class,
				shadowOf(details).getNextStartedActivity());
		// The map needs a calling activity so its result can go back to the details.
		shadowOf(controller.get()).setCallingActivity(details.getComponentName());
		CurrentMap map = controller.setup().get();
		idle();
		clickText(map.getWindow().getDecorView(), "Update location");
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		returnTo(details, map);
		// SX- is followed by latitude,longitude, so the negative latitude gives the double dash.
		assertEquals("QTRAC-1234.SN-BEND.SX--36.76,144.28.", lastSms());
	}

	/** An SMS-DELIVER PDU from the alphanumeric sender "SES". */
	private static byte[] smsFromSes(String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		byte[] sender = septets("SES");
		pdu.write(0x00);
		pdu.write(0x04);
		// The address length counts half-bytes: "SES" packs into 3 bytes, giving 6.
		pdu.write(sender.length * 2);
		pdu.write(0xD0);
		pdu.write(sender, 0, sender.length);
		pdu.write(0x00);
		pdu.write(0x00);
		pdu.write(new byte[] { 0x62, 0x21, 0x01, 0x21, 0x43, 0x00, 0x00 }, 0, 7);
		// User-data length counts septets, not bytes: a 34-character body packs into 30 bytes but
		// writes 34.
		pdu.write(body.length());
		byte[] text = septets(body);
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	/**
	 * Packs each character's low 7 bits into a continuous bit stream. The bytes needed are (n·7 +
	 * 7) / 8, so 3 characters need 3 bytes.
	 */
	private static byte[] septets(String text) {
		byte[] out = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0; i < text.length(); i++) {
			int bit = i * 7;
			// The ASCII code is used as the septet. It matches the GSM default alphabet for the
			// letters, digits, space and colon used here.
			int c = text.charAt(i) & 0x7F;
			out[bit / 8] |= (byte) (c << (bit % 8));
			// A septet starting at bit 0 or 1 of a byte fits in it. From bit 2 on, the top bits
			// spill into the next byte; at bit 7, six bits spill.
			if (bit % 8 > 1) {
				out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
			}
		}
		return out;
	}

	@Test
	public void anSmsFromSesIsStoredNotifiedAndListed() {
		Main main = signIn("tech1", "Passw0rd!");
		String body = "Access granted to BEND until 17:00";
		context().sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsFromSes(body) }), null);
		idle();
		Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Skips other started services until the NotificationService intent; fails if none was
		// started.
		while (!NotificationService.class.getName().equals(notice.getComponent().getClassName())) {
			notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		// Robolectric does not run started services, so the intent service is run here by hand.
		Robolectric.buildIntentService(NotificationService.class, notice).create().handleIntent();
		NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(body, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		MessageLog log = tile(main, R.id.tileMessages, MessageLog.class);
		String rows = rows(log.getListView());
		assertTrue(rows, rows.contains(body) && rows.contains("SES"));
	}

	@Test
	public void theLogBookListsEntriesAndExitsPerSiteAndOpensTheSite() throws Exception {
		Main main = signIn("tech1", "Passw0rd!");
		SMSGateway gateway = new SMSGateway(context());
		gateway.sendMessage(SMSGateway.SMS_MOBILE_NUMBER, 4, "QTRAC-1234.SN-BNDN.SE.ST-5.SY-3G.",
				"Enter Site: BNDN, Bendigo North (BNDN)\nOrder Ref: \nWork Type: Visit");
		// A pause of 5 ms gives each message its own time, fixing the log order.
		Thread.sleep(5);
		gateway.sendMessage(SMSGateway.SMS_MOBILE_NUMBER, 4, "QTRAC-1234.SN-BEND.SC-AL.",
				"Check Alarms: Bendigo Exchange (BEND)");
		Thread.sleep(5);
		gateway.sendMessage(SMSGateway.SMS_MOBILE_NUMBER, 4, "QTRAC-1234.SN-BEND.SE.ST-5.SY-GSM.",
				"Enter Site: BEND, Bendigo Exchange (BEND)\nOrder Ref: \nWork Type: Visit");
		Thread.sleep(5);
		gateway.sendMessage(SMSGateway.SMS_MOBILE_NUMBER, 4, "QTRAC-1234.SL.", "Exit Site: BNDN");
		shadowOf(main).clickMenuItem(5);
		HomeActivity home = next(main, HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = row(list, i);
		}
		// The alarm check is not an entry or exit. The four rows are a first row plus three
		// entries and exits, newest first.
		assertEquals(4, rows.length);
		assertTrue(rows[1], rows[1].contains("X") && rows[1].contains("Exit Site: BNDN") && rows[1].contains("RE ENTER"));
		assertTrue(rows[2], rows[2].contains("E") && rows[2].contains("Enter Site: BEND") && rows[2].contains("EXIT"));
		// BNDN was exited later, so its entry no longer offers EXIT.
		assertTrue(rows[3], rows[3].contains("Enter Site: BNDN") && !rows[3].contains("EXIT"));
		find(list.getAdapter().getView(2, null, list), "E").performClick();
		idle();
		rows = rows((ListView) siteDetails(next(home, SiteDetailsActivity.class)).findViewById(R.id.list)).split("\n");
		assertTrue(rows[1], rows[1].contains("Bendigo Exchange"));
	}
}
