/*
 * Hosts three pages, Forms, Saved and Sent, in a ViewPager with matching action-bar tabs and keeps
 * both in step: a swipe selects the tab and a tab selection moves the pager. Each page fragment
 * registers itself in one of the public communicator fields, as TemplatesActivity does in
 * onAttach. The Refresh menu item calls refreshData on the communicator for the current page, and
 * the download button always goes to the forms page. Analytics tracking starts in onCreate and
 * stops in onStop, and the home button acts as back.
 */
package au.com.velnelor.networks.whs.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.WHSFragmentCommunicator;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class WHSTabActivity extends VelnelorSherlockFragmentActivity implements ActionBar.TabListener {

	ActionBar mActionBar;
	WHSSectionsPagerAdapter mSectionAdapter;
	ViewPager mViewPager;
	private static final String TAB_FORMS = "Forms";
	private static final String TAB_SAVED = "Saved";
	private static final String TAB_SENT = "Sent";
	/**
	 * Tab index and pager position are used interchangeably, so this order must match the page
	 * order of WHSSectionsPagerAdapter.
	 */
	private String[] tabs = { TAB_FORMS, TAB_SAVED, TAB_SENT };
	/**
	 * Each field stays null until its fragment assigns itself on attach.
	 */
	public WHSFragmentCommunicator formsCommunicator;
	public WHSFragmentCommunicator savedCommunicator;
	public WHSFragmentCommunicator sentCommunicator;
	Menu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.whs_pager);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mSectionAdapter = new WHSSectionsPagerAdapter(getSupportFragmentManager());
		EasyTracker.getInstance().activityStart(this);
		mViewPager.setAdapter(mSectionAdapter);
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Pairs with onTabSelected below: this moves the tab when the page changes, and that moves
		// the page when a tab is chosen.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between pages, select the
				// corresponding tab.
				mActionBar.setSelectedNavigationItem(position);
			}
		});

		for (int i = 0; i < tabs.length; i++) {
			mActionBar.addTab(mActionBar.newTab().setText(tabs[i]).setTabListener(this));
		}
		initWHSActivity();
	}

	private void initWHSActivity() {

		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
	};

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean status;
		switch (item.getItemId()) {
		// Treats the action-bar home button as the back button.
		case android.R.id.home:
			WHSTabActivity.this.onBackPressed();
			status = true;
			break;

		default:
			status = super.onOptionsItemSelected(item);
			break;
		}

		return status;
	}

	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	// Refresh menu item

	private MenuItem.OnMenuItemClickListener onRefreshMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Page 0 is Forms, 1 Saved and 2 Sent; any other position falls back to the forms
			// fragment.
			switch (mViewPager.getCurrentItem()) {
			case 0:
				formsCommunicator.refreshData();
				break;
			case 1:
				savedCommunicator.refreshData();
				break;
			case 2:
				sentCommunicator.refreshData();
				break;
			default:
				formsCommunicator.refreshData();
				break;

			}
			return true;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;

		MenuItem menuItem;

		// Group 1, item id 1, order 1; the click is handled by the listener set below, not by
		// onOptionsItemSelected.
		menuItem = menu.add(1, 1, 1, "Refresh");
		menuItem.setIcon(R.drawable.ic_menu_refresh);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menuItem.setOnMenuItemClickListener(onRefreshMenuItemClickListener);

		return true;
	}

	/**
	 * Always refreshes the forms fragment, whichever page is showing.
	 */
	public void onDownloadButtonClick(View v) {
		formsCommunicator.refreshData();
	}

}
