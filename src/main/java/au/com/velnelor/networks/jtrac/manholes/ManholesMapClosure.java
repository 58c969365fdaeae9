package au.com.velnelor.networks.jtrac.manholes;

import au.com.velnelor.networks.qtrac.util.MarkerData;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

class ManholesMapClosure implements GoogleMap.OnCameraChangeListener {
	final ManholesMap manholesMap;

	ManholesMapClosure(ManholesMap manholesMap) {
		this.manholesMap = manholesMap;
	}
	
	@Override
	public void onCameraChange(CameraPosition position) {		
		LatLng target = position.target;

		// remember the View's current lat/lon
		double mCurrentLat = target.latitude;
		double mCurrentLon = target.longitude;
				
		// Query the DB for the manholes nearest the target position
		List<MarkerData> markerList = manholesMap.manholeDao.searchManholesNearLocation(manholesMap.getActivity(), mCurrentLat, mCurrentLon);
		
		ManholesMap.access$000(manholesMap, markerList);
	}
}
