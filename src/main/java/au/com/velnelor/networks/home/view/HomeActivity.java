/*
 * Shows a Google map centred on the best cached location, with nearby site markers, above a "Log
 * Book" list built from stored home enter and exit messages. onCreate sets up the shared state,
 * but only when readyToGo() passes and Play Services reports success does it inflate the layout,
 * wire the map listeners, move the camera and fill the list; otherwise mMap, mToggleButton and
 * mAdapter stay null. Each camera change searches for sites near the new centre and adds markers,
 * recording marker-to-id pairs so an info window tap can open SiteDetailsActivity. List rows and
 * their buttons carry a tag whose item holds a site code, which goToSiteDetails resolves to an id
 * before launching the same screen.
 */
package au.com.velnelor.networks.home.view;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import au.com.velnelor.networks.home.model.HomeAdapterButton;
import au.com.velnelor.networks.home.model.HomeButtonItem;
import au.com.velnelor.networks.home.model.HomeButtonItemTagHolder;
import au.com.velnelor.networks.home.model.HomeMessage;
import au.com.velnelor.networks.qtrac.AbstractMapActivity;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.qtrac.helpers.Messages;
import au.com.velnelor.networks.qtrac.helpers.MessagesDao;
import au.com.velnelor.networks.qtrac.helpers.MultiHeaderListAdapter;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.helpers.SiteModel;
import au.com.velnelor.networks.qtrac.ses.SiteDetailsActivity;
import au.com.velnelor.networks.qtrac.util.MarkerData;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HomeActivity extends AbstractMapActivity {

	/**
	 * Keys of the form "lat lon" for every position already marked, so two sites at identical
	 * coordinates get only one marker.
	 */
	private Set<String> mLatLongOnMap;
	/**
	 * Maps each placed marker to its site id string, which the info window listener later parses
	 * as a long.
	 */
	private Map<Marker, String> mMarkerToIdMap;
	private GoogleMap mMap;
	private Button mToggleButton;
	private SiteDao siteDao = null;
	private MultiHeaderListAdapter mAdapterSections;
	
    /**
     * These stay 0.0 when no cached location exists, until the first camera change sets them.
     */
    private double mCurrentLat;
    private double mCurrentLon;
	private Location mLastKnownLocation;
	private HomeAdapterButton mAdapter;
	private ListView list;
	
	/**
	 * Backing list handed to HomeAdapterButton; items reach it through mAdapter.add in
	 * loadHomeData.
	 */
	List<HomeButtonItem> sectionLog = new ArrayList<HomeButtonItem>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		EasyTracker.getInstance().activityStart(this);

		siteDao = new SiteDao();

		mMarkerToIdMap = new HashMap<Marker, String>();
		mLatLongOnMap = new HashSet<String>();

		mLastKnownLocation = BestCachedLocation.getLocation(getApplicationContext());
		
        if (mLastKnownLocation != null) {
            mCurrentLat = mLastKnownLocation.getLatitude();
            mCurrentLon = mLastKnownLocation.getLongitude();
        }

		// Getting Google Play availability status
		int isOk = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

		// If either check fails, no layout is set and no listener is registered, so the later
		// methods are never reached.
		if (readyToGo() && isOk == ConnectionResult.SUCCESS) {
			setContentView(R.layout.home);

			/** Getting a reference to the map */
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

			mMap = mapFragment.getMap();
			mMap.setMyLocationEnabled(true);

			// Setting on Camera Change Listener
			mMap.setOnCameraChangeListener(cameraChangeListener);

			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					if (mMarkerToIdMap.containsKey(marker)) {
						// The stored id is parsed with Long.valueOf, so a non-numeric id would
						// throw NumberFormatException here.
						goToSiteDetails(Long.valueOf(mMarkerToIdMap.get(marker)));
					}
				}
			});

			mToggleButton = (Button) findViewById(R.id.mapToggle);
			mToggleButton.bringToFront();

			// Moving the camera first fires the camera change listener, which plots markers; the
			// list is filled afterwards.
			loadMapWithCurrentLocation();
			loadHomeData();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			// The action bar up arrow behaves exactly like the back key.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;	
	}

	private void loadHomeData() {
		
		// The log book is one section inside a header-based adapter, and the ListView is given
		// this outer adapter rather than mAdapter.
		mAdapterSections = new MultiHeaderListAdapter(this, R.layout.ses_site_details_header);

		mAdapter = new HomeAdapterButton(this, R.layout.home_list_item, sectionLog, actionButtonListener, rowListener);

		mAdapterSections.addSection("Log Book", mAdapter);

		List<HomeMessage> homeMessages = new ArrayList<HomeMessage>();
		
		MessagesDao messagesDao = new MessagesDao();
		// Every stored action is fetched, then only types 1 and 2 are turned into HomeMessage
		// objects.
		List<Messages> messages = messagesDao.findAllActions(this);
		
		// Keep only home enter (1) and home exit (2) messages
		for (Messages aMessage : messages) {
			switch (aMessage.getType()) {
				case HomeMessage.HOME_ENTER_TYPE:
				case HomeMessage.HOME_EXIT_TYPE:
					homeMessages.add(new HomeMessage(aMessage));
					break;
			}
		}
		
		// Only the first message seen for each site code, in the order findAllActions returns
		// them, gets a button label. For example, [enter ABCD, exit ABCD] gives "EXIT" to the
		// first and leaves the default empty text on the second. Exit messages whose text is not
		// 15 characters long have an empty site code, so they all share the "" key.
		Set<String> enteredOrExited = new HashSet<String>();
		
		for (HomeMessage aMsg : homeMessages) {
			String iconText = "";
			String iconColor = "";
			
			switch (aMsg.getType()) {
				case HomeMessage.HOME_ENTER_TYPE:
					if (!enteredOrExited.contains(aMsg.getSiteCode())) {
						enteredOrExited.add(aMsg.getSiteCode());
						aMsg.setActionText("EXIT");
					}
					// "E" and blue mark entries, "X" and orange mark exits; any other type cannot
					// reach here after the filter above.
					iconText = "E";
					iconColor = HomeAdapterButton.BLUE;
					break;
					
				case HomeMessage.HOME_EXIT_TYPE:
					if (!enteredOrExited.contains(aMsg.getSiteCode())) {
						enteredOrExited.add(aMsg.getSiteCode());	
						aMsg.setActionText("RE ENTER");
					}
					iconText = "X";
					iconColor = HomeAdapterButton.ORANGE;
					break;
			}
			
			HomeButtonItem bi = new HomeButtonItem();
			
			bi.setIconColor(iconColor);
			bi.setIconText(iconText);
			bi.setTopLeft(aMsg.getSiteCode());
			bi.setMiddle(aMsg.getMessage());
			bi.setRightMiddleButtonText(aMsg.getActionText());
			bi.setTopMiddle(aMsg.getTimeAsString());
			bi.setBottom("Sequence 123456");
			// The site code stored here is what both click listeners read back to find the site.
			bi.setOtherDetails(aMsg.getSiteCode());
			
			mAdapter.add(bi);
			
			// Runs only inside the loop, so the header title and empty notice are hidden as soon
			// as one enter or exit item exists and stay visible when none do.
			if(!messages.isEmpty()){
				findViewById(R.id.logBookHeaderTitle).setVisibility(View.GONE);
				findViewById(R.id.emptyHomeMsg).setVisibility(View.GONE);
			}
		}

		list = (ListView) findViewById(R.id.list);

		list.setAdapter(mAdapterSections);

	}
	
	

	/**
	 * Change listener to handle changes to the camera
	 */
	private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.google.android.gms.maps.GoogleMap.OnCameraChangeListener#onCameraChange(com.google.android.gms.maps.model.CameraPosition)
		 */
		@Override
		public void onCameraChange(CameraPosition position) {

			// Get the position on change in longitude and latitude
			LatLng target = position.target;
			// The new camera centre becomes the search point for nearby sites.
			mCurrentLat = target.latitude;
			mCurrentLon = target.longitude;
			showMapMarkers(mCurrentLat, mCurrentLon);
		}
	};

	private void loadMapWithCurrentLocation() {

		if (mLastKnownLocation != null) {
			// Zoom level 15 is applied only when a cached location was found; otherwise the map
			// keeps its default view.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
					mLastKnownLocation.getLongitude()), 15);
			mMap.moveCamera(cameraUpdate);
		}
	}

	/**
	 * Retrieve the sites around the specified location
	 * 
	 * @param currentLat
	 * @param currentLon
	 */
	private void showMapMarkers(double currentLat, double currentLon) {

		// Called on every camera change, so markers accumulate as the user pans; the lookup uses
		// the activity as its context.
		List<MarkerData> siteList = siteDao.searchSitesNearLocation(HomeActivity.this, currentLat, currentLon);

		// Plot the sites found around the current location on the map
		addSiteMarkersOnMap(siteList);
	}

	/**
	 * Plot the sites on to the map
	 * 
	 * @param markerList
	 */
	private void addSiteMarkersOnMap(List<MarkerData> markerList) {

		// Extract each site from the site list
		for (MarkerData markerData : markerList) {

			// If marker data has not been plotted yet and site id is not null and not empty
			if (!markerData.isMarkerAdded() && markerData.getId() != null && (!"".equals(markerData.getId().trim()))
					// If marker has NOT been added to the Lat/Lng set
					&& mLatLongOnMap.add(markerData.getLat() + " " + markerData.getLon())) {

				// Reached only when the data is not flagged as added, has a non-blank id, and its
				// coordinate key was newly added to mLatLongOnMap; because of short-circuit
				// evaluation the key is recorded only after the earlier checks pass.
				LatLng latLng = new LatLng(markerData.getLat(), markerData.getLon());
				MarkerOptions markerOpt = new MarkerOptions().position(latLng).title(markerData.getCode());
				Marker marker = mMap.addMarker(markerOpt);
				// Flagging the data object lets a later pass skip it if the same object is
				// returned again.
				markerData.setMarkerAdded(true);
				mMarkerToIdMap.put(marker, markerData.getId());

				

			}
		}
	}

	/**
	 * Click listener for map to toggle between map and satellite view
	 * 
	 * @param v - view
	 * 
	 */
	public void mapToggleButtonClick(View v) {

		// The button label doubles as state: "S" means the normal map is shown, so a tap switches
		// to hybrid and shows "M"; any other label switches back to normal and shows "S".
		String label = mToggleButton.getText().toString();

		if ("S".equals(label)) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			mToggleButton.setText("M");
			mToggleButton.setBackgroundResource(R.color.map_button_on_sat);
		} else {

			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mToggleButton.setText("S");
			mToggleButton.setBackgroundResource(R.color.map_button_on_map);
		}

	}

	

	private View.OnClickListener actionButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// The adapter is expected to set a HomeButtonItemTagHolder as the tag; any other tag
			// type would throw ClassCastException.
			HomeButtonItemTagHolder tagHolder = (HomeButtonItemTagHolder) view.getTag();

			HomeButtonItem buttonItem = tagHolder.buttonItem;
			// otherDetails holds the site code that loadHomeData put there.
			String siteCode = (String)buttonItem.getOtherDetails();
			
			goToSiteDetails(siteCode);
		}
	};

	/**
	 * A tap on the row itself leads to the same site details screen as the action button.
	 */
	private View.OnClickListener rowListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			HomeButtonItemTagHolder tagHolder = (HomeButtonItemTagHolder) view.getTag();

			HomeButtonItem buttonItem = tagHolder.buttonItem;
			String siteCode = (String)buttonItem.getOtherDetails();
			
			goToSiteDetails(siteCode);
		}
	};
	
	private void goToSiteDetails(String siteCode) {
		// The code is looked up in the site store; if no site matches, the tap does nothing.
		SiteModel site = siteDao.findBySiteCode(getApplicationContext(), siteCode);

		if (site != null) {
			long siteId = site.getId();
			
			// Launch the details view for the clicked site
			goToSiteDetails(siteId);
		}		
	}

	private void goToSiteDetails(long siteId) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), SiteDetailsActivity.class);
		// The flag and the site row id travel as extras for SiteDetailsActivity to read.
		intent.putExtra("fromMainSite", true);
		intent.putExtra("rowId", siteId);
		startActivity(intent);		
	}

}
