/*
 * Builds web service addresses for the QTrac, routine and app download hosts, then sends GET
 * requests through HttpBase. The results come back as a returned string, go to an OkHttp Callback,
 * or are written into a file. Every public method first calls init, which fills the shared
 * serviceURLs map from AppPreferenceManager settings and keeps it until resetEnvironment clears
 * it. Each method then looks up its base address by an int key, appends its path segments, and
 * picks whether HttpBase may use its cache.
 */
package au.com.velnelor.networks.service;

import android.annotation.SuppressLint;
import android.content.Context;

import au.com.velnelor.networks.qtrac.AppPreferenceManager;
import au.com.velnelor.networks.qtrac.R;

import com.squareup.okhttp.Callback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * All state is static, so every caller in the process shares one set of addresses and one cache
 * flag.
 */
public class ServiceAdapterCacheable {

	/**
	 * Main host plus web app name; only init sets or reads it, while building the map.
	 */
	private static String CONFIGURED_QTRAC_URL ;
	/**
	 * Base for the routine service, which may sit on a different host from the main services.
	 */
	private static String CONFIGURED_ROUTINE_URL;
	/**
	 * App download base; init gives it the same host and path whether or not the local server is
	 * chosen.
	 */
	private static String CONFIGURED_IAS_URL;
	
	/*
	 * Get IFMS PRs By Work Group Code 
	 */	
	private static final int IFMS_GET_PR_LIST = R.raw.get_ifms_prs1_1;
	
	/*
	 * Get IFMS PR By PR Ticket No 
	 */	
	private static final int IFMS_GET_PR = R.raw.get_ifms_pr;

	/*
	 * Get Atom Task By Task Id
	 */	
	private static final int ATOM_GET_TASK = R.raw.get_atom_ticket;
	
	/*
	 * Get Atom Tickets
	 */
	private static final int ATOM_GET_TASK_LIST = R.raw.get_atom_tickets_1;
	
	/*
	 * IFMS PRs list by WorkGroup Code Name 
	 */
	public static String getIfmsPrsList(Context ctx, String workGroup, String holdQueue, boolean useCache) throws ServiceException {
		init(ctx);
		// Two shapes: base/workGroup when holdQueue is empty, base/workGroup/holdQueue otherwise;
		// holdQueue must not be null because isEmpty is called on it.
		StringBuilder getIfmsPrsListURL = new StringBuilder();

		if (holdQueue.isEmpty()) {
			getIfmsPrsListURL.append(serviceURLs.get(IFMS_GET_PR_LIST)).append("/").append(workGroup);
		} else {
			getIfmsPrsListURL.append(serviceURLs.get(IFMS_GET_PR_LIST)).append("/").append(workGroup).append("/").append(holdQueue);
		}
		
        // Only spaces are escaped, so workGroup "NET OPS" with an empty holdQueue gives
        // ".../retrievePRbyWorkGroup/NET%20OPS"; other reserved characters pass through unchanged.
        String response = HttpBase.doGet(ctx, getIfmsPrsListURL.toString().replaceAll(" ",  "%20"), useCache);
        return response;
	}
	
	public static String getIfmsPr(Context ctx, String prId, boolean useCache) throws ServiceException {
		init(ctx);
		// No slash is added because the stored address for this key already ends with
		// "/enquireTicket2/".
		String url = serviceURLs.get(IFMS_GET_PR) + prId;
		String response = HttpBase.doGet(ctx, url, useCache);
        return response;
	}
	
	public static String getAtomTaskList(Context ctx, boolean useCache) throws ServiceException {
		
		init(ctx);
		String url = serviceURLs.get(ATOM_GET_TASK_LIST);
		String response = HttpBase.doGet(ctx, url, useCache);
        return response;
	}
	
