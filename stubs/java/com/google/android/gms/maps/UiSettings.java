// Stand-in for Google Play services maps v2 (not served anywhere reachable): keeps state, draws nothing.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mCompassEnabled = true;

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}
}
