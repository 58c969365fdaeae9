/*
 * Runs one background auto-update pass for each intent it receives. It first checks connectivity,
 * then either re-sends a single retry download request or sends a first-attempt request for each
 * content type the user has enabled. When the AutoUpdateWiFi preference is set, a connected WiFi
 * network is required and the general network check is skipped. Every request goes to
 * DownloadUpdateService as an intent carrying DownloadType and AttemptNumber as decimal strings,
 * the same string extras that reAttempt parses from incoming intents. Nothing waits for a download
 * or reads its result.
 */
package au.com.velnelor.networks.sdr.hrlper;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import au.com.velnelor.networks.qtrac.util.GeneralCache;
import au.com.velnelor.networks.sdr.activity.DownloadUpdateService;
import au.com.velnelor.networks.sdr.activity.SdrDownloadActivity;
import au.com.velnelor.networks.service.ServiceAdapter;

public class AutoUpdateSchedular extends IntentService
{
	public AutoUpdateSchedular()
	{
		super("AutoUpdateSchedular");
	}

	private static final String TAG = "AutoUpdateSchedular";

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The WiFi-only preference takes precedence: when it is true, other networks are never
		// considered, and when it is false any network ServiceAdapter reports as available is
		// enough.
		if (GeneralCache.getAutoUpdateBooleanPreference(getApplicationContext(), "AutoUpdateWiFi"))
		{
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (!mWifi.isConnected())
			{
				Log.d(TAG, "Update over WiFi only. WiFi not connected or WiFi is switched off.");
				return;
			}
		}
		else if (!ServiceAdapter.isNetworkAvailable(getApplicationContext()))
		{
			Log.d(TAG, "Update over Network. Network unavailable.");
			return;
		}
		// A true result means the intent was a retry for attempt 2 or 3 and was handled alone.
		// False covers attempt 1, a missing AttemptNumber and attempts above 3, and any of these
		// triggers the full pass over enabled types.
		if (!reAttempt(intent))
		{
			Log.d(TAG, "Auto updating based on selected preferences...");
			// Each enabled type starts its own request as attempt 1, in this fixed order, and
			// disabled types are skipped; with none enabled, only the log lines are written.
			if (GeneralCache.getAutoUpdateBooleanPreference(getApplicationContext(), "AutoUpdateHazards"))
			{
				hazardsDownload(1);
			}
			if (GeneralCache.getAutoUpdateBooleanPreference(getApplicationContext(), "AutoUpdateSites"))
			{
				sitesDownload(1);
			}
			if (GeneralCache.getAutoUpdateBooleanPreference(getApplicationContext(), "AutoUpdateManholes"))
			{
				manholesDownload(1);
			}
			if (GeneralCache.getAutoUpdateBooleanPreference(getApplicationContext(), "AutoUpdateSplices"))
			{
				splicesDownload(1);
			}
			if (GeneralCache.getAutoUpdateBooleanPreference(getApplicationContext(), "AutoUpdateMarkers"))
			{
				markersDownload(1);
			}
			Log.d(TAG, "Auto update done.");
		}
	}

	/**
	 * Returns true only for attempt numbers 2 or 3, and then re-sends just the intent's
	 * DownloadType with the same attempt number. For example, AttemptNumber "2" with DownloadType
	 * equal to SITE_DOWNLOAD restarts only the site download as attempt 2. A non-numeric
	 * AttemptNumber or DownloadType makes Integer.parseInt throw NumberFormatException.
	 */
	private boolean reAttempt(Intent intent)
	{
		boolean handled = true;
		int attemptNumber = 1;
		if (intent.getStringExtra("AttemptNumber") != null)
		{
			attemptNumber = Integer.parseInt(intent.getStringExtra("AttemptNumber"));
		}
		if (attemptNumber > 1 && attemptNumber <= 3) //If attempt number 1 then no need to proceed as sdrapi is already called once, if attempt number > 3 do not re-attempt.
		{
			int downloadType = -1;
			if (intent.getStringExtra("DownloadType") != null)
			{
				downloadType = Integer.parseInt(intent.getStringExtra("DownloadType"));
			}
			switch (downloadType)
			{
				case SdrDownloadActivity.SITE_DOWNLOAD:
					Log.d(TAG, "reAttempt: " + attemptNumber + " For Site.");
					sitesDownload(attemptNumber);
					break;
				case SdrDownloadActivity.HAZARD_DOWNLOAD:
					Log.d(TAG, "reAttempt: " + attemptNumber + " For Hazards.");
					hazardsDownload(attemptNumber);
					break;
				case SdrDownloadActivity.MANHOLES_DOWNLOAD:
					Log.d(TAG, "reAttempt: " + attemptNumber + " For Manholes.");
					manholesDownload(attemptNumber);
					break;
				case SdrDownloadActivity.SPLICES_DOWNLOAD:
					Log.d(TAG, "reAttempt: " + attemptNumber + " For Splices.");
					splicesDownload(attemptNumber);
					break;
				case SdrDownloadActivity.MARKERS_DOWNLOAD:
					Log.d(TAG, "reAttempt: " + attemptNumber + " For Markers.");
					markersDownload(attemptNumber);
					break;
				// An unrecognised DownloadType starts nothing, yet the method still returns true,
				// so onHandleIntent skips the full pass.
				default:
					break;
			}
		}
		else
		{
			handled = false;
		}
		return handled;
	}

	/**
	 * The five download helpers differ only in the DownloadType constant; the attempt number is
	 * passed through unchanged as a string.
	 */
	private void sitesDownload(int attemptNumber)
	{
		Intent updateIntent = new Intent(getApplicationContext(), DownloadUpdateService.class);
		updateIntent.putExtra("DownloadType", (String.valueOf(SdrDownloadActivity.SITE_DOWNLOAD)));
		updateIntent.putExtra("AttemptNumber", (String.valueOf(attemptNumber)));
		// startService returns without waiting for the download, so one pass may start up to five
		// requests back to back.
		startService(updateIntent);
	}

	private void hazardsDownload(int attemptNumber)
	{
		Intent updateIntent = new Intent(getApplicationContext(), DownloadUpdateService.class);
		updateIntent.putExtra("DownloadType", (String.valueOf(SdrDownloadActivity.HAZARD_DOWNLOAD)));
		updateIntent.putExtra("AttemptNumber", (String.valueOf(attemptNumber)));
		startService(updateIntent);
	}

	private void manholesDownload(int attemptNumber)
	{
		Intent updateIntent = new Intent(getApplicationContext(), DownloadUpdateService.class);
		updateIntent.putExtra("DownloadType", (String.valueOf(SdrDownloadActivity.MANHOLES_DOWNLOAD)));
		updateIntent.putExtra("AttemptNumber", (String.valueOf(attemptNumber)));
		startService(updateIntent);
	}

	private void splicesDownload(int attemptNumber)
	{
		Intent updateIntent = new Intent(getApplicationContext(), DownloadUpdateService.class);
		updateIntent.putExtra("DownloadType", (String.valueOf(SdrDownloadActivity.SPLICES_DOWNLOAD)));
		updateIntent.putExtra("AttemptNumber", (String.valueOf(attemptNumber)));
		startService(updateIntent);
	}

	private void markersDownload(int attemptNumber)
	{
		Intent updateIntent = new Intent(getApplicationContext(), DownloadUpdateService.class);
		updateIntent.putExtra("DownloadType", (String.valueOf(SdrDownloadActivity.MARKERS_DOWNLOAD)));
		updateIntent.putExtra("AttemptNumber", (String.valueOf(attemptNumber)));
		startService(updateIntent);
	}
}
