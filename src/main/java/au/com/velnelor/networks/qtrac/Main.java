package au.com.velnelor.networks.qtrac;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import au.com.velnelor.networks.jtrac.manholes.ManholesActivity;
import au.com.velnelor.networks.jtrac.splices.SplicesActivity;
import au.com.velnelor.networks.markers.MarkersActivity;
import au.com.velnelor.networks.qtrac.helpers.GPSService;
import au.com.velnelor.networks.qtrac.helpers.MessageLog;
import au.com.velnelor.networks.qtrac.ses.SitesActivity;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.security.PinToken;
import au.com.velnelor.networks.security.model.UserPermissionCache;
import au.com.velnelor.networks.ticket.atom.activity.AtomLoginActivity;
import au.com.velnelor.networks.ticket.ifms.activity.IfmsLoginActivity;
import au.com.velnelor.networks.whs.activity.WHSTabActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Home screen: one tile per job, shown as the user's permissions allow.
 */
public class Main extends VelnelorSherlockActivity {
	private static final String STAFF_TRACKING = "staffTracking";
	private static final int MENU_PREFERENCES = 1;
	private static final int MENU_HELP = 2;
	// view of each tile, by LastUsedTile id
	private static final int[] TILES = { 0, R.id.tileSites, R.id.tileSplices, R.id.tileManholes, R.id.tileStaffTracking,
			R.id.tileMessages, R.id.tileWhs, R.id.tileIfms, R.id.tileAtom, R.id.tileMarkers };

	private LastUsedTile mLastUsedTile;
	private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mLastUsedTile = new LastUsedTile(this);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PinToken.setContext(this);
		findViewById(R.id.tileSites).setVisibility(UserPermissionCache.hasAccess(this) ? View.VISIBLE : View.GONE);
		findViewById(R.id.tileSplices).setVisibility(UserPermissionCache.hasSpliceAccess(this) ? View.VISIBLE : View.GONE);
		findViewById(R.id.tileManholes).setVisibility(UserPermissionCache.hasManholeAccess(this) ? View.VISIBLE : View.GONE);
		findViewById(R.id.tileMarkers).setVisibility(UserPermissionCache.hasMarkerAccess(this) ? View.VISIBLE : View.GONE);
		((Button) findViewById(R.id.tileStaffTracking)).setText(isStaffTracking() ? "Stop Staff Tracking" : "Staff Tracking");
		for (int tile = 1; tile < TILES.length; tile++) {
			findViewById(TILES[tile]).setSelected(tile == mLastUsedTile.getLastTile());
		}
	}

	public void tileSites(View view) {
		openTile(LastUsedTile.SITES, SitesActivity.class);
	}

	public void tileSplices(View view) {
		openTile(LastUsedTile.SPLICES, SplicesActivity.class);
	}

	public void tileManholes(View view) {
		openTile(LastUsedTile.MANHOLES, ManholesActivity.class);
	}

	public void tileMessages(View view) {
		openTile(LastUsedTile.MESSAGES, MessageLog.class);
	}

	public void tileWhs(View view) {
		openTile(LastUsedTile.WHS, WHSTabActivity.class);
	}

	public void tileIfms(View view) {
		openTile(LastUsedTile.IFMS, IfmsAuthenticationToken.isLoginNeeded(this) ? IfmsLoginActivity.class
				: au.com.velnelor.networks.ticket.ifms.activity.TicketTabActivity.class);
	}

	public void tileAtom(View view) {
		openTile(LastUsedTile.ATOM, AtomAuthenticationToken.isLoginNeeded(this) ? AtomLoginActivity.class
				: au.com.velnelor.networks.ticket.atom.activity.TicketTabActivity.class);
	}

	public void tileMarkers(View view) {
		openTile(LastUsedTile.MARKERS, MarkersActivity.class);
	}

	/** Starts or stops the staff tracking (GPS) service. */
	public void tileStaffTracking(View view) {
		mLastUsedTile.setLastTile(LastUsedTile.STAFFTRACKING);
		boolean tracking = !isStaffTracking();
		mPreferences.edit().putBoolean(STAFF_TRACKING, tracking).commit();
		Intent intent = new Intent(this, GPSService.class);
		if (tracking) {
			startService(intent);
		} else {
			stopService(intent);
		}
		((Button) view).setText(tracking ? "Stop Staff Tracking" : "Staff Tracking");
	}

	private boolean isStaffTracking() {
		return mPreferences.getBoolean(STAFF_TRACKING, false);
	}

	private void openTile(int tile, Class<?> activity) {
		mLastUsedTile.setLastTile(tile);
		startActivity(new Intent(this, activity));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PREFERENCES, 1, "Preferences");
		menu.add(Menu.NONE, MENU_HELP, 2, "Help");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PREFERENCES:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case MENU_HELP:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
