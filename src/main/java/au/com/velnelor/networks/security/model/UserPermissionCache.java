package au.com.velnelor.networks.security.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cache of the current user permissions.
 */
public class UserPermissionCache {
    
    /**
     * The restrict by site type permission list.
     */
    private static final String RESTRICT_TO_SITE_TYPES_LIST = "restrictToSiteTypes";
    
    /**
     * The restrict by site category permission list.
     */
    private static final String RESTRICT_TO_SITE_CATEGORIES_LIST = "restrictToSiteCategory";
    
    /**
     * The has SITE access permission.
     */
    private static final String HAS_SITE_ACCESS = "hasSiteAccess";
    
    /**
     * The has Splice access permission.
     */
    private static final String HAS_SPLICE_ACCESS = "hasSpliceAccess";
    
    /**
     * The has manhole access permission.
     */
    private static final String HAS_MANHOLE_ACCESS = "hasManhoAccess";
    
    /**
     * The has marker access permission.
     */
    private static final String HAS_MARKER_ACCESS = "hasMarkerAccess";
    
    /**
     * The restrict to vodaphone joint venture.
     */
    private static final String RESTRICT_TO_VODAPHONE_JOINT_VENTURE = "vodaphoneJointVenture";
    
    /**
     * The preferences.
     */
    private static SharedPreferences mPreferences = null;
    
    /**
     * Initialise the preferences.
     * 
     * @param context The application context.
     */
    private static void init(Context context) {
        // Initialise preferences
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }
    
    /**
     * Save the user permission.
     * 
     * @param context The application context.
     * @param userPermission The qtrac user permission.
     */
    public static void save(Context context, UserPermission userPermission) {
        
        if (userPermission != null) {
            // Save the lists
            save(context, RESTRICT_TO_SITE_TYPES_LIST, userPermission.getRestrictToSiteTypes());
            save(context, RESTRICT_TO_SITE_CATEGORIES_LIST, userPermission.getRestrictToSiteCategories());
            
            // Save the permissions
            save(context, HAS_SITE_ACCESS, userPermission.hasAccess());
            save(context, HAS_SPLICE_ACCESS, userPermission.hasSpliceAccess());
            save(context, HAS_MANHOLE_ACCESS, userPermission.hasManholeAccess());
            save(context, HAS_MARKER_ACCESS, userPermission.hasMarkerAccess());
        }
    }
    
    /**
     * Has access to site permission.
     * 
     * @param context The application context.
     */
    public static boolean hasAccess(Context context) {
        // Initialise preferences
        init(context);
        // Return results
        return mPreferences.getBoolean(HAS_SITE_ACCESS, true);
    }
    
    /**
     * Has access to splice permission.
     * 
     * @param context The application context.
     */
    public static boolean hasSpliceAccess(Context context) {
        // Initialise preferences
        init(context);
        // Return results
        return mPreferences.getBoolean(HAS_SPLICE_ACCESS, true);
    }
    
    /**
     * Has access to manhole permission.
     * 
     * @param context The application context.
     */
    public static boolean hasManholeAccess(Context context) {
        // Initialise preferences
        init(context);
        // Return results
        return mPreferences.getBoolean(HAS_MANHOLE_ACCESS, true);
    }
    
    /**
     * Has access to marker permission.
     * 
     * @param context The application context.
     */
    public static boolean hasMarkerAccess(Context context) {
        // Initialise preferences
        init(context);
        // Return results
        return mPreferences.getBoolean(HAS_MARKER_ACCESS, true);
    }
    
    /**
     * Set the allowed site type values.
     * 
     * @param context The application context.
     * @param allowedSiteStatuses The allowed site types as comma separated values.
     */
    public static void setRestrictToSiteTypes(Context context, String allowedSiteStatuses) {
        // Save site types
        save(context, RESTRICT_TO_SITE_TYPES_LIST, allowedSiteStatuses);
    }

