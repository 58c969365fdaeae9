// Stand-in for Google Analytics v2 (not served anywhere reachable): sends nothing, only logs.
package com.google.analytics.tracking.android;

import android.util.Log;

public final class Tracker {
	private static final String TAG = "Tracker";
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, mTrackingId + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}
