package au.com.velnelor.networks.qtrac.ses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import au.com.velnelor.networks.jtrac.helpers.PagerActivity;
import au.com.velnelor.networks.qtrac.R;

/**
 * Sites: the searchable site list and the two site maps, as pages the user swipes between.
 */
public class SitesActivity extends PagerActivity {

	public SitesActivity() {
		super("List", "Map", "Routines Map");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Sites");
		// keep every page alive: SitesMap2's layout holds a map fragment that must not be inflated twice
		((ViewPager) findViewById(R.id.pager)).setOffscreenPageLimit(2);
	}

	@Override
	protected Fragment newPage(int position) {
		switch (position) {
		case 0:
			return new SitesList();
		case 1:
			return new SitesMap();
		default:
			return new SitesMap2();
		}
	}
}
