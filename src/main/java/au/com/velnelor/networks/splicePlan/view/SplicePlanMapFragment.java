/*
 * Draws a splice plan on a hybrid Google map from a bundled KML resource and opens splice details
 * from marker info windows. Setup waits until the fragment's view exists and it is visible to the
 * user. Setup then creates the marker lookup, the info-window adapter and the map settings, and
 * passes the raw KML to KmlReader with this fragment as its callback. onDocumentParsed draws a
 * blue line and a first-point marker for each placemark, records marker-to-title pairs and fits
 * the camera to all points. Tapping an info window shows details in the side pane when one is
 * visible, or in a separate activity otherwise.
 */
package au.com.velnelor.networks.splicePlan.view;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.velnelor.networks.jtrac.splices.SpliceDao;
import au.com.velnelor.networks.jtrac.splices.SpliceDetailsActivity;
import au.com.velnelor.networks.jtrac.splices.SpliceDetailsFragment;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.qtrac.util.MarkerData;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockMapFragment;
import au.com.velnelor.networks.splicePlan.model.KmlReader;
import au.com.velnelor.networks.splicePlan.model.NavigationDataSet;
import au.com.velnelor.networks.splicePlan.model.Placemark;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class SplicePlanMapFragment extends VelnelorSherlockMapFragment implements KmlReader.Callback {

	TextView mEmptyDetails;
	String mCurRowId;
	boolean mDualPane = false;
	boolean mShowDetailsAgain = false;
	SpliceDao spliceDao = null;

	/**
	 * Maps each marker drawn in onDocumentParsed to its placemark title, which info-window clicks
	 * then pass on as the row id.
	 */
	private Map<Marker, String> mMarkerToIdMap;
	private Set<String> mLatLongOnMap;
	private Location mLastKnownLocation;
	private GoogleMap mMap;

	private boolean mIsInitialized = false;
	private boolean mIsViewLoaded = false;

	private void initialize() {

		spliceDao = new SpliceDao();
		mMarkerToIdMap = new HashMap<Marker, String>();
		mLatLongOnMap = new HashSet<String>();

		// mMap and mMarkerToIdMap are assigned before the KML is read, because onDocumentParsed
		// draws on the first and fills the second.
		mMap = getMap();
		mMap.setInfoWindowAdapter(new SpliceInfoWindowAdapter());
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				String id = mMarkerToIdMap.get(marker);
				showSpliceDetails(id, false);
			}
		});
		mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

		mLastKnownLocation = BestCachedLocation.getLocation(getActivity()
				.getApplicationContext());

		// Setting this flag stops setUserVisibleHint from running setup a second time.
		mIsInitialized = true;
		
		// The fragment is the reader's callback, so parsed placemarks come back through
		// onDocumentParsed. Read or parse errors are only printed, which leaves the map empty.
		KmlReader kml=new KmlReader(this);
		InputStream in;
		in=getActivity().getApplicationContext().getResources().openRawResource(R.raw.spatial);
		try {
			kml.read(in);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		View detailsFrame = getActivity().findViewById(R.id.details_fragment);
		// Dual-pane mode means the hosting activity's layout has a visible details_fragment
		// container.
		mDualPane = detailsFrame != null
				&& detailsFrame.getVisibility() == View.VISIBLE;

		// On recreation, the row id saved in onSaveInstanceState is restored and mShowDetailsAgain
		// is set.
		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurRowId = savedInstanceState.getString("curRowId", null);
			mShowDetailsAgain = true;
		}

		mEmptyDetails = (TextView) getActivity().findViewById(
				R.id.empty_details);

		// Setup depends on this flag, so it can only start on a setUserVisibleHint(true) call that
		// arrives after this point.
		mIsViewLoaded = true;

		return root;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("curRowId", mCurRowId);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser && mIsViewLoaded && !mIsInitialized) {
			initialize();
		}
	}

	private class SpliceInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private View view;

		public SpliceInfoWindowAdapter() {
			// One view is inflated once and refilled for each marker whose info window is shown.
			view = getActivity().getLayoutInflater().inflate(
					R.layout.splice_info_window, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			// getInfoWindow always returns a view, so this contents hook is not relied on.
			return null;
		}

		@Override
		public View getInfoWindow(final Marker marker) {

			TextView title = ((TextView) view.findViewById(R.id.infoTitle));
			title.setText(marker.getTitle());

			TextView description = ((TextView) view
					.findViewById(R.id.infoDescription));
			// The snippet is the HTML built in onDocumentParsed, so Html.fromHtml renders its
			// bold-italic keys and line breaks.
			description.setText(Html.fromHtml(marker.getSnippet()));

			return view;
		}
	}

	private void showSpliceDetails(String rowId, boolean isManual) {
		mCurRowId = rowId;

		// In dual-pane mode the placeholder text is hidden and a SpliceDetailsFragment replaces
		// whatever is in the details container. Otherwise a new activity is started.
		if (mDualPane) {
			if (mEmptyDetails != null) {
				mEmptyDetails.setVisibility(View.GONE);
			}

			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();

			Fragment newFragment = SpliceDetailsFragment.newInstance(rowId,
					isManual);
			ft.replace(R.id.details_fragment, newFragment);
			ft.commit();

		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SpliceDetailsActivity.class);
			intent.putExtra("fromMainSplice", true);
			// A manual request sends only the isManual flag, with no row id. Info-window clicks
			// always pass false, so they send the rowId extra.
			if(isManual)
				intent.putExtra("isManual", true);
			else
				intent.putExtra("rowId", rowId);
			startActivity(intent);
		}
	}

	private void addMarkersOnMap(List<MarkerData> markerList) {
		
	}

	@Override
	public void onDocumentParsed(NavigationDataSet navigationDataSet) {
		int indexCount;
		indexCount=navigationDataSet.getPlacemarks().size();
		System.out.println("place marks="+indexCount);
		List<LatLng> allLatLng=new ArrayList<LatLng>();
		int i=0;
		for (Placemark m : navigationDataSet.getPlacemarks()) {
			System.out.println(i+++" "+m.toString());
			// For example, a placemark with three coordinates gives a three-point, 10-pixel blue
			// line and a marker at its first coordinate. A placemark with no coordinates adds
			// nothing.
			List<LatLng> lineLatLng=m.getLineStringCoordinatesAsLatLng();
			allLatLng.addAll(lineLatLng);
			if(lineLatLng.size()>0) {
				LatLng firstPoint=lineLatLng.get(0);
				PolylineOptions pLine=new PolylineOptions().addAll(lineLatLng)
						.width(10).color(android.graphics.Color.BLUE);
				mMap.addPolyline(pLine);
				
				MarkerOptions markerOpt=new MarkerOptions().position(firstPoint).title(m.getTitle());
				
				StringBuilder info=new StringBuilder();
				// An entry such as key "Cable", value "48F" becomes "<b><i>Cable</i></b> 48F<br>"
				// in the snippet.
				for(Map.Entry<String,String>entry:m.getExtendedDataMap().entrySet()) {					
					info.append("<b><i>"+entry.getKey()+"</i></b> "+entry.getValue()+"<br>");				
				}
				markerOpt.snippet(info.toString());
				// The marker returned by addMarker is the map key, so placemarks with the same
				// title still get separate entries.
				mMarkerToIdMap.put(mMap.addMarker(markerOpt), m.getTitle());
			}
		}

		// Bounds cannot be built without any points.
		if(allLatLng.isEmpty()) {
			return;
		}
		// The bounds cover every point of every line, not only the marker positions.
		LatLngBounds.Builder b=new LatLngBounds.Builder();
		for(LatLng latlng:allLatLng) {
			b.include(latlng);
		}
		LatLngBounds bounds=b.build();
		int padding=20;
	
		// The 20-pixel padding keeps the edge points away from the map border. The camera jumps to
		// these bounds, then the same update is animated over 2000 ms.
		CameraUpdate cu=CameraUpdateFactory.newLatLngBounds(bounds, padding);
		mMap.moveCamera(cu);
		mMap.animateCamera(cu,2000,null);
	}

}
