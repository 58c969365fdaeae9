package au.com.velnelor.networks.ticket.atom;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.awaitFinish;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.idle;
import static au.com.velnelor.networks.qtrac.AppDriver.indexOf;
import static au.com.velnelor.networks.qtrac.AppDriver.menu;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.rows;
import static au.com.velnelor.networks.qtrac.AppDriver.setLocation;
import static au.com.velnelor.networks.qtrac.AppDriver.setupMediaProvider;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static au.com.velnelor.networks.qtrac.AppDriver.takePhoto;
import static au.com.velnelor.networks.qtrac.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.AppDriver;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.audit.UploadAuditService;
import au.com.velnelor.networks.qtrac.ses.CurrentMap;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.ticket.atom.activity.AtomLoginActivity;
import au.com.velnelor.networks.ticket.atom.activity.AtomProblemActivity;
import au.com.velnelor.networks.ticket.atom.activity.AtomTabActivity;
import au.com.velnelor.networks.ticket.atom.activity.NoteActivity;
import au.com.velnelor.networks.ticket.atom.activity.RedispatchActivity;
import au.com.velnelor.networks.ticket.atom.activity.RevisitActivity;
import au.com.velnelor.networks.ticket.atom.activity.SignoffActivity;
import au.com.velnelor.networks.ticket.atom.activity.TicketTabActivity;
import au.com.velnelor.networks.ticket.atom.model.AtomCache;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

/** ATOM tasks: login, list, nearby map, details, note, revisit, sign-off, redispatch, problem, trails and schematics. */
@RunWith(RobolectricTestRunner.class)
public class AtomTest extends AppDriver.WithServer {
	private static final String ATOM_PASSWORD = "AtomPass1";

