/*
 * Supplies the splice-specific hooks of a base map screen: a SpliceDao is created in initialize,
 * getMarkers asks it for splices near a coordinate, and showMarkerDetails opens the chosen splice.
 * getMarkers relies on initialize having run first, because the DAO field starts null.
 */
package au.com.velnelor.networks.jtrac.splices;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.MarkerData;
import au.com.velnelor.networks.qtrac.util.VelnelorBaseMap;

import java.util.List;

/**
 * Splices Search En Mass and display on Map
 */
public class SplicesMap extends VelnelorBaseMap {

    /**
     * Null until initialize assigns it, so any earlier getMarkers call would throw a
     * NullPointerException.
     */
    SpliceDao spliceDao = null;

    @Override
    protected void initialize() {
        this.spliceDao = new SpliceDao();
    }

    @Override
    protected List<MarkerData> getMarkers(final double latitude, final double longitude) {
        return spliceDao.searchSplicesNearLocation(
                this.getActivity(), latitude, longitude);
    }

    @Override
    protected void showMarkerDetails(final String markerId, final boolean isManual, final boolean dualPane) {

        // Show details
        if (dualPane) {
            // Dual-pane layouts replace the details_fragment container in place instead of
            // starting a new screen.
            FragmentTransaction ft = this.getActivity()
                    .getSupportFragmentManager().beginTransaction();
            Fragment newFragment = SpliceDetailsFragment.newInstance(markerId, isManual);
            ft.replace(R.id.details_fragment, newFragment);
            ft.commit(); // <== Transaction committed
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(),
                    SpliceDetailsActivity.class);
            intent.putExtra("fromMainSplice", true);
            // Manual markers send only the isManual flag, so markerId is dropped on this path;
            // other markers pass markerId as rowId.
            if (isManual) {
                intent.putExtra("isManual", true);
            } else {
                intent.putExtra("rowId", markerId);
            }
            startActivity(intent);
        }
    }
}
