package au.com.velnelor.networks.jtrac.splices;

import android.os.Bundle;

import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;

import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the details of the splice with the extra rowId, or of the manually entered joint (extras isManual, manualSite).
 */
public class SpliceDetailsActivity extends VelnelorSherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			boolean isManual = getIntent().getBooleanExtra("isManual", false);
			String splice = getIntent().getStringExtra(isManual ? "manualSite" : "rowId");
			SpliceDetailsFragment details = SpliceDetailsFragment.newInstance(splice, isManual);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
