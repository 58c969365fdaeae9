package au.com.velnelor.networks.sdr;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.clickPreference;
import static au.com.velnelor.networks.qtrac.AppDriver.clickText;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.dialog;
import static au.com.velnelor.networks.qtrac.AppDriver.dialogButton;
import static au.com.velnelor.networks.qtrac.AppDriver.idle;
import static au.com.velnelor.networks.qtrac.AppDriver.listPage;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.preferences;
import static au.com.velnelor.networks.qtrac.AppDriver.rows;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static au.com.velnelor.networks.qtrac.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.velnelor.networks.jtrac.manholes.ManholesActivity;
import au.com.velnelor.networks.jtrac.splices.SplicesActivity;
import au.com.velnelor.networks.qtrac.AppDriver;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.Preferences;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.GPSService;
import au.com.velnelor.networks.qtrac.ses.SitesActivity;
import au.com.velnelor.networks.sdr.activity.DownloadUpdateService;
import au.com.velnelor.networks.sdr.activity.SdrAutoUpdateActivity;
import au.com.velnelor.networks.sdr.activity.SdrDownloadActivity;
import au.com.velnelor.networks.sdr.hrlper.AutoUpdateSchedular;
import au.com.velnelor.networks.sdr.model.DownloadLog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** SDR downloads (sites, hazards, manholes, splices, the app), the auto-update schedule and staff tracking. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends AppDriver.WithServer {
	/**
	 * Clicks the preference with this key and returns the screen it started, as the given class.
	 */
	private static <T extends Activity> T preference(Preferences preferences, String key, Class<T> screen) {
		clickPreference(preferences, key);
		return next(preferences, screen);
	}

	private static SdrDownloadActivity updates(Main main) {
		// Empties the queue of started services first, so that started() below finds the download
		// this screen starts and not a service started earlier, such as during sign-in.
		clearStarted();
		return preference(preferences(main), "updatesButton", SdrDownloadActivity.class);
	}

	/** The next service the app started of this class (others are skipped), or null. */
	private static Intent started(Class<?> service) {
		// Each call consumes the queue up to and including the match. Services of other classes
		// taken off on the way are lost to later calls.
		Intent intent;
		while ((intent = shadowOf((Application) context()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		return null;
	}

	private static void clearStarted() {
		// Afterwards started() sees only services started after this call.
		while (shadowOf((Application) context()).getNextStartedService() != null) {
			continue;
		}
	}

	/** Runs the download the app started, with the screen in front as the service checks. */
	private static void runDownload(Activity front, String type) {
		// Null here means no download was started, and the next line then fails the test.
		Intent download = started(DownloadUpdateService.class);
		assertEquals(type, download.getStringExtra(SdrDownloadActivity.DOWNLOAD_TYPE));
		AppDriver.runDownload(front.getComponentName(), download);
	}

	/** Downloads one table from the Updates screen and installs it. */
	private static void install(SdrDownloadActivity updates, int button, String type, String title) {
		// install runs several times in a row. Without the reset, the previous install's "Updated
		// Successfully." would end the await at once.
		ShadowToast.reset();
		click(updates, button);
		runDownload(updates, type);
		assertEquals(title, shadowOf(dialog()).getTitle().toString());
		// The install dialog shows only once the download is done. Its positive button installs
		// the file, and the await polls because the toast comes later.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("the update", new AppDriver.Condition() {
			public boolean holds() {
				return "Updated Successfully.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The rows of the list a tile opens, as its adapter draws them, one row a line. */
	private static String tileList(Main main, int tile, Class<? extends FragmentActivity> screen) {
		return rows(listPage(tile(main, tile, screen)));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theUpdatesScreenInstallsTheServersSitesManholesAndSplicesAndLogsTheDate() {
		Main main = signIn();
		SdrDownloadActivity updates = updates(main);
		assertEquals("Last update: Never", text(updates, R.id.sitesMessage));
		// The download type strings: sites "1", manholes "3", splices "4"; the other tests add
		// hazards "2" and the app "6".
		install(updates, R.id.sitesDownloadButton, "1", "Install Sites Update?");
		install(updates, R.id.manholesDownloadButton, "3", "Install Manholes Update?");
		install(updates, R.id.splicesDownloadButton, "4", "Install Splices Update?");

		String sites = tileList(main, R.id.tileSites, SitesActivity.class);
		// "Golden Square" is only in the server's sites. The discard test shows the sites from
		// before have "Bendigo Exchange" without it.
		assertTrue(sites, sites.contains("Golden Square") && sites.contains("Bendigo Exchange"));
		String manholes = tileList(main, R.id.tileManholes, ManholesActivity.class);
		assertTrue(manholes, manholes.contains("GDSQ-MH1") && manholes.contains("BEND-MH2"));
		String splices = tileList(main, R.id.tileSplices, SplicesActivity.class);
		assertTrue(splices, splices.contains("GDSQ-SP1") && splices.contains("KGFL-SP1"));
		String today = new SimpleDateFormat("dd MMM yyyy").format(new Date());
		// A fresh Updates screen reads the date the installs logged. startsWith, as text may
		// follow the date, e.g. "Last update: 05 Mar 2024 …".
		assertTrue(text(updates(main), R.id.sitesMessage).startsWith("Last update: " + today));
	}

	@Test
	public void mainOffersTheDueSitesDownloadAndDiscardKeepsTheOldSites() {
		Main main = signIn();
		// Signing in with the sites never downloaded makes Main offer the download at once.
		assertEquals("A sites update is due. Download it now?", shadowOf(dialog()).getMessage().toString());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		runDownload(main, "1");
		assertEquals("Install Sites Update?", shadowOf(dialog()).getTitle().toString());
		// Discard deletes the downloaded sites2.db3 and leaves the sites table as it was.
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Update discarded.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(context().getExternalCacheDir(), "sites2.db3").exists());
		String sites = tileList(main, R.id.tileSites, SitesActivity.class);
		assertTrue(sites, sites.contains("Bendigo Exchange") && !sites.contains("Golden Square"));

		// After the reset only a dialog from the new Main counts. The discard must not bring the
		// offer back.
		ShadowDialog.reset();
		Robolectric.buildActivity(Main.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aTableTheServerHasNoUpdateForSaysSo() throws Exception {
		// A copy of the stub data without "hazards", so the server has nothing to offer for that
		// table.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
		data.remove("hazards");
		File file = File.createTempFile("data", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// The running server is stopped before one starts on the copy.
		mServer.stop();
		System.setProperty("qtrac.stub.data", file.getPath());
		try {
			mServer = AppDriver.startServer();
		} finally {
			// Cleared even if the start fails, so later servers use the default stub data.
			System.clearProperty("qtrac.stub.data");
		}
		Main main = signIn();
		SdrDownloadActivity updates = updates(main);
		// Only a dialog opened by this download should count for the assertNull below.
		ShadowDialog.reset();
		click(updates, R.id.hazardsDownloadButton);
		runDownload(updates, "2");
		assertNull(ShadowDialog.getLatestDialog());
		// With nothing to install there is no dialog. Notification 1 carries the answer instead.
		Notification notice = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals("Hazards", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("No new updates available.", notice.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void theAppDownloadWritesTheApkAndOffersItsInstall() throws Exception {
		Main main = signIn();
		SdrDownloadActivity updates = updates(main);
		// qTrac.apk is written into download/ under external storage, and the directory is made
		// first.
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		click(updates, R.id.qTracDownloadButton);
		runDownload(updates, "6");
		File apk = new File(Environment.getExternalStorageDirectory(), "download/qTrac.apk");
		assertEquals("qTrac 2.1 release package", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		assertEquals("The new version of qTrac is downloaded. Click to install it.",
				shadowOf(dialog()).getMessage().toString());
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent install = shadowOf((Application) context()).getNextStartedActivity();
		// Screens started on the way here are skipped. If no view intent was started, the queue
		// runs out and the null fails the test.
		while (!Intent.ACTION_VIEW.equals(install.getAction())) {
			install = shadowOf((Application) context()).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void aDownloadWithoutItsTableIsNotReportedInstalled() {
		Main main = signIn();
		SdrDownloadActivity updates = updates(main);
		click(updates, R.id.manholesDownloadButton);
		runDownload(updates, "3");
		File download = new File(context().getExternalCacheDir(), "manholes2.db3");
		// The download is on disk, but its install is not yet confirmed. The file is swapped for
		// an empty database, and delete must succeed, proving the download wrote it.
		assertTrue(download.delete());
		SQLiteDatabase.openOrCreateDatabase(download, null).close(); // a database without the manholes
		// Either toast ends the await; the assertion then tells success from failure.
		ShadowToast.reset();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		await("the install", new AppDriver.Condition() {
			public boolean holds() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("Update Failed. Please try again later.", ShadowToast.getTextOfLatestToast());
		// A failed install must not log a date.
		assertEquals("Last update: Never", text(updates(main), R.id.manholesMessage));
	}

	@Test
	public void theUpdatesScreenShowsItsDownloadsOnlyWhileOnline() {
		Preferences preferences = preferences(signIn());
		clickPreference(preferences, "updatesButton");
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept to go back online later. A null active network is offline.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Built from the intent Preferences started, so the screen's first start happens offline.
		ActivityController<SdrDownloadActivity> controller = Robolectric.buildActivity(SdrDownloadActivity.class,
				shadowOf(preferences).getNextStartedActivity()).setup();
		int[] buttons = { R.id.qTracDownloadButton, R.id.qTracPreReleaseDownloadButton, R.id.sitesDownloadButton };
		for (int button : buttons) {
			assertEquals(View.GONE, controller.get().findViewById(button).getVisibility());
		}
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// A change of network shows only after the screen pauses and resumes.
		controller.pause().resume();
		for (int button : buttons) {
			assertEquals(View.VISIBLE, controller.get().findViewById(button).getVisibility());
		}
		shadowOf(connectivity).setActiveNetworkInfo(null);
		controller.pause().resume();
		for (int button : buttons) {
			assertEquals(View.GONE, controller.get().findViewById(button).getVisibility());
		}
	}

	private static SdrAutoUpdateActivity autoUpdates(Main main) {
		return preference(preferences(main), "autoUpdateButton", SdrAutoUpdateActivity.class);
	}

	private static void save(SdrAutoUpdateActivity auto) {
		clickText(auto, "Save");
		assertEquals("Preferences saved successfully.", ShadowToast.getTextOfLatestToast());
	}

	/** The alarm that runs the auto-update. */
	private static ShadowAlarmManager.ScheduledAlarm alarm() {
		// Other alarms are skipped. After a save there must be one whose intent targets
		// AutoUpdateSchedular.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context()
				.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
					.equals(AutoUpdateSchedular.class.getName())) {
				return alarm;
			}
		}
		throw new AssertionError("no auto-update alarm");
	}

	/** Fires the alarm as Android would: runs the service its PendingIntent holds; returns the downloads it started. */
	private static List<Intent> fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		// Only downloads started by this run are returned, so an empty list means the run started
		// none.
		clearStarted();
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		// The service is built from the alarm's saved intent, and handleIntent runs its work on
		// this thread before returning.
		Robolectric.buildIntentService(AutoUpdateSchedular.class, intent).create().handleIntent();
		List<Intent> downloads = new ArrayList<>();
		// Collects every download in start order; the tests compare that order.
		for (Intent download = started(DownloadUpdateService.class); download != null;
				download = started(DownloadUpdateService.class)) {
			downloads.add(download);
		}
		return downloads;
	}

	private static List<String> types(List<Intent> downloads) {
		List<String> types = new ArrayList<>();
		for (Intent download : downloads) {
			types.add(download.getStringExtra(SdrDownloadActivity.DOWNLOAD_TYPE));
		}
		return types;
	}

	@Test
	public void aCustomTimeSetsTheDailyAlarmThatRunsTheChosenDownloads() {
		Main main = signIn();
		SdrAutoUpdateActivity auto = autoUpdates(main);
		click(auto, R.id.rbCustom);
		click(auto, R.id.txtCustomTime);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(5, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("05:30", text(auto, R.id.txtCustomTime));
		// Each click toggles a box. With sites and manholes checked, the run starts "1" then "3"
		// and nothing else.
		click(auto, R.id.cbSitesUpdate);
		click(auto, R.id.cbManholesUpdate);
		save(auto);

		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// The next 05:30 from now. At 14:00 that is 05:30 tomorrow.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		List<Intent> downloads = fire(alarm);
		assertEquals(Arrays.asList("1", "3"), types(downloads));

		// The download runs with the launcher in front, not one of the app's screens.
		AppDriver.runDownload(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"), downloads.get(1));
		await("the import", new AppDriver.Condition() {
			public boolean holds() {
				return !"Never".equals(DownloadLog.getLastManholeDownloadDate(context()));
			}
		});
		String manholes = tileList(main, R.id.tileManholes, ManholesActivity.class);
		assertTrue(manholes, manholes.contains("GDSQ-MH1"));

		// and with no task at all on the device
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		// With no tasks to say which screen is in front, the sites download must still import.
		Robolectric.buildIntentService(DownloadUpdateService.class, downloads.get(0)).create().handleIntent();
		await("the sites import", new AppDriver.Condition() {
			public boolean holds() {
				return !"Never".equals(DownloadLog.getLastSiteDownloadDate(context()));
			}
		});
	}

	@Test
	public void anOvernightWiFiOnlyUpdateWaitsForWiFi() {
		SdrAutoUpdateActivity auto = autoUpdates(signIn());
		click(auto, R.id.rbOvernight);
		click(auto, R.id.cbSplicesUpdate);
		click(auto, R.id.cbWiFiUpdate);
		save(auto);
		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// An overnight time falls before 06:00.
		assertTrue(at.get(Calendar.HOUR_OF_DAY) < 6);

		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With WiFi down the WiFi-only run starts nothing. Once WiFi connects, only the splices
		// download "4" starts.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertTrue(fire(alarm).isEmpty());
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(Collections.singletonList("4"), types(fire(alarm)));
	}

	@Test
	public void theStaffTrackingTileStartsAndStopsTheLocationUpdates() {
		Main main = signIn();
		click(main, R.id.tileStaffTracking);
		assertEquals("Stop Staff Tracking", ((Button) main.findViewById(R.id.tileStaffTracking)).getText().toString());
		// The intent Main started builds the service, and creating it registers one location
		// listener.
		ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class, started(GPSService.class)).create();
		LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

		click(main, R.id.tileStaffTracking);
		assertEquals("Staff Tracking", ((Button) main.findViewById(R.id.tileStaffTracking)).getText().toString());
		Intent stop = shadowOf((Application) context()).getNextStoppedService();
		assertEquals(GPSService.class.getName(), stop.getComponent().getClassName());
		// The recorded stop does not end the service's lifecycle, so destroy is called here; it
		// must remove the listener.
		gps.destroy();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}
}
