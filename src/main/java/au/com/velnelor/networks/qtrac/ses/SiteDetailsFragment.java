/*
 * Shows one site's details as a sectioned list and sends the site's SMS messages: entering and
 * leaving the site, checking alarms, updating coordinates, requesting calls on site and requesting
 * OHS details. onCreate loads the site through SiteDao and, when a network is available, starts a
 * background lookup of PRs at the site. onCreateView wires the buttons and either builds the list
 * at once or, through mWantToDisplay, waits for the PR callback to build it. Button listeners
 * check for a PIN, then open WorkDetails or WorkDetailsExit or send directly. onActivityResult
 * assembles textMessage from the results, and updateLayoutState sends it through SMSGateway. The
 * shared fields textMessage, orderReference, workType and selectedSiteIdentifier must be set
 * before updateLayoutState runs, and are cleared after it.
 */
package au.com.velnelor.networks.qtrac.ses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.AppPreferenceManager;
import au.com.velnelor.networks.qtrac.Preferences;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.audit.SiteAudit;
import au.com.velnelor.networks.qtrac.audit.SiteQaActivity;
import au.com.velnelor.networks.qtrac.helpers.ExAdapter;
import au.com.velnelor.networks.qtrac.helpers.ExAdapterButton;
import au.com.velnelor.networks.qtrac.helpers.MessageLog;
import au.com.velnelor.networks.qtrac.helpers.MultiHeaderListAdapter;
import au.com.velnelor.networks.qtrac.helpers.RoutineExAdapterButton;
import au.com.velnelor.networks.qtrac.helpers.SMSGateway;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.helpers.SiteModel;
import au.com.velnelor.networks.qtrac.ses.hazards.Hazard;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardActivity;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardDao;
import au.com.velnelor.networks.qtrac.ses.model.ActiveIncidents;
import au.com.velnelor.networks.qtrac.ses.model.CloseRoutineTask;
import au.com.velnelor.networks.qtrac.ses.model.GetPRsAtSiteTask;
import au.com.velnelor.networks.qtrac.ses.model.UpdateIFMSCommentOnPRs;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.atom.activity.AtomResponse;
import au.com.velnelor.networks.ticket.ifms.activity.IfmsBulkCommentActivity;
import au.com.velnelor.networks.whs.activity.InspectionActivity;
import au.com.velnelor.networks.whs.activity.RiskDialog;
import au.com.velnelor.networks.whs.activity.WHSTabActivity;
import au.com.velnelor.networks.whs.dao.InspectionDao;
import au.com.velnelor.networks.whs.dao.TemplateDao;
import au.com.velnelor.networks.whs.model.Inspection;
import au.com.velnelor.networks.whs.model.Template;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.valvovio.barone.ExpandingEllipsizingTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteDetailsFragment extends VelnelorSherlockFragment {
	private static final String TAG = "SiteDetails";
	
	/**
	 * Analytics tracker obtained in onCreate; updateLayoutState and the map button send events
	 * through it.
	 */
	private Tracker mGaTracker;
	/**
	 * Local row id of the site, read from the "rowId" argument that newInstance stores.
	 */
	private long mSiteId;
	/**
	 * Site loaded with findByIdDeep in onCreate. It stays null if no row matches, and then
	 * displayDetails builds nothing.
	 */
	private SiteModel mSite = null;

	/**
	 * Copies of the site's fields, filled by displayDetails. The SMS, map, audit, QA, email and
	 * WHS-form builders read these copies rather than mSite.
	 */
	private double latitude;
	private double longitude;
	/**
	 * workType and orderReference come back from WorkDetails and are reset by clearSendValues
	 * after each send, so an older order never leaks into a later message.
	 */
	private String workType;
	private String orderReference;
	private String siteCode;
	private String siteName;
	private String siteAddress;
	private String siteCodeToShow;
	private String siteNo;
	/**
	 * Each section is a list of title/content maps built by createObject. displayDetails clears
	 * all six lists before refilling them, because it runs more than once for the same fragment.
	 */
	List<Map<String, ?>> section_Details = new LinkedList<Map<String, ?>>();
	List<Map<String, ?>> section_Key = new LinkedList<Map<String, ?>>();
	List<Map<String, ?>> section_General = new LinkedList<Map<String, ?>>();
	List<Map<String, ?>> section_Access = new LinkedList<Map<String, ?>>();
	/**
	 * Rows of the WHS section: one per local hazard, an optional OHS text row, and the "raise a
	 * new hazard" button row.
	 */
	List<ButtonItem> section_hazard = new ArrayList<ButtonItem>();
	/**
	 * Rows of the optional "Active Incidents" section, filled by addIfmsComment only when PRs were
	 * found.
	 */
	List<ButtonItem> sectionIfms = new ArrayList<ButtonItem>();
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. ACTIVITY_ID_MESSAGES
	 * is also passed to smsg.sendMessage, and ACTIVITY_ID_SET_PIN is reused for the WHS form
	 * download.
	 */
	private static final int ACTIVITY_ID_MAP = 1;
	private static final int ACTIVITY_ID_WORK_DETAILS = 2;
	private static final int ACTIVITY_ID_SET_PIN = 3;
	private static final int ACTIVITY_ID_MESSAGES = 4;
	private static final int ACTIVITY_ID_WORK_DETAILS_EXIT = 5;
	private ListView list;
	private SiteDao siteDao;
	private int workTypeID;
	/**
	 * displayMessage is the readable text that goes with an SMS. textMessage is the coded SMS body
	 * itself.
	 */
	private String displayMessage;
	private String textMessage;
	private SMSGateway smsg;
	private SharedPreferences _preferences;
	private String siteType;
	/**
	 * Value sent after ".SN-" in every coded message. displayDetails sets it from the site code,
	 * the site number or the cell id, in that order of preference.
	 */
	private String selectedSiteIdentifier;
	/**
	 * Filled in onCreate from getAllChecklistTemplates, with a placeholder entry at index 0.
	 */
	protected List<String> mChecklistTemplateNames;
	protected ArrayAdapter<String> checklistAdapter;
	protected Spinner checklistSpinner;
	private String siteCellId;
	private MultiHeaderListAdapter mAdapter;
	ExAdapterButton mHazardsAdapter;
	ExAdapterButton mIfmsAdapter;
	/**
	 * Kept so that onDestroy can cancel a routines fetch that is still running.
	 */
	private AsyncGetSiteRoutines siteRoutinesAsyncTask;
	RoutineExAdapterButton mSiteRoutinesAdapter;
	
	/**
	 * Static, so both values outlive the fragment instance. onCreate resets mLastWRwasPTW only
	 * when a different site id is opened, so the exit screen can still learn that the last entry
	 * at the same site was a PTW.
	 */
	private static boolean mLastWRwasPTW = false;
	private static long mLastSiteId = -1;

	/**
	 * Set only by getPRsAtSiteCB. It stays null when there was no network, or no site code, when
	 * onCreate ran.
	 */
	private ActiveIncidents mPRsAtSite = null;
	/**
	 * True while the PR lookup is running. The enter and exit buttons refuse to act until it is
	 * cleared.
	 */
	private boolean mInGetPRsAtSiteCall = false;
	/**
	 * Set by onCreateView when the view exists before the PR lookup returns, so that the callback
	 * knows to build the list.
	 */
	private boolean mWantToDisplay = false;
	
	/**
	 * The only path shown that sets the "rowId" argument; onCreate reads it back without a null
	 * check on the arguments.
	 */
	static SiteDetailsFragment newInstance(long siteId) {
    	SiteDetailsFragment f = new SiteDetailsFragment();
        Bundle args = new Bundle();
        args.putLong("rowId", siteId);
        f.setArguments(args);
        return f;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Steps run in this order: fetch the site, start the PR lookup, open the SMS gateway, read
        // preferences, load checklist names. onCreateView and the listeners depend on the fields
        // set here.
        super.onCreate(savedInstanceState);
        siteDao = new SiteDao();
        mSiteId = getArguments().getLong("rowId");
        mGaTracker = GoogleAnalytics.getInstance(getActivity()).getTracker("UA-XXXXXXXX-X");
        // Decides later whether exit goes through WorkDetailsExit or sends a plain ".SL." message.
        mEnablePO = AppPreferenceManager.useNewPTW(getActivity());
        // Opening a different site clears the PTW flag left by the previous one. Reopening the
        // same site keeps it.
        if (mSiteId != mLastSiteId) {
        	mLastWRwasPTW = false;
        	mLastSiteId = mSiteId;
        }
        // A local that shadows the siteDao field; only this local is used for the deep lookup.
        SiteDao siteDao = new SiteDao();
		mSite = siteDao.findByIdDeep(getActivity(), mSiteId);
		// The PR lookup is keyed by site code, so a site without a code never starts it and
		// mInGetPRsAtSiteCall stays false.
		if (mSite != null && mSite.getSiteCode() != null) {
	        if (ServiceAdapter.isNetworkAvailable(getActivity())) {
	        	// get any prs at this site from ifms
	            mInGetPRsAtSiteCall = true;
	        	new GetPRsAtSiteTask(getActivity(), mSite.getSiteCode(),
								getPRsAtSiteCB).execute();
	        }		
        }
        // Built from the application context and closed in onDestroy.
        smsg = new SMSGateway(getActivity().getApplicationContext());
        _preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        // **load checklist templates
        mChecklistTemplateNames = getAllChecklistTemplates();      
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {    	    	    		  		
        View vw = inflater.inflate(
                R.layout.ses_site_details, container, false);
        
        final ImageButton enterSiteBtn = (ImageButton) vw.findViewById(R.id.btn_enterSite);
        enterSiteBtn.setOnClickListener(enterSiteButtonListener);
        
        // Kept in a field because displayDetails shows it only for GSM and 3G sites.
        mCheckAlarmsBtn = (ImageButton) vw.findViewById(R.id.btn_checkAlarms);
        mCheckAlarmsBtn.setOnClickListener(checkAlarmButtonListener);
        
        final ImageButton exitSiteBtn = (ImageButton) vw.findViewById(R.id.btn_exitSite);
        exitSiteBtn.setOnClickListener(exitSiteButtonListener);
        
        final ImageButton mapBtn = (ImageButton) vw.findViewById(R.id.btn_map);
        mapBtn.setOnClickListener(mapButtonListener);
        
        final ImageButton moreBtn = (ImageButton) vw.findViewById(R.id.btn_more);
        moreBtn.setOnClickListener(moreButtonListener);

        list = (ListView) vw.findViewById(R.id.list);
        
        // A site id of 0 leaves the list empty.
        if (mSiteId != 0) {
	        // If the PR lookup is still running, the list is built later by getPRsAtSiteCB, so the
	        // "Active Incidents" section can be included the first time.
	        if (! mInGetPRsAtSiteCall) {
	        	displayDetails();
	        } else {
	        	mWantToDisplay = true;
	        }
        }
        
        return vw;
    }
    
    @Override
    public void onDestroy() {
    	// Cancelling lets the task's onPostExecute return early instead of touching the adapter
    	// after the fragment is gone.
    	if (siteRoutinesAsyncTask != null) {
    		siteRoutinesAsyncTask.cancel(true);
    	}
    	smsg.close();
    	super.onDestroy();
    }
    
    /**
     * Rebuilds every section from mSite and caches the site fields. It runs from onCreateView,
     * from the PR callback and after a hazard signoff, so each run starts from empty lists and a
     * new adapter.
     */
    private void displayDetails() {
    	// populate display details
    	section_Details.clear();
    	section_Key.clear();
    	section_General.clear();
    	section_Access.clear();
    	section_hazard.clear();
    	sectionIfms.clear();
		// With no site loaded the lists stay empty, no adapter is set and selectedSiteIdentifier
		// stays null, which blocks the enter and check-alarm actions.
		if (mSite != null) {
			siteName = mSite.getSiteName();
			latitude = mSite.getLatitude();
			longitude = mSite.getLongitude();
			siteCodeToShow = mSite.getSiteCodeForDisplay();
			siteCode = mSite.getSiteCode();
			siteType = mSite.getType();
			siteCellId = mSite.getSiteCellId();
			siteNo = mSite.getSiteNo();
			
			section_Details.add(createObject("Site Name", mSite.getSiteName()));
			section_Details.add(createObject("Site Code", siteCodeToShow));
			section_Details.add(createObject("Cell Id", siteCellId));
			section_Details.add(createObject("Site Type", mSite.getType()));
			
			siteAddress = mSite.getAddressForDisplay();
			section_Details.add(createObject("Site Address", siteAddress));
			// Shown as the two doubles joined by a slash, for example "-33.86/151.2".
			section_Details.add(createObject("Site Lat/Lon", mSite.getLatitude() + "/"
					+ mSite.getLongitude()));
			section_Key.add(createObject("Key Number", mSite.getKeyNumber()));
			section_Key.add(createObject("Key Type", mSite.getKeyType()));
			section_General.add(createObject("Comment", mSite.getComments()));
			section_Access.add(createObject("Access Details", mSite
					.getAccessDetails()));
			section_Access.add(createObject("Access Hazard", mSite
					.getAccessHazard()));
			section_Access.add(createObject("Site Contact", mSite
					.getSiteContact()));
			section_Access.add(createObject("Building Security", mSite
					.getBuildingSecurity()));

			// A new adapter on each run. Sections appear in the order they are added: Details,
			// WHS, Active Incidents when present, Key, General, Access. Routines are inserted
			// later, once the async fetch returns.
			mAdapter = new MultiHeaderListAdapter(getActivity(), R.layout.ses_site_details_header);
			
			// add Details section
			ExAdapter exDetails = new ExAdapter(getActivity(),
					R.layout.ses_site_details_table, section_Details);
			mAdapter.addSection("Details", exDetails);
			
			// add hazards section - may have hazards and/or an ohs
			addHazards(section_hazard, mSite.getSiteCode());
			// The OHS text becomes a row with id -1 and an empty button label.
			if (! mSite.getOhs().isEmpty()) {
				ButtonItem bi = new ButtonItem(-1, "", mSite.getOhs());
				section_hazard.add(bi);
			}
			// The last WHS row, which the adapter wires to newHazardButtonListener.
			section_hazard.add(new ButtonItem("RAISE A NEW HAZARD"));
			mHazardsAdapter = new ExAdapterButton(getActivity(), R.layout.ses_site_details_icon_button_item,
					section_hazard, hazardSignoffButtonListener, hazardRowListener, newHazardButtonListener);
			mAdapter.addSection("WHS", mHazardsAdapter);
			
			// add prs at site from ifms if any
			addIfmsComment(sectionIfms);

			// add routines for site from server
			addSiteRoutines(mAdapter, mSite.getSiteCode(), null);
			
			// add key section			
			ExAdapter exKey = new ExAdapter(getActivity(),
					R.layout.ses_site_details_table, section_Key);
			mAdapter.addSection("Key", exKey);
			
			// add general section
			ExAdapter exGeneral = new ExAdapter(getActivity(),
					R.layout.ses_site_details_item, section_General);
			mAdapter.addSection("General", exGeneral);
			
			// add access section			
			ExAdapter exAccess = new ExAdapter(getActivity(),
					R.layout.ses_site_details_item, section_Access);
			mAdapter.addSection("Access", exAccess);
			list.setAdapter(mAdapter);

			// The check-alarms button is visible only for GSM and 3G site types; INVISIBLE keeps
			// its place in the layout.
			if (mSite.getType().equals("GSM") || mSite.getType().equals("3G"))
				mCheckAlarmsBtn.setVisibility(View.VISIBLE);
			else
				mCheckAlarmsBtn.setVisibility(View.INVISIBLE);

			// Set selectedSiteIdentifier to siteCode to start
			if (mSite.getSiteCode().length() > 0)
				selectedSiteIdentifier = mSite.getSiteCode();
			else if (mSite.getSiteNo().length() > 0) {
				selectedSiteIdentifier = mSite.getSiteNo();
			} else if (mSite.getSiteCellId().length() > 0) {
				selectedSiteIdentifier = mSite.getSiteCellId().substring(0, 4);
			} else {
				selectedSiteIdentifier = "XXXX_ERROR_XXXX";
			}
		}
    }
    
    /**
     * Builds the PR warning rows and the comment button. It reuses the hazard listeners for the
     * row and signoff clicks, and uses ifmsCommentButtonListener for the "Comment" button.
     */
    private void addIfmsComment(List<ButtonItem> sectionIfms) {
    	if (mPRsAtSite != null && ! mPRsAtSite.isEmpty()) {
    		mIfmsAdapter = new ExAdapterButton(getActivity(), R.layout.ses_site_details_icon_button_item,
    				sectionIfms, hazardSignoffButtonListener, hazardRowListener, ifmsCommentButtonListener);
    		StringBuilder msg = new StringBuilder();
    		// Row text is the localised warning, a space, then the PRs in display form.
    		msg.append(getResources().getString(R.string.prs_warning));
    		msg.append(" ").append(mPRsAtSite.asListForDisplay());
			sectionIfms.add(new ButtonItem(-1, "", msg.toString()));
			sectionIfms.add(new ButtonItem("Comment", "TEAL"));
    		mAdapter.addSection("Active Incidents", mIfmsAdapter);
    	}
    }

    /**
     * Works in two phases. A null routines string starts AsyncGetSiteRoutines and returns; the
     * task calls back here with its result, and "" when there is no result. A non-null string
     * replaces the "Routines" section. An empty string only removes it. Nothing happens when
     * routines are turned off or there is no network.
     */
    private void addSiteRoutines(MultiHeaderListAdapter mAdapter, String siteCode, String routines) {
    	if (AppPreferenceManager.useRoutines() && ServiceAdapter.isNetworkAvailable(getActivity())) {
    		try {
    			if (routines == null) {
    				// fetched off the main thread: AsyncGetSiteRoutines comes back here with them
    				siteRoutinesAsyncTask = new AsyncGetSiteRoutines(siteCode);
    				siteRoutinesAsyncTask.execute();
    				return;
    			}
    			// Removing the old section first keeps repeated calls, such as the refresh after
    			// closing a routine, from adding the section twice.
    			mAdapter.deleteSection("Routines");
    			List<RoutineButtonItem> section_siteRoutines = new ArrayList<RoutineButtonItem>();
    			
	            if ((routines != null) && (!routines.isEmpty())) {
                    // Formatting and then parsing "dd/MM/yyyy" drops the time of day, so today is
                    // midnight. lastMonth is one calendar month before that.
                    SimpleDateFormat popupDF = new SimpleDateFormat("dd/MM/yyyy");
	                Date today = popupDF.parse(popupDF.format(new Date()));    			                
    	            Calendar cal = Calendar.getInstance();
    	            cal.setTime(today);
    	            cal.add(Calendar.MONTH, -1);
    	            Date lastMonth = cal.getTime();
	                // Expects an array of blocks, each with an integer "id", a "rangeStartDate" in
	                // epoch milliseconds, and a "routineTask" holding "name" and
	                // "technology.techName".
	                JSONArray respObj = new JSONArray(routines);
	                Long id;
					String taskName;
					String techName;
					Date rangeStartDate;
	                
	                for (int i=0; i<respObj.length(); i++) {
	                	JSONObject taskBlock = respObj.getJSONObject(i);
	                	// The casts require "id" to parse as an Integer and "rangeStartDate" as a
	                	// Long. Any other type throws; the catch below reports it, and the
	                	// Routines section is not added.
	                	id = new Long((Integer)taskBlock.get("id"));
	                	JSONObject task = taskBlock.getJSONObject("routineTask");
						taskName = (String) task.get("name");
						rangeStartDate = new Date((Long) taskBlock.get("rangeStartDate"));
						JSONObject technology = task.getJSONObject("technology");
						techName = (String) technology.get("techName");
						StringBuilder btnText = new StringBuilder();

						Map<String, String> rtnDetails = new HashMap<String, String>();
						
						btnText.append(taskName);
						rtnDetails.put("taskName", taskName);
						rtnDetails.put("techName", techName);
						rtnDetails.put("rangeStartDate", popupDF.format(rangeStartDate));
						
						// Example with today 15/06 and lastMonth 15/05: a start on 10/05 is RED,
						// 20/05 is ORANGE, and anything after midnight of 15/06 is DARKBLUE. BLUE
						// remains only for a start at exactly midnight today.
						String color = "BLUE";
						if (rangeStartDate.before(lastMonth)) {
							color = "RED";						
						} else if (rangeStartDate.before(today)) {
							color = "ORANGE";
						} else if (rangeStartDate.after(today)) {
							color = "DARKBLUE";
						}
						
						// The row id is the block id, which routineClosingComments passes to
						// CloseRoutineTask. rtnDetails feeds that dialog's task, technology and
						// due-date fields.
						RoutineButtonItem bi = new RoutineButtonItem(id, "", btnText.toString(),
								"CLOSE", color, rtnDetails);
						
						section_siteRoutines.add(bi);
	                }
	              
					mSiteRoutinesAdapter = new RoutineExAdapterButton(getActivity(), 
							R.layout.ses_site_details_routine_button_item,
							section_siteRoutines, routineSignoffButtonListener);
					mAdapter.addSection("Routines", mSiteRoutinesAdapter);
	            }
    		} catch (Exception e) {
    			Log.e("QTrac", "Error getting Routines for Site: " + e.getMessage());
    			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
    		}
    	}
	}
    
    /**
     * Read by the enter-site button. addHazards changes it only when hazards are enabled and the
     * site code is non-empty; otherwise it keeps its earlier value.
     */
    private boolean mIsHazardSite = false;
    /**
     * Adds one row per hazard stored on the device for this site code. The button reads "FIXED"
     * and its colour comes from the hazard's risk.
     */
    private void addHazards(List<ButtonItem> section_hazard, String siteCode) {
    	if (AppPreferenceManager.useHazards() && siteCode != null && siteCode.length() > 0) {
    		List<Hazard> hazards = loadBySiteCode(siteCode);
    		if (hazards != null && !hazards.isEmpty()){
    			mIsHazardSite = true;
    			for (Hazard h : hazards) {
    				StringBuilder content = new StringBuilder();
    				content.append(h.getComment());
    				// The reporter's name, when present, is appended in parentheses, for example
    				// "Loose cable (reporter)".
    				if (h.getReporterName() != null && ! h.getReporterName().isEmpty())
    					content.append(" (").append(h.getReporterName()).append(")");
    				
    				// The row id is the local hazard id. Signoff and the row tap use it to find
    				// the hazard again.
    				ButtonItem bi = new ButtonItem(h.getId(), "", content.toString(),
    						"FIXED", RiskDialog.getRiskColor(h.getRisk()));
    				section_hazard.add(bi);
    			}
    		} else {
    			mIsHazardSite = false;
    		}
    	}
	}

	private List<Hazard> loadBySiteCode(String siteCode) {
    	HazardDao hazardDao = new HazardDao();
		return hazardDao.findBySiteCode(getActivity(), siteCode);
	}

	/**
	 * Opens WorkDetails for this site. Its result comes back in onActivityResult under
	 * ACTIVITY_ID_WORK_DETAILS and is turned into the enter-site SMS.
	 */
	private void openWorkDetail() {
		_preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
		mEnablePO = AppPreferenceManager.useNewPTW(getActivity()); // as WorkDetails reads it
        // Clears leftover order fields so they can only come from the WorkDetails result.
        clearSendValues();
        Bundle bForWorkDetails = new Bundle();
    	Intent myIntent = new Intent(getActivity(), WorkDetails.class);
    	bForWorkDetails.putLong("siteId", mSiteId);
    	myIntent.putExtras(bForWorkDetails);

    	// add any PRs at site from IFMS to the intent
    	String prsAtSiteList = "";
    	// Sends an empty string when the PR lookup never completed.
    	if (mPRsAtSite != null) {
    		prsAtSiteList = mPRsAtSite.asTruncatedListAsString();
    	}
    	myIntent.putExtra("prsAtSite", prsAtSiteList);
    	startActivityForResult(myIntent, ACTIVITY_ID_WORK_DETAILS);
	}   
    
    /**
     * A missing or empty "PINCode" preference shows the set-PIN prompt and returns false, and the
     * caller then does nothing.
     */
    public boolean checkPIN() {
        boolean ret = true;
        if (_preferences.getString("PINCode", "").equals("")) {
            createMissingPINAlert();
            ret = false;
        }
        return ret;
    }   
    
    /**
     * States for updateLayoutState. TASK_ID_UPDATE_COORDINATES has no case there, so it sends with
     * an empty analytics event and whatever displayMessage already held.
     */
    private static final int TASK_ID_ENTER_SITE = 1;
    private static final int TASK_ID_CHECK_ALARMS = 2;
    private static final int TASK_ID_EXIT_SITE = 3;
    private static final int TASK_ID_UPDATE_COORDINATES = 4;
    
    /**
     * Destination of every SMS this fragment sends.
     */
    private static final String SMS_MOBILE_NUMBER = "0491570006";
	private ImageButton mCheckAlarmsBtn;
	/**
	 * Read again in onCreate and openWorkDetail so that a change to the setting applies to the
	 * next action.
	 */
	private boolean mEnablePO = false;
	
	
	/**
	 * Sends the textMessage the caller has already built. It sets displayMessage for the given
	 * state, logs an analytics event, sends through smsg, clears the order fields and fades the
	 * list back in.
	 */
	public void updateLayoutState(int state) {
    
        // Creates a LayoutInflater instance
        LayoutInflater mInflate = LayoutInflater.from(getActivity());
        // Inflates the TextView from the defined XML layout
        View dialogView = mInflate.inflate(R.layout.sms_dialog2, null);
        
        TextView mTaskType = (TextView)dialogView.findViewById(R.id.taskType);
        TextView mOrderReference = (TextView)dialogView.findViewById(R.id.orderReference);
        TextView mWorkType = (TextView)dialogView.findViewById(R.id.workType);
        TextView mMsgNumber = (TextView)dialogView.findViewById(R.id.msgNumber);
        
        TextView mMsgText = (TextView)dialogView.findViewById(R.id.msgText);
        TableLayout mWorkDetails = (TableLayout) dialogView.findViewById(R.id.workDetails);
        
        mMsgNumber.setText(SMS_MOBILE_NUMBER);
        mMsgText.setText(textMessage);
        String event = "";

        switch(state){
	        case TASK_ID_ENTER_SITE: // Enters Site   	        	
	            displayMessage = "Enter Site";
	            event = displayMessage;
	            
	            mTaskType.setText(displayMessage);
	            mWorkDetails.setVisibility(View.VISIBLE);
	            mOrderReference.setText(orderReference);
	            mWorkType.setText(workType);
	            
	            // Example: "Enter Site: C1, Depot (C1-D)" followed by order-ref and work-type
	            // lines. These lines must be built before clearSendValues runs below, because it
	            // blanks both fields.
	            displayMessage += ": " + siteCode + ", " + siteName + " (" + siteCodeToShow + ")";
		        displayMessage += "\nOrder Ref: " + orderReference;
		        displayMessage += "\nWork Type: " + workType;
	            break;
	        case TASK_ID_CHECK_ALARMS: // Check Alarms
	            displayMessage = "Check Alarms";
	            event = displayMessage;
	            mTaskType.setText(displayMessage);
	            displayMessage += ": " + siteName + " (" + siteCodeToShow + ")";
	            break;
	        case TASK_ID_EXIT_SITE: // Exits Site
	            displayMessage = "Exit Site: " + siteCode;
	            event = displayMessage;
	            mTaskType.setText(displayMessage);
	            break;
        }
        
        mGaTracker.sendEvent("SES", "sms", event, null);
        
        // send data
        Log.d(TAG, "Message Sent: " + textMessage);
    	// The send comes before clearSendValues, so the message still carries the order data.
    	smsg.sendMessage(SMS_MOBILE_NUMBER, ACTIVITY_ID_MESSAGES, textMessage, displayMessage);
    	clearSendValues();
    	
    	// fade in the list
        AlphaAnimation fadeIn = new AlphaAnimation(0.6f, 1.0f);
        fadeIn.setDuration(1000);
        fadeIn.setFillAfter(true);
    	list.startAnimation(fadeIn);

    }
    
    /**
     * Also called before opening WorkDetails and WorkDetailsExit, so those results alone supply
     * the order fields.
     */
    public void clearSendValues() {
        orderReference = "";
        workTypeID = 0;
        workType = "";    	
    }
    
    public void btnMessages() {
    	Intent intent = new Intent(getActivity(), MessageLog.class);
        startActivityForResult(intent, ACTIVITY_ID_MESSAGES);
    }
    
    // Shows the site on the map if it is geocoded
    private View.OnClickListener mapButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (latitude != 0.0 && longitude != 0.0) {
	            Intent intent = new Intent(getActivity(), CurrentMap.class);
	            Bundle b = new Bundle();
	            b.putLong("id", mSiteId);
	            b.putString("name", siteName);
	            b.putString("code", siteCodeToShow);
	            b.putString("address", siteAddress);
	            b.putBoolean("locationKnown", true);
	            b.putDouble("latitude", latitude);
	            b.putDouble("longitude", longitude);
	            intent.putExtras(b);
	            startActivityForResult(intent, ACTIVITY_ID_MAP);
        	} else {
				Toast toast = Toast.makeText(getActivity(), "The site is not geo coded.", Toast.LENGTH_SHORT);
				toast.show();
				mGaTracker.sendEvent("SDR", "site", "not geocoded", null);
        	}
        }
    }; 
    
    
    private View.OnClickListener exitSiteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Exit waits for the PR lookup because WorkDetailsExit is told whether PRs exist, and
			// its result updates comments on those PRs.
			if (mInGetPRsAtSiteCall) {
				Toast toast = Toast.makeText(getActivity(), "Please wait while we check for PRs at this site", Toast.LENGTH_LONG);
				toast.show();
			} else {
				if (checkPIN()){				
					// With PTW enabled, the exit details come from WorkDetailsExit. Without it, a
					// plain "<pinfield>-<pin>.SL." message is sent at once.
					if (mEnablePO) {
						clearSendValues();
						Bundle bForWorkDetails = new Bundle();
				    	Intent myIntent = new Intent(getActivity(), WorkDetailsExit.class);
				    	
				    	bForWorkDetails.putLong("siteId", mSiteId);
				    	// Tells the exit screen whether the last entry at this site was a PTW.
				    	bForWorkDetails.putBoolean("lastWRwasPTW", mLastWRwasPTW);
				    	boolean arePrsAtSite = mPRsAtSite != null && !mPRsAtSite.isEmpty();
				    	bForWorkDetails.putBoolean(WorkDetailsExit.ARE_PRS_AT_SITE_EXTRA, arePrsAtSite);
				    	myIntent.putExtras(bForWorkDetails);        
				    	startActivityForResult(myIntent, ACTIVITY_ID_WORK_DETAILS_EXIT);
					} else {
						_preferences = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						textMessage = getResources()
								.getString(R.string.qtrac_pin_field)
								+ "-"
								+ _preferences.getString("PINCode", "") + ".SL.";
						clearSendValues();
						updateLayoutState(TASK_ID_EXIT_SITE);
					}
				}
			}
        }
    };    

    private View.OnClickListener enterSiteButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Entering also waits for the PR lookup, because openWorkDetail passes the PR list to
        	// WorkDetails.
        	if (mInGetPRsAtSiteCall) {
				Toast toast = Toast.makeText(getActivity(), "Please wait while we check for PRs at this site", Toast.LENGTH_LONG);
				toast.show();
        	} else {
        		if (checkPIN()) {
        			// On a hazard site the user must confirm provision for the hazards first. This
        			// path does not check selectedSiteIdentifier, unlike the path without hazards.
        			if (mIsHazardSite) {
        				new AlertDialog.Builder(getActivity())
        				.setTitle("There are hazards at this site")
        				.setMessage("There are hazards at this site. Have you made provision for them?")
        				.setIcon(android.R.drawable.ic_dialog_alert)
        				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) {
        						openWorkDetail();
        					}
        				})
        				.setNegativeButton("No", null).show();
        			} else {
        				if (selectedSiteIdentifier != null) {
        					openWorkDetail();
        				}
        			}
        		}
        	}
        }
    };
    
    private View.OnClickListener newHazardButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	startHazardForm();
        }
    };
    
    /**
     * Holds the id between the signoff dialog opening and its "Yes" handler running.
     */
    private long mSignoffHazardId = -1;
    
    private View.OnClickListener hazardSignoffButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
    		// The adapter's row views are expected to carry a ButtonItemTagHolder tag; the hazard
    		// id is read from its item.
    		ButtonItemTagHolder tagHolder = (ButtonItemTagHolder) v.getTag();
    		ButtonItem b = tagHolder.buttonItem;
    		signoff(b.getId());    	   	
    	}
    };
    
    private View.OnClickListener routineSignoffButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
    		// Opens the closing-comment dialog for the routine row that was tapped.
    		RoutineButtonItemTagHolder tagHolder = (RoutineButtonItemTagHolder) v.getTag();
    		RoutineButtonItem b = tagHolder.buttonItem;
    		routineClosingComments(b, siteCode);
    	}
    };

    /**
     * Only attached when addIfmsComment found PRs, so mPRsAtSite is set whenever this runs.
     */
    private View.OnClickListener ifmsCommentButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	startActivity(new Intent(getActivity(), IfmsBulkCommentActivity.class)
        		.putExtra(IfmsBulkCommentActivity.PRS_AT_SITE_EXTRA,
        				mPRsAtSite.asTruncatedListAsString()));
    	}
    };
    
    private View.OnClickListener hazardRowListener = new View.OnClickListener() {
        public void onClick(View v) {
        	ButtonItemTagHolder tagHolder = (ButtonItemTagHolder) v.getTag();
    		ButtonItem b = tagHolder.buttonItem;
    		Bundle b2 = new Bundle();
    		Intent myIntent = new Intent(getActivity(), HazardActivity.class);
    		b2.putLong("hazardId", b.getId());
    		myIntent.putExtras(b2);
    		startActivity(myIntent);    		
    	}
    };
    
    /**
     * Builds "<pinfield>-<pin>.SN-<id>.SC-AL." and sends it at once. Unlike enter and exit, it
     * does not wait for the PR lookup.
     */
    private View.OnClickListener checkAlarmButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (checkPIN()) {
        		if (selectedSiteIdentifier != null) {
        			_preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
        			textMessage = getResources()
        					.getString(R.string.qtrac_pin_field)
        					+ "-"
        					+ _preferences.getString("PINCode", "")
        					+ ".SN-"
        					+ selectedSiteIdentifier + ".SC-AL.";
        			clearSendValues();
        			updateLayoutState(TASK_ID_CHECK_ALARMS);
        		}
        	}
        }
    };
    
    private View.OnClickListener moreButtonListener = new View.OnClickListener() {
    	
        public void onClick(View v) {
    	
        // Builds the "more" dialog. Each button runs its action and then dismisses the dialog.
        // Only messages, calls on site and OHS require a PIN.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.ses_site_details_dialog, null);
       
        builder.setView(dialogView)
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            
        	@Override
			public void onClick(DialogInterface dialog, int id) {
        		 dialog.cancel();
        	  }
        	});

       // Created before the buttons are wired so that each inner listener can dismiss this same
       // dialog.
       final AlertDialog alertDialog = builder.create();
        
        Button message_btn = (Button)dialogView.findViewById(R.id.btnSesMessages);
        message_btn.setOnClickListener(new View.OnClickListener(){
        	
            public void onClick(View arg0) {
            if (checkPIN()) {
              Intent msgLog = new Intent(getActivity(), MessageLog.class);
              startActivity(msgLog);
            	}            
            alertDialog.dismiss();
        	}
        });
        
        Button calls_btn = (Button)dialogView.findViewById(R.id.btnCallsOnSite);
        calls_btn.setOnClickListener(new View.OnClickListener(){
        	
    		public void onClick(View arg0) {
            if (checkPIN()) {
              // Sends the SMS straight away, without the confirmation layout updateLayoutState
              // builds.
              sendCallOnSiteRequest();
              Toast toast=Toast.makeText(getActivity(), "Calls on Site clicked", Toast.LENGTH_LONG);
              toast.show();
            }            
            alertDialog.dismiss();
        	}
        });
        
        Button ohs_btn = (Button)dialogView.findViewById(R.id.btnOhs);
        ohs_btn.setOnClickListener(new View.OnClickListener(){
        	
    		public void onClick(View arg0) {
            if (checkPIN()) {
            	
            	sendOhsRequest();
                Toast toast=Toast.makeText(getActivity(), "OHS by Email clicked", Toast.LENGTH_LONG);
                toast.show();
                  }            
            alertDialog.dismiss();
        	}
        });
        
        Button hazard_btn = (Button)dialogView.findViewById(R.id.btnHazard);
        hazard_btn.setOnClickListener(new View.OnClickListener(){
        	
    		public void onClick(View arg0) {
                  startHazardForm();
               
            alertDialog.dismiss();
        	}
        });
        
        Button siteAudit_btn = (Button)dialogView.findViewById(R.id.btnSiteAudit);
        siteAudit_btn.setOnClickListener(new View.OnClickListener(){
        	
    		public void onClick(View arg0) {
            	startSiteAudit();
            alertDialog.dismiss();
            
        	}
        });
        
        Button siteQa_btn = (Button)dialogView.findViewById(R.id.btnSiteQa);
        siteQa_btn.setOnClickListener(new View.OnClickListener(){
        	
    		public void onClick(View arg0) {
            	startSiteQa();
               
            alertDialog.dismiss();
        	}
        });
        
        Button facility_btn = (Button)dialogView.findViewById(R.id.btnFacilities);
        
        facility_btn.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View arg0) {
                  sendFacilitiesEmail();
                
            alertDialog.dismiss();
        	}
        });
     
       alertDialog.show();
        
      }
    };
    
    private void startSiteAudit() {
    	// Site audit is offered only to users with the beta permission; others get a toast.
    	if (UserCache.hasQtracBetaPermission(getActivity())) {
	    	Bundle bundle = new Bundle();
	    	Intent myIntent = new Intent(getActivity(), SiteAudit.class);
	    	bundle.putString("siteCode", siteCode);
	    	bundle.putString("siteName", siteName);
	    	bundle.putString("siteAddress", siteAddress);
	    	myIntent.putExtras(bundle);
	    	startActivity(myIntent);
    	} else {
    		Toast toast=Toast.makeText(getActivity(), "Sorry - this is still beta", Toast.LENGTH_LONG);
            toast.show();
    	}
    }
    
    private void startSiteQa() {
    	Bundle bundle = new Bundle();
    	Intent myIntent = new Intent(getActivity(), SiteQaActivity.class);
    	bundle.putString("siteCode", siteCode);
    	bundle.putString("siteName", siteName);
    	bundle.putString("siteAddress", siteAddress);
    	myIntent.putExtras(bundle);
    	startActivity(myIntent);
    }
    
    
    private void startHazardForm() {
    	startWHSForm("Site Data Hazards");
    }
    
    /**
     * Looks up the WHS template by title. If it is missing, the user is offered a download through
     * WHSTabActivity, whose result falls in the no-op ACTIVITY_ID_SET_PIN case. Otherwise a new
     * inspection is created, filled with the site's details and opened.
     */
    private void startWHSForm(String formName) {
    	TemplateDao templateDao = new TemplateDao();
    	final Template template = templateDao.findByTitle(getActivity(), formName);
    	
    	// do we need to download the form?
    	if (template == null) {
    		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle("Download the form?")
    	    .setMessage("The " + formName + " form needs to be downloaded before you can use it.")
    	    .setCancelable(false)
    	    .setPositiveButton("Download Now", new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int id) {
            		Intent intent = new Intent(getActivity(), WHSTabActivity.class);
            		startActivityForResult(intent, ACTIVITY_ID_SET_PIN);
    	        }
    	    });
    		
    		
    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                }
            });
    		
    		final AlertDialog alert = builder.create();
    		alert.show();    		
    	} else {
    		InspectionDao inspectionDao = new InspectionDao();
    		final Inspection inspection = template.createInspection();
    		// Created first, so the inspection gets its row id, then updated with the site fields,
    		// then opened by that id.
    		inspectionDao.create(getActivity(), inspection);
    		
    		// pre-fill with known data
    		inspection.setSiteName(siteName);
    		inspection.setSiteCellId(siteCellId);
    		inspection.setSiteCode(siteCode);
    		inspection.setSiteNo(siteNo);
    		// Latitude and longitude are stored as strings, for example "-33.86".
    		inspection.setLatitude(latitude + "");
    		inspection.setLongitude(longitude + "");
    		
    		// update with known data
    		inspectionDao.update(getActivity(), inspection);
    		final long inspectionId = inspection.get_id();	
    		Intent intent = new Intent(getActivity(), InspectionActivity.class);
    		intent.putExtra("rowId", inspectionId);
    		startActivity(intent);    		
    	}    	
    }
    
    
    private void sendFacilitiesEmail() {
    	String[] emails = {getResources().getString(R.string.facilitiesdropboxemail)};
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

    	// The "message/rfc822" type limits the chooser to email apps.
    	emailIntent.setType("message/rfc822");
    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
    	StringBuilder subject = new StringBuilder();
    	subject.append("Facilities problem at site ");
    	subject.append(siteCode);
    	subject.append(" - ");
    	subject.append(siteAddress);
    	
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.toString());
    	StringBuilder body = new StringBuilder();
    	
    	body.append("Hi,\n\n");
    	body.append("There's a problem at Acme site ").append(siteCode).append(".\n\n");
    	body.append("The address is ").append(siteAddress).append("\n\n");
    	// Blank lines leave space for the user to describe the problem before sending.
    	body.append("Problem Description / work required:").append("\n\n\n\n\n\n\n");
    	body.append("\n\n(via qTrac)");
    	
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
    	startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case checks RESULT_OK before reading data, so a cancelled screen sends nothing.
        switch (requestCode) {
        case ACTIVITY_ID_MAP:
	        // Only a map result that asks for a coordinate update sends an SMS. Example: -33.8,
	        // 151.2 gives "...SN-C1.SX--33.8,151.2."
	        if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("updateCoordinates",false)) {
	            latitude = data.getDoubleExtra("latitude", 0.0); 
	            longitude = data.getDoubleExtra("longitude", 0.0);
	            textMessage = getResources()
	            	.getString(R.string.qtrac_pin_field)
	            	+ "-" + _preferences.getString("PINCode", "")
	            	+ ".SN-" + selectedSiteIdentifier + ".SX-" + latitude + "," + longitude + ".";
	            	updateLayoutState(TASK_ID_UPDATE_COORDINATES);
            }
            break;
        case ACTIVITY_ID_WORK_DETAILS:
            if (resultCode == Activity.RESULT_OK) {
                orderReference = data.getStringExtra("orderReference");
                workTypeID = data.getIntExtra("workTypeID", 0);
                workType = data.getStringExtra("workType");

                int workTypeSt2ID = data.getIntExtra("workTypeSt2ID", 0);
                String workTypeSt2 = data.getStringExtra("workTypeSt2");

                int workTypeEtID = data.getIntExtra("workTypeEtID", 0);
                String workTypeEt = data.getStringExtra("workTypeEt");
                
                String poType = data.getStringExtra("poStartOrStop");
                int poEstimate = data.getIntExtra("poEstimate", 0);
                // Defaults to true, which adds ".SE". A false value sends the work details without
                // marking entry.
                boolean enterSite = data.getBooleanExtra("enterSite", true);
                
                String siteEntry = "";
                if (enterSite) {
                	siteEntry = ".SE";
                }
                
                String poStr = "";
                String orderStr = "";
                
                	// PTW specifics
                if (mEnablePO) {
		                if (workTypeID == 4) { // PTW
		                	mLastWRwasPTW = true; // used on exit site
		                	
			                if ("PS".equals(poType) && poEstimate != 0) {
			                	poStr = ".PS.PO-" + poEstimate;
			                	if (orderReference.equals("")) {
					        		orderStr = "";
					        	} else {
					        		orderStr = ".PT-" + orderReference;
					        	}		
			                } else if ("PE".equals(poType)) {
			                	poStr = ".PE";
					        	if (orderReference.equals("")) {
					        		orderStr = "";
					        	} else {
					        		orderStr = ".PT-" + orderReference;
					        	}			
			                } else if (poEstimate == 0) { 
			                	// no estimated time entered: the existing PTW number
			                	// is sent as a work order
			                	orderReference = orderReference.substring(3, orderReference.length());
			                	if (orderReference.equals("")) {
					        		orderStr = "";
					        	} else {
					        		orderStr = ".WO-" + "PTW" + orderReference;
					        	}					            	
			                }
				        } else {
				        	// A non-PTW entry clears the flag, so the next exit at this site is
				        	// not treated as a PTW.
				        	mLastWRwasPTW = false; // used on exit site
				        	// normal work request
				        	if (orderReference.equals("")) {
				        		orderStr = "";
				        	} else {
				        		orderStr = ".WO-" + orderReference;
				        	}
				        }
                } else { // PTWs disabled
                    
                    if (orderReference.equals("")) {
		        		orderStr = "";
		        	} else {
		        		orderStr = ".WO-" + orderReference;
		        	}
                }
                
                // Zero ids and an empty site type are left out. Example: pin 1234, id C1, entry,
                // work type 2, reference W9, type GSM gives
                // "<pinfield>-1234.SN-C1.SE.ST-2.WO-W9.SY-GSM."
                textMessage = getResources().getString(R.string.qtrac_pin_field)
                                + "-"+_preferences.getString("PINCode", "")
                                + ".SN-"+selectedSiteIdentifier
                                + siteEntry
                                + ((workTypeID == 0) ? "" : (".ST-" + workTypeID))
                                + ((workTypeSt2ID == 0) ? "" : (".ST2-" + workTypeSt2ID))
                                + ((workTypeEtID == 0) ? "" : (".ET-" + workTypeEtID))
                                + poStr
                                + orderStr
                                + ((siteType.equals("")) ? "" : (".SY-" + siteType))
                                + ".";
                
                Log.e("QTrac", "SMS= " + textMessage);
                updateLayoutState(TASK_ID_ENTER_SITE);
             }
             break;
        // No follow-up action is needed for these results.
        case ACTIVITY_ID_SET_PIN:
            
            break;
        case ACTIVITY_ID_MESSAGES:
            
            break;
        case ACTIVITY_ID_WORK_DETAILS_EXIT:
            // The exit comments go onto every PR found at the site in the background, and then the
            // exit SMS is sent.
            if (resultCode == Activity.RESULT_OK) {
                orderReference = data.getStringExtra(WorkDetailsExit.ORDER_REFERENCE_EXTRA);
                String comments = data.getStringExtra(WorkDetailsExit.COMMENTS_EXTRA);
                
                // we have to update the PRs
                List<String> prs = new ArrayList<String>();
                // With no PR lookup result, an empty list is passed.
                if (mPRsAtSite != null) {
                	prs = mPRsAtSite.asTruncatedList();
                }
                new UpdateIFMSCommentOnPRs().updateAsync(getActivity(),
                		prs, data.getStringExtra(WorkDetailsExit.COMMENTS_EXTRA));
                
                String outageEndMsg = "";
                // Leaving the site defaults to true and ending an outage defaults to false.
                // Example: both set, reference R1 gives "<pinfield>-<pin>.SN-C1.SL.PE.PT-R1."
                boolean exitSite = data.getBooleanExtra(WorkDetailsExit.EXIT_SITE_EXTRA, true);
                boolean endOutage = data.getBooleanExtra(WorkDetailsExit.END_OUTAGE_EXTRA, false);
                
                if (endOutage) {
                	outageEndMsg = ".PE.PT-" + orderReference;
                }
                
                textMessage = getResources().getString(R.string.qtrac_pin_field)
                                + "-"+_preferences.getString("PINCode", "")
                                + ".SN-"+selectedSiteIdentifier
                                + (exitSite ? ".SL" : "")
                                + outageEndMsg
                                + ".";
                
                updateLayoutState(TASK_ID_EXIT_SITE);
             }
             break;     
        }
    }

    /**
     * Non-cancelable prompt. "Set PIN" opens Preferences under ACTIVITY_ID_SET_PIN, and the next
     * button press checks the PIN again.
     */
    private void createMissingPINAlert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.str_pincode_nag))
               .setCancelable(false)
               .setPositiveButton("Set PIN", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	    Intent intent = new Intent(getActivity(), Preferences.class);
                        startActivityForResult(intent, ACTIVITY_ID_SET_PIN);
                   }
               });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * This is the data model, filled into the listview
     * 
     * @param title
     * @param content
     * @return
     */
    public Map<String, ?> createObject(String title, String content) {
        // Every section map uses the keys "title" and "content"; a null content value is stored as
        // is.
        Map<String, String> item = new HashMap<String, String>();
        item.put("title", title);
        item.put("content", content);
        return item;
    }
    
    /**
     * Sends "<pinfield>-<pin>.SN-<id>.SC-CA" plus ".SY-<type>" when the type is non-empty, then a
     * closing dot. Unlike updateLayoutState, it logs no analytics event and leaves the order
     * fields untouched.
     */
    private void sendCallOnSiteRequest() {
    	displayMessage = "Requested calls on site for:\n" + siteName
                + " (" + siteCodeToShow + ") " + siteType;
          
            textMessage = getResources().getString(R.string.qtrac_pin_field)
                    + "-"+_preferences.getString("PINCode", "")
                    + ".SN-"+selectedSiteIdentifier
                    + ".SC-CA" 
                    + ((siteType.equals("")) ? "" : (".SY-" + siteType))
                    + ".";              
            smsg.sendMessage(SMS_MOBILE_NUMBER, ACTIVITY_ID_MESSAGES,
                    textMessage, displayMessage);	
    }


  /**
   * Same form as the calls-on-site request, with ".SD" as the request code.
   */
  private void sendOhsRequest() {
    displayMessage = "Requested OHS details for:\n" + siteName
        + " (" + siteCodeToShow + ") " + siteType;

    textMessage = getResources().getString(R.string.qtrac_pin_field)
        + "-"+_preferences.getString("PINCode", "")
        + ".SN-"+selectedSiteIdentifier
        + ".SD" 
        + ((siteType.equals("")) ? "" : (".SY-" + siteType))
        + ".";              
    smsg.sendMessage(SMS_MOBILE_NUMBER, ACTIVITY_ID_MESSAGES,
        textMessage, displayMessage);   
}
	
  private void signoff(long hazardId) {
    	mSignoffHazardId = hazardId;
    	new AlertDialog.Builder(getActivity())
	    	.setTitle("Signoff")
	    	.setMessage("Are you sure this hazard is rectified?")
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int whichButton) {
	    	    	onSignoff(mSignoffHazardId);
	    	    }
	    	})
	    	.setNegativeButton("No", null).show();
    }
    
    /**
     * Looks up the local hazard, then sends its server hazard id in the background. The local row
     * id is passed along so that the row can be deleted once the server accepts the signoff.
     */
    private void onSignoff(long id) {
    	HazardDao hazardDao = new HazardDao();
    	Hazard hazard = hazardDao.findById(getActivity(), id);
    	if (hazard != null) {
    		// send to server
    		if (!ServiceAdapter.isNetworkAvailable(getActivity())) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT)
						.show();
			} else {
				// send it to the server
				new AsyncSaveSignoff(hazard.getId(), hazard.getHazardId() + "").execute();    			
			}
    	} else {
    		Log.e("QTrac", "cant load hazard " + id);
			Toast.makeText(getActivity(),
					"Internal error - can't find the hazard", Toast.LENGTH_LONG)
					.show();
    	}
	}
    
    /**
     * Fills the dialog from the details map that addSiteRoutines attached to the row. "Close"
     * sends the typed comment with the routine's block id.
     */
    private void routineClosingComments(RoutineButtonItem b, String siteCode) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.routine_close_dialog, null);
		AlertDialog.Builder signoffAlert = new AlertDialog.Builder(getActivity());

		ExpandingEllipsizingTextView rtTaskName = (ExpandingEllipsizingTextView) dialogView.findViewById(R.id.rtTaskName);
		ExpandingEllipsizingTextView techName = (ExpandingEllipsizingTextView) dialogView.findViewById(R.id.techName);
		TextView dueDate = (TextView) dialogView.findViewById(R.id.dueDate);
		final EditText closingComment = (EditText) dialogView.findViewById(R.id.closingComment);
		
		Map<String, String> taskDetails = (HashMap<String, String>) b.getOtherDetails();
		
		rtTaskName.setText(taskDetails.get("taskName"));
		techName.setText(taskDetails.get("techName"));
		dueDate.setText(taskDetails.get("rangeStartDate"));
		signoffAlert.setView(dialogView);

		final long blockId = b.getId();
		signoffAlert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						closeRoutineTask(blockId, closingComment.getText().toString(), siteCode);
					}
				});
		signoffAlert.setNegativeButton("Cancel", null);
		AlertDialog alertDialog = signoffAlert.create();
		alertDialog.show();
	}
	
	private void closeRoutineTask(long id, String comments, String siteCode) {
        try {
        	// Exceptions thrown while starting the task are caught here. Results after that arrive
        	// through closeRoutineCB.
        	new CloseRoutineTask(getActivity(), id, comments, closeRoutineCB).execute();
    	} catch (Exception e) {
            Log.e("QTrac", "Error Closing Routine : "+e.getMessage());
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();						
		}
	}
	
	private CloseRoutineTask.Callback closeRoutineCB = new CloseRoutineTask.Callback() {
		public void onOk() {
			// A successful close fetches the routines again, so the closed task drops off the
			// list.
			addSiteRoutines(mAdapter, siteCode, null);
		}
		public void onError(String error) {
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();	
		}
	};
	
	/*
	 * Get template names from DB for spinner
	 */
	private List<String> getAllChecklistTemplates() {
		// The "Select a checklist" placeholder always comes first, followed by each checklist
		// title in the order the DAO returns them.
		TemplateDao templateDao = new TemplateDao();
		List<Template> checklistTemplates = templateDao.checklistShallowFindAll(getActivity());
		List<String> checklistTemplateNames = new ArrayList<String>();
		checklistTemplateNames.add("Select a checklist");
		for (Template aTemplate : checklistTemplates) {
			checklistTemplateNames.add(aTemplate.getTitle());
		}
		return checklistTemplateNames;
	}
		
    /**
     * Fetches the site's routines off the main thread and returns the raw response string. Errors
     * are kept in mError and shown in onPostExecute.
     */
    private class AsyncGetSiteRoutines extends AsyncTask<String, String, String> {
    	private String mError;
    	private String mResult;
    	private String mSiteCode;
    	
    	public AsyncGetSiteRoutines(String siteCode) {
    		mSiteCode = siteCode;
    	}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				if (isCancelled())
					return null;
				if (!ServiceAdapter
						.isNetworkAvailable(getActivity().getApplicationContext())) {
					Toast.makeText(
							getActivity(),
							getResources()
									.getString(R.string.no_internet), Toast.LENGTH_SHORT)
							.show();
					return mResult;			
				}
				mResult = ServiceAdapter.getRoutinesBySiteCode(mSiteCode);
				// A response containing the sign-in text counts as a failed login. The response is
				// still returned and passed on to addSiteRoutines.
				if (mResult.contains("Sign in to Routine DB")) {
					mError = "Couldn't login to Routine DB.";
				}					
				
			} catch (ServiceException se) {
				mError = se.getMessage();
			} catch (Exception e) {
				mError = e.getMessage();
			}
			return mResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A task cancelled in onDestroy stops here, before touching the adapter.
			if (isCancelled()) return;

			if (mError != null && ! mError.isEmpty()) {
				Toast.makeText(getActivity(), mError, Toast.LENGTH_LONG).show();
			}
			// Null is turned into "", so addSiteRoutines removes the section instead of starting
			// another fetch.
			addSiteRoutines(mAdapter, mSiteCode, result == null ? "" : result);
		}
	}

    private class AsyncSaveSignoff extends AsyncTask<String, String, String> {
		/**
		 * mId is the local hazard row, deleted on success. mHazardId is the server id sent in the
		 * request.
		 */
		private long mId = -1;
		private String mHazardId;
		private String mError;
		private String mResult;
		private ProgressDialog mDialog;

		public AsyncSaveSignoff(long id, String hazardId) {
			mHazardId = hazardId;
			mId  = id;
		}

		@Override
		protected void onPreExecute() {
			// A modal, non-cancelable progress dialog covers the request until onPostExecute
			// dismisses it.
			mDialog = new ProgressDialog(getActivity());
			mDialog.setMessage("Please wait");
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				mResult = ServiceAdapter.saveHazardSignoff(mHazardId);
			} catch (ServiceException se) {
				mError = se.getMessage();
			} catch (Exception e) {
				mError = e.getMessage();
			}
			// The outcome is carried in mResult and mError, not in the return value.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			AtomResponse resp;
			// An exception wins. Otherwise a non-empty body is parsed as the response, and an
			// empty body counts as a failure.
			if (mError != null && mError.length() > 0) {
				resp = new AtomResponse(-1, mError);
			} else if (mResult.length() > 0) {
				resp = new AtomResponse(mResult);
			} else {
				resp = new AtomResponse(-1,
						"no response content from qTrac");
			}

			if (!resp.isOk()) {
				// keep the hazard
				onSignoffError(resp);
			} else {
				// delete the hazard from device
				onSignoffOk(mId);
			}

		}
		
		/**
		 * Shows the response's error message; the hazard stays stored on the device.
		 */
		private void onSignoffError(AtomResponse resp) {
			// leave it on disk
			if (!resp.isOk()) {
				Toast.makeText(
						getActivity(),
						resp.getErrorMsg(), Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(
						getActivity(),
						"There has been an error and the signoff cannot be saved. Please contact "
								+ "helpdesk@support.example("
								+ resp.getErrorMsg() + ")", Toast.LENGTH_LONG)
						.show();
			}
		}

		/**
		 * Deletes the local hazard and rebuilds the list. The rebuild drops the row and, through
		 * addHazards, recomputes mIsHazardSite.
		 */
		private void onSignoffOk(long id) {
			HazardDao hazardDao = new HazardDao();
			hazardDao.delete(getActivity(), id + "");
			Toast.makeText(getActivity(), "Signed off",
					Toast.LENGTH_LONG).show();
			
			// update the hazard list
			displayDetails();
		}
	}
    
	/**
	 * Stores the PRs, clears the wait flag that holds back enter and exit, and builds the list if
	 * onCreateView deferred it and the fragment is still attached.
	 */
	private GetPRsAtSiteTask.Callback getPRsAtSiteCB = new GetPRsAtSiteTask.Callback() {
		public void onGetPRsAtSite(String prs) {
			mPRsAtSite = new ActiveIncidents(prs);
			mInGetPRsAtSiteCall = false;
			if (mWantToDisplay && getActivity() != null) displayDetails();
		}		
	};
}
