/*
 * Shows one PR, fetched from the service as JSON, as a sectioned list with action-bar items that
 * open the comment, accept, dispatch and restore screens or a site map. onCreate reads the launch
 * extras and starts AsyncGetPr with caching allowed. The task's background step leaves the JSON in
 * the outer field mPrJson, then onPostExecute on the UI thread calls displayPr, which parses it
 * into mPr, or shows the error views. mPr stays null until a load succeeds, so every menu listener
 * checks it before acting. onPrepareOptionsMenu rebuilds the menu from mCanAccept and mPhase each
 * time the menu is prepared.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.ExAdapter2;
import au.com.velnelor.networks.qtrac.helpers.ExAdapter3;
import au.com.velnelor.networks.qtrac.helpers.MultiHeaderListAdapter;
import au.com.velnelor.networks.qtrac.helpers.NameValueTriple;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.helpers.SiteModel;
import au.com.velnelor.networks.qtrac.ses.CurrentMap;
import au.com.velnelor.networks.qtrac.util.GeneralCache;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.ifms.model.PR;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class displays a PR identified by a pr number.
 */
public class PrActivity extends VelnelorSherlockActivity {

	static Context mContext;
	private String mPrJson;
	private String mPrNumber;

	/**
	 * These values are the order argument of menu.add, so they set the left-to-right position of
	 * the custom action items. Every custom item has id 0, so those items are told apart only by
	 * the listener attached to each one, never by onOptionsItemSelected.
	 */
	private static final int COMMENT_MENU_BUTTON = 1;
	private static final int SITE_MENU_BUTTON = 0;
	private static final int RESTORE_MENU_BUTTON = 2;
	private static final int DISPATCH_MENU_BUTTON = 3;
	private static final int ACCEPT_MENU_BUTTON = 4;
	private static final int REFRESH_MENU_BUTTON = 5;
	
	private PR mPr;
	/**
	 * Phase from the launch extras; it is appended to the top section title and decides which
	 * action items onPrepareOptionsMenu builds.
	 */
	private String mPhase = "";
	
	private ListView list;
	private MultiHeaderListAdapter mAdapter;
	
	/**
	 * From the launch extras. When true, the menu offers only Site and Accept, whatever the phase.
	 */
	private boolean mCanAccept = false;
	private String mNote = "";
	
	/**
	 * Passed to AsyncGetPr: the first load may use a cached copy, while the refresh item always
	 * goes to the service.
	 */
	private static final boolean USE_CACHE = true;
	private static final boolean DONT_USE_CACHE = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIfmsActivity();
		setContentView(R.layout.ifms_pr_details);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
    	EasyTracker.getInstance().activityStart(this);
		mContext = getApplicationContext();

		// The launching intent supplies ticketId, phase, canAccept and note; note is never
		// displayed here and is only forwarded to the screens opened from the menu.
		Bundle b = getIntent().getExtras();
		mPrNumber = b.getString("ticketId");
		mPhase = b.getString("phase");
		mCanAccept = b.getBoolean("canAccept");
		mNote = b.getString("note");
		
		list = (ListView)findViewById(R.id.list);
		// Sections are added in displayPr, and the adapter is attached to the list only after a
		// load succeeds, so the list stays empty on error.
		mAdapter = new MultiHeaderListAdapter(this, R.layout.ses_site_details_header);
		
