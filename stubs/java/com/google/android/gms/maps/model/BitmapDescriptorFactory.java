// Stand-in for Google Play services maps v2 (not served anywhere reachable): keeps state, draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
