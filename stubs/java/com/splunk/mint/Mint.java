// Stand-in for Splunk Mint (not served anywhere reachable): reports nothing, only logs.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
	private static final String TAG = "Mint";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "initAndStartSession");
	}
}
