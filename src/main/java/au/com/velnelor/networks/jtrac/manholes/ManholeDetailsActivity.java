package au.com.velnelor.networks.jtrac.manholes;

import android.support.v4.app.Fragment;

import au.com.velnelor.networks.qtrac.util.DetailsActivity;

/**
 * Shows the details of the manhole with the extra manholeID.
 */
public class ManholeDetailsActivity extends DetailsActivity {

	@Override
	protected Fragment newDetails() {
		return ManholeDetailsFragment.newInstance(getIntent().getStringExtra("manholeID"));
	}
}
