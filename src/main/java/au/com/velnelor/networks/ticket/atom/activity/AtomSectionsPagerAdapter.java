package au.com.velnelor.networks.ticket.atom.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;

public class AtomSectionsPagerAdapter extends FragmentStatePagerAdapter {

	private Fragment mPrimaryItem;

	public AtomSectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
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
		return 2;
	}
	

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (object != mPrimaryItem) {
			if (mPrimaryItem != null) {
				mPrimaryItem.setUserVisibleHint(false);
			}
			mPrimaryItem = (Fragment) object;
			mPrimaryItem.setUserVisibleHint(true);
		}
	}
}
