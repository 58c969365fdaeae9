package au.com.velnelor.networks.qtrac.ses;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import au.com.velnelor.networks.qtrac.util.DetailsActivity;

/**
 * Shows the details of one site (extra rowId) in a {@link SiteDetailsFragment}.
 */
public class SiteDetailsActivity extends DetailsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Site Details");
	}

	@Override
	protected Fragment newDetails() {
		return SiteDetailsFragment.newInstance(getIntent().getLongExtra("rowId", 0));
	}
}
