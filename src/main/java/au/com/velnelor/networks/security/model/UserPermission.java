package au.com.velnelor.networks.security.model;

import au.com.velnelor.networks.security.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The user permission structure and access configuration.
 */
public class UserPermission {
    
    /**
     * The company of the user.
     */
    private String company = "";
    
    /**
     * The access permission.
     */
    private boolean hasAccess = true;
    
    /**
     * The splice access permission.
     */
    private boolean hasSpliceAccess = false;
    
    /**
     * The manhole access permission.
     */
    private boolean hasManholeAccess = false;
      
    /**
     * The marker access permission.
     */
    private boolean hasMarkerAccess = false;
    
    /**
     * Restrict to site types.
     */
    private List<String> restrictToSiteTypes;
    
    /**
     * Restrict to site categories.
     */
    private List<String> restrictToSiteCategories;
    
    /**
     * Constructor.
     */
    public UserPermission(User user) {
        // Velnelor employee
        if (user.isEmployee()) {
            setAllPermissions();
        // Contractor not allowed access if no permission detail exists
        } else {
            hasAccess = false;
            hasSpliceAccess = false;
            hasManholeAccess = false;
            hasMarkerAccess = false;
        }
    }
    
    /**
     * Constructor.
     */
    public UserPermission(User user, UserPermissionResponse userPermissionResponse) {
        // Full user access for Velnelor employee
        if(user.isEmployee()) {
            setAllPermissions();
        // Configure contractor access
        } else if (userPermissionResponse.isOk()) {
            // Set company
            company = userPermissionResponse.getCompany();
            // Not defined so all user access
            if(!userPermissionResponse.isConfigured()) {
                setAllPermissions();
            // Is user active
            } else if(userPermissionResponse.isActive()) {
                restrictToSiteTypes = userPermissionResponse.getRestrictToSiteTypes();
                restrictToSiteCategories = userPermissionResponse.getRestrictToSiteCategories();
                String nonSitePermissionsAsString = userPermissionResponse.getNonSitePermission().toString().toLowerCase();
                // Splice access
                if(nonSitePermissionsAsString.contains("splice")) {
                    hasSpliceAccess = true;
                }
                // Manhole access
                if (nonSitePermissionsAsString.contains("manhole")) {
                    hasManholeAccess = true;
                }
                // Marker access
                if (nonSitePermissionsAsString.contains("marker")) {
                    hasMarkerAccess = true;
                }
                // No site access when no site types are allowed
                if (restrictToSiteTypes.isEmpty()) {
                    hasAccess =false;
                }
            // User not active
            } else {
                setNoPermissions();
            }
        // Response not ok
        } else {
            setNoPermissions();
        }
    }
    /**
     * Get the base access permission.
     * 
     * @return True if user allowed access.
     */
    public boolean hasAccess() {
        return hasAccess;
    }
    
    /**
     * Get the splice access permission.
     * 
     * @return True if Splices allowed.
     */
    public boolean hasSpliceAccess() {
        return hasSpliceAccess;
    }
    
    /**
     * Set the splice access permission.
     * 
     * @param hasSpliceAccess The access permission.
     */
    public void setHasSpliceAccess(boolean hasSpliceAccess) {
        this.hasSpliceAccess = hasSpliceAccess;
    }
    
    /**
     * Get the manhole access permission.
     * 
     * @return True if Manholes allowed.
     */
    public boolean hasManholeAccess() {
        return hasManholeAccess;
    }
    
    /**
     * Set the manhole access permission.
     * 
     * @param hasMankoleAccess The access permission.
     */
    public void setHasManholeAccess(boolean hasMankoleAccess) {
        this.hasManholeAccess = hasMankoleAccess;
    }
    
    /**
     * Get the marker access permission.
     * 
     * @return True if Markers allowed.
     */
    public boolean hasMarkerAccess() {
        return hasMarkerAccess;
    }
    
    /**
     * Set the marker access permission.
     * 
     * @param hasMarkerAccess The access permission.
     */
    public void setHasMarkerAccess(boolean hasMarkerAccess) {
        this.hasMarkerAccess = hasMarkerAccess;
    }
    
    
    /**
     * Set the access permission.
     * 
     * @param hasAccess The access permission.
     */
    public void setHasAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }
    
    /**
     * Get the site type restrictions.
     * 
     * @return The site type restrictions as a list.
     */
    public List<String> getRestrictToSiteTypes() {
        return restrictToSiteTypes;
    }

    /**
     * Set the site type restrictions.
     * 
     * @param restrictToSiteTypes The site type restrictions as a list.
     */
    public void setRestrictToSiteTypes(List<String> restrictToSiteTypes) {
        this.restrictToSiteTypes = restrictToSiteTypes;
    }
    
    /**
     * Get the site category restrictions.
     * 
     * @return The site category restrictions as a list.
     */
    public List<String> getRestrictToSiteCategories() {
        return restrictToSiteCategories;
    }

    /**
     * Set the site category restrictions.
     * 
     * @param restrictToSiteCategories The site category restrictions as a list.
     */
    public void setRestrictToSiteCategories(List<String> restrictToSiteCategories) {
        this.restrictToSiteCategories = restrictToSiteCategories;
    }
    
    /**
     * Get the company name.
     * 
     * @return The company name.
     */
    public String getCompany() {
        return company;
    }
    
    /**
     * Set the company name.
     * 
     * @param company The company name.
     */
    public void setCompany(String company) {
        this.company = company;
    }
    
    /**
     * Set all permissions.
     */
    private void setAllPermissions() {
        hasAccess = true;
        restrictToSiteTypes = new ArrayList<>();
        restrictToSiteCategories = new ArrayList<>();
        hasSpliceAccess = true;
        hasManholeAccess = true;
        hasMarkerAccess = true;
    }
    
    /**
     * Set no permissions.
     */
    private void setNoPermissions() {
        hasAccess = false;
        hasSpliceAccess = false;
        hasManholeAccess = false;
        hasMarkerAccess = false;
    }
}
