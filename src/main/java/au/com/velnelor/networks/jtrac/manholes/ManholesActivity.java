package au.com.velnelor.networks.jtrac.manholes;

import android.support.v4.app.Fragment;

import au.com.velnelor.networks.jtrac.helpers.PagerActivity;

/**
 * Manholes: the searchable list and the map. The extras manholeName (search) and
 * manholeID (open its details) reach the list as its arguments.
 */
public class ManholesActivity extends PagerActivity {

	public ManholesActivity() {
		super("List", "Map");
	}

	@Override
	protected Fragment newPage(int position) {
		return position == 0 ? new ManholesList() : new ManholesMap();
	}
}