	/** Enters the ATOM password on the login screen and waits for its answer. */
	private static void atomLogin(final AtomLoginActivity login, String password) {
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, R.id.btnLogin);
		// Either outcome ends the wait: the screen finishes on success or shows its error on
		// failure.
		await("the ATOM login", new AppDriver.Condition() {
			public boolean holds() {
				return login.isFinishing() || login.findViewById(R.id.error).isShown();
			}
		});
	}

	/** Main's ATOM tile, through the ATOM login, to the task list. */
	private static TicketTabActivity tasks() {
		Main main = signIn();
		TicketTabActivity tasks = tile(main, R.id.tileAtom, TicketTabActivity.class);
		atomLogin(next(tasks, AtomLoginActivity.class), ATOM_PASSWORD);
		return tasks;
	}

	/**
	 * Waits until some row of the screen's list holds the text, then returns all rows as one
	 * string.
	 */
	private static String awaitRows(Activity activity, final String text) {
		final ListView list = (ListView) activity.findViewById(R.id.list);
		await(text, new AppDriver.Condition() {
			public boolean holds() {
				return rows(list).contains(text);
			}
		});
		return rows(list);
	}

	/** Opens the task of the list row that shows this order. */
	private static AtomTabActivity open(TicketTabActivity tasks, String order) {
		awaitRows(tasks, order);
		ListView list = (ListView) tasks.findViewById(R.id.list);
		int i = indexOf(list, order);
		// The row's position is passed as its id as well.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		AtomTabActivity task = next(tasks, AtomTabActivity.class);
		awaitRows(task, "Order Detail");
		return task;
	}

	/** Holds back the background work of the AsyncTasks started from now on, as a slow server would. */
	private static List<Runnable> holdBackgroundWork() {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable work) {
				held.add(work);
			}
		});
		return held;
	}

	/** The user leaves the screen; only then does the held work end. */
	private static void leaveThenFinish(ActivityController<?> screen, List<Runnable> held) {
		// Idling first lets the screen start its load, so the work lands in the held list and is
		// not already done.
		idle();
		// Without held work the screen would finish its load normally and the test would prove
		// nothing about leaving early.
		assertFalse(held.isEmpty());
		// The override is dropped before the held work runs, so work started after this point is
		// no longer collected.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The screen is destroyed before any held work runs, so every result arrives at a screen
		// that is already gone.
		screen.pause().stop().destroy();
		for (Runnable work : held) {
			work.run();
		}
		// Delivers, on the main looper, whatever the finished work posts back to the destroyed
		// screen.
		idle();
	}

	/** Opens the task's trails tab and gets its trails. */
	private static Spinner trails(AtomTabActivity task) {
		// Navigation item 1 is the trails tab. The trails are only fetched on the button click.
		task.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		click(task, R.id.getTrailsButton);
		final Spinner trails = (Spinner) task.findViewById(R.id.trailsSpinner);
		await("the trails", new AppDriver.Condition() {
			public boolean holds() {
				return trails.isShown();
			}
		});
		return trails;
	}

	/**
	 * Opens a task screen straight from its ticket id, without going through the list. setup()
	 * takes it through create, start and resume.
	 */
	private static ActivityController<AtomTabActivity> task(String ticketId) {
		return Robolectric.buildActivity(AtomTabActivity.class,
				new Intent(context(), AtomTabActivity.class).putExtra("ticketId", ticketId)).setup();
	}

	@Test
	public void theAtomLoginRefusesAWrongPasswordAndOnTheRightOneCachesTheDispatchersAndShowsTheTasks() {
		Main main = signIn();
		TicketTabActivity tasks = tile(main, R.id.tileAtom, TicketTabActivity.class);
		AtomLoginActivity login = next(tasks, AtomLoginActivity.class);
		atomLogin(login, "wrong");
		assertTrue(((TextView) login.findViewById(R.id.error)).getText().toString().startsWith("Bad password"));
		assertTrue(AtomAuthenticationToken.isLoginNeeded(context()));
		// The error from the wrong password must be hidden again. Otherwise the next login's wait
		// would hold at once and not wait for the answer.
		login.findViewById(R.id.error).setVisibility(View.GONE);
		atomLogin(login, ATOM_PASSWORD);
		assertTrue(login.isFinishing());
		assertFalse(AtomAuthenticationToken.isLoginNeeded(context()));
		assertEquals(Arrays.asList("gl.bendigo@velnelor.example", "fc.north@velnelor.example"),
				AtomCache.getGlOrFcEmails(context()));
		assertTrue(awaitRows(tasks, "EO 700101").contains("CO 700102"));
	}

	@Test
	public void loggingOutOfAtomAsksForTheAtomPasswordAgain() {
		TicketTabActivity tasks = tasks();
		menu(tasks, "Logout");
		assertTrue(AtomAuthenticationToken.isLoginNeeded(context()));
		Main main = next(tasks, Main.class);
		next(tile(main, R.id.tileAtom, TicketTabActivity.class), AtomLoginActivity.class);
	}

	@Test
	public void theListIsSortedWithEachTasksOwnDistancesAndRefreshes() throws Exception {
		setLocation(-36.80, 144.25);
		final TicketTabActivity tasks = tasks();
		// Rows are joined by newlines. The expected order runs 0km, 5km, 6km by each task's first
		// distance.
		String[] rows = awaitRows(tasks, "km").split("\n");
		assertEquals(3, rows.length);
		assertTrue(rows[0], rows[0].contains("CO 700102 TEST 0km "));
		assertTrue(rows[1], rows[1].contains("EO 700101 INSTALL 5km/12km "));
		assertTrue(rows[2], rows[2].contains("EO 700103 RECOVERY 6km/8km "));
		// After this sign-off is saved, the refreshed list must drop CO 700102 and keep both EO
		// rows with their distances.
		ServiceAdapter.saveAtomTaskSignoff("5002");
		menu(tasks, "Refresh");
		await("the refreshed list", new AppDriver.Condition() {
			public boolean holds() {
				return !rows((ListView) tasks.findViewById(R.id.list)).contains("CO 700102");
			}
		});
		assertTrue(awaitRows(tasks, "EO 700101 INSTALL 5km/12km ").contains("EO 700103 RECOVERY 6km/8km "));
	}

	@Test
	public void nearbyShowsTheAAndBEndsAndAMarkerOpensItsTask() {
		setLocation(-36.80, 144.25);
		TicketTabActivity tasks = tasks();
		awaitRows(tasks, "km");
		// Navigation item 1 of the list screen is the nearby map.
		tasks.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		GoogleMap map = ((SupportMapFragment) tasks.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		StringBuilder titles = new StringBuilder();
		Marker bEnd = null;
		for (Marker marker : map.getMarkers()) {
			titles.append(marker.getTitle()).append(";");
			if (marker.getTitle().equals("EO 700101 - B End")) {
				bEnd = marker;
			}
		}
		// CO 700102 has an A end marker only; each EO task has both an A end and a B end marker.
		assertEquals("CO 700102 - A End;EO 700101 - A End;EO 700101 - B End;EO 700103 - A End;EO 700103 - B End;",
				titles.toString());
		assertEquals(-36.7065, bEnd.getPosition().latitude, 0.0001);
		map.clickMarker(bEnd);
		map.clickInfoWindow();
		AtomTabActivity task = next(tasks, AtomTabActivity.class);
		assertEquals("5001", task.getTicketNumber());
	}

	@Test
	public void theDetailsShowTheTaskMapItsAEndAndEmailIt() {
		AtomTabActivity task = open(tasks(), "EO 700101");
		String rows = rows((ListView) task.findViewById(R.id.list));
		assertTrue(rows, rows.contains("Order Detail 700101"));
		assertTrue(rows, rows.contains("Requestor Rita Requestor"));
		assertTrue(rows, rows.contains("CCD 20 Dec 2026"));
		assertTrue(rows, rows.contains("A Site Code BEND"));
		assertTrue(rows, rows.contains("A Lat/Lon -36.7584"));
		assertTrue(rows, rows.contains("Dan Dispatch - ATOM 09/12/2026 10:15 Customer on site from 8am"));
		menu(task, "A");
		Intent map = shadowOf(task).getNextStartedActivity();
		assertEquals(CurrentMap.class.getName(), map.getComponent().getClassName());
		assertEquals("BEND", map.getStringExtra("code"));
		// With a delta of 0.0001, the extra may differ from the -36.7584 shown in the details row
		// in the last place.
		assertEquals(-36.7585, map.getDoubleExtra("latitude", 0), 0.0001);
		menu(task, "Email");
		// The email intent is wrapped in a chooser, so the test reads it from EXTRA_INTENT.
		Intent email = shadowOf(task).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("qTrac ATOM Task 5001", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Fibre Access 1G"));
	}

	@Test
	public void aNoteSavedToBorisReadsBackOnTheTask() {
		AtomTabActivity task = open(tasks(), "CO 700102");
		menu(task, "Note");
		NoteActivity note = next(task, NoteActivity.class);
		((EditText) note.findViewById(R.id.comment)).setText("Patch lead replaced");
		click(note, R.id.saveToBorisCheckbox);
		menu(note, "Save");
		awaitFinish(note);
		menu(task, "Refresh");
		assertTrue(awaitRows(task, "Patch lead replaced").contains("Tess Tech - BORIS "));
	}

	@Test
	public void aRevisitDateIsSavedAndReadBack() {
		TicketTabActivity tasks = tasks();
		AtomTabActivity task = open(tasks, "EO 700101");
		menu(task, "ReVisit");
		RevisitActivity revisit = next(task, RevisitActivity.class);
		menu(revisit, "Save");
		awaitFinish(revisit);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		AtomTabActivity again = open(next(revisit, TicketTabActivity.class), "EO 700101");
		// Saving without picking a date gives tomorrow, formatted as the details row shows it.
		awaitRows(again, "Revisit " + new SimpleDateFormat("dd MMM yyyy").format(tomorrow.getTime()));
	}

	@Test
	public void aSignoffWithAPhotoTakesTheTaskOffTheList() throws Exception {
		AtomTabActivity task = open(tasks(), "CO 700102");
		menu(task, "Signoff");
		SignoffActivity signoff = next(task, SignoffActivity.class);
		((EditText) signoff.findViewById(R.id.comment)).setText("Service tested end to end");
		setupMediaProvider();
		signoff.onCameraButtonClick(null);
		takePhoto(signoff, 640, 480);
		menu(signoff, "Signoff");
		awaitFinish(signoff);
		String rows = awaitRows(next(signoff, TicketTabActivity.class), "EO 700101");
		assertFalse(rows, rows.contains("CO 700102"));
	}

	@Test
	public void aRedispatchWithACommentGivesTheTaskBackAndEmailsTheDispatchers() {
		AtomTabActivity task = open(tasks(), "EO 700101");
		menu(task, "ReDispatch");
		RedispatchActivity redispatch = next(task, RedispatchActivity.class);
		((EditText) redispatch.findViewById(R.id.comment)).setText("Needs a splicing crew");
		menu(redispatch, "Save");
		awaitFinish(redispatch);
		// The email is read before the list screen is taken from the redispatch screen's started
		// activities.
		Intent email = shadowOf(redispatch).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		TicketTabActivity tasks = next(redispatch, TicketTabActivity.class);
		assertEquals(Arrays.asList("gl.bendigo@velnelor.example", "fc.north@velnelor.example"),
				Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("EO 700101 - Bendigo Bank - Fibre Access 1G", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Needs a splicing crew"));
		String rows = awaitRows(tasks, "CO 700102");
		assertFalse(rows, rows.contains("EO 700101"));
	}

	@Test
	public void aProblemPhotoIsEmailedToTheRequestorAndPostedAsAnAudit() throws Exception {
		AtomTabActivity task = open(tasks(), "EO 700101");
		menu(task, "Problem");
		AtomProblemActivity problem = next(task, AtomProblemActivity.class);
		assertEquals("Problem 700101", problem.getSupportActionBar().getTitle());
		setupMediaProvider();
		problem.onCameraButtonClick(null);
		takePhoto(problem, 640, 480);
		((EditText) problem.findViewById(R.id.comment)).setText("Conduit blocked at pit 3");
		menu(problem, "Email");
		Intent email = shadowOf(problem).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("rita.requestor@company.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("PROBLEM - EO700101 | Bendigo Bank | INSTALL | BEND | EPSM", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Conduit blocked at pit 3"));
		assertTrue(new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		Intent upload;
		// Other services may have been started first, so they are skipped until the audit upload.
		// If none was started, the loop ends on null and the test fails there.
		do {
			upload = shadowOf(problem).getNextStartedService();
		} while (!upload.getComponent().getClassName().equals(UploadAuditService.class.getName()));
		// Runs the captured intent through the service, so the audit reaches the test server
		// before it is checked.
		Robolectric.buildIntentService(UploadAuditService.class, upload).create().handleIntent();
		assertEquals(1, mServer.getAudits().size());
		JsonObject audit = mServer.getAudits().get(0);
		assertEquals("EPSM", audit.get("siteCode").getAsString());
		assertEquals("Problem", audit.get("category").getAsString());
		JsonObject image = audit.getAsJsonArray("images").get(0).getAsJsonObject();
		assertTrue(image.get("comment").getAsString().startsWith("Problem\nConduit blocked at pit 3"));
		assertFalse(image.get("contentData").getAsString().isEmpty());
	}

	@Test
	public void theTrailsOfTheOrderAreListedAndASchematicOpensAsAPdf() throws Exception {
		AtomTabActivity task = open(tasks(), "EO 700101");
		Spinner trails = trails(task);
		assertEquals(2, trails.getCount());
		assertEquals("BEND-EPSM-F02", trails.getItemAtPosition(1));
		// Selects position 1, BEND-EPSM-F02, before asking for its schematic.
		trails.setSelection(1);
		click(task, R.id.getSchematicButton);
		final Activity from = task;
		// The PDF is fetched in the background, so the test waits until an activity is started
		// rather than checking at once.
		await("the schematic", new AppDriver.Condition() {
			public boolean holds() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		Intent view = shadowOf(task).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// ISO-8859-1 maps every byte to one char, so the binary parts of the PDF decode without
		// error and the header can be matched as text.
		String pdf = new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-1.4"));
		assertTrue(pdf.contains("Schematic of trail BEND-EPSM-F02"));
	}

	@Test
	public void leavingTheListOrATaskBeforeItLoadsIsNoCrash() {
		awaitRows(tasks(), "EO 700101");
		List<Runnable> held = holdBackgroundWork();
		// A second list screen is built so that its own load is the one held back.
		leaveThenFinish(Robolectric.buildActivity(TicketTabActivity.class).setup(), held);
		held = holdBackgroundWork();
		leaveThenFinish(task("5001"), held);
		// A fresh task screen must still load after the earlier one was left mid-load.
		awaitRows(task("5001").get(), "Order Detail 700101");
	}

	@Test
	public void leavingTheSchematicsBeforeOneIsDownloadedIsNoCrash() {
		// Only the ATOM login is wanted here; the list itself is not used.
		tasks();
		ActivityController<AtomTabActivity> screen = task("5001");
		AtomTabActivity task = screen.get();
		awaitRows(task, "Order Detail");
		trails(task);
		List<Runnable> held = holdBackgroundWork();
		click(task, R.id.getSchematicButton);
		leaveThenFinish(screen, held);
		// Leaving before the download ends must start no PDF viewer.
		assertNull(shadowOf(task).getNextStartedActivity());
	}
}
