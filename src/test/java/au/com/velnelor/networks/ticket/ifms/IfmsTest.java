package au.com.velnelor.networks.ticket.ifms;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.awaitFinish;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.idle;
import static au.com.velnelor.networks.qtrac.AppDriver.indexOf;
import static au.com.velnelor.networks.qtrac.AppDriver.menu;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.setLocation;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static au.com.velnelor.networks.qtrac.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.AppDriver;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.NameValueTriple;
import au.com.velnelor.networks.qtrac.ses.SiteDetailsActivity;
import au.com.velnelor.networks.qtrac.ses.model.ActiveIncidents;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.ticket.ifms.activity.AcceptActivity;
import au.com.velnelor.networks.ticket.ifms.activity.CommentActivity;
import au.com.velnelor.networks.ticket.ifms.activity.DispatchActivity;
import au.com.velnelor.networks.ticket.ifms.activity.IfmsBulkCommentActivity;
import au.com.velnelor.networks.ticket.ifms.activity.IfmsLoginActivity;
import au.com.velnelor.networks.ticket.ifms.activity.PrActivity;
import au.com.velnelor.networks.ticket.ifms.activity.RestoreActivity;
import au.com.velnelor.networks.ticket.ifms.activity.TicketTabActivity;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueCache;
import au.com.velnelor.networks.ticket.ifms.model.PR;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** IFMS tickets: login, PR lists, nearby map, PR details, accept, comment, restore, dispatch, bulk comment, logout. */
@RunWith(RobolectricTestRunner.class)
public class IfmsTest extends AppDriver.WithServer {
	/**
	 * The password the IFMS login accepts. Any other is refused with "Bad password", as the first
	 * test checks.
	 */
	private static final String IFMS_PASSWORD = "Ifms2026!";

	@Before
	public void setUp() throws Exception {
		// A spinner tells its listener of a selection once it is laid out, as Android does: not at once as well,
		// which would start a second load of the PR list beside the first.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The list measures site distances from this point, so the km values and the row order
		// expected below depend on it.
		setLocation(-36.7585, 144.2802);
	}

