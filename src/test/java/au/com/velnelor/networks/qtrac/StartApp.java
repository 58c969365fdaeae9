package au.com.velnelor.networks.qtrac;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.screen;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import qtrac.stub.StubServer;

/**
 * The app's start here (see README): starts stubs/server, launches the launcher activity in Robolectric and prints
 * each screen it reaches. With -Dqtrac.user and -Dqtrac.password it accepts the terms and signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Stopped in finally, so the server ends on failure and on both early returns.
		StubServer server = AppDriver.startServer();
		try {
			final QTracMainActivity launcher = Robolectric.buildActivity(QTracMainActivity.class).setup().get();
			System.out.println(screen(launcher));
			await("the install", new AppDriver.Condition() {
				public boolean holds() {
					// Waits only for a started screen. A failed install shows its exit button
					// instead, so this wait times out after 20 s.
					return shadowOf(launcher).peekNextStartedActivity() != null;
				}
			});
			Terms terms = AppDriver.next(launcher, Terms.class);
			System.out.println(screen(terms));
			String user = System.getProperty("qtrac.user");
			// Without qtrac.user the run stops at the terms.
			if (user == null) {
				return;
			}
			AppDriver.click(terms, R.id.btnAccept);
			// The intent the launcher recorded as started for result is passed back, so the
			// launcher gets its own request.
			shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent,
					shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
			final Login login = AppDriver.next(launcher, Login.class);
			System.out.println(screen(login));
			((EditText) login.findViewById(R.id.username)).setText(user);
			((EditText) login.findViewById(R.id.password)).setText(System.getProperty("qtrac.password", ""));
			AppDriver.click(login, R.id.btnLogin);
			await("the sign-in", new AppDriver.Condition() {
				public boolean holds() {
					return shadowOf(login).peekNextStartedActivity() != null
							|| login.findViewById(R.id.error).isShown();
				}
			});
			// No started screen means the sign-in error is showing; that screen is printed
			// instead.
			if (shadowOf(login).peekNextStartedActivity() == null) {
				System.out.println(screen(login));
				return;
			}
			Activity next = AppDriver.next(login, Main.class);
			System.out.println(screen(next));
		} finally {
			server.stop();
		}
	}
}
