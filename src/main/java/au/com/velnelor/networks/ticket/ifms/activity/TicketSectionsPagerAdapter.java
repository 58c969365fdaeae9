/*
 * Supplies the two pages of a swipeable ticket screen: position 0 is a TicketListActivity fragment
 * and position 1 is a TicketsNearby fragment.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;

public class TicketSectionsPagerAdapter extends FragmentPagerAdapter {

	public TicketSectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		VelnelorSherlockFragment fragment = null;

		switch (i) {
		case 0:
			fragment = new TicketListActivity();
			break;
		case 1:
			fragment = new TicketsNearby();
			break;
		}
		// Any other position returns null.
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}
}