	@After
	public void tearDown() {
		// Cleared so that later test classes get Robolectric's default spinner behaviour again.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Either outcome ends the wait, so the caller must check which one it got. The login screen is
	 * returned so that next() can take the activity it started.
	 */
	private static IfmsLoginActivity ifmsLogin(final IfmsLoginActivity login, String password) {
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, R.id.btnLogin);
		await("the IFMS login", new AppDriver.Condition() {
			public boolean holds() {
				// A wrong password shows the error and starts nothing. A right one starts the next
				// screen.
				return shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.error).isShown();
			}
		});
		return login;
	}

	/** Signed in and logged in to IFMS: the PR list of the user's workgroup. */
	private static TicketTabActivity tickets() {
		Main main = signIn();
		return loaded(next(ifmsLogin(tile(main, R.id.tileIfms, IfmsLoginActivity.class), IFMS_PASSWORD), TicketTabActivity.class));
	}

	/** Waits for the list and its site distances, as the list screen shows them. */
	private static TicketTabActivity loaded(final TicketTabActivity tabs) {
		// The adapter is set before the distances are worked out. Waiting for both means the rows
		// already carry their km values.
		await("the PRs", new AppDriver.Condition() {
			public boolean holds() {
				ListView list = (ListView) tabs.findViewById(R.id.list);
				return list != null && list.getAdapter() != null && tabs.isDistanceCalculated();
			}
		});
		return tabs;
	}

	private static String rows(Activity activity) {
		return AppDriver.rows((ListView) activity.findViewById(R.id.list));
	}

	/** The titles of the options menu, sorted. */
	private static String titles(Activity activity) {
		RoboMenu menu = menu(activity);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		Collections.sort(titles);
		return titles.toString();
	}

	/** Picks a workgroup or hold queue in the action bar's spinner. */
	private static void pick(TicketTabActivity tabs, String workgroupOrHoldQueue) {
		// The spinner is the action view of the menu item with id 1.
		Spinner spinner = (Spinner) menu(tabs).findItem(1).getActionView();
		// The position comes from the order of the cache's list, so the spinner must list its
		// entries in that same order. A name that is not in the list gives -1.
		int position = IfmsWorkgroupAndHoldQueueCache.getWorkgroupAndHoldqueues(tabs).indexOf(workgroupOrHoldQueue);
		spinner.setSelection(position);
		// The listener is called directly. With real spinner selection it would only hear of the
		// change once the spinner is laid out again.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
		// Resetting the flag makes loaded() wait for the new list's distances instead of passing
		// at once on the old list's flag.
		tabs.setDistanceCalculated(false);
		loaded(tabs);
	}

	private static PrActivity openPr(TicketTabActivity tabs, String pr) {
		ListView list = (ListView) tabs.findViewById(R.id.list);
		// The spaces make the match the whole PR number, as the rows show it, and not a part of a
		// longer one.
		int i = indexOf(list, " " + pr + " ");
		list.performItemClick(null, i, i);
		return details(next(tabs, PrActivity.class));
	}

	/** Waits until the PR screen shows its details and no longer its "Please wait". */
	private static PrActivity details(final PrActivity pr) {
		await("the PR", new AppDriver.Condition() {
			public boolean holds() {
				return ((ListView) pr.findViewById(R.id.list)).getAdapter() != null
						&& !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return pr;
	}

	/** What the server now holds for a PR, as PR details read it. */
	private static String server(String pr) throws Exception {
		// Reads the PR from the server, so the checks see what was saved and not what a screen
		// shows.
		return ServiceAdapterCacheable.getIfmsPr(context(), pr, false);
	}

	/** Saves an IFMS form from its menu and waits until it is done with. */
	private static void save(Activity form) {
		menu(form, "Save");
		awaitFinish(form);
	}

	@Test
	public void ifmsLoginRefusesAWrongPasswordThenLoadsTheWorkgroupAndHoldQueues() {
		Main main = signIn();
		IfmsLoginActivity login = ifmsLogin(tile(main, R.id.tileIfms, IfmsLoginActivity.class), "wrong");
		assertTrue(((TextView) login.findViewById(R.id.error)).getText().toString().startsWith("Bad password"));
		// A refused password leaves the IFMS login still needed.
		assertTrue(IfmsAuthenticationToken.isLoginNeeded(context()));
		// The error is still shown from the refused attempt. Without hiding it, the next login's
		// wait would end at once.
		login.findViewById(R.id.error).setVisibility(View.GONE);
		TicketTabActivity tabs = loaded(next(ifmsLogin(login, IFMS_PASSWORD), TicketTabActivity.class));
		// The spinner offers the user's workgroup and its hold queues. The list of all workgroups
		// is the one dispatch chooses from.
		assertEquals(Arrays.asList("VICBEN", "VICBEN-FIBRE", "VICBEN-POWER"),
				IfmsWorkgroupAndHoldQueueCache.getWorkgroupAndHoldqueues(context()));
		assertEquals(Arrays.asList("VICBEN", "VICMOB", "VICNOC"), IfmsWorkgroupAndHoldQueueCache.getAllWorkgroups(context()));
		assertTrue(rows(tabs).contains("PR4100201"));
	}

	@Test
	public void thePrListIsSortedWithSiteDistancesFollowsTheSpinnerAndRefreshes() throws Exception {
		TicketTabActivity tabs = tickets();
		String[] rows = rows(tabs).split("\n");
		assertEquals(5, rows.length);
		String order = "";
		for (String row : rows) {
			// Keeps only the PR number of each row. A row without one would stay whole and fail
			// the order check.
			order += row.replaceAll(".*(PR\\d+).*", "$1") + " ";
		}
		// The order follows the site distances and not the PR numbers. The last row has no known
		// site and no km, as checked next.
		assertEquals("PR4100201 PR4100207 PR4100202 PR4100203 PR4100204 ", order);
		assertTrue(rows[0], rows[0].contains(" PR4100201 DSP 0km "));
		assertTrue(rows[3], rows[3].contains(" PR4100203 OPN 5km "));
		assertFalse(rows[4], rows[4].contains("km"));

		// VICBEN-FIBRE holds only PR4100202.
		pick(tabs, "VICBEN-FIBRE");
		assertEquals(1, rows(tabs).split("\n").length);
		assertTrue(rows(tabs).contains(" PR4100202 "));

		// The PR is moved on the server behind the app's back. Only a Refresh can show it in this
		// queue.
		ServiceAdapter.ifmsAccept("PR4100201", "VICBEN", "VICBEN-FIBRE");
		// Reset so that loaded() waits for the refreshed list's distances.
		tabs.setDistanceCalculated(false);
		menu(tabs, "Refresh");
		loaded(tabs);
		assertTrue(rows(tabs).contains("PR4100201"));
	}

	@Test
	public void nearbyMapsThePrsAtKnownSitesAndAMarkerWindowOpensTheSite() {
		TicketTabActivity tabs = tickets();
		// Navigation item 1 is the nearby map.
		tabs.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		GoogleMap map = ((SupportMapFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		String titles = "";
		Marker bendigo = null;
		for (Marker marker : map.getMarkers()) {
			titles += marker.getTitle() + "\n";
			if (marker.getTitle().equals("PR: PR4100201 Site Code: BEND")) {
				bendigo = marker;
			}
		}
		// Four markers for five PRs. PR4100204, the row without a distance, has no known site, so
		// it gets no marker.
		assertEquals(titles, 4, map.getMarkers().size());
		assertFalse(titles, titles.contains("PR4100204"));
		map.clickMarker(bendigo);
		map.clickInfoWindow();
		Intent site = shadowOf(tabs).getNextStartedActivity();
		assertEquals(SiteDetailsActivity.class.getName(), site.getComponent().getClassName());
		// 1 is the local row id of the BEND site.
		assertEquals(1L, site.getLongExtra("rowId", 0));
	}

	@Test
	public void prDetailsShowHeaderAffectedServicesAndHistoryWithAMenuByPhase() {
		TicketTabActivity tabs = tickets();
		PrActivity pr = openPr(tabs, "PR4100202");
		String details = rows(pr);
		assertTrue(details, details.contains("PR4100202 - OPN"));
		assertTrue(details, details.contains("SUMM STRD0003 Strathdale"));
		assertTrue(details, details.contains("Current Group VICBEN/VICBEN-FIBRE"));
		assertTrue(details, details.contains("Created - VICNOC 05-Dec-2026 14:20:00 Loss of light on STRD ring"));
		// PR4100202 is OPN and offers Comment, Dispatch and Restore. PR4100201 is DSP and offers
		// Accept in their place. PR4100204 offers no Restore.
		assertEquals("[Comment, Dispatch, Email, Logout, Refresh, Restore, Site]", titles(pr));
		assertEquals("[Accept, Email, Logout, Refresh, Site]", titles(openPr(tabs, "PR4100201")));
		assertEquals("[Comment, Dispatch, Email, Logout, Refresh, Site]", titles(openPr(tabs, "PR4100204")));
	}

	@Test
	public void theSiteCodeOfAPrIsFoundAfterAnotherAffectedService() {
		PR pr = new PR();
		// The site code is the first four letters of the SUMM value ("STRD0003 Strathdale" gives
		// "STRD"), even when another affected service comes before it.
		pr.parse("{\"PR\":\"PR4100209\",\"Top\":[],\"Header\":[],\"Affected Services\":["
				+ "{\"Name\":\"CCT\",\"Value\":\"N1234\"},{\"Name\":\"SUMM\",\"Value\":\"STRD0003 Strathdale\"}]}",
				new ArrayList<BasicNameValuePair>(), new ArrayList<BasicNameValuePair>(), new ArrayList<BasicNameValuePair>(),
				new ArrayList<BasicNameValuePair>(), new ArrayList<NameValueTriple>());
		assertEquals("STRD", pr.getSiteCode());
	}

	@Test
	public void acceptPutsThePrIntoTheChosenHoldQueue() throws Exception {
		TicketTabActivity tabs = tickets();
		menu(openPr(tabs, "PR4100201"), "Accept");
		final AcceptActivity accept = next(tabs, AcceptActivity.class);
		((Spinner) accept.findViewById(R.id.workGroupSpinner)).setSelection(2);
		// Position 2 of the accept spinner is the hold queue checked below, VICBEN-POWER.
		menu(accept, "Save");
		// Accept starts the PR list again rather than only finishing, so the wait is for a started
		// activity.
		await("the accept", new AppDriver.Condition() {
			public boolean holds() {
				return shadowOf(accept).peekNextStartedActivity() != null;
			}
		});
		loaded(next(accept, TicketTabActivity.class));
		String pr = server("PR4100201");
		assertTrue(pr, pr.contains("\"Value\":\"VICBEN/VICBEN-POWER\""));
		// Accepting also assigns the PR to the signed-in user within VICBEN.
		assertTrue(pr, pr.contains("\"Value\":\"VICBEN/tech1\""));
		// Accepting moves the PR from DSP to OPN.
		assertTrue(pr, pr.contains("\"Value\":\"OPN\""));
	}

	@Test
	public void aTaggedCommentLandsInTheHistory() throws Exception {
		TicketTabActivity tabs = tickets();
		PrActivity pr = openPr(tabs, "PR4100202");
		menu(pr, "Comment");
		CommentActivity comment = next(pr, CommentActivity.class);
		((Spinner) comment.findViewById(R.id.ifmsTagSpinner)).setSelection(2);
		((EditText) comment.findViewById(R.id.comment)).setText("Spliced the break");
		// Tag position 2 comes out as "IFMS TAG: Power", put before the text with a blank line
		// between them.
		save(comment);
		// The PR screen keeps its old history until it is refreshed.
		menu(pr, "Refresh");
		details(pr);
		assertTrue(rows(pr), rows(pr).contains("Comment - tech1"));
		assertTrue(rows(pr), rows(pr).contains("IFMS TAG: Power\n\nSpliced the break"));
	}

	@Test
	public void anEmptyCommentJustGoesBack() throws Exception {
		TicketTabActivity tabs = tickets();
		PrActivity pr = openPr(tabs, "PR4100202");
		menu(pr, "Comment");
		CommentActivity comment = next(pr, CommentActivity.class);
		// With no text, Save finishes the form and writes nothing to the PR.
		menu(comment, "Save");
		assertTrue(comment.isFinishing());
		assertFalse(server("PR4100202").contains("\"Title\":\"Comment\""));
	}

	@Test
	public void restoreMovesAnOpenPrToRestored() throws Exception {
		TicketTabActivity tabs = tickets();
		PrActivity pr = openPr(tabs, "PR4100207");
		menu(pr, "Restore");
		RestoreActivity restore = next(pr, RestoreActivity.class);
		((EditText) restore.findViewById(R.id.comment)).setText("Door closed, alarm cleared");
		save(restore);
		String held = server("PR4100207");
		assertTrue(held, held.contains("\"Title\":\"Restored\""));
		assertTrue(held, held.contains("Door closed, alarm cleared"));
		assertTrue(held, held.contains("{\"Name\":\"Phase\",\"Value\":\"RST\"}"));
	}

	@Test
	public void dispatchSendsThePrToAnotherWorkgroupWhichIsOfferedNextTime() throws Exception {
		TicketTabActivity tabs = tickets();
		PrActivity pr = openPr(tabs, "PR4100203");
		menu(pr, "Dispatch");
		DispatchActivity dispatch = next(pr, DispatchActivity.class);
		Spinner workgroups = (Spinner) dispatch.findViewById(R.id.workGroupSpinner);
		// Position 2 of the full workgroup list (VICBEN, VICMOB, VICNOC) is VICNOC.
		workgroups.setSelection(2);
		((EditText) dispatch.findViewById(R.id.comment)).setText("Needs the NOC");
		save(dispatch);
		String held = server("PR4100203");
		assertTrue(held, held.contains("\"Title\":\"Dispatched FWD\""));
		assertTrue(held, held.contains("{\"Name\":\"Current Group\",\"Value\":\"VICNOC\"}"));
		// Dispatching puts the PR back to DSP in the new group.
		assertTrue(held, held.contains("{\"Name\":\"Phase\",\"Value\":\"DSP\"}"));
		menu(pr, "Dispatch");
		DispatchActivity again = next(pr, DispatchActivity.class);
		// The next dispatch preselects the group this PR was last sent to.
		assertEquals("VICNOC", ((Spinner) again.findViewById(R.id.workGroupSpinner)).getSelectedItem());
	}

	private static IfmsBulkCommentActivity bulkComment(String site) throws Exception {
		// The tests pass both "bend" and "BEND", and both find the site's PRs.
		String prs = new ActiveIncidents(ServiceAdapterCacheable.getPRsAtSite(context(), site)).asTruncatedListAsString();
		return Robolectric.buildActivity(IfmsBulkCommentActivity.class, new Intent(context(), IfmsBulkCommentActivity.class)
				.putExtra(IfmsBulkCommentActivity.PRS_AT_SITE_EXTRA, prs)).setup().get();
	}

	/** Saves the comment and returns what the app then tells the user. */
	private static String bulkSave(IfmsBulkCommentActivity bulk, String comment) {
		((EditText) bulk.findViewById(R.id.prComments)).setText(comment);
		menu(bulk, "Save");
		// Only a toast containing "saved on" ends the wait. Any other toast keeps it waiting.
		await("the comments", new AppDriver.Condition() {
			public boolean holds() {
				String toast = ShadowToast.getTextOfLatestToast();
				return toast != null && toast.contains("saved on");
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aBulkCommentFromASiteLandsOnItsPrs() throws Exception {
		signIn();
		IfmsBulkCommentActivity bulk = bulkComment("bend");
		// PR4100201 and PR4100205 are the two PRs at BEND.
		assertEquals("Comment saved on 2 PR(s)", bulkSave(bulk, "Generator refuelled"));
		assertTrue(server("PR4100201").contains("Generator refuelled"));
		assertTrue(server("PR4100205").contains("Generator refuelled"));
	}

	@Test
	public void aBulkCommentKeepsItsAccentedLetters() throws Exception {
		signIn();
		// The accented letters must reach the server unchanged.
		assertEquals("Comment saved on 2 PR(s)", bulkSave(bulkComment("bend"), "Câble réparé, génératrice ok"));
		assertTrue(server("PR4100201").contains("Câble réparé, génératrice ok"));
	}

	@Test
	public void aBulkCommentOnOnePrOfASiteLandsOnThatPrOnly() throws Exception {
		signIn();
		IfmsBulkCommentActivity bulk = bulkComment("BEND");
		((Spinner) bulk.findViewById(R.id.ifmsSpinner)).setSelection(2);
		// Spinner position 2, set above, narrows the comment to PR4100205 alone.
		assertEquals("Comment saved on 1 PR(s)", bulkSave(bulk, "Mobile site back on mains"));
		assertFalse(server("PR4100201").contains("Mobile site back on mains"));
		assertTrue(server("PR4100205").contains("Mobile site back on mains"));
	}

	@Test
	public void ifmsLogoutGoesToMainAndTheListsThenNeedTheLoginAgain() {
		TicketTabActivity tabs = tickets();
		menu(tabs, "Logout");
		Main main = next(tabs, Main.class);
		// The tile must now lead to the IFMS login again, not to the PR list.
		tile(main, R.id.tileIfms, IfmsLoginActivity.class);
	}

	@Test
	public void anIfmsScreenAfterAnHourIdleGoesBackToTheIfmsLogin() {
		Main main = signIn();
		loaded(next(ifmsLogin(tile(main, R.id.tileIfms, IfmsLoginActivity.class), IFMS_PASSWORD), TicketTabActivity.class));
		// 61 * 60 * 1000 = 3,660,000 ms, which is one minute past the hour the token stays fresh.
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putLong("oauthIfmsTokenTimestamp", System.currentTimeMillis() - 61 * 60 * 1000).commit();
		// The PR list finishes itself on a stale token and starts the IFMS login.
		TicketTabActivity stale = tile(main, R.id.tileIfms, TicketTabActivity.class);
		assertTrue(stale.isFinishing());
		next(stale, IfmsLoginActivity.class);
	}
}
