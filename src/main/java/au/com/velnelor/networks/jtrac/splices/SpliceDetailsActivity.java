package au.com.velnelor.networks.jtrac.splices;

import android.support.v4.app.Fragment;

import au.com.velnelor.networks.qtrac.util.DetailsActivity;

/**
 * Shows the details of the splice with the extra rowId, or of the manually entered joint (extras isManual, manualSite).
 */
public class SpliceDetailsActivity extends DetailsActivity {

	@Override
	protected Fragment newDetails() {
		boolean isManual = getIntent().getBooleanExtra("isManual", false);
		return SpliceDetailsFragment.newInstance(getIntent().getStringExtra(isManual ? "manualSite" : "rowId"), isManual);
	}
}
