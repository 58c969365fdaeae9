/*
 * Wraps the backend calls of the app as static methods. Each public request method packs its
 * arguments into a JSONObject or into form name/value pairs and passes an integer service key to
 * executeHttpRequest. That method looks up the URL in serviceURLs and hands it to executeRequest2,
 * which sends a POST (or GET) carrying the bearer token and returns the response body as a String.
 * setContext must run before any request: it stores the Context used for tokens and mock resources
 * and builds serviceURLs from the AppPreferenceManager hosts. initMockConfigurations then fills
 * serviceMocks, which executeRequest2 and the download path consult instead of the network while
 * mock requests are enabled. File downloads go through executeRequest3, and login, token
 * validation and password change talk to the auth server directly; JSON-building errors are only
 * logged, while transport and status failures surface as ServiceException.
 */
package au.com.velnelor.networks.service;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.Notification;
import android.util.Base64;
import android.util.Log;

import au.com.velnelor.networks.qtrac.AppPreferenceManager;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.User;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the Backend server for the qTrac application.
 *
 */
public class ServiceAdapter {

    // The return codes from the call to executeOAuthTokenValidateRequest()
    // User was logged in and is allowed when they interact with the server.
    public static final int AUTH_OK = 0;

    // User is either not logged in or doesnt have autorization to use the
    // server.
    public static final int AUTH_ERROR = 1;

    // The code from the call to executeOAuthTokenValidateRequest() when the
    // connection to the server cant be checked.
    public static final int AUTH_CANT_CHECK = 2;

    // Urls for configured environment
    private static String CONFIGURED_OAUTH_URL;
    /**
     * Base for most service URLs. setContext builds it from either the configured host or the
     * local host, depending on AppPreferenceManager.useLocalServer().
     */
    private static String CONFIGURED_QTRAC_URL;
    /**
     * Base for the routine services, chosen by setContext with the same local-server switch as the
     * qTrac base but from the routine host settings.
     */
    private static String CONFIGURED_ROUTINE_URL;

    /**
     * Json response meaning no error.
     */
    private static final String NO_ERROR_RESPONSE = "{}";

    /**
     * Mock Services Data.
     */
    public static final Map<Integer, MockServiceResponse> serviceMocks = new HashMap<Integer, MockServiceResponse>();

    // keys used to find the backend services
    private static final int GET_AUTH_TOKEN = R.raw.get_auth_token;
    /**
     * These keys serve three purposes: map keys into serviceURLs and serviceMocks, and raw
     * resource ids passed to addSinglePath for the mock body. Each key must therefore be distinct
     * from every other key.
     */
    private static final int GET_TEMPLATES = R.raw.get_templates;

    /**
     * The URL for this key carries a <templateId> placeholder, which prepareGETRequestWithParams
     * fills from the postUrlParams that getNewInspection passes.
     */
    private static final int POST_NEW_INSPECTION_ID = R.raw.get_new_inspection;
    private static final int POST_EMAIL_INSPECTION = R.raw.post_email_inspection;

    /**
     * Keys for the IFMS operations; each one maps to a path under the qTrac base ending in
     * /ifms/... in setContext.
     */
    private static final int POST_IFMS_LOGIN = R.raw.get_ifms_login;
    private static final int POST_IFMS_GET_USER = R.raw.get_ifms_user_1;
    private static final int POST_IFMS_GET_WG_OR_HQ = R.raw.get_ifms_hqs_1;
    private static final int POST_IFMS_PR_COMMENT = R.raw.post_ifms_pr_comment;
    private static final int POST_IFMS_PR_RESTORE = R.raw.post_ifms_pr_restore;
    private static final int POST_IFMS_PR_DISPATCH = R.raw.post_ifms_pr_dispatch;
    private static final int POST_IFMS_PR_ACCEPT = R.raw.post_ifms_pr_accept;

    /**
     * Keys for the ATOM task operations; each one maps to a path under the qTrac base ending in
     * /atom/... in setContext.
     */
    private static final int POST_ATOM_TASK = R.raw.get_atom_ticket;
    private static final int POST_ATOM_LOGIN = R.raw.get_atom_login;
    private static final int POST_ATOM_TASK_COMMENT = R.raw.post_atom_ticket_comment;
    private static final int POST_ATOM_TASK_REVISIT = R.raw.post_atom_ticket_revisit;
    private static final int POST_ATOM_TASK_REDISPATCH = R.raw.post_atom_ticket_redispatch;
    private static final int POST_ATOM_TASK_SIGNOFF = R.raw.post_atom_ticket_signoff;
    private static final int POST_ATOM_GET_TRAILS = R.raw.post_atom_get_trails;

    /**
     * Public so callers can reach the matching serviceMocks entries, which hold a Success and a
     * Failure resource. The save-item URL contains a %s that the six-argument executeHttpRequest
     * fills with the audit id.
     */
    public static final int POST_CREATE_AUDIT = R.raw.post_create_audit;
    public static final int POST_SAVE_AUDIT_ITEM = R.raw.post_save_audit_item;

    /**
     * Maps to /auth/validate under the OAuth base; its mock entry is built with the POST_USER
     * resource rather than a resource of its own.
     */
    private static final int POST_AUTH_VALIDATE = R.raw.get_auth_validate_ok;
    private static final int POST_USER = R.raw.get_user_1;
    private static final int POST_CHANGE_PASSWORD = R.raw.change_password;
    private static final int POST_CHANGE_TEMPORARY_PASSWORD = R.raw.change_password_ext;
    private static final int POST_ROUTINE_FOR_ALL_SITES = R.raw.post_routines_for_all_site;
    private static final int POST_SITE_ROUTINE = R.raw.post_site_routines;
    private static final int POST_CLOSE_ROUTINE = R.raw.post_close_routine;
    private static final int POST_INSPECTION_ATTACHMENT = R.raw.post_inspection_attachment;

    private static final int POST_HAZARD_SIGNOFF = R.raw.post_ses_hazard_signoff;
    /**
     * Negative keys and 99999 have no raw resource behind them; they exist only as distinct map
     * keys.
     */
    private static final int GET_MANHOLES = -5;

    /**
     * Public keys for the name and compliance searches, both mapped under /inx/search in
     * setContext.
     */
    public static final int POST_INX_GET_NAMES = -8;
    public static final int POST_INX_GET_TRAINING_FOR_PERSON = -9;
    
    private static final int GET_SITES = -2;
    private static final int GET_HAZARDS = -3;
    /**
     * Key for the schematic download. downloadSchematicForTrail passes it to executeRequest3, and
     * in mock mode mockDownload also uses it as the resource id.
     */
    private static final int GET_SCHEMATIC_FOR_TRAIL = -4;

    private static final int GET_SPLICES = -6;
    private static final int GET_MARKERS = -7;
    /**
     * Key for saving a whole inspection; setContext maps it to /inspection/save.
     */
    private static final int POST_NEW_INSPECTION = 99999;

    /**
     * Labels
     */
    private static final String WORK_GROUP = "workGroup";
    /**
     * JSON and form field names shared by several request bodies; changing one changes the field
     * name sent by every method that uses it.
     */
    private static final String PR_NUMBER = "prNumber";
    private static final String PWD_LABEL = "password";
    private static final String OLDPWD = "oldpwd";
    private static final String NEWPWD = "newpwd";
    private static final String HOLD_QUEUE = "holdQueue";
    private static final String SAVE_TO_BORIS = "saveToBoris";

    /**
     * Set by setContext and null until then. It is read by AuthenticationToken for the bearer
     * token and by AppUtils when loading mock resources.
     */
    private static Context ctx;

    /**
     * List of service urls.
     */
    public static Map<Integer, String> serviceURLs = null;

    /**
     * Only static members are used, so the constructor is private and no instance is ever created.
     */
    private ServiceAdapter() {

    }