	/*
	 * TO GET THE TASK BY USING THE TASK ID
	 */
	public static String getAtomTask(Context ctx, String taskID, boolean useCache) throws ServiceException {
		
		init(ctx);
		// Unlike getIfmsPr, the stored address has no trailing slash, so one is inserted before
		// the task id.
		String url = serviceURLs.get(ATOM_GET_TASK) + "/" + taskID;
		String response = HttpBase.doGet(ctx, url, useCache);
        return response;
	}

	/*
	 * SITE RESPONSE: 
	 * TO GET ROUTINES BY USING THE SITE CODE.
	 */
	private static final int SITE_GET_ROUTINE_LIST = R.raw.post_site_routines;
	/**
	 * Goes to the routine host rather than the main host, and always allows the cache.
	 */
	public static String getRoutinesBySiteCode(Context ctx, String siteCode) throws ServiceException {
		
		init(ctx);
		String url = serviceURLs.get(SITE_GET_ROUTINE_LIST) + "/" + siteCode;
		String response = HttpBase.doGet(ctx, url, USE_CACHE);

        return response;
	}
	
	/*
	 * Compliance People search by Name
	 */
	private static final int INX_COMPLIANCE_PEOPLE_SEARCH = -9;
	public static String getCompliancePeopleByName(Context ctx, String nameFilter) throws ServiceException {
		init(ctx);
		String url = serviceURLs.get(INX_COMPLIANCE_PEOPLE_SEARCH) + "/" + nameFilter;
		String response = HttpBase.doGet(ctx, url, USE_CACHE);
		return response;
	}
	
	/**
	 * Retrieve list of PR at a site.
	 */
	private static final int IFMS_GET_PRS_BY_SITE = -10;
	public static String getPRsAtSite(Context ctx, String siteCode) throws ServiceException {
		init(ctx);
		// The site code is upper-cased, so "abc1" and "ABC1" reach the same address; !USE_CACHE
		// makes this the only method here that always turns the cache off.
		String url = serviceURLs.get(IFMS_GET_PRS_BY_SITE) + "/" + siteCode.toUpperCase();
		String response = HttpBase.doGet(ctx, url, !USE_CACHE);
		return response;
	}
	
	/*
	 * TO GET THE USER PERMISSION
	 */
	private static final int GET_USER_PERMISSION = -11;
	public static String getUserPermission(Context ctx, boolean useCache) throws ServiceException {
		
		init(ctx);
		String url = serviceURLs.get(GET_USER_PERMISSION);
		String response = HttpBase.doGet(ctx, url, useCache);
        return response;
	}
	
	private static final int WHS_GET_IMAGE_LIST = -2;	
	/**
	 * Builds the same address as the string overload below, but the response goes to theCB instead
	 * of being returned.
	 */
	public static void getImageListByInspectionId(Context ctx, String inspectionAnswerId, Callback theCB) throws ServiceException {
		init(ctx);
		String url = serviceURLs.get(WHS_GET_IMAGE_LIST) + "/" + inspectionAnswerId;		
		HttpBase.doGet(ctx, url, USE_CACHE, theCB);
	}
	public static String getImageListByInspectionId(Context ctx, String inspectionAnswerId) throws ServiceException {
		init(ctx);
		String url = serviceURLs.get(WHS_GET_IMAGE_LIST) + "/" + inspectionAnswerId;
		String json = HttpBase.doGet(ctx, url, USE_CACHE);
		return json;
	}
	
	/*
	 * Get an Inspection
	 */
	private static final int WHS_GET_INSPECTION = -8;
	public static String getInspectionDetails(Context ctx, String inspectionId) throws ServiceException {
		init(ctx);
		String url = serviceURLs.get(WHS_GET_INSPECTION) + "/" + inspectionId;
		String json = HttpBase.doGet(ctx, url, USE_CACHE);
		return json;
	}
	
	/*
	 * Download Operational Release
	 */
	private static final int DOWNLOAD_QTRAC = -12;
	/**
	 * Fetches the release package from the download host into fileToSave through doGetIntoFile.
	 */
	public static void downloadQTrac(Context ctx, File fileToSave, HttpBaseProgress progressCb) throws ServiceException {
		init(ctx);
		HttpBase.doGetIntoFile(ctx, serviceURLs.get(DOWNLOAD_QTRAC), fileToSave);
	}
	
