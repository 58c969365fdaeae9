package au.com.velnelor.networks.markers;

import com.google.android.gms.maps.GoogleMap;

/**
 * This map listener is used to handle the information window
 * click event
*/
class MarkersMapClosure2 implements GoogleMap.OnInfoWindowClickListener {
    final MarkersMap markersMap;

    /**
     * Constructor
     * @param markerMap - the marker map instance
     */
    MarkersMapClosure2(MarkersMap markerMap) {
        this.markersMap = markerMap;
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener#onInfoWindowClick(
     * com.google.android.gms.maps.model.Marker)
     */
    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        // get the row id associated with the marker
        String rowId = (String) MarkersMap.access$100(markersMap).get( marker );
        MarkersMap.access$200( markersMap, rowId );
    }
}
