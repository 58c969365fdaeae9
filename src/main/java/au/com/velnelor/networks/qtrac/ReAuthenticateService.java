/*
 * Checks the stored OAuth token with the server on the IntentService worker thread, saving a
 * timestamp for the attempt and another on success. The token is invalidated when the server
 * rejects it or returns an unrecognised code. Only after a successful check, and only if UserCache
 * reports the cached user as stale, are the user and permissions fetched again and saved. The
 * outcome is sent back through the Messenger stored under "MESSENGER" in the intent extras, with
 * the result code in arg2 and arg1 set to -1.
 */
package au.com.velnelor.networks.qtrac;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.User;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.security.model.UserPermission;
import au.com.velnelor.networks.security.model.UserPermissionHelper;
import au.com.velnelor.networks.security.model.UserPermissionResponse;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;

public class ReAuthenticateService extends IntentService {

	/**
	 * Result codes sent to the caller in Message.arg2; the switch below maps ServiceAdapter's
	 * codes onto these, and any code it does not list becomes AUTH_ERROR.
	 */
	public static final int AUTH_OK = 0;
	public static final int AUTH_ERROR = 1;
	public static final int AUTH_CANT_CHECK = 2;	
	private int result = 0;
	private AuthenticationToken mToken;
	private UserCache mUserCache;

	public ReAuthenticateService() {
		super("ReAuthenticateService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		Log.w("QTrac","got validate request");		
		int rc = 0;
		// The attempt timestamp is saved before the request, so it is recorded even when the
		// server cannot be reached or rejects the token.
		AuthenticationToken.saveTokenValidateTimestamp(getBaseContext());
		switch (ServiceAdapter.executeOAuthTokenValidateRequest()) {
		case ServiceAdapter.AUTH_OK:
			AuthenticationToken.saveTokenTimestamp(getBaseContext());
			Log.w("QTrac","validation ok, save timestamp");
			rc=AUTH_OK; break;
		case ServiceAdapter.AUTH_ERROR:
			Log.w("QTrac","validation error, logout");
			AuthenticationToken.invalidateToken(getBaseContext());
			rc=AUTH_ERROR; break;
		// A check that could not be made keeps the token and skips the user refresh below.
		case ServiceAdapter.AUTH_CANT_CHECK:
			Log.w("QTrac","validation cant check, try later");
			rc=AUTH_CANT_CHECK; break;
		default:
			Log.w("QTrac","validation error, logout");
			AuthenticationToken.invalidateToken(getBaseContext());
			rc=AUTH_ERROR; break;
		}
		if(rc==AUTH_OK) {
			//refresh the cached user and permissions if they are stale
			if(UserCache.isUserStale(getBaseContext())) {
	    		// Read back from the server
	    		try {
	    			User user = ServiceAdapter.getUser();
	    			//users with the qtrac beta permission get their permission from the server
	    			UserPermissionResponse userPermissionResponse;
	    			// Beta users get their permission from the server via a non-forced call; if
	    			// that call fails, a response built with false is used instead of aborting, so
	    			// the user is still saved.
	    			if (user.hasQtracBetaPermission())
	    			{
		    			try {
		    				userPermissionResponse = new UserPermissionResponse(ServiceAdapterCacheable.getUserPermission(getApplicationContext(), false));
		    			} catch (ServiceException e) {
		    				userPermissionResponse = new UserPermissionResponse(false);
		    			}
	    			} else {
	    				//everyone else gets the basic permission code 
	    				userPermissionResponse = new UserPermissionResponse(true);
	    			}
	    			
	    			UserPermission userPermission = new UserPermission(user, userPermissionResponse);
	    			UserPermissionHelper.saveUserAndPermission(getApplicationContext(),user, userPermission);
	    		} catch (ServiceException se) {
	    			Log.w("QTrac","Exception reading user ",se);
	    		}				
				
			}
		}

		// With no extras no reply is sent, but the validation and any refresh above have already
		// happened.
		final Bundle extras = workIntent.getExtras();
		if (extras != null)
		{
			Messenger messenger = (Messenger) extras.get("MESSENGER");
			Message msg = Message.obtain();
			msg.arg1 = -1;
			msg.arg2 = rc;
			try {
				Log.w("QTrac","sent reply "+rc);
				messenger.send(msg);
			} catch (RemoteException e1) {
				Log.w("QTrac","Exception sending message", e1);
			}
		}
	}
}