    /**
     * Get the allowed site type values.
     * 
     * @param context The application context.
     * @return The allowed site type values.
     */
    public static List<String> getRestrictToSiteTypes(Context context) {
        // Return allowed site types
        return getAsList(context, RESTRICT_TO_SITE_TYPES_LIST);
    }
    
    /**
     * Set the allowed site category values.
     * 
     * @param context The application context.
     * @param allowedSiteCategories The allowed site category values.
     */
    public static void setRestrictToSiteCategories(Context context, String allowedSiteCategories) {
        // Save categories
        save(context, RESTRICT_TO_SITE_CATEGORIES_LIST, allowedSiteCategories);
    }

    /**
     * Get the allowed site category values.
     * 
     * @param context The application context.
     * @return The allowed site category values.
     */
    public static List<String> getRestrictToSiteCategories(Context context) {
        // Return allowed site categories
        return getAsList(context, RESTRICT_TO_SITE_CATEGORIES_LIST);
    }
    
    /**
     * Does the user belong to the Vodaphone joint venture.
     * 
     * @param context The application context.
     * @return True if yes.
     */
    public static boolean restrictToVodaphoneJointVenture(Context context) {
        //Get stored permission
        String restrictCategories = get(context, RESTRICT_TO_SITE_CATEGORIES_LIST);
        
        // Is the permission loaded?
        return (restrictCategories.isEmpty() ? false : restrictCategories.contains(RESTRICT_TO_VODAPHONE_JOINT_VENTURE));
    }
    
    /**
     * Get a preference by name.
     * 
     * @param context The application context.
     * @param name The name of the preference.
     * @return The preference as a string.
     */
    private static String get(Context context, String name) {
        // Initialise preferences
        init(context);
        
        // Return value
        return mPreferences.getString(name, "");
    }
    
    /**
     * Get a preference as a list by name.
     * 
     * @param context The application context.
     * @param name The name of the preference.
     * @return The preference as a list.
     */
    private static List<String> getAsList(Context context, String name) {
        // Get preference as string
        String stringValue = get(context, name);
        // Return results
        return (stringValue == null || stringValue.isEmpty() ? new ArrayList<String>() : Arrays.asList(get(context, name).split("\\s*,\\s*")));
    }
    
    /**
     * Save a value to the preferences.
     * 
     * @param context The application context.
     * @param key The name of the preference.
     * @param value The preference value.
     */
    private static void save(Context context, String key, String value) {
        // Initialise preferences
        init(context);
        // Make available for editing
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    /**
     * Save a value to the preferences.
     * 
     * @param context The application context.
     * @param key The name of the preference.
     * @param value The preference value.
     */
    private static void save(Context context, String key, boolean value) {
        // Initialise preferences
        init(context);
        // Make available for editing
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    /**
     * Save a list of values to the preferences.
     * 
     * @param context The application context.
     * @param key The name of the preference.
     * @param values The preference values as a list.
     */
    private static void save(Context context, String key, List<String> values) {
        // Define object to hold comma delimited values
        StringBuilder csvValues = new StringBuilder();
        // Include values and comma
        if (values != null) {
            String comma = "";
            for (String aValue : values) {
                csvValues.append(comma).append(aValue);
                comma = ", ";
            }
        }
        // Save the values
        save(context, key, csvValues.toString());
    }
    
    /**
     * Clear permission values.
     * 
     * @param context The application context.
     */
    public static void clear(Context context) {
        // Initialise preferences
        init(context);
        
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(RESTRICT_TO_SITE_TYPES_LIST);
        editor.remove(RESTRICT_TO_SITE_CATEGORIES_LIST);
        editor.remove(HAS_SITE_ACCESS);
        editor.remove(HAS_SPLICE_ACCESS);
        editor.remove(HAS_MANHOLE_ACCESS);
        editor.remove(HAS_MARKER_ACCESS);
        editor.commit();
    }
}
