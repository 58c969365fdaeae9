/*
 * Supplies a view pager with three fragment pages (templates, saved inspections, sent
 * inspections), built by position in getItem and limited by getCount.
 */
package au.com.velnelor.networks.whs.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;

public class WHSSectionsPagerAdapter extends FragmentPagerAdapter {

	public WHSSectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {

		VelnelorSherlockFragment fragment = null;
		// Each call builds a new fragment; a position outside 0 to 2 returns null.
		switch (i) {
		case 0:
			fragment = new TemplatesActivity();
			break;
		case 1:
			fragment = new InspectionsSavedActivity();
			break;
		case 2:
			fragment = new InspectionsSentActivity();
			break;

		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Must match the cases in getItem.
		return 3;
	}

}
