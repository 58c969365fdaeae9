/*
 * Home screen that first checks sign-in and PIN lock. It then shows job tiles filtered by cached
 * permissions, starts any due background downloads and uploads, and nags about password expiry and
 * induction. Each onResume redoes all of this and schedules a token re-check through
 * ReAuthenticateService, whose reply reaches mHandler and can send the user to Login. onPause
 * cancels that pending check. Tile taps record the tile in LastUsedTile and open its activity, and
 * the staff tracking tile toggles GPSService and keeps its state in shared preferences.
 */
package au.com.velnelor.networks.qtrac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import au.com.velnelor.networks.calendar.activity.CalendarActivity;
import au.com.velnelor.networks.home.view.HomeActivity;
import au.com.velnelor.networks.jtrac.manholes.ManholesActivity;
import au.com.velnelor.networks.jtrac.splices.SplicesActivity;
import au.com.velnelor.networks.markers.MarkersActivity;
import au.com.velnelor.networks.qtrac.audit.AuditSiteDao.AuditSiteColumns;
import au.com.velnelor.networks.qtrac.audit.AuditSiteImageDao.AuditSiteImageColumns;
import au.com.velnelor.networks.qtrac.audit.UploadAuditFromDbService;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.helpers.GPSService;
import au.com.velnelor.networks.qtrac.helpers.MessageLog;
import au.com.velnelor.networks.qtrac.model.InductionNagTimer;
import au.com.velnelor.networks.qtrac.ses.SitesActivity;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardDownloadService;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardsDownloadTimer;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.sdr.activity.DownloadUpdateService;
import au.com.velnelor.networks.sdr.activity.SdrDownloadActivity;
import au.com.velnelor.networks.sdr.model.SitesDownloadTimer;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.ChangePasswordNag;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.security.PinToken;
import au.com.velnelor.networks.security.PinlockActivity;
import au.com.velnelor.networks.security.QTracSession;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.security.model.UserPermissionCache;
import au.com.velnelor.networks.splicePlan.view.SplicePlanActivity;
import au.com.velnelor.networks.ticket.ifms.activity.IfmsLoginActivity;
import au.com.velnelor.networks.whs.activity.WHSTabActivity;
import au.com.velnelor.networks.whs.model.TemplateDownloadTimer;
import au.com.velnelor.networks.whs.service.TemplateService;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Home screen: one tile per job, shown as the user's permissions allow.
 */
public class Main extends VelnelorSherlockActivity {
	/**
	 * Preference key holding whether staff tracking is on. Both the tile label and the toggle read
	 * it.
	 */
	private static final String STAFF_TRACKING = "staffTracking";
	/**
	 * Menu item ids matched in onOptionsItemSelected. Each menu entry's order value equals its id.
	 */
	private static final int MENU_PREFERENCES = 1;
	private static final int MENU_HELP = 2;
	private static final int MENU_CALENDAR = 3;
	private static final int MENU_SPLICE_PLAN = 4;
	private static final int MENU_LOG_BOOK = 5;
	// view of each tile, by LastUsedTile id
	private static final int[] TILES = { 0, R.id.tileSites, R.id.tileSplices, R.id.tileManholes, R.id.tileStaffTracking,
			R.id.tileMessages, R.id.tileWhs, R.id.tileIfms, R.id.tileAtom, R.id.tileMarkers };

	private LastUsedTile mLastUsedTile;
	private SharedPreferences mPreferences;
	/**
	 * Its isNagNeeded and nagged calls gate the induction toast shown in onResume.
	 */
	private InductionNagTimer mInductionNag = new InductionNagTimer();

