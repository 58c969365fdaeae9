/*
 * Base activity that enables Up in the action bar, places the subclass's fragment in the content
 * view on first creation only, and handles Up as Back.
 */
package au.com.velnelor.networks.qtrac.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;

/**
 * Hosts the details fragment of one item, named by the intent's extras, with Up as Back.
 */
public abstract class DetailsActivity extends VelnelorSherlockFragmentActivity {

	/**
	 * Called only when there is no saved state, never after recreation.
	 */
	protected abstract Fragment newDetails();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores the earlier fragment, so adding another
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, newDetails()).commit();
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
