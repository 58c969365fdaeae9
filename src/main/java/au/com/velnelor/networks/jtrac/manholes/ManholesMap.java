package au.com.velnelor.networks.jtrac.manholes;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.MarkerData;
import au.com.velnelor.networks.qtrac.util.VelnelorBaseMap;

import java.util.List;

/**
 * Map of manholes near a location, with details shown in the side pane or in a separate activity.
 */
public class ManholesMap extends VelnelorBaseMap {
	
	ManholeDao manholeDao = null;

	@Override
	protected void initialize() {
		manholeDao = new ManholeDao();
	}

	@Override
	protected List<MarkerData> getMarkers(double lat, double lon) {
		// Relies on manholeDao, which stays null until initialize has run.
		return manholeDao.searchManholesNearLocation(getActivity(), lat, lon);
	}

	@Override
	protected void showMarkerDetails(String rowId, boolean isManual, boolean isDualPane) {
		
	    // Same split as the list screen: replace the details fragment in two-pane mode, otherwise
	    // start ManholeDetailsActivity with the same extras.
	    if (isDualPane) {
	        // We can display everything in-place with fragments, so update
	        // the list to highlight the selected item and show the data.
	        FragmentManager fm = getActivity().getSupportFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();

	        Fragment newFragment = ManholeDetailsFragment.newInstance(rowId);
	        ft.replace(R.id.details_fragment, newFragment);
	        ft.commit();
	    
	    } else {
	        // Otherwise we need to launch a new activity to display
	        // the dialog fragment with selected text.
	        Intent intent = new Intent();
	        intent.setClass(getActivity(), ManholeDetailsActivity.class);
	        intent.putExtra("fromMainManhole", true);
	        intent.putExtra("manholeID", rowId);
	        startActivity(intent);
	    }
	}

}
