/*
 * Keeps a workgroup, the current workgroup or hold queue, a combined workgroup and hold-queue
 * list, a list of all workgroups and a default dispatch workgroup in the app's default
 * SharedPreferences, and pulls names out of JSON arrays. Every accessor that touches preferences
 * calls init first, so all keys share one static store. Lists are joined into one string on save
 * and split on read: commas for the combined list, semicolons for all workgroups. Missing keys
 * read back as "".
 */
package au.com.velnelor.networks.ticket.ifms.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IfmsWorkgroupAndHoldQueueCache {
	
	/**
	 * Shared by every call and set once, by init, from the first Context passed in; later contexts
	 * do not replace it.
	 */
	private static SharedPreferences m_preferences = null;
	
	private static final String WG_JSON_TAG = "ifmsdefaultworkgroup";
	private static final String HQ_JSON_TAG = "ifmsworkgrouporholdqueue";
	
	private static final String IFMS_WORKGROUP         = "IfmsWorkgroup";
	private static final String IFMS_CURRENT_WORKGROUP_OR_HOLDQUEUE = "IfmsWgOrHq";
	private static final String IFMS_WORKGROUP_AND_HOLDQUEUE = "IfmsWgAndHq";
	private static final String IFMS_WORKGROUPS			= "IfmsAllWorkgroups";
	private static final String IFMS_DEFAULT_DISPATCH_WORKGROUP = "IfmsDefaultDispatchWorkgroup";
	private static final int    SECOND = 1000; /* milli seconds */
	private static final int    MINUTE = 60 * SECOND;
	private static final int    HOUR = 60 * MINUTE; 
	private static final int    DAY = 24 * HOUR;
    


    
	/**
	 * Must run before m_preferences is used; the reset methods reach it through their save
	 * methods.
	 */
	private static void init(Context cntx) {
		if (m_preferences == null){
			m_preferences = PreferenceManager.getDefaultSharedPreferences(cntx);
		}
	}
    
    public static void saveWorkgroup(Context cntx, String workgroup){
        init(cntx);
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(IFMS_WORKGROUP, workgroup);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }
    
    public static String getWorkgroup(Context cntx){
        init(cntx);
        String workgroup = m_preferences.getString(IFMS_WORKGROUP, "");
        return workgroup;
    }
    
    public static void saveCurrentWorkgroupOrHoldqueue(Context cntx, String workgroupOrHoldqueue){
        init(cntx);
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(IFMS_CURRENT_WORKGROUP_OR_HOLDQUEUE, workgroupOrHoldqueue);
        editor.commit();
    }
    
    public static String getCurrentWorkgroupOrHoldqueue(Context cntx){
        init(cntx);
        String workgroupOrHoldqueue = m_preferences.getString(IFMS_CURRENT_WORKGROUP_OR_HOLDQUEUE, "");
        return workgroupOrHoldqueue;
    }


    public static void saveWorkgroupAndHoldqueues(Context cntx, List<String> workgroupAndHoldqueues ){
        init(cntx);
        SharedPreferences.Editor editor = m_preferences.edit();
        StringBuilder sb = new StringBuilder();
        // Joins with commas and no trailing separator: [WG1, HQ1] becomes "WG1,HQ1". A null or
        // empty list stores "". An item containing a comma reads back as several items.
        if (workgroupAndHoldqueues != null && workgroupAndHoldqueues.size() > 0){
	        String comma = "";
	        for (String wgHq : workgroupAndHoldqueues){
	        	sb.append(comma).append(wgHq);
	        	comma = ",";
	        }
        }

        editor.putString(IFMS_WORKGROUP_AND_HOLDQUEUE, sb.toString());
        editor.commit();
    }

    public static void resetWorkgroupAndHoldqueues(Context cntx){
        saveWorkgroupAndHoldqueues(cntx, null );
    }

    public static List<String> getWorkgroupAndHoldqueues(Context cntx){
        init(cntx);
        String wghqString = m_preferences.getString(IFMS_WORKGROUP_AND_HOLDQUEUE, "");
        List<String> rc;
        // An empty value is handled apart because splitting "" would yield one empty string.
        if (wghqString == null || wghqString.length() == 0){
        	rc = new ArrayList<String>();
        } else {
            wghqString.split(",");
            // Copied into an ArrayList because Arrays.asList is fixed-size, so callers may add or
            // remove.
            rc = new ArrayList<String>(Arrays.asList(wghqString.split(",")));
        }
        return rc;
    }

	public static void saveAllWorkgroups(Context cntx, List<String> workGroups) {
		init(cntx);
		StringBuilder wgs = new StringBuilder("");
		char sep = ';' ;
		// Appends ';' after each item, then deletes the last one: [A, B] gives "A;B". The size
		// check keeps deleteCharAt off an empty builder.
		if (workGroups != null && workGroups.size() > 0){
			for (String s : workGroups){
				wgs.append(s).append(sep);
			}
			wgs.deleteCharAt(wgs.length()-1);
		}
		SharedPreferences.Editor editor = m_preferences.edit();
		editor.putString(IFMS_WORKGROUPS, wgs.toString());
		editor.commit();
	}

	public static void resetAllWorkgroups(Context cntx) {
		saveAllWorkgroups(cntx, null );
	}

	public static List<String> getAllWorkgroups(Context cntx) {
		init(cntx);
		String wghqString = m_preferences.getString(IFMS_WORKGROUPS, "");
        // A stored "" splits into one empty string, so after resetAllWorkgroups this returns [""].
        List<String> rc = new ArrayList<String>(Arrays.asList(wghqString.split(";")));
        return rc;
	}

	public static void saveDefaultDispatchWorkgroup(Context cntx, String defaultDispatchWorkGroup) {
        init(cntx);
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString(IFMS_DEFAULT_DISPATCH_WORKGROUP, defaultDispatchWorkGroup);
        editor.commit();
	}

	public static String getDefaultDispatchWorkgroup(Context cntx) {
        init(cntx);
        String defaultDispatchWorkGroup = m_preferences.getString(IFMS_DEFAULT_DISPATCH_WORKGROUP, "");
        return defaultDispatchWorkGroup;
	}
	
	/**
	 * Returns the WG_JSON_TAG value of the first element that has it:
	 * [{"x":1},{"ifmsdefaultworkgroup":"WG7"}] gives "WG7". Null, empty or unparseable input, no
	 * match, or a non-object element before the match gives "".
	 */
	public static String parse(String userJson){
		String wg = "";
		if(userJson != null && userJson.length() != 0){
			try {
				JSONArray jArray = new JSONArray(userJson);
				JSONObject jsonObject;
				for(int i = 0;i<jArray.length();i++){
					jsonObject = jArray.getJSONObject(i);
                	try {
						wg = jsonObject.getString(WG_JSON_TAG);
						break;
					}catch (JSONException jse) {
						//ignore this object
			        }
				}
			}catch (JSONException e){
			}
		}
		return wg;
		
	}

    /**
     * Collects the HQ_JSON_TAG value of each element that has it, in order:
     * [{"ifmsworkgrouporholdqueue":"HQ1"},{}] gives [HQ1]. Unparseable input or a non-object
     * element ends parsing, keeping what was collected.
     */
    public static List<String> parseHqList(String holdQueuesJson){
        List<String> holdQueues = new ArrayList<String>();
        if(holdQueuesJson != null && holdQueuesJson.length() != 0){
            try {
                JSONArray jArray = new JSONArray(holdQueuesJson);
                for(int i = 0;i<jArray.length();i++){
                JSONObject jsonObject = jArray.getJSONObject(i);
                    try {
                        String hq = jsonObject.getString(HQ_JSON_TAG);
                        holdQueues.add(hq);
                    }catch (JSONException jse) {
                        //ignore this object
                    }
                }
            }catch (JSONException e){
            }
        }

        return holdQueues;

    }

}
