// Stand-in for Google Play services maps v2 (not served anywhere reachable): keeps state, draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private Marker mInfoWindowMarker;
	private boolean mRenderingInfoWindow;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMapClickListener mOnMapClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		mInfoWindowMarker = null;
	}

	public void moveCamera(CameraUpdate update) {
		float zoom = update.mZoom != null ? update.mZoom : mCameraPosition.zoom;
		mCameraPosition = CameraPosition.fromLatLngZoom(update.mTarget, zoom);
		if (mOnCameraChangeListener != null) {
			mOnCameraChangeListener.onCameraChange(mCameraPosition);
		}
	}

	/**
	 * The stub jumps at once and calls onFinish before returning, ignoring durationMs and never
	 * calling onCancel. The library's GoogleMap animates over the duration and reports the result
	 * afterwards.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	/** Called by Marker.showInfoWindow(): one info window at a time, built by the adapter if one is set. */
	public void showInfoWindow(Marker marker) {
		mInfoWindowMarker = marker;
		if (mInfoWindowAdapter != null && !mRenderingInfoWindow) {
			mRenderingInfoWindow = true;
			try {
				if (mInfoWindowAdapter.getInfoWindow(marker) == null) {
					mInfoWindowAdapter.getInfoContents(marker);
				}
			} finally {
				mRenderingInfoWindow = false;
			}
		}
	}

	/** Called by Marker.hideInfoWindow(). */
	public void hideInfoWindow(Marker marker) {
		if (mInfoWindowMarker == marker) {
			mInfoWindowMarker = null;
		}
	}

	/** For tests: the markers now on the map. */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	/** For tests: the polylines now on the map. */
	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	/** For tests: a tap on a marker; unless the listener consumes it, its info window opens. */
	public void clickMarker(Marker marker) {
		// On an unconsumed tap the stub only opens the info window. The library's default
		// behaviour also moves the camera to centre the marker.
		if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	/** For tests: a tap on the open info window. */
	public void clickInfoWindow() {
		if (mInfoWindowMarker != null && mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
		}
	}

	/** For tests: a tap on the map away from markers; it closes the info window. */
	public void clickMap(LatLng point) {
		mInfoWindowMarker = null;
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(point);
		}
	}
}
