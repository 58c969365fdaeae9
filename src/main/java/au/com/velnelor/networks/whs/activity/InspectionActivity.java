/*
 * Shows one inspection as swipeable tabs: page 0 is the summary section and each later page is one
 * section, listing a row per question whose visible controls depend on the question's answer type.
 * onCreate loads the Inspection by row id or takes Inspection.cache, and displayInspection wires
 * the pager. The pager builds pages through instantiateItem, displaySection and displayQuestions,
 * which bind each Question to its row through a TagHolder so that listeners and text watchers
 * write answers straight into the in-memory model. Site-chooser and gallery results come back
 * through onActivityResult, matched by indexes saved before launch. Save persists through
 * InspectionDao; Send first requires a complete inspection, then sets status 3, saves and starts
 * OutgoingQueueService, whose replies arrive in handler.
 */
package au.com.velnelor.networks.whs.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.helpers.SiteModel;
import au.com.velnelor.networks.qtrac.helpers.Timer;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;
import au.com.velnelor.networks.qtrac.view.SlidingTabLayout;
import au.com.velnelor.networks.whs.dao.InspectionDao;
import au.com.velnelor.networks.whs.model.Inspection;
import au.com.velnelor.networks.whs.model.Question;
import au.com.velnelor.networks.whs.model.QuestionAttachment;
import au.com.velnelor.networks.whs.model.Section;
import au.com.velnelor.networks.whs.service.OutgoingQueueService;
import au.com.velnelor.networks.widget.DialogEditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.valvovio.barone.ExpandingEllipsizingTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InspectionActivity extends VelnelorSherlockFragmentActivity{
	
	/*
	 * For AB zoom textviews
	 */

	private static final int MAX_NUMBER_OF_QUESTION_LINES = 2;
	/**
	 * Activity reference kept for use inside the anonymous listeners and DAO calls, where a bare
	 * this would be the inner object.
	 */
	final Context context = this;

	/**
	 * Section index of the summary page; a section index maps to pager position index + 1, so the
	 * summary is page 0.
	 */
	public static final int SUMMARY_SECTION_INDEX = -1;

	private static final String TAB_SUMMARY="Summary"; // move to strings.xml

	/**
	 * Section index of the selected page, -1 for the summary; kept in step with the pager by
	 * onPageSelected and used to pick which page to redraw.
	 */
	private int mCurrentSection;
	private int mLastSectionIndex = -1;

	private Inspection mInspection;
	/**
	 * Section shown on the selected page; the all-answers button and attachment results act on
	 * this section.
	 */
	private Section mSection;
	private List<ArrayList<View>> mSectionViewCache = null; // maybe don't need mSectionViewCache
	/**
	 * Request codes passed to startActivityForResult and tested in onActivityResult to tell the
	 * site chooser from the gallery.
	 */
	private static final int ACTIVITY_ID_LOCATION=2;
	private static final int ACTIVITY_ID_ATTACHMENTS=3;
	/**
	 * Position of the question that launched the site chooser, saved because the chooser's result
	 * carries only a site id.
	 */
	private int mLocationSectionIndex;
	private int mLocationQuestionIndex;

	ActionBar mActionBar;

	/**
	 * Resolved from resources in displayInspection and used by getColorState for tabs of complete
	 * sections.
	 */
	private int COLOR_TEAL;
	
	/**
	 * Reassigned each time a section header is drawn, so it refers to the most recently drawn
	 * page's button.
	 */
	private ImageButton mAllAnswersButton;
	private ProgressDialog mProgressDialog = null;

	/*
	 * Swiping tabs
	 */
	private SlidingTabLayout mSlidingTabLayout;
	ViewPager mViewPager;
	/**
	 * One inflated page per tab, indexed by pager position; pages removed from the pager stay here
	 * and are reused.
	 */
	private View[] mTabViews;

	/**
	 * Requires a "rowId" long extra: a positive id loads a saved inspection from the DAO, -1 takes
	 * the in-memory Inspection.cache, and any other value leaves mInspection null with only a
	 * toast. When mInspection is null no pager is set up and onCreateOptionsMenu adds no items.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whs_inspection);
		
        
        mActionBar = getSupportActionBar();
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

        EasyTracker.getInstance().activityStart(this);
       
		/*
		 * when the user taps one of the EditText answers for questions then the keyboard pops up and blocks the EditText
		 */
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		Timer t = new Timer();

		// we have been given an inspection to display?
		mCurrentSection = SUMMARY_SECTION_INDEX;
		// getExtras() must be non-null here, so the launching intent has to carry at least one
		// extra.
		long rowId = getIntent().getExtras().getLong("rowId");

		if(rowId >  0){
			// Shown and dismissed within this same call on the UI thread, around the synchronous
			// load and display.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("Loading. Please wait...");
			mProgressDialog.show();


			InspectionDao inspectionDao = new InspectionDao();
			mInspection = inspectionDao.findById(context, rowId);
			Log.d("qTrac", t.elapsedTime("loaded " + rowId));

			displayInspection();
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			Log.d("qTrac", t.elapsedTime("onCreate done " + rowId));

		} else if(rowId == -1) {
			// create blank inspection
			mInspection = Inspection.cache;
			// Inspection.cache may be null, for example when no blank inspection was prepared
			// before launch.
			if(mInspection != null){
				displayInspection();
			} else {
				Toast.makeText(this, "No questions. Umm this looks bad...", Toast.LENGTH_LONG).show();
			}
			Log.d("qTrac", t.elapsedTime("onCreate done " + rowId));

		} else {
			Toast.makeText(this, "No questions. Umm this looks bad...", Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Does nothing when mInspection is null. Otherwise it resets the selection to the summary,
	 * attaches the pager adapter and tab strip, allocates the page-view cache with one slot per
	 * page, and colours each tab by its section's completion.
	 */
	private void displayInspection(){
		if(mInspection != null){

			mLastSectionIndex = mInspection.getSections().size() - 1;

			// ready for displaying the summary panel
			mCurrentSection = SUMMARY_SECTION_INDEX;
			mSection = sectionIndex2section(mCurrentSection);


			// The adapter reads mInspection and mTabViews, so both must be set before the pager
			// builds any page.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			mViewPager.setAdapter(new TabPagerAdapter());
			mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			mSlidingTabLayout.setViewPager(mViewPager);
			
			mSlidingTabLayout.setOnPageChangeListener(tabChangeListener);

			// for caching views
			mTabViews = new View[mInspection.getSections().size() + 1];
			// Sections + 1 slots: with 4 sections there are 5 pages, slot 0 holding the summary
			// and slots 1 to 4 holding sections 0 to 3.
			for(int i = 0;i < mInspection.getSections().size()+1;i++){
				mTabViews[i] = null;
			}
			
			COLOR_TEAL = getResources().getColor(R.color.velnelor_teal);
			
			// Indicator and divider use the same colour: teal when the tab's section is complete
			// and red otherwise, worked out by getColorState.
			mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

				@Override
				public int getIndicatorColor(int position) {
					return getColorState(position);
				}

				@Override
				public int getDividerColor(int position) {
					return getColorState(position);
				}

			});
		}
	}

	private ViewPager.OnPageChangeListener tabChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		}

		// Converts the pager position back to a section index, so position 0 gives -1 (summary)
		// and position 3 gives section 2.
		public void onPageSelected(int position) {
			mCurrentSection = position -1;
			mSection = sectionIndex2section(mCurrentSection);
		}
	};

	/**
	 * Page views are created in instantiateItem and returned as the page key object, which is why
	 * isViewFromObject compares by identity.
	 */
	class TabPagerAdapter extends PagerAdapter{
		// one page for the summary plus one per section
		@Override
		public int getCount() {
			return mInspection.getSections().size() + 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return o == view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Title is the pager position followed by the section name, so position 2 shows "2 "
			// plus the name of section 1, matching the header number drawn by displayQuestions.
			Section section = sectionIndex2section(position - 1);
			return position + " " + section.getName();
		}

		/**
		 * Takes the cached view for this position or inflates and caches a new one. It then
		 * redraws the whole question list, so answers changed elsewhere show whenever a page is
		 * re-created.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mTabViews[position];
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.inspection_tab_contents, container, false);
				mTabViews[position] = view;
			}
			container.addView(view);
			// display section
			displaySection(view, position-1);
			return view;
		}

		/**
		 * Only detaches the view; mTabViews keeps it for the next instantiateItem at this
		 * position.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}


	/**
	 * Sent inspections get only an Email action. Others get Save and Send, but only while
	 * isCorruptedTemplate is false, meaning at least one page has been drawn and the inspection
	 * has at least one section. The XML menu is inflated in every case except a null inspection.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		// nothing loaded: no inspection to save, send, e-mail or delete
		if(mInspection == null){
			return false;
		}

		// status 2: completed inspection
		if(mInspection.getStatus() == Inspection.STATUS_SENT){
			// components with showAsAction="always" will appear in the action bar
			// components with showAsAction="never" will appear in the overflow
			// components with showAsAction="ifRoom" will appear in the action bar if there is space
			MenuItem item;
			// Order 2 places it after any order-1 item; Save and Send below use orders 1 and 2 the
			// same way.
			item = menu.add(Menu.NONE, Menu.NONE,2,"Email");
			item.setIcon(R.drawable.ic_dialog_email);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			item.setOnMenuItemClickListener(onEmailMenuItemClickListener);
			// TODO when do we not want to display the email button?	
		} else {

			// components with showAsAction="always" will appear in the action bar

			if(!isCorruptedTemplate()){
				MenuItem item = menu.add(Menu.NONE, Menu.NONE,1,"Save");
				// components with showAsAction="always" will appear in the action bar	
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setOnMenuItemClickListener(onSaveMenuItemClickListener);
					
				item = menu.add(Menu.NONE, Menu.NONE,2,"Send");
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setOnMenuItemClickListener(onSendMenuItemClickListener);
			}
				
			// TODO disable Save "grey out" until a change happen
			// TODO disable Send and Email until Inspection has been Saved
		}
		// Inflated after the code-added items, so its entries are appended to the same menu;
		// onOptionsItemSelected handles its delete item.
		getSupportMenuInflater().inflate(R.menu.whs_inspection_menu_options, menu);
		return true;
	}

	/**
	 * Saves and then leaves the screen, so there is no separate confirm step.
	 */
	private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener(){

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			saveInspection();
			onBackPressed();
			return true;
		}
	};

	/**
	 * A complete inspection is marked ready to send, saved, queued for sending and the screen
	 * closed. Otherwise nothing is saved and a toast lists the references of the incomplete
	 * questions.
	 */
	private MenuItem.OnMenuItemClickListener onSendMenuItemClickListener = new MenuItem.OnMenuItemClickListener(){

		@Override
		public boolean onMenuItemClick(MenuItem item) {

			if(mInspection.calculateCompletionStatus() == Inspection.STATUS_COMPLETE ){
				// status 3: ready to send
				mInspection.setStatus(3);
				saveInspection();
				startTheService();
				onBackPressed();
				//TODO move into a security check section (login && Status == xyz)
			} else {
				// Example: references "1.2" and "3.4" give "You need to complete questions 1.2,
				// 3.4", and a single "1.2" gives "question 1.2". The comma is prepended from the
				// second item on, so there is no leading or trailing separator.
				List<String> incompleteQuestions = mInspection.getIncompleteQuestions();
				StringBuilder incompleteMsg = new StringBuilder("You need to complete ");
				if(incompleteQuestions.size() == 1){
					incompleteMsg.append("question ");
				} else {
					incompleteMsg.append("questions ");					
				}
				// build a pretty string
				String comma = "";
				for(String ref : incompleteQuestions){
					incompleteMsg.append(comma).append(ref);
					comma = ", ";
				}
				Toast.makeText(getApplicationContext(), incompleteMsg, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	};


	/**
	 * Passes the model's getId() value as "inspectionId", not the get_id() value used by
	 * saveInspection.
	 */
	private MenuItem.OnMenuItemClickListener onEmailMenuItemClickListener = new MenuItem.OnMenuItemClickListener(){

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Intent intent = new Intent(getApplicationContext(), EmailInspectionActivity.class);
			intent.putExtra("inspectionId", mInspection.getId());
			startActivity(intent);	
			return true;
		}
	};

	/**
	 * Receives replies from OutgoingQueueService through the Messenger made in startTheService.
	 * Only messages with arg1 RESULT_OK and a non-null obj show a toast: arg2 0 means sent, with
	 * obj appended, and any other arg2 means an error.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message message){
			Object val = message.obj;
			if(message.arg1 == Activity.RESULT_OK && val != null){
				if(message.arg2 == 0 ){
					Toast.makeText(InspectionActivity.this.getBaseContext(),"Sent " + message.obj, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(InspectionActivity.this.getBaseContext(),"Sending error", Toast.LENGTH_LONG).show();				}
			}
		}
	};

	/**
	 * Home/up and delete both end with onBackPressed; delete removes the inspection through the
	 * DAO first. Other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home: // home button & up button
			onBackPressed();
			break;
		case R.id.mnu_delete:
			// TODO? ensure it is not a completed Inspection
			deleteThisInspection();
			onBackPressed();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Only forwards to the superclass; the activity keeps its state because it is not rebuilt
	 * here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Results other than RESULT_OK, or with unknown request codes, are ignored. Both handled
	 * branches redraw the current page so the new answer or attachments show.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		if(resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_ID_LOCATION){
			// The chooser must return a "siteId" extra. The site is looked up locally and its name
			// becomes the answer of the question saved in mLocationSectionIndex and
			// mLocationQuestionIndex.
			long siteId = intent.getExtras().getLong("siteId");

			// lookup this site
			SiteDao siteDao = new SiteDao();
			SiteModel site = siteDao.findById(context, siteId);

			Question q = mInspection.getQuestion(mLocationSectionIndex, mLocationQuestionIndex);
			if(q != null){
				q.setAnswer(site.getSiteName());
			}

			// if Summary save this for this inspection
			if(mCurrentSection == SUMMARY_SECTION_INDEX){
				// this site is the site for the inspection
				mInspection.setSiteName(site.getSiteName());
				// Only when the summary page is showing is the chosen site copied onto the
				// inspection itself, including coordinates converted to strings.
				mInspection.setSiteCellId(site.getSiteCellId());
				mInspection.setSiteCode(site.getSiteCode());
				mInspection.setSiteNo(site.getSiteNo());
				mInspection.setLatitude(""+ site.getLatitude());
				mInspection.setLongitude("" + site.getLongitude());
			}
			displaySection(mCurrentSection);



		} else if(resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_ID_ATTACHMENTS){

			// The question is found by the "questionUiIndex" sent to the gallery, used as a
			// position in the current section's list. This holds because displayQuestions numbers
			// questions 0, 1, 2 in list order.
			List<QuestionAttachment> attachments = intent.getParcelableArrayListExtra("attachmentlist");
			int questionUiIndex = intent.getExtras().getInt("questionUiIndex");
			if(attachments != null){
				Question question = mSection.getQuestions().get(questionUiIndex);
				question.setAttachments(attachments);
			}

			displaySection(mCurrentSection);
		}
	}

	/**
	 * Redraws into the cached page for this section index, at slot sectionIndex + 1.
	 */
	private void displaySection(int sectionIndex){
		displaySection(mTabViews[sectionIndex + 1], sectionIndex);
	}

	/**
	 * Lazily creates mSectionViewCache with one empty list per section, not counting the summary.
	 * isCorruptedTemplate reads only whether it is null or empty.
	 */
	private void displaySection(View view, int sectionIndex){	

		if(mSectionViewCache == null){
			// TODO refactor out if not needed
			mSectionViewCache = new ArrayList<ArrayList<View>>(mInspection.getSections().size() + 1); 
			for(int i = 0; i < mInspection.getSections().size(); i++){
				mSectionViewCache.add(new ArrayList<View>());
			}
		}

		Section section = sectionIndex2section(sectionIndex);
		List<Question> questions = section.getQuestions();

		displayQuestions(view, sectionIndex, section.getName(), questions);
	}

	/**
	 * -1 gives the summary section; any other value is a position in getSections(), and an
	 * out-of-range value makes List.get throw IndexOutOfBoundsException.
	 */
	private Section sectionIndex2section(int sectionIndex){
		// sectionIndex = -1 displays summary screen
		// sectionIndex >= 0 displays sections 
		Section section;
		if(sectionIndex == SUMMARY_SECTION_INDEX){
			section = mInspection.getSummarySection();
		} else {
			section = mInspection.getSections().get(sectionIndex);
		}
		return section;
	}

	/**
	 * True before any page has been drawn (cache still null) and when the inspection has no
	 * sections (cache built but empty). Example: 3 sections give 3 lists and false.
	 */
	private boolean isCorruptedTemplate(){
		return mSectionViewCache == null || mSectionViewCache.isEmpty();
	}

	/**
	 * Rebuilds the page from scratch: clears the list, adds a header row, then inflates a fresh
	 * row for every question. Old rows and their text watchers are discarded rather than updated.
	 */
	private void displayQuestions(View tabView, int sectionIndex, String sectionName, List<Question> questions){
		Log.d("qTrac", "section " + sectionIndex);
		Timer t = new Timer();
		Timer tTotal = new Timer();
		// Prepare a linearlayout object
		LinearLayout parentLayout = (LinearLayout) tabView.findViewById(R.id.question_list);
		// get something to display in 
		parentLayout.removeAllViews();


		LayoutInflater layoutInflater = getLayoutInflater();
		// SectionName
		View view = layoutInflater.inflate(R.layout.whs_question_list_first_item, parentLayout, false);

		ExpandingEllipsizingTextView sectionNameView = (ExpandingEllipsizingTextView) view.findViewById(R.id.sectionName);
		sectionNameView.setMaxLines2(1); //the section name should only ever display 1 line

		// Numbered sectionIndex + 1, so the summary header reads "0 " plus its name and section 0
		// reads "1 ".
		sectionNameView.setText(""+(sectionIndex+1) + " " + sectionName);

		// status 2: completed (read only)
		if(!(mInspection.getStatus() == Inspection.STATUS_SENT)){
			// Left without a listener when the inspection is sent, which makes the all-answers
			// button inert on read-only pages.
			mAllAnswersButton = (ImageButton) view.findViewById(R.id.allAnswersButton);
			mAllAnswersButton.setOnClickListener(allAnswersButtonListener);
		}

		View rowView =  view.findViewById(R.id.the_first_row);
		parentLayout.addView(rowView);
		Log.d("qTrac", t.elapsedTime("got views"));

		int questionIndex = 0;
		for(Question question : questions){

			// Numbers questions in list order and stamps the section. onActivityResult and the
			// location listener later use these numbers to find the question again.
			question.setUiQuestionIndex(questionIndex);
			question.setSectionOrdering(sectionIndex);
			questionIndex++;  // used in display() & onclickbuttonlistener

			// get a new row from the inflated template
			view = layoutInflater.inflate(R.layout.whs_question_list_item, parentLayout, false);

			// Looks up every child view of the new row once, so later code and the click listeners
			// can reach sibling views without more lookups.
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.questionReference = (TextView) view.findViewById(R.id.questionReference);
			viewHolder.question = (ExpandingEllipsizingTextView) view.findViewById(R.id.question); // inspection.question

			viewHolder.question.setMaxLines2(MAX_NUMBER_OF_QUESTION_LINES); // reduce risk of having qID scrolled out of view // but doesn't allow some answers to display
			viewHolder.questionYesNo = (ExpandingEllipsizingTextView) view.findViewById(R.id.questionYesNo);
			viewHolder.questionYesNo.setMaxLines2(MAX_NUMBER_OF_QUESTION_LINES); // reduce risk of having qID scrolled out of view 

			viewHolder.questionAnswerText = (EditText) view.findViewById(R.id.questionAnswerText);
			viewHolder.answerButton = (Button) view.findViewById(R.id.answerButton);
			viewHolder.riskButton = (ImageButton) view.findViewById(R.id.riskButton);
			viewHolder.cameraButton = (ImageButton) view.findViewById(R.id.cameraButton);

			viewHolder.answerCommentText = (DialogEditText) view.findViewById(R.id.answerComment);
			viewHolder.questionAnswerDateButton = (Button) view.findViewById(R.id.questionAnswerDate);
			viewHolder.questionAnswerLocationButton = (Button) view.findViewById(R.id.questionAnswerLocation);

			viewHolder.answerTextView = view.findViewById(R.id.answerTextView);

			viewHolder.questionRow = view.findViewById(R.id.questionRow);
			viewHolder.questionYesNoRow = view.findViewById(R.id.questionYesNoRow);

			viewHolder.answerNoRow = view.findViewById(R.id.answerNoRow);
			viewHolder.answerDateView = view.findViewById(R.id.answerDateView);
			viewHolder.answerLocationRow = view.findViewById(R.id.answerLocationRow);

			// dont give interactive buttons to users viewing the read only form
			if(!(mInspection.getStatus() == Inspection.STATUS_SENT)){
				// Editing listeners are attached only when the inspection is not sent. The camera
				// button is always wired, because the gallery is opened read-only for sent
				// inspections.
				viewHolder.answerButton.setOnClickListener(answerYesNoButtonListener);
				viewHolder.riskButton.setOnClickListener(riskButtonListener);
				viewHolder.questionAnswerLocationButton.setOnClickListener(answerLocationButtonListener);
			}
			viewHolder.cameraButton.setOnClickListener(cameraButtonListener);

			view.setTag(viewHolder);

			// One TagHolder is shared by all interactive children of the row, so any of their
			// listeners can get both the Question and the rest of the row.
			TagHolder tagHolder = new TagHolder();
			tagHolder.question = question;
			tagHolder.viewHolder = viewHolder;

			//setTag() only holds a single tag 
			((ViewHolder) view.getTag()).answerButton.setTag(tagHolder);
			((ViewHolder) view.getTag()).questionAnswerDateButton.setTag(tagHolder);
			((ViewHolder) view.getTag()).questionAnswerText.setTag(tagHolder);
			((ViewHolder) view.getTag()).answerCommentText.setTag(tagHolder);
			((ViewHolder) view.getTag()).riskButton.setTag(tagHolder);
			((ViewHolder) view.getTag()).questionAnswerLocationButton.setTag(tagHolder);			
			((ViewHolder) view.getTag()).cameraButton.setTag(tagHolder);

			ViewHolder holder = (ViewHolder) view.getTag();

			// hide all views 
			// reset some of the params so that if a view gets reused (eg no photos, comments)
			holder.questionRow.setVisibility(View.GONE);
			// Every optional row starts hidden, and the switch below reveals only the ones for the
			// answer type; an unknown type leaves them all hidden.
			holder.questionYesNoRow.setVisibility(View.GONE);
			holder.answerNoRow.setVisibility(View.GONE);
			holder.answerDateView.setVisibility(View.GONE);
			holder.answerTextView.setVisibility(View.GONE);
			holder.answerLocationRow.setVisibility(View.GONE);

			String referenceAndQuestion = question.getQuestion();

			switch(question.getAnswerType()){
			case Question.YES_NO_TYPE: // yes/no
				holder.questionYesNoRow.setVisibility(View.VISIBLE);

				holder.questionReference.setText(question.getReference());
				holder.questionYesNo.setText(referenceAndQuestion);
				holder.answerCommentText.setText(question.getComment());

				displayYesNoButton(holder.answerButton, question);
				displayNoRow(holder.answerNoRow, question);

				// hide risk button on checklists
				if(!mInspection.isChecklist()){
					// Checklists hide the risk button entirely; other inspections colour it by the
					// question's risk score.
					displayRiskButton(holder.riskButton, question);
				} else {
					holder.riskButton.setVisibility(View.GONE);
				}
				
				displayCameraButton(holder.cameraButton, question);

				if(!(mInspection.getStatus() == Inspection.STATUS_SENT)){
					// Added after the comment text is filled in, so setting the initial text does
					// not echo back into the model.
					holder.answerCommentText.addTextChangedListener(new CommentTextWatcher(question));
				}
				break;

			case Question.TEXT_TYPE: // text
			case Question.TEXT_AREA_TYPE:
				holder.questionRow.setVisibility(View.VISIBLE);
				holder.answerTextView.setVisibility(View.VISIBLE); // Text

				holder.questionReference.setText(question.getReference());
				holder.question.setText(referenceAndQuestion);

				// The text is set before the watcher is added for the same reason: only user edits
				// reach setAnswer.
				holder.questionAnswerText.setText (question.getAnswer());
				if(!(mInspection.getStatus() == Inspection.STATUS_SENT)){
					holder.questionAnswerText.addTextChangedListener(new AnswerTextWatcher(question));	
				}
				break;

			case Question.DATE_TYPE: // date
				holder.questionRow.setVisibility(View.VISIBLE);
				holder.questionReference.setText(question.getReference());
				holder.question.setText(referenceAndQuestion);
				holder.answerDateView.setVisibility(View.VISIBLE);

				// Shows the answer formatted for the button; tapping it opens the date picker only
				// for unsent inspections.
				holder.questionAnswerDateButton.setText(question.getAnswerForButton());
				if(!(mInspection.getStatus() == Inspection.STATUS_SENT)){
					viewHolder.questionAnswerDateButton.setOnClickListener(answerDateButtonListener);
				}
				
				break;

			case Question.LOCATION_TYPE: // location
				holder.questionRow.setVisibility(View.VISIBLE);
				holder.answerLocationRow.setVisibility(View.VISIBLE);
				
				holder.questionReference.setText(question.getReference());
				holder.question.setText(referenceAndQuestion);
				
				// A null or empty answer shows the "select site" prompt; otherwise the stored site
				// name is shown.
				if(question.getAnswer() == null || question.getAnswer().length() == 0){
					holder.questionAnswerLocationButton.setText("select site");
				} else {
					holder.questionAnswerLocationButton.setText(question.getAnswer());
				}

				break;

			default:
				Log.e("qTrac","unknown question type "+question.getAnswerType());
				break;
			}


			// Only the row view is appended to the list, not the whole inflated layout.
			rowView = view.findViewById(R.id.the_row);
			parentLayout.addView(rowView);
		}
		Log.d("qTrac", tTotal.elapsedTime("done section " + sectionIndex));
	}

	/*
	 * toolbar is at bottom of screen there to solve the problem of the KeyboardBoard taking up half the screen and scrolling 
	 * up the Questions off the top
	 */
	private void displayToolBar() {
		//TODO-2
		// display/hide right hand side risk & camera buttons
		// might not need to display on Summary and if no questions match
	}

	/**
	 * Label comes from the question, and the background encodes the answer: grey for unanswered or
	 * any unknown value, green yes, red no, blue not applicable.
	 */
	private void displayYesNoButton(Button b, Question q){
		b.setText(q.getAnswerAsButtonLabel());
		int answerAsInt = q.getYesNoAnswerAsInt();
		switch(answerAsInt){
		case Question.UNANSWERED:
			b.setBackgroundResource(R.drawable.whs_grey_button);
			break;
		case Question.YES:
			b.setBackgroundResource(R.drawable.whs_green_button);
			break;
		case Question.NO:
			b.setBackgroundResource(R.drawable.whs_red_button);
			break;
		case Question.NA:
			b.setBackgroundResource(R.drawable.whs_blue_button);
			break;
		default:
			b.setBackgroundResource(R.drawable.whs_grey_button);
			break;
		}
	}


	/**
	 * The extra row is visible only for a "no" answer and is hidden again when the answer changes
	 * away from it.
	 */
	private void displayNoRow(View noRowView, Question q) {
		// 2: answered "no"
		if(q.getYesNoAnswerAsInt() == Question.NO){
			noRowView.setVisibility(View.VISIBLE);
		} else {
			noRowView.setVisibility(View.GONE);
		}
	}

	/**
	 * Bands are inclusive: a risk of 9 or less is green, 10 to 19 is yellow and 20 or more is red,
	 * so a score of 12 is yellow. A question with no risk set stays grey.
	 */
	private void displayRiskButton(ImageButton b, Question q) {
		if(q.isRiskSet()){
			int risk = q.getRisk();
			if(risk <= 9){
				b.setBackgroundResource(R.drawable.whs_green_button);
			} else if(risk <= 19){
				b.setBackgroundResource(R.drawable.whs_yellow_button);
			} else {
				b.setBackgroundResource(R.drawable.whs_red_button);
			}
		} else {
			b.setBackgroundResource(R.drawable.whs_grey_button);
		}
	}

	/**
	 * Blue marks a question that already has photos; grey means none.
	 */
	private void displayCameraButton(ImageButton b, Question q) {
		if(q.hasPhotos()){
			b.setBackgroundResource(R.drawable.whs_blue_button);
		} else {
			b.setBackgroundResource(R.drawable.whs_grey_button);
		}
	}


	// onclicklisteners
	private View.OnClickListener allAnswersButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Advances the yes/no answers of the whole current section, then redraws the page
			// because every row may have changed.
			mSection.setNextYesNoAnswer();
			displaySection(mCurrentSection);
		}};


		private View.OnClickListener answerYesNoButtonListener = new View.OnClickListener() {

			// Cycles only this question's answer and restyles its own button, "no" row and camera
			// button, avoiding a full page rebuild.
			@Override
			public void onClick(View v) {
				TagHolder tagHolder = (TagHolder) v.getTag();
				Question q = tagHolder.question;
				Button b = (Button) v;

				// dealing with just this question. no need to redraw the whole section
				q.setNextYesNoAnswer();

				displayYesNoButton(b, q);
				displayNoRow(tagHolder.viewHolder.answerNoRow, q);
				displayCameraButton(tagHolder.viewHolder.cameraButton, q);

				displayToolBar();
			}};

			private View.OnClickListener answerDateButtonListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TagHolder tagHolder = (TagHolder) v.getTag();

					// The picker is given the question and the row's date button, so it can show
					// the chosen date straight away.
					AnswerDatePicker dialogFragment = new AnswerDatePicker();
					dialogFragment.setQuestion(InspectionActivity.this,
							tagHolder.question,
							tagHolder.viewHolder.questionAnswerDateButton);
					dialogFragment.show(getSupportFragmentManager(), "answer_date_picker");

				}};


	private View.OnClickListener answerLocationButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TagHolder tagHolder = (TagHolder) v.getTag();

			Question q = tagHolder.question;

			Intent intent = new Intent(getApplicationContext(), InspectionLocationChoseActivity.class);
			// The indexes are stored in fields because the chooser returns only a site id;
			// onActivityResult uses them to find the question.
			mLocationSectionIndex = mCurrentSection;
			mLocationQuestionIndex = q.getUiQuestionIndex();
			startActivityForResult(intent, ACTIVITY_ID_LOCATION);
		}};

		private View.OnClickListener riskButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TagHolder tagHolder = (TagHolder) v.getTag();
				RiskDialog dialog = new RiskDialog(context, tagHolder);
				// The dialog's OK button is replaced with a listener that recolours this row's
				// risk button before dismissing.
				dialog.getOkButton().setOnClickListener(new DialogOnClickListener(dialog, tagHolder));
				dialog.show();
			}};


			private View.OnClickListener cameraButtonListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TagHolder tagHolder = (TagHolder) v.getTag();

					Question question = tagHolder.question;

					Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);

					// Attachments are copied into an ArrayList because putParcelableArrayListExtra
					// requires that type. The question's position goes with them so the returned
					// list can be matched to it.
					ArrayList<QuestionAttachment> attachments = new ArrayList<QuestionAttachment>(question.getAttachments());
					intent.putExtra("questionUiIndex", question.getUiQuestionIndex());
					intent.putParcelableArrayListExtra("attachmentlist", attachments);
					// Sent inspections open the gallery read-only; all others allow editing.
					if(mInspection.getStatus() == Inspection.STATUS_SENT){
						intent.putExtra("isReadOnly", true);
					} else {
						intent.putExtra("isReadOnly", false);
					}
					startActivityForResult(intent, ACTIVITY_ID_ATTACHMENTS);
				}};

	/**
	 * Holds the child views of one question row, filled once when the row is inflated.
	 */
	static class ViewHolder{
		protected TextView questionReference;
		protected ExpandingEllipsizingTextView question;
		protected ExpandingEllipsizingTextView questionYesNo;
		protected EditText questionAnswerText;
		protected Button questionAnswerDateButton;
		protected Button questionAnswerLocationButton;
		protected DialogEditText answerCommentText;
		protected Button answerButton;
		protected ImageButton riskButton;  // only seen by onClickListener
		protected ImageButton cameraButton;
		protected View answerNoRow;
		protected View answerDateView;
		protected View answerTextView;
		protected View questionRow;
		protected View questionYesNoRow;
		protected View answerLocationRow;
	}

	/**
	 * Copies every keystroke of the comment field into the question at once, so the model is
	 * current without any explicit save of the field.
	 */
	private class CommentTextWatcher implements TextWatcher{
		private Question question;
		public CommentTextWatcher(Question question){
			this.question = question;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			question.setComment(s.toString());

			displayToolBar();
		}};


		/**
		 * Same as CommentTextWatcher, but writes the field into the question's answer.
		 */
		private class AnswerTextWatcher implements TextWatcher{
			private Question question; 

			public AnswerTextWatcher(Question question){
				this.question = question;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				question.setAnswer(s.toString());

				displayToolBar();
			}
		}
		/**
		 * Pairs a Question with the views of the row that shows it; stored as the tag of each
		 * interactive child view in that row.
		 */
		class TagHolder{
			protected Question question;
		protected ViewHolder viewHolder;
		}

		/**
		 * Recolours the risk button from the question's current risk, then closes the dialog.
		 */
		private class DialogOnClickListener implements View.OnClickListener{
			private RiskDialog dialog;
			private TagHolder tagHolder; 

			public DialogOnClickListener(RiskDialog dialog, TagHolder tagHolder){
				this.dialog = dialog;
				this.tagHolder = tagHolder;
			}

			@Override
			public void onClick(View v) {
				displayRiskButton(tagHolder.viewHolder.riskButton, tagHolder.question);
				displayToolBar();
				dialog.dismiss();
			}}

			/**
			 * Stores the chosen date as the question's answer and refreshes the given button with
			 * the answer text.
			 */
			private class OnDateAnswerSetListener implements DatePickerDialog.OnDateSetListener {
				private Button dateButton;
				private Question question;


				public OnDateAnswerSetListener(Question question, Button dateButton){
					this.question = question;	
					this.dateButton = dateButton;
				}
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The Calendar starts at the current time, and set(year, month, day) keeps
					// that time of day. monthOfYear is zero-based, as both DatePicker and Calendar
					// use it.
					Calendar c = Calendar.getInstance();
					c.set(year, monthOfYear, dayOfMonth);

					question.setAnswer(c.getTime());

					dateButton.setText(question.getAnswer());

				}
			}


			/**
			 * Removes the inspection through the DAO; the caller then leaves the screen.
			 */
			private void deleteThisInspection(){
				InspectionDao inspectionDao = new InspectionDao();
				inspectionDao.delete(context, mInspection);	
			}

			/**
			 * Recomputes progress and completion from the answers before writing, so the stored
			 * values match the questions at save time.
			 */
			private void saveInspection(){
				InspectionDao inspectionDao = new InspectionDao();

				mInspection.setProgress(mInspection.calculateProgress());
				mInspection.setCompletion(mInspection.calculateCompletionStatus());

				// The created time is reset to now on every save, not only the first one.
				mInspection.setCreatedOnToNow();

				// An id of -1 marks an inspection never stored, which is inserted; any other id
				// updates the existing row.
				if(mInspection.get_id() == -1){
					inspectionDao.create(context, mInspection);
				} else {
					inspectionDao.update(context, mInspection);
				}

				Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
			}


			/**
			 * Starts the outgoing queue service with a Messenger wrapping handler, so its replies
			 * are delivered to handleMessage on this activity's thread.
			 */
			private void startTheService(){
				Intent intent = new Intent(this, OutgoingQueueService.class);
				Messenger messenger = new Messenger(handler);
				intent.putExtra("MESSENGER", messenger);
				startService(intent);
			}

			/**
			 * Converts the pager position to a section index, so tab 0 checks the summary (-1).
			 * Complete gives teal, incomplete gives red.
			 */
			private int getColorState(int position){
				int colourInt;

				if(mInspection.isSectionComplete(position -1)){
					colourInt = COLOR_TEAL;
				} else {
					colourInt = Color.RED;
				}
				return colourInt;
			}
}
