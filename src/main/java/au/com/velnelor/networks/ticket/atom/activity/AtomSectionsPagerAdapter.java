/*
 * Supplies a two-page pager: position 0 builds a new AtomDetailFragment and position 1 a new
 * SchematicActivity fragment.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;

public class AtomSectionsPagerAdapter extends FragmentPagerAdapter {

	public AtomSectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		// A position other than 0 or 1 matches no case and returns null.
		VelnelorSherlockFragment fragment = null;
		switch (i) {
		case 0:

			fragment = new AtomDetailFragment();
			break;
		case 1:
			fragment = new SchematicActivity();
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// Keeps the pager to positions 0 and 1, the two cases getItem handles.
		return 2;
	}
	

}
