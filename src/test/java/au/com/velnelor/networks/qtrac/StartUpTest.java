package au.com.velnelor.networks.qtrac;

import static au.com.velnelor.networks.qtrac.AppDriver.answerTerms;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.launch;
import static au.com.velnelor.networks.qtrac.AppDriver.login;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.helpers.MessagesDao;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.PinlockActivity;
import au.com.velnelor.networks.security.UserCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

/** The start: install, terms, sign-in against stubs/server, the PIN lock and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppDriver.WithServer {
	private SharedPreferences mPrefs;

	@Before
	public void setUp() throws Exception {
		// Runs after WithServer's @Before, so the preferences already point at the stub server.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context());
	}

	private static String error(Login login) {
		return ((TextView) login.findViewById(R.id.error)).getText().toString();
	}

	@Test
	public void firstLaunchInstallsTheDatabaseThenShowsTheTerms() {
		QTracMainActivity launcher = launch();
		next(launcher, Terms.class);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("qtrac.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor sites = db.rawQuery("select count(*) from sites", null);
		sites.moveToFirst();
		// After the install, the sites table has rows and the messages table exists.
		assertTrue(sites.getInt(0) > 0);
		Cursor messages = db.rawQuery("select count(*) from sqlite_master where name = 'messages'", null);
		messages.moveToFirst();
		assertEquals(1, messages.getInt(0));
		db.close();
	}

	@Test
	public void aFailedInstallShowsTheErrorAndExit() throws Exception {
		File databases = context().getDatabasePath("qtrac.db").getParentFile();
		// delete() only removes an empty folder or none. The plain file put in its place means the
		// database can't be created, so the install fails.
		databases.delete();
		assertTrue(databases.createNewFile());
		QTracMainActivity launcher = launch();
		assertTrue(((TextView) launcher.findViewById(R.id.error)).getText().toString().contains("Error"));
		click(launcher, R.id.buttonExit);
		assertTrue(launcher.isFinishing());
	}

	/** The number of rows the query counts in the installed database. */
	private static int count(String query) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("qtrac.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		db.close();
		return count;
	}

	/**
	 * Lists ten tables, so a count of 10 means all of them exist. The number and the list must
	 * change together.
	 */
	private static final String TABLES_OF_AN_INSTALL = "select count(*) from sqlite_master where name in ('messages',"
			+ " 'templates', 'sections', 'questions', 'questionAttachments', 'hazards', 'markers', 'audit_sites',"
			+ " 'audit_images', 'carpark')";

	@Test
	public void anUpgradeFromBelowVersion10GetsTheTablesOfAnInstall() {
		File file = context().getDatabasePath("qtrac.db");
		file.getParentFile().mkdirs();
		// A version-9 database that has only an empty sites table. The upgrade must add the tables
		// and fill sites.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table sites (id integer primary key)");
		old.setVersion(9);
		old.close();
		next(launch(), Terms.class);
		assertEquals(10, count(TABLES_OF_AN_INSTALL));
		assertTrue(count("select count(*) from sites") > 0);
	}

	@Test
	public void anUpgradeFromVersion10KeepsTheMessages() {
		next(launch(), Terms.class);
		// Cuts a fresh install back to a version-10 database by dropping tables and a column. The
		// inserted message must outlive the upgrade.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("qtrac.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		for (String table : new String[] { "questionAttachments", "hazards", "markers", "audit_sites", "audit_images", "carpark" }) {
			db.execSQL("drop table " + table);
		}
		db.execSQL("alter table templates drop column complete");
		db.execSQL("insert into messages (sender, rawmessage) values ('Me', 'QTRAC-1234.SL.')");
		db.setVersion(10);
		db.close();
		next(launch(), Terms.class);
		assertEquals(1, count("select count(*) from messages where rawmessage = 'QTRAC-1234.SL.'"));
		assertEquals(10, count(TABLES_OF_AN_INSTALL));
	}

	@Test
	public void acceptingTheTermsStoresTheChoiceSendsTheInstallSmsAndGoesOnToLogin() {
		QTracMainActivity launcher = launch();
		answerTerms(launcher, R.id.btnAccept);
		// The default is false, so the test also fails if the key was never written.
		assertTrue(mPrefs.getBoolean("TermsAccepted", false));
		assertEquals("0491570156", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		next(launcher, Login.class);
	}

	@Test
	public void aStoredSmsNotifiesTheObserversOfTheMessages() {
		answerTerms(launch(), R.id.btnAccept);
		List<ShadowContentResolver.NotifiedUri> notified = shadowOf(context().getContentResolver()).getNotifiedUris();
		// The last notification must be a row uri: CONTENT_URI + "/" + the new row's id.
		assertTrue(notified.get(notified.size() - 1).uri.toString()
				.startsWith(MessagesDao.MessagesColumns.CONTENT_URI.toString() + "/"));
	}

	@Test
	public void decliningTheTermsEndsTheApp() {
		QTracMainActivity launcher = launch();
		answerTerms(launcher, R.id.btnDecline);
		// The default is true, so the check fails unless false was stored.
		assertFalse(mPrefs.getBoolean("TermsAccepted", true));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void anUpgradeFromVersion3ShowsTheTermsAgainAndAsksForANewLogin() {
		AuthenticationToken.saveToken(context(), "old-token");
		// An old lastRunVersion with the terms already accepted. The launch must ask for both the
		// terms and a login again.
		mPrefs.edit().putString("lastRunVersion", "qTrac v3.0.2").putBoolean("TermsAccepted", true).commit();
		QTracMainActivity launcher = launch();
		next(launcher, Terms.class);
		assertTrue(AuthenticationToken.isLoginNeeded(context()));
	}

	@Test
	public void theRightPasswordSignsInToMain() {
		signIn("tech1", "Passw0rd!");
		assertEquals("Tess Tech", UserCache.getFullname(context()));
		assertFalse(AuthenticationToken.isLoginNeeded(context()));
	}

	@Test
	public void aRefusedSignInSaysWhy() {
		Login login = signIn(login(), "tech1", "wrong");
		assertTrue(error(login).startsWith("Bad username/password"));
		// The same screen is used again. signIn hides the old error first, so it waits for the new
		// one.
		assertTrue(error(signIn(login, "noaccess", "Passw0rd!")).contains("request access using UAM"));
		assertTrue(AuthenticationToken.isLoginNeeded(context()));
	}

	@Test
	public void aTemporaryPasswordMustBeChanged() {
		Login login = signIn(login(), "newstarter", "Temp1234!");
		ChangeTemporaryPassword change = next(login, ChangeTemporaryPassword.class);
		assertEquals("newstarter", change.getIntent().getStringExtra("username"));
	}

	@Test
	public void withoutNetworkThereIsNoLoginButton() {
		// The network is removed before the screen is built, so Login sees it missing from the
		// start.
		shadowOf((ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(View.GONE, login.findViewById(R.id.btnLogin).getVisibility());
		assertTrue(error(login).contains("no intenet connection"));
	}

	@Test
	public void fiveTapsShowTheEnvironmentsAndForgottenOpensAnEmailToSupport() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		for (int i = 0; i < 5; i++) {
			click(login, R.id.btnSecret);
		}
		Spinner environments = (Spinner) login.findViewById(R.id.environmentSpinner);
		// Three environments, with "Local" selected because startServer stored it.
		assertEquals(3, environments.getCount());
		assertEquals("Local", environments.getSelectedItem());
		click(login, R.id.linkForgotten);
		// The started intent wraps the email in EXTRA_INTENT, as Intent.createChooser does.
		Intent email = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("qTrac Login Problem", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Environment"));
	}

	@Test
	public void aLapsedPinSessionAsksForThePinFromTheLauncher() {
		signIn("tech1", "Passw0rd!");
		mPrefs.edit().putString("PINCode", "2468")
				.putLong("pinTokenTimestamp", System.currentTimeMillis() - 9 * 60 * 60 * 1000L).commit();
		Main main = next(launch(), Main.class);
		// Main opened from the launcher finishes itself and starts the PIN lock.
		assertTrue(main.isFinishing());
		PinlockActivity pinlock = next(main, PinlockActivity.class);
		((EditText) pinlock.findViewById(R.id.pin)).setText("1111");
		click(pinlock, R.id.btnUnlock);
		// A wrong PIN shows the error and starts nothing.
		assertTrue(pinlock.findViewById(R.id.error).isShown());
		((EditText) pinlock.findViewById(R.id.pin)).setText("2468");
		click(pinlock, R.id.btnUnlock);
		assertFalse(next(pinlock, Main.class).isFinishing());
	}

	@Test
	public void mainShowsItsTilesAndRemembersTheLastOne() {
		Main main = signIn("tech1", "Passw0rd!");
		assertTrue(main.findViewById(R.id.tileSites).isShown());
		assertTrue(main.findViewById(R.id.tileAtom).isShown());
		click(main, R.id.tileWhs);
		assertEquals(LastUsedTile.WHS, new LastUsedTile(main).getLastTile());
		// Built directly, so the selected tile can only come from what LastUsedTile stored.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(again.findViewById(R.id.tileWhs).isSelected());
		assertFalse(again.findViewById(R.id.tileSites).isSelected());
	}
}
