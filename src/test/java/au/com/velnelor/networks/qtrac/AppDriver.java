package au.com.velnelor.networks.qtrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

import javax.imageio.ImageIO;

import au.com.velnelor.networks.qtrac.helpers.Messages;
import au.com.velnelor.networks.qtrac.helpers.MessagesDao;
import au.com.velnelor.networks.qtrac.helpers.SMSGateway;
import au.com.velnelor.networks.qtrac.ses.SiteDetailsActivity;
import au.com.velnelor.networks.qtrac.ses.SitesActivity;
import au.com.velnelor.networks.qtrac.util.GeneralCache;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.ChangePasswordNag;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.sdr.activity.DownloadUpdateService;
import au.com.velnelor.networks.security.model.UserPermissionCache;
import au.com.velnelor.networks.service.HttpBase;
import au.com.velnelor.networks.ticket.atom.model.AtomCache;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueCache;
import au.com.velnelor.networks.whs.model.TemplateOperations;

import qtrac.stub.StubServer;

/** Drives the app under Robolectric against stubs/server, as a user would: from screen to screen. */
public class AppDriver {

	/**
	 * Checked after every run of the main looper, so it may be called many times per wait.
	 */
	public interface Condition {
		boolean holds();
	}

	/** A test class whose tests each run against their own stubs/server. */
	public abstract static class WithServer {
		/**
		 * Each test gets its own server, started before it and stopped after it.
		 */
		protected StubServer mServer;

		@Before
		public void startStubServer() throws Exception {
			mServer = startServer();
		}

		@After
		public void stopStubServer() {
			mServer.stop();
		}
	}

	/** Classes that cache the last app's preferences in static fields, which a new test's app must not see. */
	private static final Class<?>[] CACHES = { AuthenticationToken.class, IfmsAuthenticationToken.class,
			AtomAuthenticationToken.class, UserCache.class, UserPermissionCache.class, ChangePasswordNag.class,
			LastUsedTile.class, GeneralCache.class, TemplateOperations.class, AtomCache.class,
			IfmsWorkgroupAndHoldQueueCache.class, HttpBase.class };

