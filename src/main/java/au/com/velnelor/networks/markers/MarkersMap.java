package au.com.velnelor.networks.markers;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.MarkerData;
import au.com.velnelor.networks.qtrac.util.VelnelorBaseMap;

import java.util.List;

/**
 * This is used to show a Google Map of the markers near a location
*/
public class MarkersMap extends VelnelorBaseMap {

    MarkerDao markerDao = null;
    
    /**
     * Constructor
     */
    public MarkersMap(){}

    /* (non-Javadoc)
     * @see au.com.velnelor.networks.qtrac.util.VelnelorBaseMap#initialize()
     */
    @Override
    protected void initialize() {
        markerDao = new MarkerDao();
    }
    
    /* (non-Javadoc)
     * @see au.com.velnelor.networks.qtrac.util.VelnelorBaseMap#getMarkers(double, double)
     */
    @Override
    protected List<MarkerData> getMarkers(double lat, double lon){
        return markerDao.searchMarkersNearLocation(getActivity(), lat, lon);    
    }

    /* (non-Javadoc)
     * @see au.com.velnelor.networks.qtrac.util.VelnelorBaseMap#showMarkerDetails(java.lang.String, boolean, boolean)
     */
    @Override
    protected void showMarkerDetails(String rowId, boolean isManual, boolean isDualPane) {
        if (isDualPane) {
            // We can display everything in-place with fragments, so
            // show the data in the details pane.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment newFragment = MarkerDetailsFragment.newInstance(rowId);
            // Replace current fragment with marker details fragment
            ft.replace(R.id.details_fragment, newFragment);

            // hide the empty details view
            getActivity().findViewById(R.id.empty_details).setVisibility(View.GONE);

            // Commit the transaction
            ft.commit();

        } else {
            // Otherwise we need to launch a new activity to display
            // the marker details.
            Intent intent = new Intent();
            intent.setClass( getActivity(), MarkerDetailsActivity.class);
            intent.putExtra("fromMainMarker", true);
            intent.putExtra("markerId", rowId);
            startActivity(intent);
        }
    }
}