    /**
     * Provide Context.
     */
    public static void setContext(Context ctx) {
        // Each call recomputes the three base URLs, so a later setContext picks up changed host
        // preferences for the bases even when the URL map is kept.
        ServiceAdapter.ctx = ctx;
        CONFIGURED_OAUTH_URL = AppPreferenceManager.getConfiguredHost() + "/"
                + AppPreferenceManager.getConfiguredWebAppName();
        // The local-server switch changes only the qTrac and routine bases. The OAuth base is
        // always built from the configured host.
        if (!AppPreferenceManager.useLocalServer()) {
            CONFIGURED_QTRAC_URL = AppPreferenceManager.getConfiguredHost() + "/"
                    + AppPreferenceManager.getConfiguredQtracWebAppName();
            CONFIGURED_ROUTINE_URL = AppPreferenceManager.getConfiguredRoutineHost()
                    + "/"
                    + AppPreferenceManager.getConfiguredRoutineWebAppName();
        } else {
            CONFIGURED_QTRAC_URL = AppPreferenceManager.getConfiguredLocalHost() + "/"
                    + AppPreferenceManager.getConfiguredQtracWebAppName();
            CONFIGURED_ROUTINE_URL = AppPreferenceManager
                    .getConfiguredLocalRoutineHost()
                    + "/"
                    + AppPreferenceManager.getConfiguredRoutineWebAppName();
        }
        if (serviceURLs == null) {
            serviceURLs = new HashMap<Integer, String>();
            serviceURLs.put(GET_TEMPLATES, CONFIGURED_QTRAC_URL + "/template/search");
            // The <templateId> text is not sent literally; prepareGETRequestWithParams replaces it
            // with the value stored under "templateId" before the request is made.
            serviceURLs.put(POST_NEW_INSPECTION_ID, CONFIGURED_QTRAC_URL
                    + "/inspection/create/<templateId>");
            serviceURLs.put(POST_NEW_INSPECTION, CONFIGURED_QTRAC_URL
                    + "/inspection/save");
            serviceURLs.put(POST_CHANGE_PASSWORD, CONFIGURED_QTRAC_URL
                    + "/user/changepassword");
            serviceURLs.put(POST_CHANGE_TEMPORARY_PASSWORD, CONFIGURED_QTRAC_URL
                    + "/user/changepasswordext");
            // The validate and user URLs are the only entries built on the OAuth base instead of
            // the qTrac or routine base.
            serviceURLs.put(POST_AUTH_VALIDATE, CONFIGURED_OAUTH_URL + "/auth/validate");
            serviceURLs.put(POST_USER, CONFIGURED_OAUTH_URL + "/auth/user");
            // The <inspectionId> placeholder is filled by sendInspectionEmail through
            // postUrlParams. For example, inspection 7 yields ".../inspection/mail/7/pdf".
            serviceURLs.put(POST_EMAIL_INSPECTION, CONFIGURED_QTRAC_URL
                    + "/inspection/mail/<inspectionId>/pdf");
            serviceURLs.put(POST_INSPECTION_ATTACHMENT, CONFIGURED_QTRAC_URL
                    + "/attachment/save");
            serviceURLs.put(POST_IFMS_PR_COMMENT, CONFIGURED_QTRAC_URL
                    + "/ifms/addCommentToTicket");
            serviceURLs.put(POST_IFMS_LOGIN, CONFIGURED_QTRAC_URL + "/ifms/login");
            serviceURLs.put(POST_IFMS_GET_USER, CONFIGURED_QTRAC_URL
                    + "/ifms/retrieveUserDetail");
            serviceURLs.put(POST_IFMS_GET_WG_OR_HQ, CONFIGURED_QTRAC_URL
                    + "/ifms/retrieveHoldQueueByWorkGroup");
            serviceURLs.put(GET_SITES, CONFIGURED_QTRAC_URL + "/sdr/site/getLatest");
            serviceURLs.put(POST_IFMS_PR_RESTORE, CONFIGURED_QTRAC_URL
                    + "/ifms/restorePR");
            serviceURLs.put(POST_IFMS_PR_DISPATCH, CONFIGURED_QTRAC_URL
                    + "/ifms/dispatchPR");
            serviceURLs.put(POST_IFMS_PR_ACCEPT, CONFIGURED_QTRAC_URL + "/ifms/acceptPR");
            serviceURLs.put(POST_ATOM_LOGIN, CONFIGURED_QTRAC_URL + "/atom/login");
            serviceURLs.put(POST_ATOM_TASK, CONFIGURED_QTRAC_URL + "/atom/getTask");
            serviceURLs.put(POST_ATOM_TASK_COMMENT, CONFIGURED_QTRAC_URL
                    + "/atom/addNotes");
            serviceURLs.put(POST_ATOM_TASK_REVISIT, CONFIGURED_QTRAC_URL
                    + "/atom/setRevisitDate");
            serviceURLs.put(POST_ATOM_TASK_SIGNOFF, CONFIGURED_QTRAC_URL
                    + "/atom/signoff");
            serviceURLs.put(POST_ATOM_TASK_REDISPATCH, CONFIGURED_QTRAC_URL
                    + "/atom/redispatch");
            serviceURLs
                    .put(POST_ATOM_GET_TRAILS, CONFIGURED_QTRAC_URL + "/atom/getTrails");
            serviceURLs
                    .put(GET_SCHEMATIC_FOR_TRAIL, CONFIGURED_QTRAC_URL + "/atom/getSchematics");
            serviceURLs.put(POST_HAZARD_SIGNOFF, CONFIGURED_QTRAC_URL
                    + "/inspection/hazard/signoff");
            // The three routine services are built on the routine base, so they follow the routine
            // host settings rather than the qTrac host.
            serviceURLs.put(POST_SITE_ROUTINE, CONFIGURED_ROUTINE_URL
                    + "/rest/getRoutinesBySite");
            serviceURLs.put(POST_ROUTINE_FOR_ALL_SITES, CONFIGURED_ROUTINE_URL
                    + "/rest/getRoutinesForAllSites");
            serviceURLs.put(POST_CLOSE_ROUTINE, CONFIGURED_ROUTINE_URL
                    + "/rest/closeRoutine");
            serviceURLs.put(POST_CREATE_AUDIT, CONFIGURED_QTRAC_URL + "/audit/create");
            // The %s is filled by String.format in the six-argument executeHttpRequest. For
            // example, audit id "12" gives ".../audit/12/uploadImage".
            serviceURLs.put(POST_SAVE_AUDIT_ITEM, CONFIGURED_QTRAC_URL
                    + "/audit/%s/uploadImage");
            
            // Both INX searches live on the qTrac base and are always sent as JSON POSTs carrying
            // a "searchTerm" field.
            serviceURLs.put(POST_INX_GET_NAMES, CONFIGURED_QTRAC_URL
                    + "/inx/search/inx/name");
            serviceURLs.put(POST_INX_GET_TRAINING_FOR_PERSON, CONFIGURED_QTRAC_URL
                    + "/inx/search/compliance");
            
        }

    }