	// ReAuthenticateService's reply: a refused token means signing in again
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only AUTH_ERROR in arg2 acts, and any other reply is ignored.
			if (msg.arg2 == ReAuthenticateService.AUTH_ERROR) {
				toLogin();
			}
		}
	};

	private final Runnable mVerify = new Runnable() {
		public void run() {
			// The Messenger wraps mHandler so the service can reply into this activity's handler.
			startService(new Intent(Main.this, ReAuthenticateService.class).putExtra("MESSENGER", new Messenger(mHandler)));
		}
	};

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
		// Checked first with an early return, so nothing below runs for a user who must sign in.
		if (AuthenticationToken.isLoginNeeded(this)) {
			toLogin();
			return;
		}
		// A PIN timestamp above 0 with an invalid session sends the user to the PIN lock. With no
		// PIN timestamp, this check is skipped.
		if (PinToken.getTimestamp(this) > 0 && !QTracSession.isSessionValid(this)) {
			startActivity(new Intent(this, PinlockActivity.class));
			finish();
			return;
		}
		PinToken.setContext(this);
		// Visibility is recomputed on every resume, so a permission change shows on return to this
		// screen.
		findViewById(R.id.tileSites).setVisibility(UserPermissionCache.hasAccess(this) ? View.VISIBLE : View.GONE);
		findViewById(R.id.tileSplices).setVisibility(UserPermissionCache.hasSpliceAccess(this) ? View.VISIBLE : View.GONE);
		findViewById(R.id.tileManholes).setVisibility(UserPermissionCache.hasManholeAccess(this) ? View.VISIBLE : View.GONE);
		findViewById(R.id.tileMarkers).setVisibility(UserPermissionCache.hasMarkerAccess(this) ? View.VISIBLE : View.GONE);
		if (new TemplateDownloadTimer().isDownloadNeeded(this)) {
			startService(new Intent(this, TemplateService.class));
		}
		// Template and hazard downloads start silently, but the sites update asks first and can be
		// deferred with Later, which has no action.
		if (new SitesDownloadTimer().isDownloadNeeded(this)) {
			new AlertDialog.Builder(this).setMessage("A sites update is due. Download it now?")
					.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startService(new Intent(Main.this, DownloadUpdateService.class).putExtra(
									SdrDownloadActivity.DOWNLOAD_TYPE, String.valueOf(SdrDownloadActivity.SITE_DOWNLOAD)));
						}
					}).setNegativeButton("Later", null).show();
		}
		if (HazardsDownloadTimer.isDownloadNeeded(this)) {
			startService(new Intent(this, HazardDownloadService.class));
		}
		DatabaseAdapter dba = new DatabaseAdapter(this);
		// Any row left in either audit table starts the upload service, so 0 sites with 2 images
		// still triggers it.
		if (dba.count(AuditSiteColumns.CONTENT_URI, null, null) + dba.count(AuditSiteImageColumns.CONTENT_URI, null, null) > 0) {
			startService(new Intent(this, UploadAuditFromDbService.class));
		}
		// The adapter is closed right after counting and is not kept.
		dba.close();
		((Button) findViewById(R.id.tileStaffTracking)).setText(isStaffTracking() ? "Stop Staff Tracking" : "Staff Tracking");
		// Starts at 1 because TILES[0] is a placeholder with no view. At most one tile ends up
		// selected, the one whose index equals the stored last tile.
		for (int tile = 1; tile < TILES.length; tile++) {
			findViewById(TILES[tile]).setSelected(tile == mLastUsedTile.getLastTile());
		}
		// the verify is due the wait AuthenticationToken asks for after the last one
		mHandler.postDelayed(mVerify, mPreferences.getLong("oauthTokenValidateTimestamp", 0)
				+ AuthenticationToken.getVerifyInMilliSeconds(this) - System.currentTimeMillis());
		// The days to expiry feed both the nag decision and the toast text, so 5 gives "Your
		// password expires in 5 days".
		int days = UserCache.getDaysToPasswordExpiry(this);
		// Only staff auth accounts are nagged about expiry.
		if (UserCache.isStaffAuthAccount(this) && ChangePasswordNag.isNagNeeded(this, days)) {
			Toast.makeText(this, "Your password expires in " + days + " days, change it in Preferences", Toast.LENGTH_LONG).show();
		}
		// Any induction status other than exactly "current" counts, including null. nagged records
		// the nag before the toast shows.
		if (!"current".equals(UserCache.getInductionStatus(this)) && mInductionNag.isNagNeeded(this)) {
			mInductionNag.nagged(this);
			Toast.makeText(this, "Your induction is not current, see My Induction Status in Preferences", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the pending verify so it can't fire while paused. onResume posts a new one each
		// time, and a delay already past runs at once.
		mHandler.removeCallbacks(mVerify);
	}

	/**
	 * finish removes Main, so going back from Login does not return to this screen.
	 */
	private void toLogin() {
		startActivity(new Intent(this, Login.class));
		finish();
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
		// IFMS has its own sign-in, so while its token needs a login the tile opens the IFMS login
		// instead of the tickets.
		openTile(LastUsedTile.IFMS, IfmsAuthenticationToken.isLoginNeeded(this) ? IfmsLoginActivity.class
				: au.com.velnelor.networks.ticket.ifms.activity.TicketTabActivity.class);
	}

	public void tileAtom(View view) {
		openTile(LastUsedTile.ATOM, au.com.velnelor.networks.ticket.atom.activity.TicketTabActivity.class);
	}

	public void tileMarkers(View view) {
		openTile(LastUsedTile.MARKERS, MarkersActivity.class);
	}

	/** Starts or stops the staff tracking (GPS) service. */
	public void tileStaffTracking(View view) {
		// Records the tile as openTile does, but starts no activity.
		mLastUsedTile.setLastTile(LastUsedTile.STAFFTRACKING);
		// The new state is the opposite of the stored one. It is saved before the service starts
		// or stops, so the label on the next resume agrees with it.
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

	/**
	 * Saves the tile before starting the activity so it shows as selected when this screen
	 * resumes.
	 */
	private void openTile(int tile, Class<?> activity) {
		mLastUsedTile.setLastTile(tile);
		startActivity(new Intent(this, activity));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PREFERENCES, 1, "Preferences");
		menu.add(Menu.NONE, MENU_HELP, 2, "Help");
		menu.add(Menu.NONE, MENU_CALENDAR, 3, "Calendar");
		menu.add(Menu.NONE, MENU_SPLICE_PLAN, 4, "Splice Plan");
		menu.add(Menu.NONE, MENU_LOG_BOOK, 5, "Log Book");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not added here fall through to the superclass.
		switch (item.getItemId()) {
		case MENU_PREFERENCES:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case MENU_HELP:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		case MENU_LOG_BOOK:
			startActivity(new Intent(this, HomeActivity.class));
			return true;
		case MENU_CALENDAR:
			startActivity(new Intent(this, CalendarActivity.class));
			return true;
		case MENU_SPLICE_PLAN:
			startActivity(new Intent(this, SplicePlanActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
