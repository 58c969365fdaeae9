package au.com.velnelor.networks.jtrac.splices;

import au.com.velnelor.networks.qtrac.util.MarkerData;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

class SplicesMapClosure implements GoogleMap.OnCameraChangeListener {
    /**
     * The splices map object.
     */
    final SplicesMap splicesMap;

    /**
     * Instantiates a new camera change listener.
     *
     * @param splicesMap the splices map
     */
    SplicesMapClosure(final SplicesMap splicesMap) {
        this.splicesMap = splicesMap;
    }

    @Override
    public void onCameraChange(final CameraPosition cameraPosition) {

        LatLng latLng = cameraPosition.target;
        double mCurrentLat = latLng.latitude;
        double mCurrentLon = latLng.longitude;

        List<MarkerData> markerList = splicesMap.spliceDao
                .searchSplicesNearLocation(splicesMap.getActivity(), mCurrentLat, mCurrentLon);

        SplicesMap.access$000(splicesMap, markerList);
    }
}
