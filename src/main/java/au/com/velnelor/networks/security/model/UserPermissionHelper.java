package au.com.velnelor.networks.security.model;

import android.content.Context;

import au.com.velnelor.networks.compliance.model.InxCompanyHelper;
import au.com.velnelor.networks.qtrac.AppPreferenceManager;
import au.com.velnelor.networks.security.User;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.service.ServiceException;

/**
 * The user permission helper.
 */
    public class UserPermissionHelper {
        /**
         * Store the user permission and user details in the cache.
         * 
         * @param context The application context.
         * @param user The user
         * @param userPermission The user permission, may be null.
         */
        public static void saveUserAndPermission(Context context, User user, UserPermission userPermission) {
            // Define and initialise the values
            String userCompany = "UNKNOWN";
            String userInductionStatus = "none";
            
            // Load data
            if (userPermission != null && (AppPreferenceManager.useNewPermissions(context) || !userPermission.getCompany().isEmpty())) {
                // Populate induction data for contractors
                if (!user.isEmployee()) {
                    try {
                        InxCompanyHelper inxCompanyHelper = new InxCompanyHelper();
                        inxCompanyHelper.getInductionData(context, user);
                        userInductionStatus = inxCompanyHelper.getInductionStatusAsString();
                    } catch (ServiceException serviceException) {
                        serviceException.printStackTrace();
                    }
                }
            // Create and populate user permission
            } else {
                // Populate induction data for contractors
                if (!user.isEmployee()) {
                    // Create permission object
                    userPermission = new UserPermission(user);
                    
                    try {
                        // Get induction details from Inx
                        InxCompanyHelper inxCompanyHelper = new InxCompanyHelper();
                        inxCompanyHelper.getInductionData(context, user);
                        userCompany = inxCompanyHelper.getCompany();
                        userInductionStatus = inxCompanyHelper.getInductionStatusAsString();
                        // Set company
                        userPermission.setCompany(userCompany);
                        // Set full access for users without the beta permission
                        if (!user.hasQtracBetaPermission()) {
                            userPermission.setHasAccess(true);
                            userPermission.setHasSpliceAccess(true);
                            userPermission.setHasManholeAccess(true);
                            userPermission.setHasMarkerAccess(true);
                        }
                    } catch (ServiceException serviceException) {
                        serviceException.printStackTrace();
                    }
                }
            }
            
            // Set Velnelor attributes
            if (user.isEmployee()) {
                // Velnelor attributes
                userCompany = "Velnelor";
                userInductionStatus = "current";
            // Contractor attributes
            }  else if (userPermission != null) {
                // Contractor attributes
                userCompany = userPermission.getCompany();
            }
            
            // Set user attributes
            user.setCompany(userCompany);
            user.setInductionStatus(userInductionStatus);
            
            // Persist data
            UserCache.save(context, user);
            
            // Persist data
            UserPermissionCache.save(context, userPermission);
        }

}
