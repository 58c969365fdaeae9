/*
 * Pages the markers list and map through PagerActivity, with the pages titled List and Map.
 */
package au.com.velnelor.networks.markers;

import android.support.v4.app.Fragment;

import au.com.velnelor.networks.jtrac.helpers.PagerActivity;

/**
 * Markers: the searchable list and the map.
 */
public class MarkersActivity extends PagerActivity {

    public MarkersActivity() {
        super("List", "Map");
    }

    @Override
    protected Fragment newPage(int position) {
        // Position 0 is the list and any other position gets the map. Only two titles are passed,
        // so only positions 0 and 1 are asked for.
        return position == 0 ? new MarkersList() : new MarkersMap();
    }
}
