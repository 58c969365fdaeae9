// Stand-in for Google Play services maps v2 (not served anywhere reachable): keeps state, draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions mOptions;

	public Polyline(PolylineOptions options) {
		mOptions = options;
	}

	public List<LatLng> getPoints() {
		return mOptions.getPoints();
	}

	public float getWidth() {
		return mOptions.getWidth();
	}

	public int getColor() {
		return mOptions.getColor();
	}
}
