package au.com.velnelor.networks.security.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user permission encapsulated response.
 */
public class UserPermissionResponse {
     
    public static final boolean ALL = true;
    
    public static final boolean NONE = false;
    
    /**
     * Is user configured permissions?
     */
    private boolean mIsConfigured = false;
    
    /**
     * Is user active?
     */
    private boolean mIsActive = false;
    
    /**
     * Is ok.
     */
    private boolean mIsOk = false;
    
    /**
     * The company.
     */
    private String mCompany;
    
    /**
     * Restrict to site types.
     */
    private List<String> mRestrictToSiteTypes = new ArrayList<String>();
    
    /**
     * Restrict to site categories.
     */
    private List<String> mRestrictToSiteCategories = new ArrayList<String>();
    
    /**
     * Non site configuration.
     */
    private List<String> mNonSitePermission = new ArrayList<String>();
    
    
    /**
     * Construct the object with the data required.
     * 
     * @param userPermission The user permission details as JSON.
     */
    public UserPermissionResponse(String userPermission) {
        try {
            // Get the model user permission
            JSONObject userPermissionJson = new JSONObject(userPermission);
            // Set user company
            mCompany = userPermissionJson.getString("company");
            
            // Get sites types
            JSONArray jsonSiteTypesArray = userPermissionJson.getJSONArray("restrictToSiteTypes");
            for (int i = 0; i < jsonSiteTypesArray.length(); i++) {
                mRestrictToSiteTypes.add(jsonSiteTypesArray.get(i).toString());
            }
            // Get site categories
            JSONArray jsonSiteCategoryArray = userPermissionJson.getJSONArray("restrictToSiteCategory");
            for (int j = 0; j < jsonSiteCategoryArray.length(); j++) {
                mRestrictToSiteCategories.add(jsonSiteCategoryArray.get(j).toString());
            }
            // Get non-site access
            JSONArray jsonNonSiteArray = userPermissionJson.getJSONArray("nonSite");
            for (int j = 0; j < jsonNonSiteArray.length(); j++) {
                mNonSitePermission.add(jsonNonSiteArray.get(j).toString());
            }
            // Get configured state
            try {
                mIsConfigured = userPermissionJson.getBoolean("isConfigured");
            } catch (Exception exception) {
                // Default to user not configured
                mIsConfigured = false;
            }
            // Get active state
            try {
                mIsActive = userPermissionJson.getBoolean("isActive");
            } catch (Exception exception) {
                // Default to user active
                mIsActive = true;
            }
            // Successfully loaded
            mIsOk = true;
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Construct the object with the data required.
     * 
     * @param fullPermission The flag to set all permissions true or false for all.
     */
    public UserPermissionResponse(boolean fullPermission) {
        // Set all permissions
        if (fullPermission) {
            mIsOk = true;
            mCompany = "";
            mNonSitePermission.add("Splice");
            mNonSitePermission.add("Manhole");
            mNonSitePermission.add("Marker");
        // No permissions
        } else {
            mIsOk = true;
            mCompany = "";
        }
    }
    
    /**
     * @return the mIsOk
     */
    public boolean isOk() {
        return mIsOk;
    }
    
    /**
     * @return the mIsActive
     */
    public boolean isActive() {
        return mIsActive;
    }
    
    /**
     * @return the mIsConfigured
     */
    public boolean isConfigured() {
        return mIsConfigured;
    }
    
    /**
     * @return the mCompany
     */
    public String getCompany() {
        return mCompany;
    }
    
    /**
     * @return the mRestrictToSiteTypes
     */
    public List<String> getRestrictToSiteTypes() {
        return mRestrictToSiteTypes;
    }
    
    /**
     * @return the mRestrictToSiteCategories
     */
    public List<String> getRestrictToSiteCategories() {
        return mRestrictToSiteCategories;
    }
    
    /**
     * @return the mNonSitePermission
     */
    public List<String> getNonSitePermission() {
        return mNonSitePermission;
    }
}
