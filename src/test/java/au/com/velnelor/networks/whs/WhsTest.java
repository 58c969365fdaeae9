package au.com.velnelor.networks.whs;

import static au.com.velnelor.networks.qtrac.AppDriver.await;
import static au.com.velnelor.networks.qtrac.AppDriver.click;
import static au.com.velnelor.networks.qtrac.AppDriver.context;
import static au.com.velnelor.networks.qtrac.AppDriver.dialogButton;
import static au.com.velnelor.networks.qtrac.AppDriver.idle;
import static au.com.velnelor.networks.qtrac.AppDriver.menu;
import static au.com.velnelor.networks.qtrac.AppDriver.next;
import static au.com.velnelor.networks.qtrac.AppDriver.returnTo;
import static au.com.velnelor.networks.qtrac.AppDriver.runService;
import static au.com.velnelor.networks.qtrac.AppDriver.setupMediaProvider;
import static au.com.velnelor.networks.qtrac.AppDriver.signIn;
import static au.com.velnelor.networks.qtrac.AppDriver.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.AppDriver;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.audit.SiteQaActivity;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.helpers.SiteModel;
import au.com.velnelor.networks.qtrac.helpers.WHSFragmentCommunicator;
import au.com.velnelor.networks.qtrac.ses.SiteDetailsActivity;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.whs.activity.EmailInspectionActivity;
import au.com.velnelor.networks.whs.activity.GalleryActivity;
import au.com.velnelor.networks.whs.activity.InspectionActivity;
import au.com.velnelor.networks.whs.activity.InspectionLocationChoseActivity;
import au.com.velnelor.networks.whs.activity.WHSTabActivity;
import au.com.velnelor.networks.whs.dao.InspectionDao;
import au.com.velnelor.networks.whs.model.Inspection;
import au.com.velnelor.networks.whs.model.QuestionAttachment;
import au.com.velnelor.networks.whs.model.TemplateOperations;
import au.com.velnelor.networks.whs.service.OutgoingQueueService;
import au.com.velnelor.networks.whs.service.TemplateService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import qtrac.stub.StubServer;

/** WHS: templates, inspection forms, risk, photos, save, the send queue, sent list, e-mail, forms from a site. */
@RunWith(RobolectricTestRunner.class)
public class WhsTest extends AppDriver.WithServer {
	/**
	 * The title of the template most tests fill in.
	 */
	private static final String HAZARDS = "Site Data Hazards";

	private Main mMain;

	/** Signs in; Main downloads the templates, as it does when they are due. */
	private void signInWithTemplates() {
		mMain = signIn();
		// Robolectric only records a started service, so the test runs it here.
		runService(TemplateService.class);
	}

	private WHSTabActivity whs() {
		return tile(mMain, R.id.tileWhs, WHSTabActivity.class);
	}

	/** The list of a tab of the WHS screen, once loaded. */
	private static ListView tab(WHSTabActivity whs, int tab) {
		((ViewPager) whs.findViewById(R.id.pager)).setCurrentItem(tab);
		idle();
		// Tab 0 lists the forms, tab 1 the saved inspections and tab 2 the sent ones.
		WHSFragmentCommunicator fragment = tab == 0 ? whs.formsCommunicator : tab == 1 ? whs.savedCommunicator
				: whs.sentCommunicator;
		final ListView list = (ListView) ((Fragment) fragment).getView().findViewById(android.R.id.list);
		await("the list", new AppDriver.Condition() {
			public boolean holds() {
				return list.getAdapter() != null;
			}
		});
		return list;
	}

