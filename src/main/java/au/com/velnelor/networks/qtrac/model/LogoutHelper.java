/*
 * Clears the session state held against the given context, in a fixed order: the three
 * authentication tokens, then the cached user, the cached permissions and the PIN. Nothing is
 * returned, so the caller gets no sign of whether any step did anything.
 */
package au.com.velnelor.networks.qtrac.model;

import android.content.Context;

import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.security.PinToken;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.security.model.UserPermissionCache;

/**
 * Ends every session and forgets the user.
 */
public class LogoutHelper {

	public static void doLogout(Context context) {
		AuthenticationToken.invalidateToken(context);
		IfmsAuthenticationToken.invalidateToken(context);
		AtomAuthenticationToken.invalidateToken(context);
		UserCache.clear(context);
		UserPermissionCache.clear(context);
		PinToken.clear(context);
	}
}
