package au.com.velnelor.networks.qtrac.ses;

import android.os.Bundle;

import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;

import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the details of one site (extra rowId) in a {@link SiteDetailsFragment}.
 */
public class SiteDetailsActivity extends VelnelorSherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Site Details");
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			long rowId = getIntent().getLongExtra("rowId", 0);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, SiteDetailsFragment.newInstance(rowId)).commit();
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