	/** Starts stubs/server on a free port and points the app's local environment at it. */
	public static StubServer startServer() throws Exception {
		// Only static fields that are neither final nor primitive are reset: a final static can't
		// be set this way and a primitive can't take null. Those kept fields carry over from the
		// last test.
		for (Class<?> cache : CACHES) {
			for (Field field : cache.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& !field.getType().isPrimitive()) {
					// Needed for private fields; without it set() throws IllegalAccessException.
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// Port 0 lets the server take any free port; getPort() gives the one it took.
		StubServer server = StubServer.start(0);
		// commit() writes synchronously, so the environment and address are stored before
		// setEnvironmentDefault runs and before any activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(AppPreferenceManager.ENVIRONMENT, "Local")
				.putString(AppPreferenceManager.LOCAL_SERVER_ADDRESS, "http://127.0.0.1:" + server.getPort())
				.commit();
		AppPreferenceManager.setEnvironmentDefault(RuntimeEnvironment.getApplication());
		return server;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (and so the AsyncTasks' results) until the condition holds. */
	public static void await(String what, Condition condition) {
		// Polls for up to 20 s, sleeping 20 ms between passes so background threads get time to
		// post their results.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// The looper is run before each check, so results posted during the sleep are
			// delivered before the condition looks. The first check comes before any sleep.
			idle();
			if (condition.holds()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The flag is set again, so each later sleep throws at once and the loop spins
				// without pause until the condition holds or time runs out.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The screen the activity started next, created and resumed as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// This takes the intent off Robolectric's list, so a second next() for the same start
		// fails. The await conditions only peek.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The intent is passed on so the new screen sees its extras. setup() runs create, start,
		// resume and makes the screen visible.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		// Runs what the click posted to the main thread before the caller looks at the screen.
		idle();
	}

	/** The launcher activity, once its install is done. */
	public static QTracMainActivity launch() {
		final QTracMainActivity launcher = Robolectric.buildActivity(QTracMainActivity.class).setup().get();
		await("the install", new Condition() {
			public boolean holds() {
				// Any one of three ends of the install counts: the launcher started a screen, it
				// finished, or it shows its exit button.
				return shadowOf(launcher).peekNextStartedActivity() != null || launcher.isFinishing()
						|| launcher.findViewById(R.id.buttonExit).isShown();
			}
		});
		return launcher;
	}

	/** Answers the terms with this button and hands the result back to the launcher, as Android does. */
	public static void answerTerms(QTracMainActivity launcher, int button) {
		Terms terms = next(launcher, Terms.class);
		click(terms, button);
		// Under Robolectric the result Terms set never reaches the launcher by itself, so its code
		// and data are passed over here.
		shadowOf(launcher).receiveResult(new Intent(launcher, Terms.class), shadowOf(terms).getResultCode(),
				shadowOf(terms).getResultIntent());
	}

	/** The login screen of a new install whose terms are accepted. */
	public static Login login() {
		QTracMainActivity launcher = launch();
		answerTerms(launcher, R.id.btnAccept);
		return next(launcher, Login.class);
	}

	/** Signs in on the login screen; waits for the next screen or the error. */
	public static Login signIn(final Login login, String user, String password) {
		// Hidden first so that, on a second attempt, the wait below doesn't stop at once on the
		// previous error.
		login.findViewById(R.id.error).setVisibility(View.GONE);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, R.id.btnLogin);
		await("the sign-in", new Condition() {
			public boolean holds() {
				return shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.error).isShown();
			}
		});
		return login;
	}

	/** Installs, accepts the terms and signs in: the home screen. */
	public static Main signIn(String user, String password) {
		// Fails unless the sign-in opens Main, so this is not for refused sign-ins.
		return next(signIn(login(), user, password), Main.class);
	}

	public static Main signIn() {
		// A user and password that stubs/server accepts, as StartUpTest shows.
		return signIn("tech1", "Passw0rd!");
	}

	/** The screen a tile of Main opens. */
	public static <T extends Activity> T tile(Main main, int tile, Class<T> screen) {
		click(main, tile);
		return next(main, screen);
	}

	/** The options menu as the action bar builds it. */
	public static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Prepare runs after create, so items hidden or changed in the prepare step appear as the
		// user would see them.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks the options menu item with this title, as the action bar does. */
	public static void menu(Activity activity, String title) {
		RoboMenuItem item = menu(activity).findMenuItem(title);
		assertNotNull("no menu item " + title, item);
		item.click();
		// click() only runs a listener set on the item. The activity's own menu handling gets the
		// item through this call.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	public static Preferences preferences(Main main) {
		menu(main, "Preferences");
		return next(main, Preferences.class);
	}

	public static void clickPreference(Preferences preferences, String key) {
		ListView list = preferences.getListView();
		// Every row with this key is clicked. If no key matches, nothing is clicked and nothing
		// fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** The fragment of a pager's page. */
	public static Fragment page(FragmentActivity activity, int position) {
		// The tag FragmentPagerAdapter gives its pages: "android:switcher:" + the pager's id + ":"
		// + position, with position 0 for the first page. Returns null for a page not yet created.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** The list of the pager's first page, once it has rows. */
	public static ListView listPage(FragmentActivity activity) {
		// Page 0 must already exist as a ListFragment. Only its rows are awaited.
		final ListView list = ((ListFragment) page(activity, 0)).getListView();
		await("the list", new Condition() {
			public boolean holds() {
				return list.getAdapter() != null && !list.getAdapter().isEmpty();
			}
		});
		return list;
	}

	/** The texts of a view and its children, each followed by a space. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// EditTexts and buttons are TextViews, so their texts are included. Unlike the private
		// texts(), hidden views are included too.
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append(" ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The texts of a row of a list, as its adapter draws it. */
	public static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so rows that are not on screen
		// can be read too.
		return texts(list.getAdapter().getView(position, null, list));
	}

	/** The texts of every row of a list, one row a line. */
	public static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter gives an empty string.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			sb.append(row(list, i)).append("\n");
		}
		return sb.toString();
	}

	/** The position of the first row that shows this text. */
	public static int indexOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (row(list, i).contains(text)) {
				return i;
			}
		}
		// The message lists every row, to show what was there instead.
		throw new AssertionError("no " + text + " in\n" + rows(list));
	}

	/** Opens a site's details from the list of sites; waits for them. */
	public static SiteDetailsActivity openSite(SitesActivity sites, String code) {
		ListView list = listPage(sites);
		int i = indexOf(list, code);
		// The row's own id is passed, so a listener that uses the id sees what a real tap would
		// give.
		list.performItemClick(null, i, list.getItemIdAtPosition(i));
		return siteDetails(next(sites, SiteDetailsActivity.class));
	}

	public static SiteDetailsActivity siteDetails(final SiteDetailsActivity details) {
		await("the site details", new Condition() {
			public boolean holds() {
				// Only waits for an adapter to be set. It may still be empty.
				return ((ListView) details.findViewById(R.id.list)).getAdapter() != null;
			}
		});
		return details;
	}

	/** The first view showing this text or content description, or of this class. */
	public static View find(View view, Object what) {
		// `what` must be a Class or a String. Text must equal the whole text of a TextView, not
		// just part of it. A content description matches only if it is a String with the same
		// characters. The search goes depth-first, checking a parent before its children.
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

	public static void clickText(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			// An AssertionError naming the text, rather than a NullPointerException on the click.
			throw new AssertionError("no " + text);
		}
		view.performClick();
		idle();
	}

