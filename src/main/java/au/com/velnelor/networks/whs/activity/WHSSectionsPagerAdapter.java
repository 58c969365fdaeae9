package au.com.velnelor.networks.whs.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;

public class WHSSectionsPagerAdapter extends FragmentStatePagerAdapter {

	private Fragment mPrimaryItem;

	public WHSSectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {

		VelnelorSherlockFragment fragment = null;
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

	@Override
	public int getCount() {
		return 3;
	}

}