    /**
     * mock the configurations.
     */
    public static void initMockConfigurations() {
        // Mock entries are added only if the mock flag is set at the time of this call. The
        // entries read serviceURLs, so this method must run after setContext has built the map.
        if (AppPreferenceManager.isMockRequest()) {
            //Provide mock service data responses.
            serviceMocks.put(GET_AUTH_TOKEN, new MockServiceResponse(
                    serviceURLs.get(GET_AUTH_TOKEN)).addSinglePath(GET_AUTH_TOKEN));
            serviceMocks.put(GET_TEMPLATES, new MockServiceResponse(
                    serviceURLs.get(GET_TEMPLATES)).addSinglePath(GET_TEMPLATES));
            serviceMocks.put(POST_NEW_INSPECTION_ID, new MockServiceResponse(
                    serviceURLs.get(POST_NEW_INSPECTION_ID))
                    .addSinglePath(POST_NEW_INSPECTION_ID));
            serviceMocks.put(POST_USER, new MockServiceResponse(serviceURLs.get(POST_USER))
                    .addSinglePath(POST_USER));
            // The validate mock answers with the user resource (POST_USER), so in mock mode the
            // validate key returns the user body.
            serviceMocks.put(POST_AUTH_VALIDATE, new MockServiceResponse(
                    serviceURLs.get(POST_AUTH_VALIDATE)).addSinglePath(POST_USER));
            serviceMocks.put(POST_CHANGE_PASSWORD, new MockServiceResponse(
                    serviceURLs.get(POST_CHANGE_PASSWORD))
                    .addSinglePath(POST_CHANGE_PASSWORD));
            serviceMocks.put(POST_CHANGE_TEMPORARY_PASSWORD,
                    new MockServiceResponse(serviceURLs.get(POST_CHANGE_TEMPORARY_PASSWORD))
                    .addSinglePath(POST_CHANGE_TEMPORARY_PASSWORD));
            serviceMocks.put(POST_EMAIL_INSPECTION, new MockServiceResponse(
                    serviceURLs.get(POST_EMAIL_INSPECTION))
                    .addSinglePath(POST_EMAIL_INSPECTION));
            serviceMocks.put(POST_INSPECTION_ATTACHMENT, new MockServiceResponse(
                    serviceURLs.get(POST_INSPECTION_ATTACHMENT))
                    .addSinglePath(POST_INSPECTION_ATTACHMENT));
            serviceMocks.put(POST_CHANGE_TEMPORARY_PASSWORD,
                    new MockServiceResponse(serviceURLs.get(POST_CHANGE_TEMPORARY_PASSWORD))
                    .addSinglePath(POST_CHANGE_TEMPORARY_PASSWORD));
            serviceMocks.put(POST_IFMS_PR_ACCEPT, new MockServiceResponse(
                    serviceURLs.get(POST_IFMS_PR_ACCEPT))
                    .addSinglePath(POST_IFMS_PR_ACCEPT));
            serviceMocks.put(POST_CHANGE_TEMPORARY_PASSWORD,
                    new MockServiceResponse(serviceURLs.get(POST_CHANGE_TEMPORARY_PASSWORD))
                    .addSinglePath(POST_CHANGE_TEMPORARY_PASSWORD));
            serviceMocks.put(POST_IFMS_PR_COMMENT, new MockServiceResponse(
                    serviceURLs.get(POST_IFMS_PR_COMMENT))
                    .addSinglePath(POST_IFMS_PR_COMMENT));
            serviceMocks.put(POST_IFMS_PR_RESTORE, new MockServiceResponse(
                    serviceURLs.get(POST_IFMS_PR_RESTORE))
                    .addSinglePath(POST_IFMS_PR_RESTORE));
            serviceMocks.put(POST_IFMS_PR_DISPATCH, new MockServiceResponse(
                    serviceURLs.get(POST_IFMS_PR_DISPATCH))
                    .addSinglePath(POST_IFMS_PR_DISPATCH));
            serviceMocks.put(POST_IFMS_LOGIN, new MockServiceResponse(
                    serviceURLs.get(POST_IFMS_LOGIN)).addSinglePath(POST_IFMS_LOGIN));
            serviceMocks.put(POST_IFMS_GET_USER, new MockServiceResponse(
                    serviceURLs.get(POST_IFMS_GET_USER)).addSinglePath(POST_IFMS_GET_USER));
            serviceMocks.put(POST_IFMS_GET_WG_OR_HQ,
                    new MockServiceResponse(serviceURLs.get(POST_IFMS_GET_WG_OR_HQ))
                    .addSinglePath(POST_IFMS_GET_WG_OR_HQ));
            serviceMocks.put(POST_ATOM_LOGIN, new MockServiceResponse(
                    serviceURLs.get(POST_ATOM_LOGIN)).addSinglePath(POST_ATOM_LOGIN));
            serviceMocks.put(POST_ATOM_TASK_COMMENT, new MockServiceResponse(
                    serviceURLs.get(POST_ATOM_TASK_COMMENT))
                    .addSinglePath(POST_ATOM_TASK_COMMENT));
            serviceMocks.put(POST_ATOM_TASK_REVISIT, new MockServiceResponse(
                    serviceURLs.get(POST_ATOM_TASK_REVISIT))
                    .addSinglePath(POST_ATOM_TASK_REVISIT));
            serviceMocks.put(POST_ATOM_TASK_REDISPATCH, new MockServiceResponse(
                    serviceURLs.get(POST_ATOM_TASK_REDISPATCH))
                    .addSinglePath(POST_ATOM_TASK_REDISPATCH));
            serviceMocks.put(POST_ATOM_TASK_SIGNOFF, new MockServiceResponse(
                    serviceURLs.get(POST_ATOM_TASK_SIGNOFF))
                    .addSinglePath(POST_ATOM_TASK_SIGNOFF));
            serviceMocks.put(POST_ATOM_GET_TRAILS, new MockServiceResponse(
                    serviceURLs.get(POST_ATOM_GET_TRAILS))
                    .addSinglePath(POST_ATOM_GET_TRAILS));
            serviceMocks.put(POST_HAZARD_SIGNOFF, new MockServiceResponse(
                    serviceURLs.get(POST_HAZARD_SIGNOFF))
                    .addSinglePath(POST_HAZARD_SIGNOFF));
            serviceMocks.put(POST_SITE_ROUTINE, new MockServiceResponse(
                    serviceURLs.get(POST_SITE_ROUTINE)).addSinglePath(POST_SITE_ROUTINE));
            serviceMocks.put(POST_ROUTINE_FOR_ALL_SITES, new MockServiceResponse(
                    serviceURLs.get(POST_ROUTINE_FOR_ALL_SITES))
                    .addSinglePath(POST_ROUTINE_FOR_ALL_SITES));
            serviceMocks.put(POST_CLOSE_ROUTINE, new MockServiceResponse(
                    serviceURLs.get(POST_CLOSE_ROUTINE)).addSinglePath(POST_CLOSE_ROUTINE));
            // The audit mocks register two named resources and select "Success". Switching the
            // selected path to "Failure" makes executeRequest2 load the failure resource, which it
            // then checks with isErrorResponse.
            serviceMocks.put(POST_SAVE_AUDIT_ITEM, new MockServiceResponse(
                    serviceURLs.get(POST_SAVE_AUDIT_ITEM))
                    .addPath("Success", R.raw.post_save_audit_item)
                    .addPath("Failure", R.raw.post_save_audit_image_fail)
                    .setSelectedPath("Success"));
            serviceMocks.put(POST_CREATE_AUDIT, new MockServiceResponse(
                    serviceURLs.get(POST_CREATE_AUDIT))
                    .addPath("Success", R.raw.post_create_audit)
                    .addPath("Failure", R.raw.post_create_audit_fail)
                    .setSelectedPath("Success"));
        }

    }

    /**
     * Reset the Environment for configuration changes to reflect.
     */
    public static void resetEnvironment(Context appContext) {
        // Nulling the map makes setContext rebuild every URL from the current preferences.
        // serviceMocks is not touched here and keeps the URLs it was built with.
        serviceURLs = null;
        setContext(appContext);
    }

    /**
     * Returns false when the context is null or there is no active network, and true only when the
     * active network reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if ((networkInfo != null) && (networkInfo.isConnected())) {
                result = true;
            }
        }
        return result;
    }

    public static String getTemplates() throws ServiceException {
        // The template search body is {"name":""}. A JSONException from put is only logged, and
        // the request is still sent.
        JSONObject inputParams = new JSONObject();
        try {
            inputParams.put("name", "");
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(GET_TEMPLATES, "POST", inputParams, null, null);
    }

    /*
     * This method take templateId as parameter and is used to communicate to
     * server and obtain the detail of inspections for that site.
     */
    public static String getNewInspection(long templateId) throws ServiceException {
        // templateId goes into the URL through postUrlParams, not into the body. For example,
        // templateId 42 gives ".../inspection/create/42", and the body is {"name":""}.
        JSONObject inputParams = new JSONObject();
        JSONObject postUrlParams = new JSONObject();
        try {
            postUrlParams.put("templateId", templateId);
            inputParams.put("name", "");
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_NEW_INSPECTION_ID, "POST", inputParams, null,
                postUrlParams);
    }

