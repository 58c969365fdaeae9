/*
 * Shows one ticket as two swipeable pages, Details and Schematics, each tied to an action-bar tab.
 * A ViewPager fed by AtomSectionsPagerAdapter and the tab bar keep each other in step. A swipe
 * selects the matching tab, and choosing a tab moves the pager and shows or hides the five ticket
 * action buttons. Those buttons and the overflow entries do no work of their own; each sends a
 * command word through fragmentCommunicator. The ticket id comes from the launching intent's
 * "ticketId" extra.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.FragmentCommunicator;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;
import au.com.velnelor.networks.security.AtomAuthenticationToken;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class AtomTabActivity extends VelnelorSherlockFragmentActivity implements ActionBar.TabListener  {
	
	/**
	 * The tab labels also act as keys: onTabSelected compares the selected tab's text with
	 * TAB_Details to decide which menu items to show.
	 */
	private static String TAB_Details = "Details";
	private static String TAB_Schematics = "Schematics";
	ViewPager mViewPager;
	ActionBar mActionBar;
	/**
	 * Kept from onCreateOptionsMenu so onTabSelected can reach items 1 to 5; it stays null until
	 * the menu has been built.
	 */
	Menu mMenu;
	AtomSectionsPagerAdapter mSectionAdapter;
	private String mTicketNumber;
	private String mOrderNumber;
	/**
	 * The order here sets the tab positions, which onTabSelected passes straight to the pager:
	 * index 0 is Details and index 1 is Schematics.
	 */
	private String[] tabs = {TAB_Details,TAB_Schematics};
	/**
	 * Receives every command string sent from the menu. It is public and not assigned in this
	 * class, so it must be set before any menu action runs; otherwise those calls throw
	 * NullPointerException.
	 */
	public FragmentCommunicator fragmentCommunicator;
	/**
	 * @return ticket number of current ATOM ticket being viewed in this activity
	 *  
	 */
	public String getTicketNumber() {
		return mTicketNumber;
	}
    

	/**
	 * Sets the ticket number of the ATOM ticket being viewed in this activity
	 * @param ticketNum
	 */
	public void setTicketNumber(String ticketNum) {
		mTicketNumber = ticketNum;
	}

	/**
	 * @return order number of current ATOM ticket being viewed in this activity
	 *  
	 */
	public String getOrderNumber() {
		return mOrderNumber;
	}
    

	/**
	 * Sets the order number of the ATOM ticket being viewed in this activity
	 * @param orderNumber
	 */
	public void setOrderNumber(String orderNumber) {
		mOrderNumber = orderNumber;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atom_pager);
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mSectionAdapter = new AtomSectionsPagerAdapter(getSupportFragmentManager());
		// Paired with activityStop in onStop, so analytics tracking covers the screen from
		// creation to stop.
		EasyTracker.getInstance().activityStart(this);
		mViewPager.setAdapter(mSectionAdapter);
		
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// The swipe side of the two-way link: the new page position becomes the selected tab
		// position, so swiping to page 1 highlights the Schematics tab.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
           @Override
           public void onPageSelected(int position)
           {
              mActionBar.setSelectedNavigationItem(position);               
           }
        });
		
		// Adding Tabs
        for (String tabname : tabs) 
        {
        	// Each tab reports to this activity as its TabListener, so tab taps arrive in
        	// onTabSelected.
        	mActionBar.addTab(mActionBar.newTab().setText(tabname).setTabListener(this));
        }
        
        // Runs after the tabs are added, because it configures the same action bar that holds
        // them.
        initATOMActivity();
	}
	
	/**
	 * Any common initialisations performed in this method.
	 */
	private void initATOMActivity()
	{
		this.setAtomActivity();
		this.mActionBar.setHomeButtonEnabled(true);
	    this.mActionBar.setDisplayHomeAsUpEnabled(true);
	    
	    // Precondition: the intent must carry an extras bundle with "ticketId". If there are no
	    // extras, getExtras() returns null and this line throws.
	    this.setTicketNumber(getIntent().getExtras().getString("ticketId"));
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction frag) {}        

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction frag) {

        // The tab side of the link: the tab position is used directly as the page position.
        mViewPager.setCurrentItem(tab.getPosition());
        // A tab can be selected before the menu exists; in that case the visibility update is
        // skipped.
        if (mMenu != null) { 
            // Ids 1 to 5 are the items added by hand in onCreateOptionsMenu, not resource ids.
            MenuItem mapBtn = mMenu.findItem(1);
            MenuItem noteBtn = mMenu.findItem(2);
            MenuItem redispatchBtn = mMenu.findItem(3);
            MenuItem reVisitBtn = mMenu.findItem(4);
            MenuItem signoffBtn = mMenu.findItem(5);
            // Example: selecting "Schematics" fails this test, so all five buttons are hidden;
            // choosing "Details" again shows them.
            if (TAB_Details.equals(tab.getText()) ) { 
                mapBtn.setVisible(true);
                noteBtn.setVisible(true);
                redispatchBtn.setVisible(true);
                reVisitBtn.setVisible(true);
                signoffBtn.setVisible(true);
            } else { 
                mapBtn.setVisible(false);
                noteBtn.setVisible(false);
                redispatchBtn.setVisible(false);
                reVisitBtn.setVisible(false);
                signoffBtn.setVisible(false);
            }
        }
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction frag) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the item as handled; only ids not listed here fall through to the superclass.
		boolean returnVal = true;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			// Home/up behaves the same as the back key.
			onBackPressed();
			break;
			
		 // Refresh and Email come from the inflated menu resource and, like the other actions, are
		 // forwarded as command strings to the fragment side.
		 case R.id.mnu_refresh:
	            fragmentCommunicator.passDataToFragment("Refresh");
	            break;
		 case R.id.mnu_logout:
	        	 //log out
		              
					AtomAuthenticationToken.invalidateToken(this.getBaseContext());
		              
		              // The token is invalidated first. Main is then started with flags that clear
		              // the existing task, and finish removes this screen, so back cannot return
		              // to the ticket.
		              Intent myIntent = new Intent(this.getBaseContext(),Main.class);
		      		  myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		      		  startActivity(myIntent);
		      		  finish();
		      		  
		      		  break;
		              
		 case R.id.mnu_email:
	            	
	            	fragmentCommunicator.passDataToFragment("Email");
	            	break;
		 // Ids 6 and 7 are the plain overflow items added without listeners, so their clicks
		 // arrive here instead.
		 case 6:
			fragmentCommunicator.passDataToFragment("Problem");
			break;
		 case 7:
			fragmentCommunicator.passDataToFragment("Demarc");
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}

		return returnVal;
	}
	@Override
    public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);	
	}
	
	/**
	 * Takes a View so it can act as a click handler. It opens the system chooser with an email
	 * already filled in to report that this ticket would not load, and puts mTicketNumber in the
	 * body.
	 */
	public void onSendErrorClick(View v)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The rfc822 type steers the chooser toward email apps.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"helpdesk@mail.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "The qTrac ATOM ticket read problem");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi, \nHere's an ATOM ticket that won't load in qTrac. \n\n" + mTicketNumber);

		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Stored first so that onTabSelected can toggle the items added below.
	    this.mMenu = menu;

		getSupportMenuInflater().inflate(R.menu.atom_ticket_view_options, menu);
		
		// Items get fixed ids 1 to 5 with matching order values, and onTabSelected looks them up
		// by these ids. Each has its own click listener; because the listener returns true, it
		// consumes the click and onOptionsItemSelected never sees it.
		MenuItem item1 = menu.add(Menu.NONE, 1, 1, "A");
        item1.setIcon(R.drawable.icn_map_pin);
        item1.setShowAsAction(
                  MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item1.setOnMenuItemClickListener(onMapMenuItemClickListener);
 
            MenuItem item2 = menu.add(Menu.NONE, 2, 2, "Note");
            item2.setIcon(R.drawable.ic_action_chat);
            item2.setShowAsAction(
                  MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item2.setOnMenuItemClickListener(onCommentMenuItemClickListener);
 
            MenuItem item3 = menu.add(Menu.NONE, 3, 3, "ReDispatch");
            item3.setIcon(R.drawable.ic_action_out);
            item3.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item3.setOnMenuItemClickListener(onReDispatchMenuItemClickListener);

            MenuItem item4 = menu.add(Menu.NONE, 4, 4, "ReVisit");
            item4.setIcon(R.drawable.ic_action_in);
            item4.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item4.setOnMenuItemClickListener(onReVisitMenuItemClickListener);

            MenuItem item5 = menu.add(Menu.NONE, 5, 5, "Signoff");
            item5.setIcon(R.drawable.ic_action_signoff);
            item5.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item5.setOnMenuItemClickListener(onSignoffMenuItemClickListener);

            // These have no listener, so their clicks go to onOptionsItemSelected under ids 6 and
            // 7.
            menu.add(Menu.NONE, 6, 6, "Problem");
            menu.add(Menu.NONE, 7, 7, "Demarc");
		
		return true;
	}
	
	/**
	 * Each of the five listeners sends one fixed command word. For example, the item labelled "A"
	 * sends "Map", and the "Note" item sends "Comment".
	 */
	private MenuItem.OnMenuItemClickListener onMapMenuItemClickListener
    = new MenuItem.OnMenuItemClickListener() {
                 @Override
                 public boolean onMenuItemClick(MenuItem item) {
                	 fragmentCommunicator.passDataToFragment("Map");
                       return true;
                 }
    };
    
    private MenuItem.OnMenuItemClickListener onCommentMenuItemClickListener
    = new MenuItem.OnMenuItemClickListener() {
                 @Override
                 public boolean onMenuItemClick(MenuItem item) {
                	 fragmentCommunicator.passDataToFragment("Comment");
                       return true;
                 }
    };
    
    private MenuItem.OnMenuItemClickListener onReDispatchMenuItemClickListener
    = new MenuItem.OnMenuItemClickListener() {
                 @Override
                 public boolean onMenuItemClick(MenuItem item) {
                	 fragmentCommunicator.passDataToFragment("ReDispatch");
                       return true;
                 }
    };
    private MenuItem.OnMenuItemClickListener onReVisitMenuItemClickListener
    = new MenuItem.OnMenuItemClickListener() {
                 @Override
                 public boolean onMenuItemClick(MenuItem item) {
                	 fragmentCommunicator.passDataToFragment("ReVisit");
                       return true;
                 }
    };
    private MenuItem.OnMenuItemClickListener onSignoffMenuItemClickListener
    = new MenuItem.OnMenuItemClickListener() {
                 @Override
                 public boolean onMenuItemClick(MenuItem item) {
                	 fragmentCommunicator.passDataToFragment("Signoff");
                       return true;
                 }
    };
}
