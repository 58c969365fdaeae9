package au.com.velnelor.networks.qtrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import au.com.velnelor.networks.qtrac.util.GeneralCache;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.ChangePasswordNag;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.security.model.UserPermissionCache;
import au.com.velnelor.networks.service.HttpBase;
import au.com.velnelor.networks.ticket.atom.model.AtomCache;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueCache;
import au.com.velnelor.networks.whs.model.TemplateOperations;

import qtrac.stub.StubServer;

/** Drives the app under Robolectric against stubs/server, as a user would: from screen to screen. */
public class AppDriver {

	public interface Condition {
		boolean holds();
	}

	/** Classes that cache the last app's preferences in static fields, which a new test's app must not see. */
	private static final Class<?>[] CACHES = { AuthenticationToken.class, IfmsAuthenticationToken.class,
			AtomAuthenticationToken.class, UserCache.class, UserPermissionCache.class, ChangePasswordNag.class,
			LastUsedTile.class, GeneralCache.class, TemplateOperations.class, AtomCache.class,
			IfmsWorkgroupAndHoldQueueCache.class, HttpBase.class };

	/** Starts stubs/server on a free port and points the app's local environment at it. */
	public static StubServer startServer() throws Exception {
		for (Class<?> cache : CACHES) {
			for (Field field : cache.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& !field.getType().isPrimitive()) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		StubServer server = StubServer.start(0);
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
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The screen the activity started next, created and resumed as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The title and the visible texts of a screen. */
	public static String screen(Activity activity) {
		CharSequence title = activity.getTitle();
		if (activity instanceof SherlockActivity && ((SherlockActivity) activity).getSupportActionBar() != null) {
			title = ((SherlockActivity) activity).getSupportActionBar().getTitle();
		} else if (activity instanceof SherlockFragmentActivity
				&& ((SherlockFragmentActivity) activity).getSupportActionBar() != null) {
			title = ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle();
		}
		StringBuilder sb = new StringBuilder("[" + activity.getClass().getSimpleName() + "] " + title + "\n");
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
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
