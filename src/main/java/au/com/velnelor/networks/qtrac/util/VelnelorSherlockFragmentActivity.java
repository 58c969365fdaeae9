package au.com.velnelor.networks.qtrac.util;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base fragment activity of qTrac, with the IFMS / ATOM session checks of {@link VelnelorSherlockActivity}.
 */
public class VelnelorSherlockFragmentActivity extends SherlockFragmentActivity {
	private boolean mIsIfmsActivity = false;
	private boolean mIsAtomActivity = false;

	public void setIfmsActivity() {
		mIsIfmsActivity = true;
	}

	public void setAtomActivity() {
		mIsAtomActivity = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		VelnelorSherlockActivity.checkSessions(this, mIsIfmsActivity, mIsAtomActivity);
	}
}
