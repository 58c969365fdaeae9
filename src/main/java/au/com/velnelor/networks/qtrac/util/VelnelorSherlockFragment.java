package au.com.velnelor.networks.qtrac.util;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Base fragment of qTrac.
 */
public class VelnelorSherlockFragment extends SherlockFragment {

	/** Whether the maps (Google Play services) can be used. */
	protected boolean readyToGo() {
		return getActivity() != null
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext()) == ConnectionResult.SUCCESS;
	}
}