    /*
     * This method take jsonInspection as parameter and sends it to the
     * server to save the inspection.
     */
    public static String createInspection(String jsonInspection) throws ServiceException {
        // The caller's JSON string is sent unchanged as the body, because executeRequest2 uses
        // inputJson whenever inputParams is null.
        return executeHttpRequest(POST_NEW_INSPECTION, "POST", null, jsonInspection,
                null);
    }

    public static String postInspectionAttachment(String jsonInspectionAttachement)
            throws ServiceException {
        // The attachment JSON string is sent as-is, following the same inputJson path as
        // createInspection.
        return executeHttpRequest(POST_INSPECTION_ATTACHMENT, "POST", null,
                jsonInspectionAttachement, null);
    }

    public static String sendInspectionEmail(long inspectionId, String to,
            String subject, String mailContent) throws ServiceException {
        // inspectionId fills the URL placeholder, while to, subject and mailContent form the JSON
        // body.
        JSONObject inputParams = new JSONObject();
        JSONObject postUrlParams = new JSONObject();
        try {
            postUrlParams.put("inspectionId", inspectionId);
            inputParams.put("to", to);
            inputParams.put("subject", subject);
            inputParams.put("mailContent", mailContent);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        // The server's response body is discarded. Failures still propagate as ServiceException,
        // but on success the method returns "".
        executeHttpRequest(POST_EMAIL_INSPECTION, "POST", inputParams, null,
                postUrlParams);
        return "";
    }

    public static String addIfmsPrComment(String pr, String comment, String workGroup)
            throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // The PR number, the comment and the work group are sent together in one JSON body to
            // the IFMS comment service.
            postParams.put(PR_NUMBER, pr);
            postParams.put("prComments", comment);
            postParams.put(WORK_GROUP, workGroup);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_IFMS_PR_COMMENT, "POST", postParams, null, null);
    }

    public static String getIfmsLogin(String password) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // The password travels in the JSON body under the "password" label; the bearer token
            // is added later by executeRequest2.
            postParams.put(PWD_LABEL, password);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_IFMS_LOGIN, "POST", postParams, null, null);
    }

    public static String getIfmsUser() throws ServiceException {
        // No body is sent. With inputParams, inputJson and the form list all null, executeRequest2
        // posts only the headers.
        return executeHttpRequest(POST_IFMS_GET_USER, "POST", null, null, null);
    }

    public static String getIfmsWorkgroupsOrHoldQueues(String wg)
            throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // The work group is URL-encoded before it is placed in JSON, so "A B" is sent as
            // "A+B". If encoding throws, the field is left out and the request still goes ahead.
            String wgEncoded = URLEncoder.encode(wg, "UTF-8");
            postParams.put(WORK_GROUP, wgEncoded);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        } catch (UnsupportedEncodingException e) {
            Log.d("QTrac", e.toString());
        }

        return executeHttpRequest(POST_IFMS_GET_WG_OR_HQ, "POST", postParams, null,
                null);
    }

    public static String ifmsRestore(String pr, String comment) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // Restore sends the PR number plus its comment under "restoreComments".
            postParams.put(PR_NUMBER, pr);
            postParams.put("restoreComments", comment);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_IFMS_PR_RESTORE, "POST", postParams, null, null);
    }

    public static String ifmsDispatch(String pr, String dispatchToWorkGroup,
            String dispatchCode, String comment) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // Dispatch sends the target work group together with a reason code and a comment.
            postParams.put(PR_NUMBER, pr);
            postParams.put(WORK_GROUP, dispatchToWorkGroup);
            postParams.put("dispatchReasonCode", dispatchCode);
            postParams.put("dispatchComments", comment);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_IFMS_PR_DISPATCH, "POST", postParams, null, null);
    }

    public static String ifmsAccept(String pr, String acceptToWorkGroup,
            String acceptToHoldQueue) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // Accept names both the work group and the hold queue that the PR is moved into.
            postParams.put(PR_NUMBER, pr);
            postParams.put(WORK_GROUP, acceptToWorkGroup);
            postParams.put(HOLD_QUEUE, acceptToHoldQueue);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_IFMS_PR_ACCEPT, "POST", postParams, null, null);
    }

    public static String getAtomLogin(String password) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // ATOM login uses the same body shape as IFMS login, a single password field, but goes
            // to a different service key.
            postParams.put(PWD_LABEL, password);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_ATOM_LOGIN, "POST", postParams, null, null);
    }

    public static String saveAtomTaskComment(String taskId, boolean saveOnBoris,
            String comment) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("id", taskId);
            postParams.put("notes", comment);
            // The flag is sent as the strings "true" or "false", not as a JSON boolean.
            if (saveOnBoris) {
                postParams.put(SAVE_TO_BORIS, "true");
            } else {
                postParams.put(SAVE_TO_BORIS, "false");

            }
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_ATOM_TASK_COMMENT, "POST", postParams, null, null);
    }

    public static String saveAtomTaskRevisit(String taskId, String revisitDate)
            throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // revisitDate is passed through unformatted under "revisit_date", so the caller
            // decides its format.
            postParams.put("id", taskId);
            postParams.put("revisit_date", revisitDate);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_ATOM_TASK_REVISIT, "POST", postParams, null, null);
    }

    public static String saveAtomTaskSignoff(String taskId) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // Sign-off sends only the task id.
            postParams.put("id", taskId);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_ATOM_TASK_SIGNOFF, "POST", postParams, null, null);
    }

    public static String saveAtomTaskRedispatch(String taskId) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // Redispatch also sends only the task id, to its own URL.
            postParams.put("id", taskId);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_ATOM_TASK_REDISPATCH, "POST", postParams,
                null, null);
    }

    public static String saveAudit(String siteName, String siteCode,
            String siteAddress, String category) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // The audit date is the current time, formatted by AppUtils.formatSiteAuditDate. If
            // that formatter throws IllegalArgumentException, the later puts are skipped and an
            // empty body is sent.
            Calendar cal = new GregorianCalendar();
            Date date = cal.getTime();
            String auditDate = AppUtils.formatSiteAuditDate(date);
            postParams.put("auditDate", auditDate);
            postParams.put("siteName", siteName);
            postParams.put("siteCode", siteCode);
            postParams.put("siteAddress", siteAddress);
            postParams.put("category", category);
        }
        catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        catch (IllegalArgumentException e) {
        	Log.d("QTrac", e.toString());
        }
        return ServiceAdapter.executeHttpRequest(POST_CREATE_AUDIT, "POST",
                postParams, null, null);
    }

    public static String saveImage(String auditId, String comment,
            String imageEncoded) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // The image arrives already encoded and is placed in the body unchanged under
            // "contentData".
            postParams.put("comment", comment);
            postParams.put("contentData", imageEncoded);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        // auditId is substituted into the URL's %s rather than sent in the body.
        return ServiceAdapter.executeHttpRequest(POST_SAVE_AUDIT_ITEM, "POST",
                postParams, null, null, auditId);
    }

    public static String getOnpsTrails(long orderNumber, int maximumTrails)
            throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // orderNumber and maximumTrails are sent as JSON numbers under "orderNb" and
            // "noOfTrails".
            postParams.put("orderNb", orderNumber);
            postParams.put("noOfTrails", maximumTrails);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_ATOM_GET_TRAILS, "POST", postParams, null, null);
    }

    public static void downloadSchematicForTrail(String session, String trail,
            String destinationFilename) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // The session value is sent as a "Set-Cookies" field in the JSON body, not as an HTTP
            // header.
            postParams.put("Set-Cookies", session);
            postParams.put("trail", trail);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        // Passing downloadBinary false lets a gzip response be decoded. Notification id 0 with a
        // null manager and builder means no progress notification is shown.
        ServiceAdapter.executeRequest3(GET_SCHEMATIC_FOR_TRAIL, serviceURLs.get(
                GET_SCHEMATIC_FOR_TRAIL), "POST", postParams, null, null, destinationFilename,
                false, 0, null, null);
    }

    public static String saveHazardSignoff(String hazardId) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // The hazard sign-off body holds only "hazard_id".
            postParams.put("hazard_id", hazardId);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_HAZARD_SIGNOFF, "POST", postParams, null, null);
    }

    public static String getRoutinesBySiteCode(String siteCode) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // A single site code is sent under "siteCode".
            postParams.put("siteCode", siteCode);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_SITE_ROUTINE, "POST", postParams, null, null);
    }

    public static String getRoutinesForAllSites(Set<String> siteCodes)
            throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // The set of codes becomes a JSON array, so an empty set sends "siteCodes":[]. The
            // order of the codes follows the set's iteration order.
            JSONArray siteCodesJSON = new JSONArray(siteCodes);
            postParams.put("siteCodes", siteCodesJSON);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }

        return executeHttpRequest(POST_ROUTINE_FOR_ALL_SITES, "POST", postParams,
                null, null);
    }

    public static String closeRoutine(long blockId, String comments, String closedBy)
    		throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // blockId is sent as a JSON number, while closedBy and comments are strings.
            postParams.put("closedBy", closedBy);
            postParams.put("closingComment", comments);
            postParams.put("blockId", blockId);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_CLOSE_ROUTINE, "POST", postParams, null,
                null);
    }

    public static String inxGetNames(String name) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            // The name is passed through as "searchTerm" with no trimming or encoding.
            postParams.put("searchTerm", name);
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_INX_GET_NAMES, "POST", postParams, null, null);
    }
    
    public static String inxGetNames() throws ServiceException {
    	// The no-argument form searches with a single space as the term.
    	return inxGetNames(" ");
    }
    
    public static String inxGetComplianceForPerson(String person) throws ServiceException {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("searchTerm", person);
            // Asks for the first page of 25 records; the page number is sent as the string "1",
            // while the page size is a number.
            postParams.put("numberOfRecordsPerPage", 25);
            postParams.put("page", "1");
        } catch (JSONException e) {
            Log.d("QTrac", e.toString());
        }
        return executeHttpRequest(POST_INX_GET_TRAINING_FOR_PERSON, "POST", postParams, null, null);    	
    }
    
    public static int executeOAuthTokenValidateRequest() {
        // The result starts as AUTH_CANT_CHECK and stays so if the response is null or any
        // exception occurs. This method checks no mock flag, so it always contacts the server.
        int rc = AUTH_CANT_CHECK;
        try {
            HttpClient httpClient = ServiceAdapter.getNewHttpClient();
            HttpPost postMethod = new HttpPost(serviceURLs.get(POST_AUTH_VALIDATE));
            postMethod.setHeader("Authorization", "Bearer "
                    + AuthenticationToken.getToken(ctx));
            postMethod.setHeader("Accept", "application/json");
            HttpResponse response = httpClient.execute(postMethod);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == statusCode) {
                    HttpEntity entity = response.getEntity();
                    String output = EntityUtils.toString(entity);
                    // A 200 counts as valid only when the body is empty; any body text, even "{}",
                    // yields AUTH_ERROR.
                    if (output.isEmpty()) {
                        rc = AUTH_OK;
                        Log.d("HttpRequest", "validate status " + statusCode + " so OK");
                    } else {
                        rc = AUTH_ERROR;
                        Log.d("HttpRequest", "validate status " + statusCode
                                + " so ERROR");
                    }
                } else if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                    // On 401 the stored token is invalidated, so later requests read whatever
                    // AuthenticationToken returns after invalidation.
                    AuthenticationToken.invalidateToken(ctx);
                    rc = AUTH_ERROR;
                    Log.d("HttpRequest", "validate status " + statusCode + " so ERROR");
                } else {
                    rc = AUTH_CANT_CHECK;
                    Log.d("HttpRequest", "validate status " + statusCode
                            + " so CANT CHECK");
                }
            }
        } catch (Exception e) {
            rc = AUTH_CANT_CHECK;
        }

        return rc;
    }

    public static String changePassword(String password, String newPassword)
    		throws ServiceException {

        // The old and new passwords are sent as form fields, so executeRequest2 takes its
        // UrlEncodedFormEntity branch.
        List<NameValuePair> inputQueryParameters = new ArrayList<NameValuePair>(2);
        inputQueryParameters.add(new BasicNameValuePair(OLDPWD, password));
        inputQueryParameters.add(new BasicNameValuePair(NEWPWD, newPassword));
        
        String response = executeHttpRequest(POST_CHANGE_PASSWORD, "POST", inputQueryParameters);
        // Returns "" on success, meaning an empty or "{}" body or one without error_description,
        // because okIfMissing is true. Otherwise it returns the error_description text.
        String rc = response2error(response, "error_description", true);
        return rc;
    }

    public static String changeTemporaryPassword(String username, String password,
            String newPassword) throws ServiceException {
        // Same exchange as changePassword with an added username field; this lets a temporary
        // password be replaced.
        List<NameValuePair> inputQueryParameters = new ArrayList<NameValuePair>(3);
        inputQueryParameters.add(new BasicNameValuePair("username", username));
        inputQueryParameters.add(new BasicNameValuePair(OLDPWD, password));
        inputQueryParameters.add(new BasicNameValuePair(NEWPWD, newPassword));
        
        String response = executeHttpRequest(POST_CHANGE_TEMPORARY_PASSWORD, "POST", inputQueryParameters);
        String rc = response2error(response, "error_description", true);
        return rc;
    }

    public static User getUser() throws ServiceException {
        String rc = executeHttpRequest(POST_USER, "POST", null, null, null);
        // The raw JSON response is handed to the User constructor, so parsing rules live in User.
        return new User(rc);
    }

    private static String executeHttpRequest(int serviceName, String httpMethod,
            JSONObject inputParms, String inputJson, JSONObject postUrlParameters)
            throws ServiceException {

        // Looks up the URL by key, so setContext must have run; a key missing from serviceURLs
        // yields a null URL.
        return executeRequest2(serviceName, serviceURLs.get(serviceName), httpMethod,
                inputParms, inputJson, null, postUrlParameters);
    }
    
    private static String executeHttpRequest(int serviceName, String httpMethod,
            JSONObject inputParms, String inputJson, JSONObject postUrlParameters, String urlStringSubstitute)
            throws ServiceException {
    	// Fills the URL's %s with the substitute before sending. For example,
    	// "/audit/%s/uploadImage" with "12" becomes "/audit/12/uploadImage".
    	String postSaveAuditImage = String.format(serviceURLs.get(serviceName), urlStringSubstitute);

        return executeRequest2(serviceName, postSaveAuditImage, httpMethod,
                inputParms, inputJson, null, postUrlParameters);
    }

    private static String executeHttpRequest(int serviceName, String httpMethod,
            List<NameValuePair> inputQueryParams) throws ServiceException {
        // The form-pairs variant leaves both JSON inputs null, so the form list becomes the POST
        // body.
        return executeRequest2(serviceName, serviceURLs.get(serviceName), httpMethod,
                null, null, inputQueryParams, null);
    }

    private static String executeRequest2(int serviceName, String serviceUrl,
            String httpMethod, JSONObject inputParams, String inputJson,
            List<NameValuePair> inputQuery, JSONObject postUrlParameters)
            throws ServiceException {
        String output = null;
        // In mock mode no network call is made. The entry found under the service key supplies a
        // delay and a resource id, and that resource's text is returned as the body.
        if (AppPreferenceManager.isMockRequest()) {
            Log.d("MockData", "Returning Mock data.............");
            MockServiceResponse mockResponse = serviceMocks.get(serviceName);
            AppUtils.delayBy(mockResponse.getDelayInMillis());
            output = AppUtils.loadResToString(mockResponse.findResponseResourceId(),
                    ctx);
            if (output == null) {
                Log.d("MockData",
                        "Unable to get mock data for service : "
                                + serviceURLs.get(serviceName) + " :" + serviceUrl);
            }
            // A mock body containing both "status": and "code": is treated as a failure and raised
            // as a ServiceException with no message.
            if (isErrorResponse(output)) {
                throw new ServiceException();
            }
            Log.d("MockData", output);
        } else {
            try {
                HttpClient httpClient = ServiceAdapter.getNewHttpClient();
                HttpResponse response;
                Log.d("HttpRequest", "Service: " + serviceUrl);
                // The GET branch only substitutes inputParams into URL placeholders. Headers and
                // body are set only in the POST branch.
                if ("GET".equalsIgnoreCase(httpMethod)) {
                    HttpGet httpget = new HttpGet(prepareGETRequestWithParams(serviceUrl,
                            inputParams));
                    long before = System.currentTimeMillis();
                    response = httpClient.execute(httpget);
                    long after = System.currentTimeMillis();
                    // Integer division truncates the elapsed time, so 1500 ms is logged as "1
                    // sec".
                    Log.d("HttpRequest", "Time: " + (after - before) / 1000 + " sec");
                } else {
                    HttpPost postMethod;
                    // postUrlParameters fill placeholders such as <templateId> in the URL; they
                    // are never added to the body.
                    if (postUrlParameters == null) {
                        postMethod = new HttpPost(serviceUrl);
                    } else {
                        postMethod = new HttpPost(prepareGETRequestWithParams(serviceUrl,
                                postUrlParameters));
                    }
                    // A JSONObject takes precedence over a raw JSON string. Form pairs are used
                    // only when both are null, and with all three null no entity is set.
                    if (inputParams != null || inputJson != null) {
                        StringEntity se;
                        if (inputParams != null) {
                            se = new StringEntity(inputParams.toString(), HTTP.UTF_8);
                        } else {
                            se = new StringEntity(inputJson, HTTP.UTF_8);
                        }
                        se.setContentEncoding("UTF-8");
                        se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                                "application/json"));
                        postMethod.setEntity(se);
                        postMethod.setHeader(HTTP.CONTENT_TYPE, "application/json");
                    } else if (inputQuery != null) {
                        postMethod.setEntity(new UrlEncodedFormEntity(inputQuery,
                                HTTP.UTF_8));
                    }
                    // Each POST carries the current bearer token and asks for a JSON response.
                    postMethod.setHeader("Authorization",
                            "Bearer " + AuthenticationToken.getToken(ctx));
                    postMethod.setHeader("Accept", "application/json");
                    long before = System.currentTimeMillis();
                    response = httpClient.execute(postMethod);
                    long after = System.currentTimeMillis();
                    Log.d("HttpRequest", "Time: " + (after - before) / 1000 + " sec");
                }
                if (response != null) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Only status 200 yields output. Any other status, or a null response, throws
                    // a ServiceException naming the URL, and an IOException is wrapped with a
                    // connection message.
                    if (HttpStatus.SC_OK == statusCode) {
                        HttpEntity entity = response.getEntity();
                        output = EntityUtils.toString(entity);
                        Log.d("HttpRequest", "Output: " + output);
                        // getContentLength returns -1 when the length is unknown, which
                        // humanReadableByteCount prints as "-1 B".
                        Log.d("HttpRequest", "Size: "
                                + humanReadableByteCount(
                                        response.getEntity().getContentLength(), true));
                        Log.d("HttpRequest",
                                "Size2: " + response.getEntity().getContentLength());
                    } else {
                        throw new ServiceException(
                                "Http Request status code is not 200 but is "
                                        + statusCode + " for service " + serviceUrl);
                    }
                } else {
                    throw new ServiceException("Response is null for service url "
                            + serviceUrl);
                }
            } catch (IOException e) {
                throw new ServiceException("Unable to connect to the qTrac server.", e);
            }
        }
        return output;
    }

    private static void executeRequest3(int serviceName, String serviceUrl,
            String httpMethod, JSONObject inputParams, String inputJson,
            JSONObject postUrlParameters, String destinationFile,
            boolean downloadBinary, int notifyId, NotificationManager notifyManager,
            Notification.Builder builder) throws ServiceException {

        // Mock mode writes the raw resource straight to the destination file and skips all HTTP
        // and notification handling.
        if (AppPreferenceManager.isMockRequest()) {
            mockDownload(serviceName, serviceUrl, destinationFile);
        } else {
            InputStream input = null;
            OutputStream output = null;
            HttpResponse response = null;
            try {
                long total = 0;
                long contentLength = 0;
                int count = 0;

                try {
                    // requestDownload builds and sends the request, so this method only reads the
                    // status and streams the body.
                    response = requestDownload(serviceUrl, httpMethod, inputParams,
                            inputJson, postUrlParameters);

                    if (response != null) {
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (HttpStatus.SC_OK == statusCode) {
                            contentLength = response.getEntity().getContentLength();
                            Log.d("HttpRequest",
                                    "Size: "
                                            + humanReadableByteCount(contentLength, true));
                            // A progress notification is shown only when both the manager and the
                            // builder are given; a progress bar starting at 0 of 100 is posted
                            // before reading.
                            if (notifyManager != null && builder != null) {
                                builder.setContentText("Download in progress...");
                                builder.setProgress(100, 0, false);
                                notifyManager.notify(notifyId, builder.build());
                            }
                            InputStream rawInput = response.getEntity().getContent();

                            Header contentEncoding = response
                                    .getFirstHeader("Content-Encoding");
                            // The body is gunzipped only when the server marks it gzip and
                            // downloadBinary is false; binary downloads are saved as received.
                            if (contentEncoding != null
                                    && contentEncoding.getValue().equalsIgnoreCase(
                                            "gzip") && !downloadBinary) {
                                input = new GZIPInputStream(rawInput);
                                // The compressed length is scaled by 3.6 to estimate the decoded
                                // size for the progress bar. For example, 1000 compressed bytes
                                // becomes 3600, so 1800 decoded bytes shows 50%.
                                contentLength = (long) (3.6 * contentLength);
                            } else {
                                input = new BufferedInputStream(rawInput);
                            }
                            output = new FileOutputStream(destinationFile);

                            // The body is copied 4096 bytes at a time, and the running total
                            // counts bytes written to the file.
                            byte data[] = new byte[4096];

                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                                total += count;

                                // notification progress
                                if (notifyManager != null && builder != null) {
                                    // The percentage is computed in long arithmetic before the
                                    // cast. For example, total 2048 of contentLength 8192 gives
                                    // 25.
                                    int percentage = (int) (100 * total / contentLength);
                                    builder.setProgress(100, percentage, false);
                                    notifyManager.notify(notifyId, builder.build());
                                }
                            }
                            output.flush();
                            Log.d("HttpRequest", "Download File Size: " + contentLength
                                    + " bytes, Read: " + total + " bytes.");
                            // The completeness check runs only for binary downloads, where total
                            // and contentLength both count raw bytes; a short read throws after
                            // the partial file has been written.
                            if (downloadBinary && total < contentLength) {
                                throw new ServiceException(
                                        "Couldn't download complete File !!!");
                            }
                            if (notifyManager != null && builder != null) {
                                builder.setContentText("Download complete.").setProgress(
                                        0, 0, false);
                                notifyManager.notify(notifyId, builder.build());
                            }
                        } else {
                            // A 404 gets its own message; any other non-200 status gets a generic
                            // one.
                            if (HttpStatus.SC_NOT_FOUND == statusCode) {
                                throw new ServiceException(
                                        "Download File not Found. Status code: "
                                                + statusCode);
                            }
                            throw new ServiceException(
                                    "Incorrect Response code received: " + statusCode);
                        }
                    } else {
                        throw new ServiceException("Response is Empty !!!");
                    }
                } catch (IOException e) {
                    // Any IOException is logged with the bytes read so far and rethrown under a
                    // timeout message, whatever its actual cause.
                    Log.e("HttpRequest", "IO Exception downloading file. count=" + count
                            + " read " + total + ". Error: " + e);
                    throw new ServiceException("The download has timed out.", e);
                }
            } finally {
                // Both streams are closed here even when a ServiceException is thrown; close
                // failures are only logged, so they never replace the original exception.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e("HttpRequest", "IO Exception input.close()");
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e("HttpRequest", "IO Exception output.close()");
                    }
                }
            }
        }
    }

    private static HttpResponse requestDownload(String serviceUrl, String httpMethod,
            JSONObject inputParams, String inputJson, JSONObject postUrlParameters)
            throws ServiceException, IOException, ClientProtocolException,
            UnsupportedEncodingException {
        HttpResponse response;
        // A new client is created for each download, carrying the connection and socket timeouts
        // set in getNewHttpClient.
        HttpClient httpClient = ServiceAdapter.getNewHttpClient();
        Log.d("HttpRequest", "Service: " + serviceUrl);
        if ("GET".equalsIgnoreCase(httpMethod)) {
            // The GET branch ignores all parameters, passing null so the URL is used as-is, and it
            // asks for gzip encoding.
            HttpGet httpget = new HttpGet(prepareGETRequestWithParams(serviceUrl, null));
            httpget.setHeader("Authorization",
                    "Bearer " + AuthenticationToken.getToken(ctx));
            httpget.addHeader("Accept-Encoding", "gzip");
            long before = System.currentTimeMillis();
            response = httpClient.execute(httpget);
            long after = System.currentTimeMillis();
            Log.d("HttpRequest", "Time: " + (after - before) / 1000 + " sec");
        } else {
            HttpPost postMethod;
            // The POST branch mirrors executeRequest2: placeholders come from postUrlParameters,
            // and the body comes from inputParams or else inputJson.
            if (postUrlParameters == null) {
                postMethod = new HttpPost(serviceUrl);
            } else {
                postMethod =
                        new HttpPost(prepareGETRequestWithParams(serviceUrl,
                                postUrlParameters));
            }
            // set header and entity
            if (inputParams != null || inputJson != null) {
                StringEntity se;
                if (inputParams != null) {
                    se = new StringEntity(inputParams.toString(), HTTP.UTF_8);
                } else {
                    se = new StringEntity(inputJson, HTTP.UTF_8);
                }
                se.setContentEncoding("UTF-8");
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                postMethod.setEntity(se);
                postMethod.setHeader(HTTP.CONTENT_TYPE, "application/json");
            }
            postMethod.setHeader("Authorization",
                    "Bearer " + AuthenticationToken.getToken(ctx));
            postMethod.setHeader("Accept", "application/json");
            long before = System.currentTimeMillis();
            response = httpClient.execute(postMethod);
            long after = System.currentTimeMillis();
            Log.d("HttpRequest", "Time: " + (after - before) / 1000 + " sec");
        }
        return response;
    }

    private static void mockDownload(int serviceName, String serviceUrl,
            String destinationFile) throws ServiceException {
        OutputStream output;
        Log.d("MockData", "Returning Mock data.............");
        // The delay comes from AppPreferenceManager.mockRequestDelay(), not from a serviceMocks
        // entry, and the resource id is the service key itself.
        AppUtils.delayBy(AppPreferenceManager.mockRequestDelay());
        byte[] data = AppUtils.loadResToByteArray(serviceName, ctx);
        if (data == null) {
            Log.d("MockData", "Unable to get mock data for service : " + serviceName
                    + " :" + serviceUrl);
        }
        try {
            // The resource bytes overwrite the destination file; an IOException is rethrown as a
            // ServiceException carrying its message and the URL.
            output = new FileOutputStream(destinationFile);
            output.write(data);
            output.close();
            Log.d("MockData", "written " + destinationFile);
        } catch (IOException e) {
            throw new ServiceException("Error " + e.getMessage() + " for service "
                    + serviceUrl);
        }
    }

    public static String executeOAuthTokenRequest(String username, String password)
            throws ServiceException, ServiceLoginException {
        String rc = null;
        String json = null;
        // Returns the access_token string. In mock mode it is parsed from the GET_AUTH_TOKEN
        // resource, and otherwise from a password-grant POST to the auth server on the configured
        // host.
        if (AppPreferenceManager.isMockRequest()) {
            Log.d("MockData", "Returning Mock data.............");
            AppUtils.delayBy(AppPreferenceManager.mockRequestDelay());
            json = AppUtils.loadResToString(GET_AUTH_TOKEN, ctx);
            if (json == null) {
                Log.d("MockData", "Unable to get mock data for service : "
                        + GET_AUTH_TOKEN);
            }
            Log.d("MockData", json);
            rc = oauthResponse2token(json);

        } else {
            HttpClient httpClient = ServiceAdapter.getNewHttpClient();
            HttpPost postMethod = new HttpPost(AppPreferenceManager.getConfiguredHost()
                    + "/auth-server/oauth/token");

            try {
                // The client is identified with a Basic header, and the user's name and password
                // travel as form fields with grant_type "password".
                String authorizationString = getBase64AuthHeader();
                postMethod.setHeader("Authorization", authorizationString);
                postMethod.setHeader(HTTP.CONTENT_TYPE,
                        "application/x-www-form-urlencoded");
                postMethod.setHeader("Accept", "application/json");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair(PWD_LABEL, password));
                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                        HTTP.UTF_8));
                HttpResponse response = httpClient.execute(postMethod);

                if (response != null) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    switch (statusCode) {
                    case HttpStatus.SC_OK: {
                        json = EntityUtils.toString(response.getEntity());

                        // A 200 body without access_token makes oauthResponse2token throw a
                        // ServiceException rather than return null.
                        rc = oauthResponse2token(json);
                        Log.d("HttpRequest", "Size: "
                                + humanReadableByteCount(
                                        response.getEntity().getContentLength(), true));
                    }
                        break;

                    // For 401 and 400 a non-empty error_description becomes a
                    // ServiceLoginException. A body lacking that field makes
                    // error400Response2error throw a ServiceException instead, and an empty body
                    // falls through to the generic ServiceException.
                    case HttpStatus.SC_UNAUTHORIZED:
                    case HttpStatus.SC_BAD_REQUEST: {
                        json = EntityUtils.toString(response.getEntity());
                        if (json != null && json.length() > 0) {
                            String error = error400Response2error(json);
                            if (error != null && error.length() > 0) {
                                throw new ServiceLoginException(error);
                            }
                        }
                        throw new ServiceException("Internal error ("
                                + HttpStatus.SC_BAD_REQUEST + ")");
                    }
                    default:
                        throw new ServiceException("Internal error (" + statusCode + ")");
                    }
                } else {
                    throw new ServiceException("Internal error (Response is null)");
                }
            } catch (UnsupportedEncodingException e) {
                Log.d("HttpRequest", e.getMessage());
                throw new ServiceException("Internal mystery error");

            } catch (ClientProtocolException e) {
                Log.d("QTrac", e.toString());
                throw new ServiceException("Internal mystery error");

            } catch (IOException e) {
                Log.d("QTrac", e.toString());
                throw new ServiceException(
                        "Login server is not available. Either you have no internet connection to "
                                + AppPreferenceManager.getConfiguredHost()
                                + " or the server is not running.");
            }
        }
        return rc;
    }

    /**
     * requests auth/user service to determine if the password has expired.
     * 
     * @throws IOException
     * @throws ServiceException
     */
    public static boolean executeOAuthUserDetailsRequest(String oauthToken)
            throws ServiceException, IOException {
        String json;
        // Returns true only when a 200 body holds a non-empty "error" field. The bearer value is
        // read from AuthenticationToken.getToken(ctx).
        boolean shouldShowChangePassword = false;
        HttpClient httpClient = getNewHttpClient();
        HttpPost postMethod = new HttpPost(AppPreferenceManager.getConfiguredHost()
                + "/auth-server/auth/user");

        try {
            postMethod.setHeader("Authorization",
                    "Bearer " + AuthenticationToken.getToken(ctx));
            postMethod.setHeader("Accept", "application/json");
            HttpResponse response = httpClient.execute(postMethod);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                case HttpStatus.SC_OK: {
                    String errorMessage = "";
                    json = EntityUtils.toString(response.getEntity());
                    if (json != null && json.length() > 0) {
                        // okIfMissing is true, so a body without "error", an empty body or "{}"
                        // all leave the message empty and the result false.
                        errorMessage = response2error(json, "error", true);
                        Log.d("HttpRequest",
                                "OAuth validate error. Output: http "
                                        + HttpStatus.SC_OK + " " + json);
                    } else {
                        Log.d("HttpRequest", "OAuth validate ok. Output: http "
                                + HttpStatus.SC_OK);
                    }
                    Log.d("HttpRequest", errorMessage);
                    shouldShowChangePassword = errorMessage.length() > 0;
                }
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    // On 401 the stored token is invalidated and control falls into default, so
                    // the method returns false.
                    AuthenticationToken.invalidateToken(ctx);
                default:
                    break;
                }

            }
        } catch (UnsupportedEncodingException e) {
            Log.d("QTrac", e.toString());
        } catch (ClientProtocolException e) {
            Log.d("QTrac", e.toString());
        }
        return shouldShowChangePassword;
    }

    public static String executeOAuthChangePasswordRequest(String password,
            String newPassword) throws ServiceException, IOException {
        String errorMessage = null;
        HttpClient httpClient = getNewHttpClient();
        // This change posts directly to the configured host plus "/qtrac-web" instead of using the
        // serviceURLs entry.
        HttpPost postMethod = new HttpPost(AppPreferenceManager.getConfiguredHost()
                + "/qtrac-web" + "/user/changepassword");
        try {
            postMethod.setHeader("Authorization",
                    "Bearer " + AuthenticationToken.getToken(ctx));
            postMethod.setHeader("Accept", "application/json");
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(OLDPWD, password));
            params.add(new BasicNameValuePair(NEWPWD, newPassword));
            postMethod.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpClient.execute(postMethod);
            // The status line and every response header are printed to standard output before the
            // status is checked.
            if (response != null) {
                System.out.println(response.toString());
                System.out.println(response.getStatusLine().getStatusCode());
                Header[] headers = response.getAllHeaders();
                for (int i = 0; i < headers.length; i++) {
                    Header currentHeader = headers[i];
                    System.out.println(currentHeader.getName() + " : "
                            + currentHeader.getValue());
                }

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity resEntity = response.getEntity();
                    String responseText = EntityUtils.toString(resEntity);
                    System.out.println(responseText);
                    // On a 200 a body equal to "{}", compared ignoring case, means success and
                    // leaves the result null; any other body is returned as the error text.
                    if (!responseText.equalsIgnoreCase(NO_ERROR_RESPONSE)) {
                        errorMessage = responseText;
                    }

                } else {
                    // A non-200 status returns a message built from the status code and the
                    // response params. A null result is also returned when the response is null or
                    // an encoding or protocol exception is caught.
                    errorMessage = "http status "
                            + response.getStatusLine().getStatusCode() + " : "
                            + response.getParams().toString();
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.d("QTrac", e.toString());
        } catch (ClientProtocolException e) {
            Log.d("QTrac", e.toString());
        }
        return errorMessage;
    }

    private static String getBase64AuthHeader() {
        // Builds "Basic " followed by the Base64 of "qtrac:" plus the configured secret key.
        // NO_WRAP keeps the encoding on one line so the header holds no line break.
        String authorizationString = "Basic "
                + Base64.encodeToString(
                        ("qtrac:" + AppPreferenceManager.getSecretKey()).getBytes(),
                        Base64.NO_WRAP);
        return authorizationString;
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        // si selects powers of 1000 with k, M, G… and otherwise powers of 1024 with Ki, Mi… For
        // example, 1536 gives "1.5 kB" with si and "1.5 KiB" without.
        int unit = si ? 1000 : 1024;
        String str;
        // Values below one unit, including 0 and negative lengths such as -1, are printed as plain
        // bytes.
        if (bytes < unit) {
            str = bytes + " B";
        } else {
            // The exponent is the whole number of unit powers in bytes. It selects the prefix
            // letter at exp-1, so exp 1 is k and exp 2 is M.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
            // %.1f follows the default locale, so the decimal separator can differ between
            // devices.
            str = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }

        return str;
    }

    private static HttpClient getNewHttpClient() {

        try {
            // A new client is built on each call with HTTP/1.1, UTF-8 content, and registered
            // schemes for http on port 80 and https on port 443.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            // Connecting may take up to 5 seconds and a read may wait up to 120 seconds before
            // timing out.
            HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
            HttpConnectionParams.setSoTimeout(params, 120 * 1000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                    80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe connection manager lets the client be used from several threads.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
                    registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // If building the configured client throws, a default client is returned without these
            // timeouts or scheme settings.
            return new DefaultHttpClient();
        }
    }

    private static String prepareGETRequestWithParams(String serviceUrl,
            JSONObject inputParams) throws ServiceException {
        // Replaces each "<key>" in the URL with the string value of that key; keys with no
        // matching placeholder leave the URL unchanged. For example, {"templateId":42} turns
        // ".../create/<templateId>" into ".../create/42".
        String modServiceURL = serviceUrl;
        if (inputParams != null) {
            String key;
            String value;
            Iterator<String> keys = inputParams.keys();
            while (keys.hasNext()) {
                key = keys.next();
                try {
                    value = inputParams.getString(key);
                    // replaceAll treats "<key>" as a regular expression and the value as a
                    // replacement string, so a '$' or '\' in a value is interpreted specially
                    // rather than copied.
                    modServiceURL = modServiceURL.replaceAll("<" + key + ">", value);
                } catch (JSONException e) {
                    throw new ServiceException(
                            "JSONException, Unable to replace GET request param name: "
                                    + key + " for service: " + serviceUrl);
                }
            }
        }
        return modServiceURL;
    }

    private static String oauthResponse2token(String theJsonString)
            throws ServiceException {
        try {
            // Returns the "access_token" field. Unparsable JSON or a missing field ends in a
            // ServiceException rather than a null token.
            JSONObject json = new JSONObject(theJsonString);
            String access_token = json.getString("access_token");
            return access_token;
        } catch (JSONException e) {
        }
        throw new ServiceException("Bad response from oauth server, no access_token");
    }

    private static String error400Response2error(String theJsonString)
            throws ServiceException {
        try {
            // Returns "error_description" from an error body. If parsing fails or the field is
            // absent, it throws a ServiceException, which the login code then raises in place of a
            // ServiceLoginException.
            JSONObject json = new JSONObject(theJsonString);
            String error_description = json.getString("error_description");
            return error_description;
        } catch (JSONException e) {
        }
        throw new ServiceException("Bad response from oauth server, no error_description");
    }

    private static String response2error(String theJsonString, String whatWeWant,
            boolean okIfMissing) throws ServiceException {
        // Returns "" for a null, empty or "{}" body. Otherwise it returns the named field, so
        // {"error_description":"Too short"} gives "Too short".
        String error = "";
        if (theJsonString == null || theJsonString.length() == 0
                || theJsonString.equals(NO_ERROR_RESPONSE)) {
            error = "";
        } else {
            try {
                JSONObject json = new JSONObject(theJsonString);
                error = json.getString(whatWeWant);
            } catch (JSONException e) {
                // When the field is absent or the body is not JSON, okIfMissing true keeps "" as
                // the result, and false throws a ServiceException naming the missing field.
                if (!okIfMissing) {
                    throw new ServiceException(
                            "Bad response from oauth server, no " + whatWeWant);
                }
            }
        }
        return error;
    }

    private static String oauthChangePasswordResponse2error(String theJsonString)
            throws ServiceException {
        try {
            // Returns the "error" field of a change-password response; a missing field or
            // unparsable JSON throws a ServiceException.
            JSONObject json = new JSONObject(theJsonString);
            String error_description = json.getString("error");
            return error_description;
        } catch (JSONException e) {
        }
        throw new ServiceException("Bad response from oauth server, no error");
    }

    /**
     * Tells whether the json holds an error status and code.
     */
    private static boolean isErrorResponse(String json) {
        // A plain substring test for a body containing both "status": and "code":, so a space
        // before a colon means the body is not treated as an error.
        return json.contains("\"status\":") && json.contains("\"code\":");
    }
}
