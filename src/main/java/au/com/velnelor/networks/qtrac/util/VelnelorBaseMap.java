/*
 * Base Google Maps fragment. On activity creation it detects a dual-pane layout, lets the subclass
 * initialize, attaches camera and info-window listeners, then centres at zoom 15 on the cached
 * device location or a fixed default point. Each camera change asks the subclass for items near
 * the new centre and adds markers only for positions not yet on the map. It remembers each
 * marker's id so that a click on the info window can open that item's details.
 */
package au.com.velnelor.networks.qtrac.util;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of the items nearest the camera: on each camera change the subclass gives the markers
 * near the new centre, and a click on a marker's info window shows the item's details.
 */
public abstract class VelnelorBaseMap extends VelnelorSherlockMapFragment {
	private GoogleMap mMap;
	private boolean mDualPane = false;
	/**
	 * Maps each added marker back to its item id for the info-window click.
	 */
	private Map<Marker, String> mMarkerToIdMap = new HashMap<Marker, String>();
	/**
	 * Keys are the latitude and longitude joined by a space, so of two items at identical
	 * coordinates only the first gets a marker.
	 */
	private Set<String> mLatLongOnMap = new HashSet<String>();

	protected abstract void initialize();

	protected abstract List<MarkerData> getMarkers(double lat, double lon);

	protected abstract void showMarkerDetails(String id, boolean isManual, boolean isDualPane);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View detailsFrame = getActivity().findViewById(R.id.details_fragment);
		// Dual pane means the host layout has a visible details_fragment view; the flag is passed
		// on to showMarkerDetails.
		mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		// initialize() runs before getMap(), so it still runs when no map is available and the
		// method returns early.
		initialize();

		mMap = getMap();
		// With no map, no listeners are set and no markers are ever added.
		if (mMap == null) {
			return;
		}
		mMap.setMyLocationEnabled(true);
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				addMarkersOnMap(getMarkers(position.target.latitude, position.target.longitude));
			}
		});
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// A null id means the marker was not added by addMarkersOnMap, so the click is
				// ignored.
				String id = mMarkerToIdMap.get(marker);
				if (id != null) {
					showMarkerDetails(id, false, mDualPane);
				}
			}
		});

		// Fixed fallback, used when no cached location exists.
		LatLng start = new LatLng(-25.6377835, 134.2558748);
		Location location = BestCachedLocation.getLocation(getActivity().getApplicationContext());
		if (location != null) {
			start = new LatLng(location.getLatitude(), location.getLongitude());
		}
		// Moving the camera fires the camera-change listener set above, which loads the first
		// markers.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
	}

	private void addMarkersOnMap(List<MarkerData> markerList) {
		for (MarkerData markerData : markerList) {
			// Set.add returns false for a key already present, so this one call both tests and
			// records the position; items with a null id are skipped.
			if (markerData.getId() != null && mLatLongOnMap.add(markerData.getLat() + " " + markerData.getLon())) {
				MarkerOptions markerOpt = new MarkerOptions()
						.position(new LatLng(markerData.getLat(), markerData.getLon()))
						.title(markerData.getLabel() != null ? markerData.getLabel() : markerData.getCode());
				if (markerData.getInfo() != null) {
					markerOpt.snippet(markerData.getInfo());
				}
				// Markers are added only here, so mMarkerToIdMap and mLatLongOnMap grow together
				// and are never pruned.
				mMarkerToIdMap.put(mMap.addMarker(markerOpt), markerData.getId());
				markerData.setMarkerAdded(true);
			}
		}
	}
}
