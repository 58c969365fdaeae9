package au.com.velnelor.networks.jtrac.splices;

import android.support.v4.app.Fragment;

import au.com.velnelor.networks.jtrac.helpers.PagerActivity;

/**
 * Splices: the searchable list and the map. The extra manholeName (search) reaches the list as its argument.
 */
public class SplicesActivity extends PagerActivity {

	public SplicesActivity() {
		super("List", "Map");
	}

	@Override
	protected Fragment newPage(int position) {
		return position == 0 ? new SplicesList() : new SplicesMap();
	}
}
