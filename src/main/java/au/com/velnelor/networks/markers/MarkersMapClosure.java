package au.com.velnelor.networks.markers;

import au.com.velnelor.networks.qtrac.util.MarkerData;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * This map listener is used to handle the camera changed event
*/
class MarkersMapClosure implements GoogleMap.OnCameraChangeListener {
    final MarkersMap markersMap;

    /**
     * Constructor
     * @param markerMap - the marker map instance
     */
    MarkersMapClosure(MarkersMap markerMap) {
        this.markersMap = markerMap;
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.maps.GoogleMap.OnCameraChangeListener#onCameraChange(
     * com.google.android.gms.maps.model.CameraPosition)
     */
    @Override
    public void onCameraChange(CameraPosition cameraPos) {
        // get the current camera location to retrieve the
        // markers nearest to it
        LatLng gMapCenter = cameraPos.target;
        double mCurrentLat = gMapCenter.latitude;
        double mCurrentLon = gMapCenter.longitude;

        // query data base for more markers to be added to map
        List<MarkerData> markerList = markersMap.markerDao.searchMarkersNearLocation(
            markersMap.getActivity(), mCurrentLat, mCurrentLon);
        MarkersMap.access$000(markersMap, markerList);
    }
}
