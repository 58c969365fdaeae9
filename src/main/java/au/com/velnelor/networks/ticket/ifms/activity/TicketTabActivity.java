/*
 * Hosts two action-bar tabs, all tickets and nearby, over a ViewPager, plus an action-bar spinner
 * of workgroup and hold queue entries that chooses which tickets are fetched. onCreate builds the
 * pager and tabs, then initTicketActivity loads the workgroup and entry list from
 * IfmsWorkgroupAndHoldQueueCache when the IFMS session is valid; onCreateOptionsMenu later puts
 * that list in the spinner next to a refresh item. Spinner selections and refresh clicks reach the
 * ticket list fragment through fragmentCommunicator, which that fragment sets in onAttach, so it
 * must be attached before the menu is used. The activity also holds the ticket list and distance
 * flag that the list fragment writes for the nearby fragment, and offers logout and a prefilled
 * support email.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.FragmentCommunicator;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.security.QTracSession;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueCache;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueHelper;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

public class TicketTabActivity extends VelnelorSherlockFragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Tab labels; their order in tabs fixes the positions that onTabSelected tests, 0 for all
	 * tickets and 1 for nearby.
	 */
	private static String TAB_TICKETS = "All Tickets";
	private static String TAB_NEAR_BY = "Near By";

	TicketSectionsPagerAdapter mSectionAdapter;
	ViewPager mViewPager;
	ActionBar mActionBar;
	Menu mMenu;
	/**
	 * Set by the list fragment after its location pass; read together with distanceCalculated,
	 * which is false while a new fetch is in progress.
	 */
	private List<Ticket> mTicketList;
	/**
	 * Reset to false in initTicketActivity; when true, the error image, text and send button are
	 * shown on the first tab only.
	 */
	boolean isIFMSAccError = false;
	private boolean distanceCalculated = false;

	public List<Ticket> getTicketList() {
		return mTicketList;
	}

	public void setTicketList(List<Ticket> list) {
		this.mTicketList = list;
	}

	public void setDistanceCalculated(boolean isCalculated) {
		distanceCalculated = isCalculated;
	}

	public boolean isDistanceCalculated() {
		return distanceCalculated;
	}

	private String[] tabs = { TAB_TICKETS, TAB_NEAR_BY };
	public FragmentCommunicator fragmentCommunicator;
	public FragmentCommunicator nearByCommunicator;
	/**
	 * Stays null until initTicketActivity runs, and onResume treats null as a sign that
	 * initialisation still has to happen.
	 */
	private String mWorkGroup = null;
	private ArrayAdapter<String> mWorkgroupAndHoldqueueAdapterForTitleBar;
	/**
	 * Spinner entries; indexToHoldQueue treats position 0 as no hold queue and later positions as
	 * hold queue names.
	 */
	private List<String> mWorkGroupsAndHoldQueues = new ArrayList<String>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ifms_pager);
		setIfmsActivity();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mSectionAdapter = new TicketSectionsPagerAdapter(
				getSupportFragmentManager());
		EasyTracker.getInstance().activityStart(this); // Google Analytics.
		mViewPager.setAdapter(mSectionAdapter);

		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Keeps tab and page in step both ways: swipes select the tab here, and onTabSelected
		// moves the pager.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						mActionBar.setSelectedNavigationItem(position);
					}
				});

		for (int i = 0; i < tabs.length; i++) {
			mActionBar.addTab(mActionBar.newTab().setText(tabs[i])
					.setTabListener(this));
		}

		// Without a valid session the spinner data is not loaded here; onResume retries later.
		if (QTracSession.isIfmsSessionValid(TicketTabActivity.this)) {
			initTicketActivity();
		}
	}

	private void initTicketActivity() {
		isIFMSAccError = false; // reset the error flag
		setIfmsActivity();

		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mWorkGroup = IfmsWorkgroupAndHoldQueueCache
				.getWorkgroup(TicketTabActivity.this);
		mWorkGroupsAndHoldQueues = IfmsWorkgroupAndHoldQueueCache
				.getWorkgroupAndHoldqueues(TicketTabActivity.this);

		// Work on the spinner list to be displayed in the action bar.
		mWorkgroupAndHoldqueueAdapterForTitleBar = new ArrayAdapter<String>(
				TicketTabActivity.this.getBaseContext(),
				com.actionbarsherlock.R.layout.sherlock_spinner_item,
				mWorkGroupsAndHoldQueues);
		mWorkgroupAndHoldqueueAdapterForTitleBar
				.setDropDownViewResource(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);
		// If there is something to display in the adapter, notify data set
		// changed
		if (mWorkGroupsAndHoldQueues.size() > 0) {
			if (QTracSession.isIfmsSessionValid(TicketTabActivity.this)) {
				mWorkgroupAndHoldqueueAdapterForTitleBar.setNotifyOnChange(true);
			}
		} else { // Back to main to get workgroups
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes this activity; Main is then started with CLEAR_TOP, which closes any
		// activities above an existing Main in the task.
		super.onBackPressed();
		startActivity(new Intent(this, Main.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Covers starting without a session: once the session becomes valid, the next resume loads
		// the entry list.
		if (mWorkGroup == null) {
			if (QTracSession.isIfmsSessionValid(this)) {
				initTicketActivity();
			}
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction frag) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction frag) {
		this.mViewPager.setCurrentItem(tab.getPosition());
		// Hidden by default; only the first tab with the error flag set shows the error controls.
		int visibilty = View.INVISIBLE;

		if (tab.getPosition() == 0) {
			if (isIFMSAccError) {
				visibilty = View.VISIBLE;
			}
		} else if (tab.getPosition() == 1) {
			if (isIFMSAccError) {
				visibilty = View.INVISIBLE;
			}
		}

		ImageView img = (ImageView) findViewById(R.id.errorImage);
		img.setVisibility(visibilty);
		TextView errorView = (TextView) findViewById(R.id.error);
		errorView.setVisibility(visibilty);
		Button errorButton = (Button) findViewById(R.id.sendErrorButton);
		errorButton.setVisibility(visibilty);

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction frag) {

	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			return true;

		case R.id.mnu_logout:
			// The token is invalidated before Main starts, and NEW_TASK with CLEAR_TASK replaces
			// the whole task so back cannot return here.
			IfmsAuthenticationToken.invalidateToken(this.getBaseContext());
			Intent myIntent = new Intent(this.getBaseContext(), Main.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this); // Google Analytics.
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		mMenu = menu;

		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.ticket_options, menu);

		// A new spinner is made for each menu inflation and shares the adapter built in
		// initTicketActivity.
		Spinner spin = new Spinner(mActionBar.getThemedContext());
		spin.setAdapter(mWorkgroupAndHoldqueueAdapterForTitleBar);
		com.actionbarsherlock.view.MenuItem wgMenuItem = menu.add(1, 1, 1,
				"workGroup");
		wgMenuItem.setActionView(spin);
		wgMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				String holdqueue = TicketTabActivity.this
						.indexToHoldQueue(position);
				// Set selected wg/hq to be default in app cache
				IfmsWorkgroupAndHoldQueueCache.saveCurrentWorkgroupOrHoldqueue(
						TicketTabActivity.this.getBaseContext(),
						TicketTabActivity.this.mWorkGroupsAndHoldQueues.get(position));
				TicketTabActivity.this.fragmentCommunicator
						.passDataToFragment(TicketTabActivity.this.mWorkGroup,
								holdqueue);
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		// Restores the last saved entry; one that is not found (index -1) falls back to position
		// 0.
		String lastWgOrHq = IfmsWorkgroupAndHoldQueueCache
				.getCurrentWorkgroupOrHoldqueue(this.getBaseContext());
		int index = IfmsWorkgroupAndHoldQueueHelper.getIndexOfStringInList(
				IfmsWorkgroupAndHoldQueueCache
						.getWorkgroupAndHoldqueues(this.getBaseContext()),
				lastWgOrHq);

		if (index < 0) {
			index = 0;
		}
		// The spinner reports its selection through onItemSelected above, which is what starts a
		// ticket fetch.
		spin.setSelection(index);

		// Refresh workgroup/holdqueue button
		com.actionbarsherlock.view.MenuItem refreshButton = menu.add(1, 2, 2,
				"Refresh");
		refreshButton.setIcon(R.drawable.ic_menu_refresh);
		refreshButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		refreshButton.setOnMenuItemClickListener(onRefreshMenuItemClickListener);

		return true;
	}

	private MenuItem.OnMenuItemClickListener onRefreshMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		// force non-cached workgroup/holdqueue on refresh button clicked.
		// use the last selected work group/ hold queue in spinner
		@Override
		public boolean onMenuItemClick(
				com.actionbarsherlock.view.MenuItem item) {
			// Reads the saved entry rather than the spinner, so refresh repeats the last
			// selection; passing false asks for an uncached fetch.
			String lastWgOrHq = IfmsWorkgroupAndHoldQueueCache
					.getCurrentWorkgroupOrHoldqueue(TicketTabActivity.this
							.getBaseContext());
			int index = IfmsWorkgroupAndHoldQueueHelper
					.getIndexOfStringInList(
							IfmsWorkgroupAndHoldQueueCache
									.getWorkgroupAndHoldqueues(TicketTabActivity.this
											.getBaseContext()), lastWgOrHq);
			String holdQueue = indexToHoldQueue(index);
			fragmentCommunicator.passDataToFragment(mWorkGroup, holdQueue,
					false);
			return true;
		}

	};

	private String indexToHoldQueue(int itemPosition) {
		// Positions 0 and below, including -1 from a failed lookup, mean no hold queue.
		if (itemPosition <= 0) {
			return "";
		} else {
			return mWorkGroupsAndHoldQueues.get(itemPosition);
		}
	}

	public void onSendErrorClick(View v) {
		// Opens an email chooser with recipients, subject and body prefilled, asking for the IFMS
		// user name to be converted to an employee id.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(
				Intent.EXTRA_EMAIL,
				new String[] { "support@helpdesk.example",
						"admin@helpdesk.example" });

		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Pre 2009 IFMS user needs converting");
		emailIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"Hi, \nMy IFMS user name needs to be converted to an employee id. \n\n");
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
}