	/*
	 * Download Pre-Release
	 */
	private static final int DOWNLOAD_QTRAC_PRE_RELEASE = -14;
	public static void downloadQTracPreRelease(Context ctx, File fileToSave, HttpBaseProgress progressCb) throws ServiceException {
		init(ctx);
		HttpBase.doGetIntoFile(ctx, serviceURLs.get(DOWNLOAD_QTRAC_PRE_RELEASE), fileToSave);
	}
	
	/*
	 * Download Sites
	 */
	private static final int DOWNLOAD_SITES = -3;
	public static void downloadSites(Context ctx, File fileToSave, HttpBaseProgress progressCb) throws ServiceException {
		init(ctx);
		// Progress for this download and the other database downloads goes to progressCb through
		// doGetIntoFileWithProgress.
		HttpBase.doGetIntoFileWithProgress(ctx, serviceURLs.get(DOWNLOAD_SITES), fileToSave, progressCb);
	}
	
	/*
	 * Download Hazards
	 */
	private static final int DOWNLOAD_HAZARDS = -4;
	public static void downloadHazards(Context ctx, File fileToSave, HttpBaseProgress progressCb) throws ServiceException {
		init(ctx);
		HttpBase.doGetIntoFileWithProgress(ctx, serviceURLs.get(DOWNLOAD_HAZARDS), fileToSave, progressCb);
	}
	
	/*
	 * Download Splices
	 */
	private static final int DOWNLOAD_SPLICES = -5;
	public static void downloadSplices(Context ctx, File fileToSave, HttpBaseProgress progressCb) throws ServiceException {
		init(ctx);
		HttpBase.doGetIntoFileWithProgress(ctx, serviceURLs.get(DOWNLOAD_SPLICES), fileToSave, progressCb);
	}
	
	/*
	 * Download Markers
	 */
	private static final int DOWNLOAD_MARKERS = -7;
	public static void downloadMarkers(Context ctx, File fileToSave, HttpBaseProgress progressCb) throws ServiceException {
		init(ctx);
		HttpBase.doGetIntoFileWithProgress(ctx, serviceURLs.get(DOWNLOAD_MARKERS), fileToSave, progressCb);
	}
	
	/*
	 * Download Manholes
	 */
	private static final int DOWNLOAD_MANHOLES = -6;
	public static void downloadManholes(Context ctx, File fileToSave, HttpBaseProgress progressCb) throws ServiceException {
		init(ctx);
		HttpBase.doGetIntoFileWithProgress(ctx, serviceURLs.get(DOWNLOAD_MANHOLES), fileToSave, progressCb);
	}
	
	/**
	 * Maps each key to a full address; null means the next init rebuilds it. The keys only need to
	 * be distinct: four are raw resource ids and the rest are the negative constants above.
	 */
	private static Map<Integer, String> serviceURLs = null;

	/** Forgets the URLs so that the next call builds them for the configured environment. */
	public static void resetEnvironment() {
		// Call this after changing the host or local-server preferences; otherwise init keeps the
		// addresses built from the old settings.
		serviceURLs = null;
	}

	/**
	 * Used by methods that take no useCache argument; nothing here reassigns it, so they always
	 * allow the cache.
	 */
	private static boolean USE_CACHE = true;

