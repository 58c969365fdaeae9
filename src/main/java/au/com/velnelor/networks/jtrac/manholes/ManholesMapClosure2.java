package au.com.velnelor.networks.jtrac.manholes;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class ManholesMapClosure2 implements GoogleMap.OnInfoWindowClickListener {
	final ManholesMap manholesMap;

	ManholesMapClosure2(ManholesMap manholesMap) {
		this.manholesMap = manholesMap;
	}
	
    @Override
    public void onInfoWindowClick(Marker marker) {
        String id = (String) ManholesMap.access$100(manholesMap).get(marker);
		ManholesMap.access$200(manholesMap, id);
    }
}
