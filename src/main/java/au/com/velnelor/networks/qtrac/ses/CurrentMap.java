/*
 * Shows one place from the intent extras on a Google map; when the extras say its location is
 * known, it adds a marker with an open info window and centres on it at zoom 16. When the activity
 * was started for a result and the place is not a splice, an action-bar item offers to replace the
 * place's coordinates with the cached device location. After the user confirms, the coordinates go
 * back as RESULT_OK extras and the activity finishes. Up behaves like Back and returns no result.
 */
package au.com.velnelor.networks.qtrac.ses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows a site or splice (extras type, name, code, address, latitude, longitude) on the map.
 * Started for a result for a site, it offers to update the site's coordinates to the user's location:
 * the result holds updateCoordinates, latitude and longitude.
 */
public class CurrentMap extends VelnelorSherlockFragmentActivity {
	/**
	 * Menu item id, kept apart from android.R.id.home in onOptionsItemSelected.
	 */
	private static final int MENU_UPDATE_COORDINATES = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_map);
		Bundle extras = getIntent().getExtras();
		// Extras are used without a null check, so the starting intent must carry them.
		getSupportActionBar().setTitle(extras.getString("name"));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		map.setMyLocationEnabled(true);
		// Without locationKnown, no marker is added and the camera stays where it is; the latitude
		// and longitude extras would otherwise read as 0.0.
		if (extras.getBoolean("locationKnown")) {
			LatLng position = new LatLng(extras.getDouble("latitude"), extras.getDouble("longitude"));
			map.addMarker(new MarkerOptions().position(position).title(extras.getString("code"))
					.snippet(extras.getString("address"))).showInfoWindow();
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// getCallingActivity() is non-null only for startActivityForResult, so the item appears
		// only when a caller can receive the new coordinates.
		if (getCallingActivity() != null && !"splice".equals(getIntent().getStringExtra("type"))) {
			menu.add(Menu.NONE, MENU_UPDATE_COORDINATES, 1, "Update location")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case MENU_UPDATE_COORDINATES:
			confirmUpdateCoordinates();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void confirmUpdateCoordinates() {
		final Location location = BestCachedLocation.getLocation(getApplicationContext());
		// When no location is cached, the method stops with a toast, so the dialog only ever
		// offers a known position.
		if (location == null) {
			Toast.makeText(this, "Your location is not known yet.", Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("Update location")
				.setMessage("Set the site's coordinates to your location (" + location.getLatitude() + ", "
						+ location.getLongitude() + ")?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The caller receives updateCoordinates=true plus the two doubles;
						// finish() then returns control to it.
						Intent result = new Intent();
						result.putExtra("updateCoordinates", true);
						result.putExtra("latitude", location.getLatitude());
						result.putExtra("longitude", location.getLongitude());
						setResult(RESULT_OK, result);
						finish();
					}
				})
				.setNegativeButton("No", null)
				.show();
	}
}
