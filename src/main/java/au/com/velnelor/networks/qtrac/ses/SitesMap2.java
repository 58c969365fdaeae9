/*
 * Shows sites, routine summaries and car parks as markers on a Google Map inside a fragment,
 * loading markers for whatever area the camera is centred on. onCreateView wires the buttons and
 * marks the view loaded, onViewCreated gets the map and registers its listeners, and
 * setUserVisibleHint runs initialize once before moving the camera to the cached location. Each
 * camera change calls showMapMarkers, which queries SiteDao near the centre and adds site markers
 * at once or hands the sites to AsyncAddRoutineMarkers, then adds car-park markers. mLatLongOnMap
 * stops two markers sharing a position, mMarkerToIdMap links markers to site row ids, and each
 * snippet packs a marker type and DEL-separated fields that CustomInfoWindowAdapter decodes.
 */
package au.com.velnelor.networks.qtrac.ses;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.qtrac.helpers.CarPark;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.ses.model.AsyncGetParking;
import au.com.velnelor.networks.qtrac.util.LocationOnCheck;
import au.com.velnelor.networks.qtrac.util.MarkerData;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.service.ServiceAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SitesMap2 extends VelnelorSherlockFragment
{
    /**
     * Separates the fields packed into marker snippets; getInfoWindow splits on it, so no field
     * value may contain it without shifting the later fields.
     */
    private static final String DEL = "#";
    private GoogleMap mMap = null;
    /**
     * Set only at the end of onCreateView; setUserVisibleHint does nothing until then, because the
     * buttons and map listeners must exist first.
     */
    private boolean mIsViewLoaded = false;
    private Button mNavigationButton = null;
    private Button mToggleButton = null;
    /**
     * The marker last tapped, which the navigation button routes to; cleared by a tap on empty
     * map.
     */
    private Marker mMarkerWithFocus = null;
    /**
     * True shows site markers, false shows routine markers; the background task reads it again
     * when it runs and when it finishes.
     */
    private boolean mIsSiteView = true;
    // Additional class variable declarations
    private boolean mIsInitialized = false; // Flag to see whether initialization is complete.
    /**
     * Stays 0.0 until a cached location or a camera change sets it; changeMarkers redraws around
     * these values.
     */
    private double mCurrentLat; // Current Latitude of the map.
    private double mCurrentLon; // Current Longitude of the map.

    /**
     * Only site and routine markers are entered, never car-park markers, so onInfoWindowClick uses
     * a missing key to recognise a car park.
     */
    private Map<Marker, String> mMarkerToIdMap; // A map of Marker (one on the map) and maintains a DB Id of the site.
    private  SiteDao siteDao = null;
    /**
     * Keys are "lat lon" strings; the first marker added at a position wins, and the set is
     * emptied only by changeMarkers.
     */
    private Set<String> mLatLongOnMap; // A set to store the Latitude & Longitude of markers already added to the map.
    private Location mLastKnownLocation;

    /**
     * Row id of the site whose details were last shown; 0 means none, which setUserVisibleHint
     * treats as nothing to reopen.
     */
    private long mCurRowId;
    private TextView mEmptyDetails;
    private boolean mDualPane = false;
    /**
     * Set on state restore so the details are reopened once, the next time the map becomes
     * visible.
     */
    private boolean mShowDetailsAgain = false;

    public SitesMap2()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout, wires the two buttons and reads the dual-pane setup from the host
        // activity's views.
        View v = inflater.inflate(R.layout.maps_fragment, container, false);
        setHasOptionsMenu(true);
        mToggleButton = (Button)v.findViewById(R.id.mapToggle);

        // The label names the map type a tap switches to: "S" switches to hybrid and relabels "M";
        // any other label switches back to normal and relabels "S".
        mToggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String label = mToggleButton.getText().toString();

                if ("S".equals(label))
                {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mToggleButton.setText("M");
                    mToggleButton.setBackgroundResource(R.color.map_button_on_sat);
                    // The navigation button is recoloured along with the toggle so both match the
                    // map type; it is assigned below, before any click can run.
                    mNavigationButton.setBackgroundResource(R.color.map_button_on_sat);
                }
                else
                {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mToggleButton.setText("S");
                    mToggleButton.setBackgroundResource(R.color.map_button_on_map);
                    mNavigationButton.setBackgroundResource(R.color.map_button_on_map);
                }
            }
        });
        mNavigationButton = (Button)v.findViewById(R.id.mapNavigateButton);
        // Hidden until a marker is tapped, since it needs mMarkerWithFocus to build a destination.
        mNavigationButton.setVisibility(View.GONE);
        mNavigationButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View pObject)
            {
                if (mMarkerWithFocus != null)
                {
                    // Hands a directions URL with the focused marker's coordinates to whichever
                    // app handles ACTION_VIEW.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="
                            + mMarkerWithFocus.getPosition().latitude + "," + mMarkerWithFocus.getPosition().longitude)));
                }
            }
        });

        //Basic initializations.
        mDualPane = (getActivity().findViewById(R.id.details_fragment) != null)
                && (getActivity().findViewById(R.id.details_fragment).getVisibility() == View.VISIBLE);
        // Placeholder text in the details pane, hidden by showSiteDetails once a details fragment
        // is shown.
        mEmptyDetails = (TextView)getActivity().findViewById(R.id.empty_details);

        if (savedInstanceState != null)
        {
            // Row id saved by onSaveInstanceState; with the flag below, setUserVisibleHint reopens
            // those details.
            mCurRowId = savedInstanceState.getLong("curRowId", 0);
            mShowDetailsAgain = true;
        }
        //Setting this flag to true, tells the framework that the view is loaded and ready to be used.
        mIsViewLoaded = true;
        return v;
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has returned, but
     * before any saved state has been restored in to the view. This gives subclasses a chance to initialize themselves
     * once they know their view hierarchy has been completely created. The fragment's view hierarchy is not however
     * attached to its parent at this point.
     * Sets up the Google Map and its listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The map comes from a SupportMapFragment in the same layout, looked up by id.
        mMap = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        mLastKnownLocation = BestCachedLocation.getLocation(getActivity().getApplicationContext());
        if (mLastKnownLocation != null)
        {
            mCurrentLat = mLastKnownLocation.getLatitude();
            mCurrentLon = mLastKnownLocation.getLongitude();
        }

        // Starts over central Australia; loadMapWithCurrentLocation later moves to the cached
        // location if there is one.
        LatLng australiaCoordinates = new LatLng(-25.6377835, 134.2558748);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(australiaCoordinates, 14f));
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.setMyLocationEnabled(true);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        // A click on a mapped marker opens that site's details, parsing its stored id as a long;
        // any other marker opens directions to its position.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {

                //Set up the intent.
                if (mMarkerToIdMap.containsKey(marker))
                {
                    //This is a site or routine marker.
                    showSiteDetails(Long.valueOf(mMarkerToIdMap.get(marker)));
                }
                else
                {
                    //This is the Wilson point marker.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="
                            + marker.getPosition().latitude + "," + marker.getPosition().longitude)));
                }

            }
        });
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                mMarkerWithFocus = marker;
                mNavigationButton.setVisibility(View.VISIBLE);
                // Returning false keeps the map's default marker-click behaviour, such as showing
                // the info window.
                return false;
            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng point)
            {
                mMarkerWithFocus = null;
                mNavigationButton.setVisibility(View.GONE);
            }
        });
        // Fires after each camera move, so panning or zooming loads markers for the new centre;
        // before initialize, showMapMarkers returns at once.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition position)
            {
                // Kept so changeMarkers can redraw around the current centre, not the starting
                // location.
                mCurrentLat = position.target.latitude;
                mCurrentLon = position.target.longitude;
                showMapMarkers(position.target.latitude, position.target.longitude);

            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Work runs only once the view exists; initialize runs at most once per fragment instance,
        // and the map is moved only if LocationOnCheck reports it available.
        if (isVisibleToUser && mIsViewLoaded)
        {
            if (!mIsInitialized)
            {
                initialize();
            }
            if (LocationOnCheck.checkMapAvailability(getActivity())) //Only render the map if everything goes well.
            {
                loadMapWithCurrentLocation();
                // mShowDetailsAgain is cleared after one reopening, so later visibility changes
                // don't reopen the same details.
                if (mCurRowId != 0 && mShowDetailsAgain)
                {
                    showSiteDetails(mCurRowId);
                    mShowDetailsAgain = false;
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Both items share id 0 and are told apart only by their listeners; order 1 and 2 puts
        // Sites first.
        MenuItem mi = menu.add(0, 0, 1, "Sites");
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                changeMarkers("Sites");
                return true;
            }
        });
        mi = menu.add(0, 0, 2, "Routines");
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                changeMarkers("Routines");
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Restored in onCreateView so the same site's details can be reopened.
        outState.putLong("curRowId", mCurRowId);
    }

    private void showSiteDetails(long id)
    {
        // Recorded first so both the dual-pane and activity paths leave it ready for
        // onSaveInstanceState.
        mCurRowId = id;

        // With a visible details pane the details fragment is swapped in place; otherwise a
        // separate activity gets the id as the "rowId" extra.
        if (mDualPane)
        {
            if (mEmptyDetails != null)
            {
                mEmptyDetails.setVisibility(View.GONE);
            }

            /* Execute a transaction, replacing any existing fragment with this one inside the frame. */
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment newFragment = SiteDetailsFragment.newInstance(id);
            ft.replace(R.id.details_fragment, newFragment);
            ft.commit();
        }
        else
        {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SiteDetailsActivity.class);
            intent.putExtra("fromMainSite", true);
            intent.putExtra("rowId", id);
            startActivity(intent);
        }
    }

    /**
     * Switches marker mode and redraws from scratch around the current centre.
     */
    private void changeMarkers(String type)
    {
        // Any type other than "Sites" selects routine markers.
        mIsSiteView = "Sites".equals(type);
        // The dedup set and id map are cleared along with the map, or their stale entries would
        // block the redraw and outlive their markers.
        mMap.clear();
        mLatLongOnMap.clear();
        mMarkerToIdMap.clear();
        showMapMarkers(mCurrentLat, mCurrentLon);
    }

    /**
     * Creates the DAO and marker collections before setting mIsInitialized, since showMapMarkers
     * uses them as soon as that flag is true.
     */
    private void initialize()
    {
        siteDao = new SiteDao();
        mMarkerToIdMap = new HashMap<Marker, String>();
        mLatLongOnMap = new HashSet<String>();
        //Execute the async task for fetching data for car parks
        new AsyncGetParking(getActivity()).execute();
        mIsInitialized = true;
    }

    private void loadMapWithCurrentLocation()
    {
        // Without a cached location the camera stays on the starting view.
        CameraUpdate cameraUpdate = null;
        if (mLastKnownLocation != null)
        {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom( //Move the map to the current location
                    new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()), 15);
            mMap.moveCamera(cameraUpdate);
        }

    }

    /**
     * Show map markers based on the position of the map
     *  @param latitude
     * the latitude value of the map view
     * @param longitude
     * the longitude value of the map view
     */
    private void showMapMarkers(double latitude, double longitude)
    {
        //Return if not initialized. You will arrive here when flipping to the Maps Tab before initialization.
        if (!mIsInitialized)
            return;

        // Get the site data near the location
        List<MarkerData> siteList = siteDao.searchSitesNearLocation(getActivity(), latitude, longitude);

        // Site markers are added now on the UI thread; routine markers arrive later from the task,
        // after this call's car-park markers, so a car park at the same position wins.
        if (mIsSiteView) // Populating markers based on the choice of user, Sites vs Routines
        {
            addSiteMarkersOnMap(siteList);
        }
        else
        {

            // Service call for Routines info
            new AsyncAddRoutineMarkers().execute(siteList);
        }

        // Get the Wilson Points near the location
        List<CarPark> wilsonList = siteDao.searchWilsonPointsNearLocation(getActivity(), latitude, longitude);
        // Add Wilson markers to the map
        addWilsonMarkersOnMap(wilsonList);



    }

    /**
     * Skips entries already flagged as added or with a null or blank id, since onInfoWindowClick
     * parses the id with Long.valueOf.
     */
    private void addSiteMarkersOnMap(List<MarkerData> markerList)
    {
        for (MarkerData markerData : markerList)
        {
            if (!markerData.isMarkerAdded() && markerData.getId() != null && !"".equals(markerData.getId().trim()))
            {
                //first check
                //if the location already exists on the map, then don't add the marker
                //else add it
                if (mLatLongOnMap.add("" + markerData.getLat() + " " + markerData.getLon()))
                {
                    // E.g. code "ABC" and info "Depot" give snippet "SITE#Depot#ABC#", which
                    // getInfoWindow splits into four fields and shows "Depot" over "ABC".
                    LatLng p = new LatLng(markerData.getLat(), markerData.getLon()); //Get the coordinates of the site
                    MarkerOptions markerOpt = new MarkerOptions().position(p).title(markerData.getCode());
                    markerOpt.snippet(MARKER_TYPE.SITE + DEL + markerData.getInfo() + DEL + markerData.getCode() + DEL);
                    Marker marker = mMap.addMarker(markerOpt);
                    // Flags the MarkerData so the same object is not drawn twice.
                    markerData.setMarkerAdded(true);
                    mMarkerToIdMap.put(marker, markerData.getId());
                }
            }
        }
    }


    /**
     * Adds car-park markers; they share the position set but not the id map, so a click opens
     * directions instead of details.
     */
    private void addWilsonMarkersOnMap(List<CarPark> carParkWilsonList)
    {
        //Add Wilson markers.
        for (CarPark carPark : carParkWilsonList)
        {
            //first check
            //if the location already exists on the map, then don't add the marker
            //else add it
            if(mLatLongOnMap.add("" + carPark.getLatitude() + " " + carPark.getLongitude()))
            {
                LatLng p = new LatLng(carPark.getLatitude(), carPark.getLongitude()); //Get the coordinates of Wilson Point location
                MarkerOptions markerOpt = new MarkerOptions().position(p).title(carPark.getName());
                // The blue parking icon marks car parks apart from default site and routine pins.
                BitmapDescriptor androidIcon = BitmapDescriptorFactory.fromResource(R.drawable.parking_blue);
                markerOpt.icon(androidIcon);
                // Six fields in order: type, name, address, height restriction, hours,
                // instructions; getInfoWindow reads indexes 1, 2, 3 and 5.
                markerOpt.snippet(MARKER_TYPE.WILSON + DEL + carPark.getName() + DEL + carPark.getAddress() + DEL
                        + carPark.getHeightRestriction_m() + DEL + carPark.getHours() + DEL + carPark.getInstructions());
                mMap.addMarker(markerOpt);
            }
        }
    }
    /**
     *
     * This AsynchTask will run in background and add to Routine markers
     */
    private class AsyncAddRoutineMarkers extends AsyncTask<Object, Integer, Void>
    {

        /**
         * Turns true once any site has at least one task block; onPostExecute draws only then.
         */
        boolean showMarkers = false;
        /**
         * Non-null after a login failure or exception; onPostExecute then shows it as a toast
         * instead of drawing markers.
         */
        String mError;
        /**
         * routineMarkers stays null unless a non-empty, non-login-failure response is processed.
         */
        List<MarkerData> siteMarkerList, routineMarkers;
        public AsyncAddRoutineMarkers(){}
        StringBuilder info;

        @Override
        protected void onPreExecute()
        {
            showMarkers = false;
            mError = null;
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            // The only parameter is the site list from showMapMarkers.
            siteMarkerList = (List<MarkerData>) params[0];

            try
            {
                // Rechecks the mode, so nothing is fetched if the user switched back to sites
                // before the task ran.
                if (!mIsSiteView)
                {
                    // A set, so each site code is sent once even if several sites share it.
                    Set<String> siteCodes = new HashSet<String>();
                    for (MarkerData markerData : siteMarkerList)
                    {
                        siteCodes.add(markerData.getCode());
                    }

                    String routines = ServiceAdapter.getRoutinesForAllSites(siteCodes);
                    // A response containing this sign-in text is treated as a failed login, not as
                    // data.
                    if (routines.contains("Sign in to Routine DB"))
                    {
                        mError = "Couldn't login to Routine DB.";
                        android.util.Log.i("QTrac", mError);
                    }
                    else if (!routines.isEmpty())
                    {
                        SimpleDateFormat popupDF = new SimpleDateFormat("dd/MM/yyyy");
                        // Formatting then parsing with a date-only pattern drops the time of day,
                        // leaving midnight at the start of today.
                        Date today = popupDF.parse(popupDF.format(new java.util.Date()));

                        // One month before today
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(today);
                        // E.g. today 15/03 gives lastMonth 15/02, the cutoff for "overdue more
                        // than a month".
                        cal.add(Calendar.MONTH, -1);
                        Date lastMonth = cal.getTime();
                        routineMarkers = new ArrayList<MarkerData>();
                        // Top-level keys are site codes, each holding an array of task blocks;
                        // JSONObject.get throws when a code is missing, which aborts the whole
                        // batch through the catch below.
                        JSONObject respJson = new JSONObject(routines);

                        for (MarkerData siteData : siteMarkerList)
                        {
                            int cntMonthOverdue = 0;
                            int cntOverdue = 0;
                            int cntFuture = 0;
                            int cntCurrent = 0;
                            JSONArray respObj = (JSONArray) respJson.get(siteData.getCode());

                            for (int i = 0; i < respObj.length(); i++)
                            {

                                JSONObject taskBlock = respObj.getJSONObject(i);

                                // rangeStartDate is read as milliseconds since the epoch.
                                Date rangeStartDate = new Date(((Long) taskBlock.get("rangeStartDate")).longValue());
                                // With today at 15/03 00:00: a start of 10/02 is month-overdue,
                                // 01/03 overdue, exactly 15/03 00:00 current, and 15/03 09:00 is
                                // after midnight so counts as upcoming.
                                if (rangeStartDate.before(lastMonth))
                                {
                                    // Over due more than a month
                                    ++cntMonthOverdue;
                                }
                                else if (rangeStartDate.before(today))
                                {
                                    // Overdue less than a month
                                    ++cntOverdue;
                                }
                                else if (rangeStartDate.after(today))
                                {
                                    // Upcoming
                                    ++cntFuture;
                                }
                                else
                                {
                                    // Current
                                    ++cntCurrent;
                                }
                            }

                            // A site with no task blocks gets no routine marker.
                            if (cntMonthOverdue != 0 || cntOverdue != 0 || cntCurrent != 0 || cntFuture != 0)
                            {
                                // Counts in the order month-overdue, overdue, current, future,
                                // matching indexes 1 to 4 in getInfoWindow's ROUTINE case.
                                info = new StringBuilder(MARKER_TYPE.ROUTINE + DEL + cntMonthOverdue + DEL
                                        + cntOverdue + DEL + cntCurrent + DEL + cntFuture);
                                // Copies the site's id and position so an info-window click opens
                                // the same site's details.
                                MarkerData markerData = new MarkerData(siteData.getId(), siteData.getCode(),
                                        siteData.getLabel(), siteData.getLat(), siteData.getLon());

                                markerData.setInfo(info.toString());
                                routineMarkers.add(markerData);
                                showMarkers = true;
                            }
                        }
                    } else
                    {
                        showMarkers = false;
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception, including a JSON or date parse failure, is shown to the user
                // through onPostExecute.
                mError = "Error fetching Routines. Error: " + e.getMessage();
                android.util.Log.e("QTrac", "Error Fetching Routines. Error: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread, which is why markers are added here and not in
            // doInBackground.
            if (mError == null)
            {
                // mIsSiteView is checked again because the user may have switched modes while the
                // task ran.
                if ((!mIsSiteView && showMarkers) && routineMarkers != null)
                {
                    for (MarkerData markerData : routineMarkers)
                    {
                        // Dedup happens here, on the UI thread, so a position already taken by a
                        // site or car-park marker is skipped.
                        if(mLatLongOnMap.add("" + markerData.getLat() + " " + markerData.getLon()))
                        {
                            LatLng p = new LatLng(markerData.getLat(), markerData.getLon());
                            MarkerOptions markerOpt = new MarkerOptions().position(p).title(markerData.getCode());

                            if (markerData.getInfo() != null && markerData.getInfo().length() > 0)
                                markerOpt.snippet(markerData.getInfo());


                            Marker marker = mMap.addMarker(markerOpt);
                            // Registers the marker so an info-window click opens site details
                            // instead of directions.
                            mMarkerToIdMap.put(marker, markerData.getId());
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(getActivity(), mError, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * getInfoWindow reads these names back from snippets with valueOf, so a renamed constant
     * breaks decoding of its markers.
     */
    private enum MARKER_TYPE
    {
        ROUTINE, WILSON, SECURE, SITE
    }

    /**
     * Holds two views inflated once and reused for every marker; each call overwrites their text
     * and visibility.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private final View carParkView;
        private final View siteView;

        public CustomInfoWindowAdapter()
        {
            siteView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);
            carParkView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window_carpark, null);
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            marker.hideInfoWindow();
            marker.showInfoWindow();
            return null;
        }

        /**
         * The snippet holds the marker type followed by DEL-separated fields.
         */
        @Override
        public View getInfoWindow(Marker marker)
        {
            // Snippets hold the type name, then DEL-separated fields that differ by type.
            String snippet = marker.getSnippet();
            if (snippet != null)
            {
                // Limit -1 keeps trailing empty fields, so an empty last field still has an index;
                // "SITE#Depot#ABC#" gives four elements.
                String[] data = snippet.split(DEL, -1);
                // valueOf throws IllegalArgumentException if the first field is not a MARKER_TYPE
                // name.
                switch (MARKER_TYPE.valueOf(data[0]))
                {
                    case SITE:
                        ((TextView) siteView.findViewById(R.id.infobox_car_txtTitle)).setText(data[1]);
                        ((TextView) siteView.findViewById(R.id.infobox_car_txtDetail)).setText(marker.getTitle());
                        siteView.findViewById(R.id.infobox_car_txtDetail).setVisibility(View.VISIBLE);
                        // SITE and ROUTINE share siteView, so each case sets both the detail text
                        // and the count row visibility to undo the other's layout.
                        siteView.findViewById(R.id.snippetRow).setVisibility(View.GONE);
                        return siteView;

                    case ROUTINE:
                        // data[1] to data[4] are the month-overdue, overdue, current and future
                        // counts written by AsyncAddRoutineMarkers.
                        final TableRow snippetRow = (TableRow) siteView.findViewById(R.id.snippetRow);
                        ((TextView) siteView.findViewById(R.id.infobox_car_txtTitle)).setText(marker.getTitle());
                        ((TextView) siteView.findViewById(R.id.overdueOMCnt)).setText(data[1]);
                        ((TextView) siteView.findViewById(R.id.overdueCnt)).setText(data[2]);
                        ((TextView) siteView.findViewById(R.id.currCnt)).setText(data[3]);
                        ((TextView) siteView.findViewById(R.id.futureCnt)).setText(data[4]);
                        siteView.findViewById(R.id.infobox_car_txtDetail).setVisibility(View.GONE);
                        snippetRow.setVisibility(View.VISIBLE);
                        return siteView;

                    case WILSON:
                        ((TextView) carParkView.findViewById(R.id.infobox_car_txtTitle)).setText(data[1]);
                        ((TextView) carParkView.findViewById(R.id.infobox_car_txtAddress)).setText(data[2]);
                        // An empty height field hides the whole height container, not just its
                        // text.
                        if (data[3].isEmpty() == false)
                        {
                            ((TextView) carParkView.findViewById(R.id.infobox_car_txtHeight)).setText(data[3]);
                            carParkView.findViewById(R.id.infobox_car_height_container).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            carParkView.findViewById(R.id.infobox_car_height_container).setVisibility(View.GONE);
                        }

                        // The length check guards index 5 when a snippet has fewer fields than
                        // expected.
                        if (data.length > 5 && data[5].isEmpty() == false)
                        {
                            ((TextView) carParkView.findViewById(R.id.infobox_car_txtInstruction)).setText(data[5]);
                            carParkView.findViewById(R.id.infobox_car_txtInstruction).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            carParkView.findViewById(R.id.infobox_car_txtInstruction).setVisibility(View.GONE);
                        }
                        return carParkView;

                    default:
                        break;
                }
            }
            ((TextView) siteView.findViewById(R.id.infobox_car_txtTitle)).setText("bad problem");

            // Reached for a marker with no snippet or a type with no case above.
            return siteView;
        }
    }
}
