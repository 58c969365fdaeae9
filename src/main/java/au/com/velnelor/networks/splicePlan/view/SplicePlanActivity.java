package au.com.velnelor.networks.splicePlan.view;

import android.support.v4.app.Fragment;

import au.com.velnelor.networks.jtrac.helpers.PagerActivity;

/**
 * Splice plan: the field job's details and its map (drawn from the KML when the page is shown).
 */
public class SplicePlanActivity extends PagerActivity {

	public SplicePlanActivity() {
		super("Details", "Map");
	}

	@Override
	protected Fragment newPage(int position) {
		return position == 0 ? SplicePlanDetailsFragment.newInstance(getIntent().getStringExtra("rowId")) : new SplicePlanMapFragment();
	}
}