	/** The texts of one view of each row of a list. */
	private static List<String> rows(ListView list, int id) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh row is built for each position, so no recycled view mixes texts between
			// rows.
			rows.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		}
		return rows;
	}

	private static View rowView(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static <T extends Activity> T open(ListView list, int position, Activity from, Class<T> expected) {
		// Passes a real row view, as a touch would, rather than null.
		list.performItemClick(rowView(list, position), position, list.getItemIdAtPosition(position));
		idle();
		return next(from, expected);
	}

	private InspectionActivity startHazards() {
		WHSTabActivity whs = whs();
		ListView forms = tab(whs, 0);
		return open(forms, rows(forms, R.id.li_templateTitle).indexOf(HAZARDS), whs, InspectionActivity.class);
	}

	private static void page(InspectionActivity inspection, int page) {
		((ViewPager) inspection.findViewById(R.id.pager)).setCurrentItem(page);
		idle();
	}

	/** The row of a question on the pages shown. */
	private static View question(InspectionActivity inspection, String question) {
		View row = find(inspection.findViewById(R.id.pager), question);
		// Climbs from the matching text to the row of its question.
		while (row != null && row.getId() != R.id.the_row) {
			row = (View) row.getParent();
		}
		assertNotNull("no question " + question, row);
		return row;
	}

	private static View find(View view, String text) {
		// Only shown views match, because the pager keeps neighbouring pages with the same
		// question texts. The first match found depth-first wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void clickIn(View row, int id) {
		row.findViewById(id).performClick();
		idle();
	}

	/** The colour the tab strip draws under the page shown. */
	private static int tabColour(InspectionActivity inspection) {
		final List<Integer> colours = new ArrayList<>();
		((ViewGroup) inspection.findViewById(R.id.sliding_tabs)).getChildAt(0).draw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				colours.add(paint.getColor());
			}
		});
		return colours.get(0);
	}

	private static int colour(int id) {
		return context().getResources().getColor(id);
	}

	private static int drawable(View view) {
		// The resource the background was created from, to tell the red, blue and grey buttons
		// apart.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Answers a yes/no question by tapping its button until it shows the answer. */
	private static void answer(View row, String answer) {
		// Each tap steps to the next answer. Four taps is the bound, and the check after it fails
		// if the answer never came up.
		for (int i = 0; i < 4 && !answer.equals(text(row, R.id.answerButton)); i++) {
			clickIn(row, R.id.answerButton);
		}
		assertEquals(answer, text(row, R.id.answerButton));
	}

	/** Picks the first site offered for a location question; returns its name. */
	private static String pickSite(InspectionActivity inspection, View row) {
		clickIn(row, R.id.questionAnswerLocation);
		InspectionLocationChoseActivity chooser = next(inspection, InspectionLocationChoseActivity.class);
		ListView sites = (ListView) chooser.findViewById(R.id.siteList);
		// The site is read before the click, because the chooser finishes on it.
		SiteModel site = new SiteDao().findById(context(), sites.getItemIdAtPosition(0));
		sites.performItemClick(rowView(sites, 0), 0, sites.getItemIdAtPosition(0));
		returnTo(inspection, chooser);
		return site.getSiteName();
	}

	private static void setDate(InspectionActivity inspection, View row, int year, int month, int day) {
		clickIn(row, R.id.questionAnswerDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as DatePicker's is, so 11 is shown as month 12.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Answers every question of the Site Data Hazards form, the site included. */
	private static void answerAll(InspectionActivity inspection) {
		// Page 0 holds question 0.1, page 1 questions 1.1 to 1.3 and page 2 questions 2.1 and 2.2,
		// the numbers the send check lists.
		pickSite(inspection, question(inspection, "select site"));
		page(inspection, 1);
		answer(question(inspection, "Is the site free of hazards?"), "Yes");
		((EditText) question(inspection, "Describe the hazard").findViewById(R.id.questionAnswerText)).setText("None");
		setDate(inspection, question(inspection, "Date found"), 2026, 11, 1);
		page(inspection, 2);
		answer(question(inspection, "Is the access track safe?"), "Yes");
		pickSite(inspection, question(inspection, "Nearest other site"));
	}

	/** Takes a photo through the gallery of a question and goes back to the form. */
	private static void takePhoto(InspectionActivity inspection, View row) throws Exception {
		clickIn(row, R.id.cameraButton);
		GalleryActivity gallery = next(inspection, GalleryActivity.class);
		setupMediaProvider();
		click(gallery, R.id.takePhotoButton);
		// A 1600 by 1200 photo.
		AppDriver.takePhoto(gallery, 1600, 1200);
		assertEquals(1, ((GridView) gallery.findViewById(R.id.photoGrid)).getAdapter().getCount());
		gallery.onBackPressed();
		returnTo(inspection, gallery);
	}

	private static void clickHazardButton(SiteDetailsActivity details) {
		ListView list = (ListView) details.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Button button = (Button) rowView(list, i).findViewById(R.id.itemButton2);
			// Every visible hazard button is clicked. The rows are rebuilt on each pass, so the
			// button found is the one the adapter would show.
			if (button != null && button.getVisibility() == View.VISIBLE && "RAISE A NEW HAZARD".contentEquals(button.getText())) {
				button.performClick();
			}
		}
		idle();
	}

	/** Holds the AsyncTasks started from now on, to be run by runHeld. */
	private static List<Runnable> holdTasks() {
		final List<Runnable> held = new ArrayList<>();
		// AsyncTasks are queued instead of run, so a screen can be recreated while its load is
		// still pending.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		return held;
	}

	private static void runHeld(List<Runnable> held) {
		// Iterates over a copy, because a running task may queue another one into the same list.
		for (Runnable task : new ArrayList<>(held)) {
			task.run();
		}
		held.clear();
		idle();
	}

	private static Inspection stored(long rowId) {
		return new InspectionDao().findById(context(), rowId);
	}

	private static long rowId(InspectionActivity inspection) {
		// 0 when the screen was opened without a row id.
		return inspection.getIntent().getLongExtra("rowId", 0);
	}

	@Test
	public void mainDownloadsTheTemplatesWhenDueAndFormsListsTheActiveOnes() {
		signInWithTemplates();
		final ListView forms = tab(whs(), 0);
		assertEquals("[Site Data Hazards, Site QA checklist]", rows(forms, R.id.li_templateTitle).toString());
		((CursorAdapter) forms.getAdapter()).getFilter().filter("site q");
		await("the filter", new AppDriver.Condition() {
			public boolean holds() {
				return forms.getAdapter().getCount() == 1;
			}
		});
		assertEquals("[Site QA checklist]", rows(forms, R.id.li_templateTitle).toString());
		// A second Main, with the templates fresh, must not start the template download again.
		Robolectric.buildActivity(Main.class).setup();
		Intent started;
		while ((started = shadowOf((Application) context()).getNextStartedService()) != null) {
			assertFalse(started.getComponent().getClassName().equals(TemplateService.class.getName()));
		}
	}

	@Test
	public void anInspectionIsAnsweredSectionBySectionAndATabTurnsCompleteWhenAllItsQuestionsAre() {
		signInWithTemplates();
		InspectionActivity inspection = startHazards();
		page(inspection, 1);
		// A tab stays red while any of its questions is unanswered.
		assertEquals(Color.RED, tabColour(inspection));
		((EditText) question(inspection, "Describe the hazard").findViewById(R.id.questionAnswerText)).setText("Cable");
		View date = question(inspection, "Date found");
		setDate(inspection, date, 2026, 11, 1);
		// Day/month/year, with the month one-based.
		assertEquals("01/12/2026", text(date, R.id.questionAnswerDate));
		View yesNo = question(inspection, "Is the site free of hazards?");
		answer(yesNo, "No");
		// A "No" opens the row for a comment.
		assertTrue(yesNo.findViewById(R.id.answerNoRow).isShown());
		((TextView) yesNo.findViewById(R.id.answerComment)).setText("Loose cable across the path");
		// Still red: a "No" also needs a risk rating.
		assertEquals(Color.RED, tabColour(inspection));
		clickIn(yesNo, R.id.riskButton);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals(colour(R.color.velnelor_teal), tabColour(inspection));
		page(inspection, 2);
		answer(question(inspection, "Is the access track safe?"), "Yes");
		// Page 2 stays red until its site is picked.
		assertEquals(Color.RED, tabColour(inspection));
		String site = pickSite(inspection, question(inspection, "Nearest other site"));
		// The location answer shows the site's name, so the row is found by that name.
		assertEquals(site, text(question(inspection, site), R.id.questionAnswerLocation));
		assertEquals(colour(R.color.velnelor_teal), tabColour(inspection));
	}

	@Test
	public void theRiskSlidersGiveTheRatingItsLabelAndColour() {
		signInWithTemplates();
		InspectionActivity inspection = startHazards();
		page(inspection, 1);
		View yesNo = question(inspection, "Is the site free of hazards?");
		answer(yesNo, "No");
		clickIn(yesNo, R.id.riskButton);
		android.app.Dialog risk = ShadowDialog.getLatestDialog();
		TextView rating = (TextView) risk.findViewById(R.id.riskText);
		assertEquals("Low 1", rating.getText().toString());
		((SeekBar) risk.findViewById(R.id.likelySeekBar)).setProgress(2);
		((SeekBar) risk.findViewById(R.id.consequenceSeekBar)).setProgress(2);
		// Progress 2 on both bars means likelihood 3 and consequence 3, which rates Medium 15.
		assertEquals("Medium 15", rating.getText().toString());
		assertEquals(colour(R.color.yellow), ((ColorDrawable) rating.getBackground()).getColor());
		((SeekBar) risk.findViewById(R.id.likelySeekBar)).setProgress(4);
		// Likelihood progress 4 means level 5. At consequence 3 that rates High 20, and the rating
		// turns red.
		assertEquals("High 20", rating.getText().toString());
		assertEquals(colour(R.color.red), ((ColorDrawable) rating.getBackground()).getColor());
		risk.findViewById(R.id.dialogButtonOK).performClick();
		idle();
		// The risk button takes the rating's colour.
		assertEquals(R.drawable.whs_red_button, drawable(yesNo.findViewById(R.id.riskButton)));
		menu(inspection, "Save");

		WHSTabActivity whs = whs();
		InspectionActivity again = open(tab(whs, 1), 0, whs, InspectionActivity.class);
		page(again, 1);
		clickIn(question(again, "Is the site free of hazards?"), R.id.riskButton);
		risk = ShadowDialog.getLatestDialog();
		// The reopened form shows the saved levels: progress 4 as "5 Almost Certain" and progress
		// 2 as "3 Moderate".
		assertEquals("High 20", ((TextView) risk.findViewById(R.id.riskText)).getText().toString());
		assertEquals("Likelihood: 5 Almost Certain", ((TextView) risk.findViewById(R.id.likelyText)).getText().toString());
		assertEquals("Consequence: 3 Moderate",
				((TextView) risk.findViewById(R.id.consequenceText)).getText().toString());
	}

	@Test
	public void aPhotoTakenInTheGalleryIsKeptWithItsQuestion() throws Exception {
		signInWithTemplates();
		InspectionActivity inspection = startHazards();
		page(inspection, 1);
		takePhoto(inspection, question(inspection, "Is the site free of hazards?"));
		View yesNo = question(inspection, "Is the site free of hazards?");
		// A blue camera button means the question has photos. Grey means it has none.
		assertEquals(R.drawable.whs_blue_button, drawable(yesNo.findViewById(R.id.cameraButton)));
		menu(inspection, "Save");
		QuestionAttachment kept = stored(rowId(inspection)).getSections().get(0).getQuestions().get(0).getAttachments()
				.get(0);
		assertTrue(new File(kept.getHighResolutionUri()).exists());
		// as the gallery gets and gives it back, through a Parcel
		Parcel parcel = Parcel.obtain();
		kept.writeToParcel(parcel, 0);
		// The read must start at the beginning of the parcel, not where the write stopped.
		parcel.setDataPosition(0);
		QuestionAttachment passed = QuestionAttachment.CREATOR.createFromParcel(parcel);
		assertEquals(kept.getQuestion_id(), passed.getQuestion_id());
		assertEquals(kept.getInspection_id(), passed.getInspection_id());
		assertEquals(kept.getHighResolutionUri(), passed.getHighResolutionUri());
	}

	@Test
	public void aPhotoDeletedInTheGalleryIsGone() throws Exception {
		signInWithTemplates();
		InspectionActivity inspection = startHazards();
		page(inspection, 1);
		takePhoto(inspection, question(inspection, "Is the site free of hazards?"));
		clickIn(question(inspection, "Is the site free of hazards?"), R.id.cameraButton);
		GalleryActivity gallery = next(inspection, GalleryActivity.class);
		GridView grid = (GridView) gallery.findViewById(R.id.photoGrid);
		// A long press asks to delete. The positive button confirms it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, grid.getAdapter().getCount());
		gallery.onBackPressed();
		returnTo(inspection, gallery);
		assertEquals(R.drawable.whs_grey_button,
				drawable(question(inspection, "Is the site free of hazards?").findViewById(R.id.cameraButton)));
	}

	@Test
	public void aSavedInspectionIsListedReopensWithItsAnswersAndCanBeDeleted() {
		signInWithTemplates();
		InspectionActivity inspection = startHazards();
		page(inspection, 1);
		answer(question(inspection, "Is the site free of hazards?"), "Yes");
		((EditText) question(inspection, "Describe the hazard").findViewById(R.id.questionAnswerText)).setText("Cable");
		menu(inspection, "Save");
		assertTrue(inspection.isFinishing());

		WHSTabActivity whs = whs();
		ListView saved = tab(whs, 1);
		assertEquals("[" + HAZARDS + "]", rows(saved, R.id.li_templateTitle).toString());
		assertTrue(rows(saved, R.id.li_inspectionCreated).get(0).endsWith("Progress: 1/2"));
		InspectionActivity again = open(saved, 0, whs, InspectionActivity.class);
		page(again, 1);
		assertEquals("Yes", text(question(again, "Is the site free of hazards?"), R.id.answerButton));
		assertEquals("Cable", text(question(again, "Describe the hazard"), R.id.questionAnswerText));

		shadowOf(again).clickMenuItem(R.id.mnu_delete);
		assertNull(stored(rowId(again)));
		assertEquals(0, tab(whs(), 1).getAdapter().getCount());
	}

	@Test
	public void sendingAnIncompleteInspectionNamesTheUnansweredQuestions() {
		signInWithTemplates();
		InspectionActivity inspection = startHazards();
		page(inspection, 1);
		answer(question(inspection, "Is the site free of hazards?"), "Yes");
		menu(inspection, "Send");
		// Questions are numbered section.question. Only 1.1 is answered, so the other five are
		// named.
		assertEquals("You need to complete questions 0.1, 1.2, 1.3, 2.1, 2.2", ShadowToast.getTextOfLatestToast());
		assertFalse(inspection.isFinishing());
		// Status 1 is saved, 3 is queued to send and 2 is sent, as these tests use them.
		assertEquals(1, stored(rowId(inspection)).getStatus());
	}

	@Test
	public void aCompleteInspectionGoesThroughTheQueueWithItsPhotosThenTheEmailAndIsListedAsSent() throws Exception {
		signInWithTemplates();
		InspectionActivity inspection = startHazards();
		answerAll(inspection);
		page(inspection, 1);
		takePhoto(inspection, question(inspection, "Is the site free of hazards?"));
		menu(inspection, "Send");
		assertTrue(inspection.isFinishing());
		assertEquals(3, stored(rowId(inspection)).getStatus());
		// The queue is a service and runs only when a test runs it.
		runService(OutgoingQueueService.class);

		Inspection sent = stored(rowId(inspection));
		assertEquals(2, sent.getStatus());
		JsonObject onServer = JsonParser.parseString(
				ServiceAdapterCacheable.getInspectionDetails(context(), "" + sent.getId())).getAsJsonObject();
		JsonObject answer = onServer.getAsJsonArray("sections").get(0).getAsJsonObject().getAsJsonArray("questions")
				.get(0).getAsJsonObject();
		assertEquals("Yes", answer.get("answer").getAsString());
		assertEquals(sent.getSiteCode(), onServer.getAsJsonObject("site").get("code").getAsString());
		String photos = ServiceAdapterCacheable.getImageListByInspectionId(context(), answer.get("id").getAsString());
		// Exactly one image id is stored for the answer.
		assertTrue(photos, photos.matches("\\[\\d+\\]"));
		// Sending mails the inspection once by itself.
		assertEquals(1, mServer.getMails().size());
		assertEquals("tess.tech@velnelor.example", mServer.getMails().get(0).get("to").getAsString());
		assertEquals(sent.getId(), mServer.getMails().get(0).get("inspectionId").getAsLong());

		ListView list = tab(whs(), 2);
		assertEquals(HAZARDS + " - " + sent.getSiteCode(), rows(list, R.id.li_templateTitle).get(0));
		assertTrue(rows(list, R.id.li_inspectionCreated).get(0).endsWith("(Inspection " + sent.getId() + ")"));
		// Sent rows are dark green (#006400).
		assertEquals(Color.parseColor("#006400"),
				((TextView) rowView(list, 0).findViewById(R.id.li_templateTitle)).getCurrentTextColor());
	}

	@Test
	public void withTheServerDownASentInspectionStaysQueuedAndGoesOnTheNextRefresh() throws Exception {
		signInWithTemplates();
		InspectionActivity inspection = startHazards();
		answerAll(inspection);
		menu(inspection, "Send");
		// The restart reuses the port, because the app's service URLs point at it.
		int port = mServer.getPort();
		mServer.stop();
		runService(OutgoingQueueService.class);
		assertEquals(3, stored(rowId(inspection)).getStatus());

		mServer = StubServer.start(port);
		// A token from the restarted server is saved before the app calls it again.
		AuthenticationToken.saveToken(context(), ServiceAdapter.executeOAuthTokenRequest("tech1", "Passw0rd!"));
		WHSTabActivity whs = whs();
		// A queued inspection is already listed on the sent tab.
		assertEquals(1, tab(whs, 2).getAdapter().getCount());
		// Refresh queues the send again, and runService then carries it out.
		menu(whs, "Refresh");
		runService(OutgoingQueueService.class);
		assertEquals(2, stored(rowId(inspection)).getStatus());
		assertEquals(1, mServer.getMails().size());
	}

	@Test
	public void aSentInspectionCanBeEmailedAgain() throws Exception {
		signInWithTemplates();
		InspectionActivity inspection = startHazards();
		answerAll(inspection);
		menu(inspection, "Send");
		runService(OutgoingQueueService.class);
		WHSTabActivity whs = whs();
		InspectionActivity sent = open(tab(whs, 2), 0, whs, InspectionActivity.class);
		menu(sent, "Email");
		final EmailInspectionActivity email = next(sent, EmailInspectionActivity.class);
		((EditText) email.findViewById(R.id.emailTo)).setText("boss@velnelor.example");
		click(email, R.id.sendEmailButton);
		await("the e-mail", new AppDriver.Condition() {
			public boolean holds() {
				// Either outcome ends the wait. The check that follows needs the success.
				return email.isFinishing() || "Email failed".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("Email sent", ShadowToast.getTextOfLatestToast());
		assertEquals(2, mServer.getMails().size());
		assertEquals("boss@velnelor.example", mServer.getMails().get(1).get("to").getAsString());
		assertEquals(stored(rowId(inspection)).getId(), mServer.getMails().get(1).get("inspectionId").getAsLong());
	}

	@Test
	public void theHazardButtonOfASiteOpensTheSiteDataHazardsFormWithTheSite() {
		signInWithTemplates();
		SiteModel site = new SiteDao().findById(context(), 1);
		final SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class,
				new Intent(context(), SiteDetailsActivity.class).putExtra("fromMainSite", true).putExtra("rowId", 1L))
				.setup().get();
		await("the site details", new AppDriver.Condition() {
			public boolean holds() {
				return ((ListView) details.findViewById(R.id.list)).getAdapter() != null;
			}
		});
		clickHazardButton(details);
		InspectionActivity inspection = next(details, InspectionActivity.class);
		assertEquals(site.getSiteName(), text(question(inspection, site.getSiteName()), R.id.questionAnswerLocation));
		Inspection stored = stored(rowId(inspection));
		assertEquals(HAZARDS, stored.getTitle());
		assertEquals(site.getSiteCode(), stored.getSiteCode());
	}

	@Test
	public void siteQaAddStartsTheChecklistWhichAsksNoRisk() {
		signInWithTemplates();
		SiteQaActivity qa = Robolectric.buildActivity(SiteQaActivity.class, new Intent(context(), SiteQaActivity.class)
				.putExtra("siteCode", "BEN01").putExtra("siteName", "Bendigo").putExtra("siteAddress", "1 Main St"))
				.setup().get();
		click(qa, R.id.addButton);
		InspectionActivity inspection = next(qa, InspectionActivity.class);
		page(inspection, 1);
		View locked = question(inspection, "Are the cabinets locked?");
		// The QA checklist asks for no risk, so even a "No" answer has no risk button.
		assertEquals(View.GONE, locked.findViewById(R.id.riskButton).getVisibility());
		answer(locked, "No");
		answer(question(inspection, "Are the cables labelled?"), "Yes");
		// Teal with a "No" answer, because no risk rating is needed here.
		assertEquals(colour(R.color.velnelor_teal), tabColour(inspection));
		assertEquals("Bendigo", stored(rowId(inspection)).getSiteName());
	}

	@Test
	public void aFailedDownloadSaysSoAndKeepsTheFormsThere() {
		signInWithTemplates();
		WHSTabActivity whs = whs();
		tab(whs, 0);
		mServer.stop();
		menu(whs, "Refresh");
		runService(TemplateService.class);
		assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
		// A failed download keeps the forms that were downloaded before.
		assertEquals("[Site Data Hazards, Site QA checklist]", rows(tab(whs(), 0), R.id.li_templateTitle).toString());
	}

	@Test
	public void withoutTheFormTheHazardButtonOffersToDownloadIt() {
		signIn();
		final SiteDetailsActivity details = Robolectric.buildActivity(SiteDetailsActivity.class,
				new Intent(context(), SiteDetailsActivity.class).putExtra("rowId", 1L)).setup().get();
		await("the site details", new AppDriver.Condition() {
			public boolean holds() {
				return ((ListView) details.findViewById(R.id.list)).getAdapter() != null;
			}
		});
		clickHazardButton(details);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Download the form?", shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		next(details, WHSTabActivity.class);
	}

	@Test
	public void anAnswerWithoutTheFormsIsAFailedDownload() {
		signInWithTemplates();
		long read = TemplateOperations.getTemplatesReadTimestamp(context());
		WHSTabActivity whs = whs();
		tab(whs, 0);
		// a path of the server that answers JSON without "records"
		ServiceAdapter.serviceURLs.put(R.raw.get_templates, "http://127.0.0.1:" + mServer.getPort() + "/auth-server/auth/user");
		menu(whs, "Refresh");
		runService(TemplateService.class);
		assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
		// The read time is unchanged, so the download stays due.
		assertEquals(read, TemplateOperations.getTemplatesReadTimestamp(context()));
		assertEquals("[Site Data Hazards, Site QA checklist]", rows(tab(whs(), 0), R.id.li_templateTitle).toString());
	}

	@Test
	public void aFormThatIsNotThereOpensWithoutAMenu() {
		signIn();
		InspectionActivity missing = Robolectric.buildActivity(InspectionActivity.class,
				new Intent(context(), InspectionActivity.class).putExtra("rowId", 999L)).setup().get();
		// A row id with no stored inspection leaves the menu empty.
		assertEquals(0, menu(missing).size());
	}

	@Test
	public void theListsKeepTheirRowsWhenOneIsOpenedAndOnlySentOnesAreGreen() throws Exception {
		signInWithTemplates();
		WHSTabActivity whs = whs();
		ListView forms = tab(whs, 0);
		open(forms, rows(forms, R.id.li_templateTitle).indexOf(HAZARDS), whs, InspectionActivity.class);
		// Opening a row must not change the list's contents.
		assertEquals("[Site Data Hazards, Site QA checklist]", rows(forms, R.id.li_templateTitle).toString());
		ListView saved = tab(whs, 1);
		// Opening the form above saved an inspection, and that is the only saved row.
		InspectionActivity sent = open(saved, 0, whs, InspectionActivity.class);
		assertEquals("[" + HAZARDS + "]", rows(saved, R.id.li_templateTitle).toString());
		answerAll(sent);
		menu(sent, "Send");
		runService(OutgoingQueueService.class);
		InspectionActivity queued = startHazards();
		answerAll(queued);
		menu(queued, "Send");

		ListView list = tab(whs, 2);
		String sentRow = "(Inspection " + stored(rowId(sent)).getId() + ")";
		// One sent-tab row has gone through the queue and is green. The other is still queued.
		// This finds which row is which.
		int green = rows(list, R.id.li_inspectionCreated).get(0).endsWith(sentRow) ? 0 : 1;
		int plain = ((TextView) rowView(list, 1 - green).findViewById(R.id.li_templateTitle)).getCurrentTextColor();
		// The green row is handed back as the recycled view for the other row, whose title must
		// lose the green.
		View row = list.getAdapter().getView(1 - green, list.getAdapter().getView(green, null, list), list);
		assertEquals(plain, ((TextView) row.findViewById(R.id.li_templateTitle)).getCurrentTextColor());
		open(list, green, whs, InspectionActivity.class);
		assertEquals(2, rows(list, R.id.li_templateTitle).size());
	}

	@Test
	public void theWhsScreenRecreatedWhileItLoadsOrDownloadsLeavesNoDialogBehind() {
		signInWithTemplates();
		List<Runnable> held = holdTasks();
		ActivityController<WHSTabActivity> whs = Robolectric.buildActivity(WHSTabActivity.class).setup();
		// For each tab, recreating the screen must close the loading dialog. The held loads then
		// finish against the new screen.
		for (int tab = 0; tab < 3; tab++) {
			((ViewPager) whs.get().findViewById(R.id.pager)).setCurrentItem(tab);
			idle();
			Dialog loading = ShadowDialog.getLatestDialog();
			whs.recreate();
			assertFalse(loading.isShowing());
			runHeld(held);
		}
		((ViewPager) whs.get().findViewById(R.id.pager)).setCurrentItem(0);
		runHeld(held);
		menu(whs.get(), "Refresh");
		Dialog downloading = ShadowDialog.getLatestDialog();
		// Recreating during a template download must also close its dialog.
		whs.recreate();
		assertFalse(downloading.isShowing());
		runService(TemplateService.class);
		runHeld(held);
		assertEquals("[Site Data Hazards, Site QA checklist]", rows(tab(whs.get(), 0), R.id.li_templateTitle).toString());
	}

	@Test
	public void anEmailScreenRecreatedWhileSendingLeavesNoDialogBehindAndTheEmailGoes() {
		signIn();
		List<Runnable> held = holdTasks();
		ActivityController<EmailInspectionActivity> email = Robolectric.buildActivity(EmailInspectionActivity.class,
				new Intent(context(), EmailInspectionActivity.class).putExtra("inspectionId", 7002L)).setup();
		click(email.get(), R.id.sendEmailButton);
		Dialog sending = ShadowDialog.getLatestDialog();
		assertTrue(sending.isShowing());
		email.recreate();
		// The dialog closes on recreate, yet the held send still goes through afterwards.
		assertFalse(sending.isShowing());
		runHeld(held);
		assertEquals("Email sent", ShadowToast.getTextOfLatestToast());
		assertEquals(1, mServer.getMails().size());
	}
}
