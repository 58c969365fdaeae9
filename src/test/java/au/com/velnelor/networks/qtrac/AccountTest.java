package au.com.velnelor.networks.qtrac;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.clickPreference;
import static au.com.velnelor.networks.qtrac.AppDriver.clickText;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.dialogButton;
import static au.com.velnelor.networks.qtrac.AppDriver.idle;
import static au.com.velnelor.networks.qtrac.AppDriver.menu;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.preferences;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.UserCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screens: preferences, info, help, password change, logout, re-authentication, nags, mock environment. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppDriver.WithServer {
	private static Main main(String user, String password) {
		return next(signIn(Robolectric.buildActivity(Login.class).setup().get(), user, password), Main.class);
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
		idle();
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
		idle();
	}

	@Test
	public void preferencesSetThePinOpenTheHelpLinkTheVersionInfoAndShare() {
		Preferences preferences = preferences(main("tech1", "Passw0rd!"));
		click(preferences, R.id.btnPrefOk);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("set your SES PIN Code"));
		assertFalse(preferences.isFinishing());
		clickPreference(preferences, "PINCode");
		((EditTextPreference) preferences.findPreference("PINCode")).getEditText().setText("4321");
		dialogButton(DialogInterface.BUTTON_POSITIVE);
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
		clickText(help, "Send");
		Intent email = email(help);
		assertEquals("support-dropbox@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("The map is slow"));
		((EditText) help.findViewById(R.id.comment)).setText("");
		clickText(help, "Send");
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
		idle();
		assertEquals("Mock", AppPreferenceManager.getConfiguredEnvironmentName());
		Main main = next(signIn(login, "anyone", "anything"), Main.class);
		assertTrue(main.findViewById(R.id.tileSites).isShown());
		assertEquals("Tess Tech", UserCache.getFullname(context()));
		assertEquals("mock-access-token", AuthenticationToken.getToken(context()));
	}
}