	public static void clickText(Activity activity, String text) {
		clickText(activity.getWindow().getDecorView(), text);
	}

	public static AlertDialog dialog() {
		// Null if no dialog has been shown. The latest dialog must be an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void dialogButton(int which) {
		// `which` is one of DialogInterface's BUTTON_ constants.
		dialog().getButton(which).performClick();
		idle();
	}

	/** Hands the result of the screen the caller started back to the caller, as Android does. */
	public static void returnTo(Activity caller, Activity callee) {
		assertTrue(callee.isFinishing());
		// The callee's own starting intent is passed back, so it matches the one the caller
		// started it with.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		idle();
	}

	/** The text of the last SMS, which must have gone to the SMS gateway. */
	public static String lastSms() {
		// The destination is checked before the text is returned, so a message to any other number
		// fails here.
		assertEquals(SMSGateway.SMS_MOBILE_NUMBER,
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	/** The SMS the app logged, one a line. */
	public static String loggedSms() {
		StringBuilder sb = new StringBuilder();
		for (Messages message : new MessagesDao().findAllActions(context())) {
			sb.append(message.getRawMessage()).append("\n");
		}
		return sb.toString();
	}

	/** Runs the service the app started, on its own thread as Android does, until it stops itself. */
	public static void runService(Class<? extends IntentService> service) {
		Intent intent = shadowOf((Application) context()).getNextStartedService();
		// Services of other classes are skipped and taken off the list, so later calls no longer
		// see them.
		while (intent != null && !intent.getComponent().getClassName().equals(service.getName())) {
			intent = shadowOf((Application) context()).getNextStartedService();
		}
		assertNotNull(service.getSimpleName() + " was not started", intent);
		// IntentService runs onHandleIntent on its worker thread and then calls stopSelf with the
		// start id. Id 1 is the only start, so that call stops it.
		final ServiceController<? extends IntentService> controller = Robolectric.buildService(service, intent).create()
				.startCommand(0, 1);
		await(service.getSimpleName(), new Condition() {
			public boolean holds() {
				return shadowOf(controller.get()).isStoppedBySelf();
			}
		});
		// Delivers what the service posted back to the main thread.
		idle();
	}

	/** Runs a download of DownloadUpdateService with this screen on top of the device's tasks, as the service checks. */
	public static void runDownload(ComponentName front, Intent download) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = front;
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// handleIntent runs onHandleIntent on the test thread, so the download is done when this
		// returns.
		Robolectric.buildIntentService(DownloadUpdateService.class, download).create().handleIntent();
		idle();
	}

	/** The device's GPS fix. */
	public static void setLocation(double latitude, double longitude) {
		LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled first so GPS listeners receive the fix.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
	}

	public static void awaitFinish(final Activity activity) {
		await("the save", new Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		});
	}

	/** Android's media provider, which scans a photo's file before the camera writes it: here it keeps the file's uri. */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Returns the path it is given as a file uri under EXTRA_STREAM. Every other method
			// does nothing and returns null or 0.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public static void setupMediaProvider() {
		// Registered under MediaStore's authority, so resolver calls for it reach MediaProvider.
		// Must run before the screen asks the camera.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Takes the photo the screen asks the camera for. */
	public static void takePhoto(Activity activity, int width, int height) throws Exception {
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// EXTRA_OUTPUT must be a file uri whose folder exists. The photo is written to that path.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// TYPE_INT_RGB has no alpha, which the JDK's JPEG writer can't encode. Width and height
		// must be above 0 or BufferedImage throws.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// RESULT_OK with null data: the photo exists only in the file.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
	}

	/** The title and the visible texts of a screen. */
	public static String screen(Activity activity) {
		CharSequence title = activity.getTitle();
		// The action bar's title takes the place of the window's when there is one.
		// getSupportActionBar() may be null.
		if (activity instanceof SherlockActivity && ((SherlockActivity) activity).getSupportActionBar() != null) {
			title = ((SherlockActivity) activity).getSupportActionBar().getTitle();
		} else if (activity instanceof SherlockFragmentActivity
				&& ((SherlockFragmentActivity) activity).getSupportActionBar() != null) {
			title = ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle();
		}
		// The first line is "[" + simple class name + "] " + title. Each visible text follows on
		// its own line, indented two spaces.
		StringBuilder sb = new StringBuilder("[" + activity.getClass().getSimpleName() + "] " + title + "\n");
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		// A view that is not VISIBLE is skipped along with all its children. Empty texts are
		// skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("  ").append(((TextView) view).getText()).append("\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