	/**
	 * The suppression keeps a HashMap with Integer keys where lint would suggest a SparseArray.
	 */
	@SuppressLint("UseSparseArrays")
	private static void init(Context ctx) throws ServiceException {
		// Lazy build: only the first call after start-up or after resetEnvironment reads
		// preferences; later calls skip straight past.
		if (serviceURLs == null) {
			serviceURLs = new HashMap<Integer, String>();
			// The local-server switch changes only the main and routine hosts.
			if(!AppPreferenceManager.useLocalServer()){
				CONFIGURED_QTRAC_URL = AppPreferenceManager.getConfiguredHost() + "/" + AppPreferenceManager.getConfiguredQtracWebAppName();
				CONFIGURED_ROUTINE_URL = AppPreferenceManager.getConfiguredRoutineHost() + "/" + AppPreferenceManager.getConfiguredRoutineWebAppName();
				CONFIGURED_IAS_URL = AppPreferenceManager.getConfiguredAppDownloadHost() + "/ipa/qTrac";
			}else{
				CONFIGURED_QTRAC_URL = AppPreferenceManager.getConfiguredLocalHost() + "/" + AppPreferenceManager.getConfiguredQtracWebAppName();
				CONFIGURED_ROUTINE_URL = AppPreferenceManager.getConfiguredLocalRoutineHost() + "/" + AppPreferenceManager.getConfiguredRoutineWebAppName();
				CONFIGURED_IAS_URL = AppPreferenceManager.getConfiguredAppDownloadHost() + "/ipa/qTrac";
			}
			//IFMS based Services
			serviceURLs.put(IFMS_GET_PR_LIST, CONFIGURED_QTRAC_URL+ "/ifms/retrievePRbyWorkGroup");
			// The trailing slash here is why getIfmsPr appends the ticket number with no
			// separator.
			serviceURLs.put(IFMS_GET_PR, CONFIGURED_QTRAC_URL + "/ifms/enquireTicket2/");
			serviceURLs.put(ATOM_GET_TASK_LIST, CONFIGURED_QTRAC_URL + "/atom/getTasks");			
			serviceURLs.put(ATOM_GET_TASK, CONFIGURED_QTRAC_URL + "/atom/getTask2");		
			
			//Inspection Services
			serviceURLs.put(WHS_GET_INSPECTION, CONFIGURED_QTRAC_URL + "/inspection/get");
			serviceURLs.put(WHS_GET_IMAGE_LIST, CONFIGURED_QTRAC_URL + "/attachment/getByQuestionId");
			
			// full apk download
			serviceURLs.put(DOWNLOAD_QTRAC, CONFIGURED_IAS_URL + "" + "/QTrac-release.apk");
			// The pre-release package sits beside the release package on the same download base.
			serviceURLs.put(DOWNLOAD_QTRAC_PRE_RELEASE, CONFIGURED_IAS_URL + "" + "/QTrac-pre-release.apk");
			
			// NetWorks Database
			serviceURLs.put(DOWNLOAD_SITES, CONFIGURED_QTRAC_URL + "/sdr/site/getLatest");
			serviceURLs.put(DOWNLOAD_HAZARDS, CONFIGURED_QTRAC_URL + "/sdr/hazard/getLatest");
			serviceURLs.put(DOWNLOAD_MANHOLES, CONFIGURED_QTRAC_URL + "/sdr/manholes/getLatest");
			serviceURLs.put(DOWNLOAD_SPLICES, CONFIGURED_QTRAC_URL + "/sdr/splices/getLatest");
			serviceURLs.put(DOWNLOAD_MARKERS, CONFIGURED_QTRAC_URL + "/sdr/markers/getLatest");	
			
			//Site routines are served by the routine app
			serviceURLs.put(SITE_GET_ROUTINE_LIST, CONFIGURED_ROUTINE_URL + "/rest/getRoutinesBySite");
				
			// compliance people web service
			serviceURLs.put(INX_COMPLIANCE_PEOPLE_SEARCH, CONFIGURED_QTRAC_URL + "/inx/search/inx/name");
			// Looked up by getPRsAtSite, which adds the upper-cased site code.
			serviceURLs.put(IFMS_GET_PRS_BY_SITE, CONFIGURED_QTRAC_URL + "/ifms/getPRsBySite");
			
			// get the user permissions
			serviceURLs.put(GET_USER_PERMISSION, CONFIGURED_QTRAC_URL+"/user/getUserPermissions");
		}
	}
}
