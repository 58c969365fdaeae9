// Stand-in for Google Play services (not served anywhere reachable): this stand-in is the service, so it is always available.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
