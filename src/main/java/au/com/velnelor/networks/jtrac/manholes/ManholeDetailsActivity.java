package au.com.velnelor.networks.jtrac.manholes;

import android.os.Bundle;

import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;

import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the details of the manhole with the extra manholeID.
 */
public class ManholeDetailsActivity extends VelnelorSherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			ManholeDetailsFragment details = ManholeDetailsFragment.newInstance(getIntent().getStringExtra("manholeID"));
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