		// Call Async task to get pr info
		GeneralCache.saveIfmsPR(this, mPrNumber);
		// Runs the fetch off the UI thread; the result comes back through onPostExecute.
		new AsyncGetPr(mPrNumber, USE_CACHE).execute();
	}

	/**
	 * Builds five sections in a fixed order: PR info, Affected Services, Header, Children,
	 * History. The first four use two-column rows, while History uses NameValueTriple rows and its
	 * own item layout.
	 */
	private void displayPr(String jsonStrIfmsTicket) {
		List<BasicNameValuePair> sectionTop = new ArrayList<BasicNameValuePair>();
		List<BasicNameValuePair> sectionAffected = new ArrayList<BasicNameValuePair>();
		List<BasicNameValuePair> sectionChildren = new ArrayList<BasicNameValuePair>();
		List<BasicNameValuePair> sectionDetails = new ArrayList<BasicNameValuePair>();
		List<NameValueTriple> sectionHistory = new ArrayList<NameValueTriple>();
		
		// parse the json pr
		mPr = new PR();
		// Receives the JSON text together with the five empty section lists that the adapters
		// below display.
		mPr.parse(jsonStrIfmsTicket, sectionTop, sectionAffected, sectionDetails, sectionChildren, sectionHistory);
		// canAccept and phase come from the launch extras, not from the JSON, and are copied onto
		// the model here.
		mPr.setCanAccept(mCanAccept);
		mPr.setPhase(mPhase);
		
		// These rows are appended after whatever parse put in the top list, so they appear at the
		// end of the first section.
		sectionTop.add(new BasicNameValuePair("Phase", mPhase));
		sectionTop.add(new BasicNameValuePair("Can Accept", (mCanAccept ? "Yes" : "No")));

		// add the site code
		if (mPr.isSiteCode())
			sectionTop.add(new BasicNameValuePair("Site Code", mPr.getSiteCode()));
		
		// PR info
        ExAdapter2 exTop = new ExAdapter2(this, R.layout.ticket_details_table, sectionTop);
        // Section title is the PR id plus the phase when one is set, e.g. id "X1" with phase "OPN"
        // gives "X1 - OPN", and an empty phase gives just "X1".
        String topSectionTitle = mPr.getPr();
        if (!mPhase.isEmpty())
        	topSectionTitle += " - " + mPhase;
        mAdapter.addSection(topSectionTitle, exTop);
        
        // Affected services
        ExAdapter2 exAffected = new ExAdapter2(this, R.layout.ticket_details_table, sectionAffected);
        mAdapter.addSection("Affected Services", exAffected);
        
        // header info
        ExAdapter2 exDetails = new ExAdapter2(this, R.layout.ticket_details_table, sectionDetails);
        mAdapter.addSection("Header", exDetails);
        
        // Children
        ExAdapter2 exChildren = new ExAdapter2(this, R.layout.ticket_details_table, sectionChildren);
        mAdapter.addSection("Children", exChildren);
        
        // history
        ExAdapter3 exHistory = new ExAdapter3(this, R.layout.ifms_history_details_item, sectionHistory);
        mAdapter.addSection("History", exHistory);
        
        list.setAdapter(mAdapter);
	}

	private void onGetPrOk(String prJson) {
		displayPr(prJson);
	}

	/**
	 * Reveals the error image and text. When no network is available the message ignores the error
	 * text; otherwise the error is appended, and a failure other than ServiceException leaves it
	 * empty, so the text ends after the colon.
	 */
	private void onGetPrError(String error) {
		findViewById(R.id.errorImage).setVisibility(View.VISIBLE);
		TextView errorView = (TextView)findViewById(R.id.error);
		errorView.setVisibility(View.VISIBLE);
		if(!ServiceAdapter.isNetworkAvailable(getApplicationContext()))
			errorView.setText("It looks like you have no internet connection");
		else
			errorView.setText("There's been an error: "+error);
	}
	
    /**
     * Callback for button to send pr number to support via email
     *
     * @param v
     */
    public void onSendErrorClick(View v)
    {
        // Puts the PR number in the body so support can identify which PR failed; the
        // message/rfc822 type points the chooser at email apps.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{"support@tickets.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                "The qTrac IFMS PR read problem");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "Hi, \n" +
                        "Here's an IFMS PR that won't load in qTrac. \n\n" +
                        mPrNumber);
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handles the home item and the items inflated from ticket_view_options; the custom items
    	// added in the menu methods are handled by their own click listeners.
    	switch (item.getItemId()) {
    		// Respond to the action bar's Up/Home button
	    	case android.R.id.home:
            	onBackPressed();
            	break;
	    	case R.id.mnu_refresh:
	    		// Re-fetches without the cache, so the service result replaces any stored copy in
	    		// the display.
	    		new AsyncGetPr(mPrNumber, DONT_USE_CACHE).execute();
	    		break;
	        case R.id.mnu_logout:
	        	// Logout drops the IFMS token, then starts Main in a cleared task so no ticket
	        	// screen remains on the back stack, and finishes this one.
	        	IfmsAuthenticationToken.invalidateToken(this.getBaseContext());
	            Intent myIntent = new Intent(this.getBaseContext(), Main.class);
	            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            startActivity(myIntent);
	            finish();
	            break;
	        case R.id.mnu_email:
	        	// mPr is null until a load succeeds, so email does nothing before then.
	        	if (mPr != null)
	        		sendAsEmail(mPr);
	        	break;
	        default:
				return super.onOptionsItemSelected(item);
    	}
    	return true;
    }

	/**
	 * Sets no recipient, so the user chooses one; the subject carries the PR number and the body
	 * is the PR's toString text.
	 */
	private void sendAsEmail(PR pr) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("message/rfc822");
	    String s = "qTrac IFMS PR " + mPrNumber;
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "" + s);
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" + pr.toString());
	    startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the five action items with Accept hidden, then the XML options.
        // onPrepareOptionsMenu clears and rebuilds this menu, so the items shown are decided
        // there.
        MenuItem item;
        
	   	item = menu.add(0, 0, SITE_MENU_BUTTON, "Site");
        item.setIcon(R.drawable.ic_menu_goto);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setOnMenuItemClickListener(onSiteMenuItemClickListener);
        
	   	item = menu.add(0, 0, COMMENT_MENU_BUTTON, "Comment");
        item.setIcon(R.drawable.ic_action_chat);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setOnMenuItemClickListener(onCommentMenuItemClickListener);
        
	   	item = menu.add(0, 0, RESTORE_MENU_BUTTON, "Restore");
        item.setIcon(R.drawable.ic_action_accept);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setOnMenuItemClickListener(onRestoreMenuItemClickListener);
        
	   	item = menu.add(0, 0, DISPATCH_MENU_BUTTON, "Dispatch");
        item.setIcon(R.drawable.ic_action_upload);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setOnMenuItemClickListener(onDispatchMenuItemClickListener);
        
	   	item = menu.add(0, 0, ACCEPT_MENU_BUTTON, "Accept");
        item.setIcon(R.drawable.ic_action_download);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setOnMenuItemClickListener(onAcceptMenuItemClickListener);
        item.setVisible(false);
        
        getSupportMenuInflater().inflate(R.menu.ticket_view_options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// the visibility of the menu items depends on whether the pr can be accepted and on its phase
    	MenuItem item;
    	
    	// clear also removes the inflated XML items, which is why the inflate at the end of this
    	// method is repeated.
    	menu.clear();
    	// Cases: canAccept true gives Site and Accept; otherwise, when PR.isPhaseOPN(mPhase) is
    	// true, Site, Comment, Restore and Dispatch; otherwise Site, Comment and Dispatch. Restore
    	// is therefore offered only for that phase.
    	if (mCanAccept) {
            item = menu.add(0, 0, SITE_MENU_BUTTON, "Site");
            item.setIcon(R.drawable.ic_menu_goto);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item.setOnMenuItemClickListener(onSiteMenuItemClickListener);
    		
            item = menu.add(0, 0, ACCEPT_MENU_BUTTON, "Accept");
            item.setIcon(R.drawable.ic_action_in);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item.setOnMenuItemClickListener(onAcceptMenuItemClickListener);
    	}
    	else {
    		if (PR.isPhaseOPN(mPhase)) {
	            item = menu.add(0, 0, SITE_MENU_BUTTON, "Site");
	            item.setIcon(R.drawable.ic_menu_goto);
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	            item.setOnMenuItemClickListener(onSiteMenuItemClickListener);
	    		
				item = menu.add(0, 0, COMMENT_MENU_BUTTON, "Comment");
	            item.setIcon(R.drawable.ic_action_chat);
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	            item.setOnMenuItemClickListener(onCommentMenuItemClickListener);
	    		
	            item = menu.add(0, 0, RESTORE_MENU_BUTTON, "Restore");
	            item.setIcon(R.drawable.ic_action_signoff);
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	            item.setOnMenuItemClickListener(onRestoreMenuItemClickListener);
	            
		        item = menu.add(0, 0, DISPATCH_MENU_BUTTON, "Dispatch");
		        item.setIcon(R.drawable.ic_action_out);
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		        item.setOnMenuItemClickListener(onDispatchMenuItemClickListener);
	    	}
	    	else {
	            item = menu.add(0, 0, SITE_MENU_BUTTON, "Site");
	            item.setIcon(R.drawable.ic_menu_goto);
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	            item.setOnMenuItemClickListener(onSiteMenuItemClickListener);
	    		
				item = menu.add(0, 0, COMMENT_MENU_BUTTON, "Comment");
	            item.setIcon(R.drawable.ic_action_chat);
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	            item.setOnMenuItemClickListener(onCommentMenuItemClickListener);
		    		
		        item = menu.add(0, 0, DISPATCH_MENU_BUTTON, "Dispatch");
		        item.setIcon(R.drawable.ic_action_out);
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		        item.setOnMenuItemClickListener(onDispatchMenuItemClickListener);
	    	}
    	}
    	
        getSupportMenuInflater().inflate(R.menu.ticket_view_options, menu);
        return true;
    }

    private MenuItem.OnMenuItemClickListener onSiteMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// get the site details from the database
			if (mPr != null && mPr.isSiteCode()) {
				String siteCode = mPr.getSiteCode();
				SiteDao dao = new SiteDao();
				// The site is looked up by code in the local database, not through the web
				// service.
				SiteModel site = dao.findBySiteCode(getApplicationContext(), siteCode);
				// A latitude or longitude of exactly zero is treated as not geocoded, so a site
				// with either coordinate at 0.0 gets the toast instead of the map.
				if (site != null && site.getLatitude() != 0.0f && site.getLongitude() != 0.0f) {
					// Start map activity
					Intent intent = new Intent(getApplicationContext(), CurrentMap.class);
					// These bundle keys are what CurrentMap receives; locationKnown is always true
					// here because of the coordinate check.
					Bundle bundle = new Bundle();
		        	bundle.putString("type", "site");
					bundle.putLong("id", site.getId());
					bundle.putString("name", site.getSiteName());
					bundle.putString("code", site.getSiteCodeForDisplay());
					bundle.putString("address", site.getAddress());
					bundle.putBoolean("locationKnown", true);
					bundle.putDouble("latitude", site.getLatitude());
					bundle.putDouble("longitude", site.getLongitude());
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else {
					Toast.makeText(getApplicationContext(), "Sorry - the site is not geocoded.", Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(getApplicationContext(), "Sorry - I can't find a 4 character site code in the affected services", Toast.LENGTH_LONG).show();
			}
			return true;
		}
    };
    
	private MenuItem.OnMenuItemClickListener onCommentMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// A comment can be added to a ticket if in any phase.  
			if (mPr != null) {
				Intent intent = new Intent(getApplicationContext(), CommentActivity.class);  
			    // The ticket id comes from the parsed model rather than from the launch extra; the
			    // phase, accept flag and note are passed through unchanged.
			    intent.putExtra("ticketId", mPr.getPr());
			    intent.putExtra("workGroup", mPr.getWorkGroup());
			    intent.putExtra("phase", mPhase);	
			    intent.putExtra("canAccept", mCanAccept);	
			    intent.putExtra("note", mNote);	
				startActivity(intent);
			}
			return true;
		}
	};
	
	
	private MenuItem.OnMenuItemClickListener onAcceptMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (mPr != null) {
				Intent intent = new Intent(getApplicationContext(), AcceptActivity.class);  
				intent.putExtra("ticketId", mPr.getPr());
			    intent.putExtra("workGroup", mPr.getWorkGroup());
			    // Accept and Dispatch also pass ownedByWorkGroup, which the Comment and Restore
			    // screens are not given.
			    intent.putExtra("ownedByWorkGroup", mPr.getOwnedByWorkGroup());
			    intent.putExtra("phase", mPhase);	
			    intent.putExtra("canAccept", mCanAccept);	
			    intent.putExtra("note", mNote);	
				startActivity(intent);
			}
			return true;
		}
	};
	
	
	private MenuItem.OnMenuItemClickListener onDispatchMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Call DispatchActivity
			if (mPr != null) {
				Intent intent = new Intent(getApplicationContext(), DispatchActivity.class);  
				intent.putExtra("ticketId", mPr.getPr());
			    intent.putExtra("workGroup", mPr.getWorkGroup());
			    intent.putExtra("ownedByWorkGroup", mPr.getOwnedByWorkGroup());
			    intent.putExtra("phase", mPhase);	
			    intent.putExtra("canAccept", mCanAccept);	
			    intent.putExtra("note", mNote);	
				startActivity(intent);
			}
			return true;
		}
	};
	
	private MenuItem.OnMenuItemClickListener onRestoreMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Call RestoreActivity
			if (mPr != null) {
				// Opens the restore screen, which sends the typed comment to the service for this
				// PR.
				Intent intent = new Intent(getApplicationContext(), RestoreActivity.class);  
				intent.putExtra("ticketId", mPr.getPr());
			    intent.putExtra("workGroup", mPr.getWorkGroup());
			    intent.putExtra("phase", mPhase);	
			    intent.putExtra("canAccept", mCanAccept);	
			    intent.putExtra("note", mNote);	
				startActivity(intent);
			}
			return true;
		}
	};
	
	private MenuItem.OnMenuItemClickListener onRefreshMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Refresh - don't use the cache
		    new AsyncGetPr(mPrNumber, DONT_USE_CACHE).execute();
			return true;
		}
	};

	/**
	 * Holds its own mPrNumber, which shadows the activity's field. The result is passed back
	 * through the activity's mPrJson rather than the task's return value, which is always null.
	 */
	private class AsyncGetPr extends AsyncTask<String, String, String> {  

		private String mPrNumber = "";
		private String mError = "";
		/**
		 * Created when the task is constructed, bound to this activity.
		 */
		private ProgressDialog mDialog = new ProgressDialog(PrActivity.this);
		private boolean mCanUseCache;

		public AsyncGetPr(String prNumber, boolean canUseCache) {
			mPrNumber = prNumber;
			mCanUseCache = canUseCache;
		}
		
		@Override  
		protected void onPreExecute() {
			// The dialog cannot be dismissed by touching outside it. The screen is then locked to
			// its current orientation so a rotation does not recreate the activity mid-load;
			// onPostExecute releases the lock.
			mDialog.setMessage("Please wait");
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
			// keep the current orientation while loading
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		@Override  
		protected String doInBackground(String... arg0) {
			try {
				// Both are reset first, so a failed refresh cannot reuse JSON or an error left by
				// an earlier run.
				mPrJson = "";
				mError = "";
				Log.d("Login", "pr = "+ mPrNumber);
				// A ServiceException's message becomes the error. Any other exception is swallowed
				// with mError left empty, and if it occurs before this assignment completes,
				// mPrJson stays empty.
				mPrJson = ServiceAdapterCacheable.getIfmsPr(getApplicationContext(), mPrNumber, mCanUseCache);
			}  
			catch (ServiceException se) {
				mError = se.getMessage();
			}
			catch (Exception e) {  
				// ignore
			}  
			return(null);  
		}  

		@Override  
		protected void onProgressUpdate(String... values) {  
			super.onProgressUpdate(values);  
		}  

		@Override  
		protected void onPostExecute(String result) {  
			super.onPostExecute(result);  
			// Unlocks the orientation that onPreExecute fixed.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (mDialog.isShowing()) { 
				mDialog.dismiss();
			}

			// Only non-empty JSON is displayed. A null or empty result, e.g. the service returning
			// "", goes to the error view with whatever mError holds.
			if (mPrJson != null && mPrJson.length() > 0)
				onGetPrOk(mPrJson);
			else
				onGetPrError(mError);
		}  
	}
}
