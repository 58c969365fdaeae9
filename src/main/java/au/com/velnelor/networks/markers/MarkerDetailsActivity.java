package au.com.velnelor.networks.markers;

import android.support.v4.app.Fragment;

import au.com.velnelor.networks.qtrac.util.DetailsActivity;

/**
 * Shows the details of the marker with the extra markerId.
 */
public class MarkerDetailsActivity extends DetailsActivity {

	@Override
	protected Fragment newDetails() {
		return MarkerDetailsFragment.newInstance(getIntent().getStringExtra("markerId"));
	}
}
