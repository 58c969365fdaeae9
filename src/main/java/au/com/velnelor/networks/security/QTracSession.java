package au.com.velnelor.networks.security;

import android.content.Context;

/**
 * Client side sessions: the PIN session and the IFMS session.
 */
public class QTracSession {
	private static final long PIN_SESSION_MS = 8 * 60 * 60 * 1000; // 8 hours
	private static final long IFMS_SESSION_MS = 60 * 60 * 1000; // 1 hour

	/** Whether the PIN session had activity in the last 8 hours. */
	public static boolean isSessionValid(Context context) {
		long timestamp = PinToken.getTimestamp(context);
		return timestamp > 0 && System.currentTimeMillis() - timestamp < PIN_SESSION_MS;
	}

	/** Whether the IFMS login holds and an IFMS screen was used in the last hour. */
	public static boolean isIfmsSessionValid(Context context) {
		return IfmsAuthenticationToken.isTokenValid(context)
				&& System.currentTimeMillis() - IfmsAuthenticationToken.getTimestamp(context) < IFMS_SESSION_MS;
	}
}
