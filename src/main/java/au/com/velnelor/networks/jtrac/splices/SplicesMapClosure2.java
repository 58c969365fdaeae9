package au.com.velnelor.networks.jtrac.splices;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class SplicesMapClosure2 implements GoogleMap.OnInfoWindowClickListener {
    final SplicesMap splicesMap;

    SplicesMapClosure2(SplicesMap splicesMap) {
        this.splicesMap = splicesMap;
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {

        String rowId = (String) SplicesMap.access$100(splicesMap).get(marker);
        SplicesMap.access$200(splicesMap, rowId, false);
    }

}
