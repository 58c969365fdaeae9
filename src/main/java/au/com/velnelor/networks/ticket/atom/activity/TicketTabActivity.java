/*
 * Hosts the ticket screens as two swipeable pages in a ViewPager, kept in step with action-bar
 * tabs in both directions. It also holds state shared between its pages. The list page registers
 * itself as fragmentCommunicator, stores the loaded tickets through setTicketList, marks when
 * distances are done, and then calls nearByCommunicator. The Refresh item forwards to
 * fragmentCommunicator. Up acts as Back, and logout invalidates the token and restarts at Main.
 * Analytics tracking starts in onCreate and stops in onStop.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.FragmentCommunicator;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class TicketTabActivity extends VelnelorSherlockFragmentActivity implements ActionBar.TabListener {

    /**
     * Tab titles, added in array order. A tab's position is used directly as the pager index, so
     * this order must match the pager's pages.
     */
    private static String TAB_TICKETS = "All Tickets";
    private static String TAB_NEAR_BY = "Near By";

    ActionBar mActionBar;
    ViewPager mViewPager;
    ATOMTicketSectionsPagerAdapter mSectionAdapter;
    
    /**
     * Set by the list page after distances have been written onto the shared tickets.
     */
    private boolean mIsDistanceCalculated = false;
    
    /**
     * Holds the list page's own ticket list reference. Later changes that page makes to those
     * Ticket objects, such as coordinates and distance text, are therefore visible here.
     */
    private List<Ticket> mTicketList;    

    /**
     * Set when the list page attaches. Refresh calls it without a null check, so that page must be
     * attached before Refresh is tapped.
     */
    public FragmentCommunicator fragmentCommunicator;
    Menu mMenu;
    /**
     * The list page calls this after each successful load, so it must be set by then.
     */
    public FragmentCommunicator nearByCommunicator;
    
    public List<Ticket> getTicketList() {
        return mTicketList;
    }
    
    public void setTicketList(List<Ticket> list) {
        mTicketList = list;
    }
    
    public void setDistanceCalculated(boolean isCalculated){
        mIsDistanceCalculated = isCalculated;
    }
    
    public boolean isDistanceCalculated(){
        return mIsDistanceCalculated;
    }

    private String[] tabs = new String[] {
        TAB_TICKETS,
        TAB_NEAR_BY
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.atom_pager);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mSectionAdapter = new ATOMTicketSectionsPagerAdapter(getSupportFragmentManager());

        // Set up for Google Analytics tracking
        EasyTracker.getInstance().activityStart(this);

        // View pager setup
        mViewPager.setAdapter(mSectionAdapter);
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Notify action bar if underlying pager swipes
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                mActionBar.setSelectedNavigationItem(position);
            }
        });

        // Add tabs
        for (int i = 0; i < tabs.length; i++) {
            // Each tab uses this activity as its listener, so onTabSelected receives the tab's
            // index.
            mActionBar.addTab(mActionBar.newTab().setText(tabs[i]).setTabListener(this));
        }

        initATOMTicketActivity();
    }

    private void initATOMTicketActivity() {
        setAtomActivity();
        mActionBar.setHomeButtonEnabled(true);

        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction frag) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction frag) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction frag) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves like the Back button.
                onBackPressed();
                break;
            case R.id.mnu_logout:
                AtomAuthenticationToken.invalidateToken(getBaseContext());
                Intent myIntent = new Intent(getBaseContext(), Main.class);
                // These flags clear the current task, so Back after logout cannot return to the
                // ticket screens.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
                finish();
                break;
            default:
                // Items not handled here fall through to the superclass.
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    private MenuItem.OnMenuItemClickListener onRefreshMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            fragmentCommunicator.passDataToFragment("refresh");
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mMenu = menu;

        getSupportMenuInflater().inflate(R.menu.ticket_options, menu);

        // Added in code after the XML menu is inflated. Its clicks go to
        // onRefreshMenuItemClickListener, which returns true, so onOptionsItemSelected never sees
        // them.
        MenuItem refreshButton = menu.add(1, 1, 1, "Refresh");
        refreshButton.setIcon(R.drawable.ic_menu_refresh);
        refreshButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        refreshButton.setOnMenuItemClickListener(onRefreshMenuItemClickListener);

        return true;
    }

}
