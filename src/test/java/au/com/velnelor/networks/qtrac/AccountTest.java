package au.com.velnelor.networks.qtrac;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.UserCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import qtrac.stub.StubServer;

/** The account screens: preferences, info, help, password change, logout, re-authentication, nags, mock environment. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = AppDriver.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static Login signIn(final Login login, String user, String password) {
		login.findViewById(R.id.error).setVisibility(View.GONE);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, R.id.btnLogin);
		await("the sign-in", new AppDriver.Condition() {
			public boolean holds() {
				return shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.error).isShown();
			}
		});
		return login;
	}

	private static Main main(String user, String password) {
		return next(signIn(Robolectric.buildActivity(Login.class).setup().get(), user, password), Main.class);
	}

	/** Picks the options menu item with this title, as the action bar does. */
	private static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		RoboMenuItem item = menu.findMenuItem(title);
		item.click();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Preferences preferences(Main main) {
		menu(main, "Preferences");
		return next(main, Preferences.class);
	}

	private static void clickPreference(Preferences preferences, String key) {
		ListView list = preferences.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickButton(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clickButton(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The e-mail inside the chooser the activity started. */
	private static Intent email(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static ChangePassword changePassword(final ChangePassword change, String old, String password) {
		if (old != null) {
			((EditText) change.findViewById(R.id.oldPassword)).setText(old);
		}
		((EditText) change.findViewById(R.id.newPassword)).setText(password);
		((EditText) change.findViewById(R.id.confirmPassword)).setText(password);
		click(change, R.id.btnChangePassword);
		await("the change", new AppDriver.Condition() {
			public boolean holds() {
				return change.isFinishing() || change.findViewById(R.id.error).isShown();
			}
		});
		return change;
	}

	private static Login logout(Main main) {
		Preferences preferences = preferences(main);
		clickPreference(preferences, "logoutButton");
		return next(preferences, Login.class);
	}

	/** The re-authentication Main started, if any, among the services it started. */
	private static Intent verifyStarted(Main main) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(main).getNextStartedService(); intent != null; intent = shadowOf(main).getNextStartedService()) {
			if (intent.getComponent().getClassName().equals(ReAuthenticateService.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Runs the re-authentication Main started, as Android would, and hands its reply to Main. */
	private static void runVerify(Main main) {
		Intent intent = verifyStarted(main);
		Robolectric.buildIntentService(ReAuthenticateService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void preferencesSetThePinOpenTheHelpLinkTheVersionInfoAndShare() {
		Preferences preferences = preferences(main("tech1", "Passw0rd!"));
		click(preferences, R.id.btnPrefOk);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("set your SES PIN Code"));
		assertFalse(preferences.isFinishing());
		clickPreference(preferences, "PINCode");
		((EditTextPreference) preferences.findPreference("PINCode")).getEditText().setText("4321");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4321", PreferenceManager.getDefaultSharedPreferences(context()).getString("PINCode", ""));
		clickPreference(preferences, "helpLink");
		assertEquals("https://portal.example/ias/assets/help/qtracHelp.html#sespin",
				shadowOf(preferences).getNextStartedActivity().getDataString());
		clickPreference(preferences, "versionButton");
		next(preferences, InfoActivity.class);
		menu(preferences, "Share qTrac");
		assertTrue(email(preferences).getStringExtra(Intent.EXTRA_TEXT).contains("https://portal.example/ias/staffauth/qtrac"));
		click(preferences, R.id.btnPrefOk);
		assertTrue(preferences.isFinishing());
	}

	@Test
	public void infoShowsTheSignedInUserAndEmailsIt() {
		Preferences preferences = preferences(main("tech1", "Passw0rd!"));
		clickPreference(preferences, "versionButton");
		InfoActivity info = next(preferences, InfoActivity.class);
		String text = ((TextView) info.findViewById(R.id.allInfo)).getText().toString();
		assertTrue(text.contains("User: Tess Tech"));
		assertTrue(text.contains("Username: tech1"));
		menu(info, "Email");
		Intent email = email(info);
		assertEquals("support-dropbox@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Username: tech1"));
	}

	@Test
	public void helpEmailsTheCommentAndAnEmptyOneGoesBack() {
		Main main = main("tech1", "Passw0rd!");
		menu(main, "Help");
		HelpActivity help = next(main, HelpActivity.class);
		((EditText) help.findViewById(R.id.comment)).setText("The map is slow");
		clickButton(help.getWindow().getDecorView(), "Send");
		Intent email = email(help);
		assertEquals("support-dropbox@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("The map is slow"));
		((EditText) help.findViewById(R.id.comment)).setText("");
		clickButton(help.getWindow().getDecorView(), "Send");
		assertNull(shadowOf(help).getNextStartedActivity());
		assertTrue(help.isFinishing());
	}

	@Test
	public void aChangedPasswordIsTheOneTheNextSignInNeeds() {
		Main main = main("tech1", "Passw0rd!");
		Preferences preferences = preferences(main);
		clickPreference(preferences, "changePasswordButton");
		assertTrue(changePassword(next(preferences, ChangePassword.class), "Passw0rd!", "N3wPassw0rd!").isFinishing());
		Login login = logout(main);
		assertTrue(signIn(login, "tech1", "Passw0rd!").findViewById(R.id.error).isShown());
		next(signIn(login, "tech1", "N3wPassw0rd!"), Main.class);
	}

	@Test
	public void aWrongOldPasswordShowsTheServersMessage() {
		Main main = main("tech1", "Passw0rd!");
		Preferences preferences = preferences(main);
		clickPreference(preferences, "changePasswordButton");
		ChangePassword change = changePassword(next(preferences, ChangePassword.class), "wrong", "N3wPassw0rd!");
		assertEquals("Your current password is not correct", ((TextView) change.findViewById(R.id.error)).getText().toString());
		next(signIn(logout(main), "tech1", "Passw0rd!"), Main.class);
	}

	@Test
	public void anAdAccountIsToldWhyItCantChangeItsPassword() {
		Preferences preferences = preferences(main("contractor1", "Contract0r!"));
		clickPreference(preferences, "changePasswordButton");
		assertNull(shadowOf(preferences).getNextStartedActivity());
		assertEquals("You can't change your password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aTemporaryPasswordIsChangedThenTheNewOneSignsIn() {
		Login login = signIn(Robolectric.buildActivity(Login.class).setup().get(), "newstarter", "Temp1234!");
		assertTrue(changePassword(next(login, ChangeTemporaryPassword.class), null, "Perm4nent!").isFinishing());
		next(signIn(login, "newstarter", "Perm4nent!"), Main.class);
	}

	@Test
	public void logoutForgetsTheUserAndMainNeedsANewSignIn() {
		Main main = main("tech1", "Passw0rd!");
		logout(main);
		assertTrue(AuthenticationToken.isLoginNeeded(context()));
		assertEquals("", UserCache.getUsername(context()));
		next(Robolectric.buildActivity(Main.class).setup().get(), Login.class);
		assertNull(shadowOf(Robolectric.buildActivity(Login.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void aDueVerifyOfALiveTokenKeepsTheUserSignedIn() {
		Main main = main("tech1", "Passw0rd!");
		String token = AuthenticationToken.getToken(context());
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong("oauthTokenTimestamp", 1).commit();
		runVerify(main);
		assertEquals(token, AuthenticationToken.getToken(context()));
		assertTrue("the server vouched for the token just now",
				System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(context()).getLong("oauthTokenTimestamp", 0) < 60000);
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertNull("a verify just done is not due again", verifyStarted(again));
	}

	@Test
	public void aTokenTheServerNoLongerKnowsSendsTheUserToLogin() {
		Main main = main("tech1", "Passw0rd!");
		AuthenticationToken.saveToken(context(), "forgotten-token");
		runVerify(main);
		assertTrue(AuthenticationToken.isLoginNeeded(context()));
		next(main, Login.class);
	}

	@Test
	public void aPasswordCloseToExpiryIsNaggedOnceADay() {
		main("expiring", "Passw0rd!");
		assertEquals("Your password expires in 5 days, change it in Preferences", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void theMockEnvironmentSignsInWithoutAServer() {
		mServer.stop();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		for (int i = 0; i < 5; i++) {
			click(login, R.id.btnSecret);
		}
		((Spinner) login.findViewById(R.id.environmentSpinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mock", AppPreferenceManager.getConfiguredEnvironmentName());
		Main main = next(signIn(login, "anyone", "anything"), Main.class);
		assertTrue(main.findViewById(R.id.tileSites).isShown());
		assertEquals("Tess Tech", UserCache.getFullname(context()));
		assertEquals("mock-access-token", AuthenticationToken.getToken(context()));
	}
}
