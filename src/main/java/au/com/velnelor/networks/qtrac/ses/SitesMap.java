/*
 * Shows a Google map of sites and car parks near the camera centre, with an action bar spinner
 * that switches site markers between a plain Sites view and a Routines view. onCreateView builds
 * the spinner and marks the view loaded. When the fragment becomes visible, setUserVisibleHint
 * runs initialize once and then moves the camera. Each camera change calls showMapMarkers, which
 * asks siteDao for nearby sites and car parks and adds markers; a shared set of "lat lon" strings
 * stops duplicates, and a marker-to-id map routes info window clicks to site details. Marker
 * snippets carry a type name and fields joined by "#", which CustomInfoWindowAdapter splits to
 * fill its popups.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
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
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockMapFragment;
import au.com.velnelor.networks.service.ServiceAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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

public class SitesMap extends VelnelorSherlockMapFragment{
    /**
     * Set in onCreateView when the activity has a visible details_fragment frame; showSiteDetails
     * then swaps a fragment into that frame instead of starting SiteDetailsActivity.
     */
    boolean mDualPane=false;
    /**
     * Id of the last site whose details were shown; it is saved in the bundle, and 0 means no
     * site, so no details are reopened after a restore.
     */
    long mCurRowId;
    TextView mEmptyDetails;
    Spinner mSpinner;
    /**
     * Index into mMapOptions: 0 is "Sites" and 1 is "Routines". It is restored from saved state
     * and reapplied to the spinner.
     */
    int mCurSpinnerPosition;
    List<String> mMapOptions;
    /**
     * True only after a restore from saved state, so that the first visible display reopens the
     * saved site's details once and then clears it.
     */
    boolean mShowDetailsAgain=false;


    private GoogleMap mMap;
    /**
     * Latitude and longitude of the current camera target, updated on every camera change and
     * reused when the marker type changes; both stay 0.0 until a cached location or camera change
     * sets them.
     */
    private double mCurrentLat, mCurrentLon;
    SiteDao siteDao=null;
    /**
     * Only site and routine markers get an entry here; car park markers have none, so clicking
     * their info window opens directions instead.
     */
    private Map<Marker, String> mMarkerToIdMap;
    /**
     * Holds "lat lon" keys of every marker on the map. Set.add returns false for a key already
     * present, so a marker for the same coordinates is never added twice across repeated camera
     * changes, whatever its type.
     */
    private Set<String> mLatLongOnMap;
    /**
     * Field separator inside marker snippets; getInfoWindow splits on it to read the fields back.
     */
    private static final String DEL = "#";
    private Location mLastKnownLocation;

    private boolean mIsSiteView = true;
    /**
     * Guards initialize so it runs once, and lets changeMarkers skip work before the map exists.
     */
    private boolean mIsInitialized = false;
    /**
     * setUserVisibleHint can be called before onCreateView, so map setup waits until this is true.
     */
    private boolean mIsViewLoaded = false;

    /**
     * Creates the marker bookkeeping and configures the map. The listeners are attached before the
     * first camera move, so later camera moves go through cameraChangeListener and load markers.
     */
    private void initialize() {
        siteDao = new SiteDao();
        mMarkerToIdMap = new HashMap<Marker, String>();
        mLatLongOnMap = new HashSet<String>();

        // *** Populate CarParkDao from the server if it is empty ***
        AsyncGetParking asyncGetParking = new AsyncGetParking(getActivity());
        asyncGetParking.execute();

        mMap = getMap();
        mMap.setMyLocationEnabled(true);
        mMap.setOnCameraChangeListener(cameraChangeListener);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        // Fixed starting camera at zoom 14, used until loadMapWithCurrentLocation moves to a
        // cached location at zoom 15.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-25.6377835, 134.2558748), 14));
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {
                // The id is stored as a String and converted to a long for showSiteDetails.
                if (mMarkerToIdMap.containsKey(marker)) {
                    Long id = Long.valueOf(mMarkerToIdMap.get(marker));
                    showSiteDetails(id);
                } else { //drive to if not a site (ie. Wilson Point)
                    // Opens a maps directions URL with the marker position as the destination
                    // address (daddr).
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + marker.getPosition().latitude
                                    + "," + marker.getPosition().longitude)));
                }
            }
        });

        // If no cached location is found, loadMapWithCurrentLocation leaves the camera at the
        // starting position.
        mLastKnownLocation = BestCachedLocation.getLocation(getActivity().getApplicationContext());
        if (mLastKnownLocation != null) {
            mCurrentLat = mLastKnownLocation.getLatitude();
            mCurrentLon = mLastKnownLocation.getLongitude();
        }
        mIsInitialized = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root=super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        View detailsFrame = getActivity().findViewById(R.id.details_fragment);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        mEmptyDetails = (TextView) getActivity().findViewById(R.id.empty_details);

        // Restores the shown site and spinner choice after a recreation, and arms the one-time
        // reopening of details.
        if (savedInstanceState != null) {
            mCurRowId = savedInstanceState.getLong("curRowId", 0);
            mCurSpinnerPosition = savedInstanceState.getInt("curSpinner", 0);
            mShowDetailsAgain = true;
        }

        mMapOptions = new ArrayList<String>();
        mMapOptions.add("Sites");
        mMapOptions.add("Routines");
        SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
        ArrayAdapter<String> mapSpinnerAdapter = new ArrayAdapter<String>(activity, R.layout.sherlock_spinner_item, mMapOptions);
        mapSpinnerAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        // The spinner is created only once, with the action bar's themed context, and is reused
        // when the view is recreated; the adapter and listener are set again each time.
        if (mSpinner == null) {
            mSpinner = new Spinner(activity.getSupportActionBar().getThemedContext());
        }

        mSpinner.setAdapter(mapSpinnerAdapter);
        // The selection is applied before the listener is attached. Later selection callbacks call
        // changeMarkers, which does nothing until the map is initialized.
        mSpinner.setSelection(mCurSpinnerPosition);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                mCurSpinnerPosition = position;
                changeMarkers(mMapOptions.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        mIsViewLoaded = true;
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("curRowId", mCurRowId);
        outState.putInt("curSpinner", mCurSpinnerPosition);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Setup runs only when the page is both visible and has a view.
        // LocationOnCheck.checkMapAvailability decides whether the map can be used at all.
        if (isVisibleToUser && mIsViewLoaded) {
            if(LocationOnCheck.checkMapAvailability(getActivity())) { //Only set up the map if everything goes well.
                if (!mIsInitialized) {
                    initialize();
                }
                loadMapWithCurrentLocation();
                // After a restore in single-pane mode, this starts SiteDetailsActivity again for
                // the saved row.
                if (mCurRowId != 0 && mShowDetailsAgain) {
                    showSiteDetails(mCurRowId);
                    mShowDetailsAgain = false;
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The spinner itself becomes the item's action view, so "Options" appears as the
        // Sites/Routines dropdown in the action bar.
        MenuItem optionItem = menu.add(Menu.NONE, Menu.NONE, 1, "Options");
        optionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        optionItem.setActionView(mSpinner);
    }


    /**
     * Records the id so it survives in saved state. In dual-pane mode it hides the empty
     * placeholder and replaces the details fragment; otherwise it starts SiteDetailsActivity with
     * the row id and a "fromMainSite" flag.
     */
    private void showSiteDetails(long id) {
        mCurRowId = id;
        if (mDualPane) {
            if (mEmptyDetails!=null) {
                mEmptyDetails.setVisibility(View.GONE);
            }
            FragmentTransaction ft=getActivity().getSupportFragmentManager().beginTransaction();
            Fragment newFragment = SiteDetailsFragment.newInstance(id);
            ft.replace(R.id.details_fragment, newFragment);
            ft.commit();
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SiteDetailsActivity.class);
            intent.putExtra("fromMainSite",true);
            intent.putExtra("rowId", id);
            startActivity(intent);
        }
    }

    /**
     * Existing markers are not cleared on a camera move; new nearby items are added and
     * mLatLongOnMap filters out ones already drawn.
     */
    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            LatLng target = position.target;
            mCurrentLat = target.latitude;
            mCurrentLon = target.longitude;
            showMapMarkers(mCurrentLat, mCurrentLon);
        }
    };

    /**
     * Moves the camera only when a cached location was found; the camera change that follows loads
     * the nearby markers.
     */
    private void loadMapWithCurrentLocation() {
        if (mLastKnownLocation != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()), 15);
            mMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Clears the map, the coordinate set and the id map together so all three stay consistent,
     * then redraws for the stored centre. Choosing "Routines" sets mIsSiteView false, so
     * showMapMarkers starts the routine task.
     */
    private void changeMarkers(String type) {
        if (!mIsInitialized) //no map to change
            return;
        mIsSiteView = "Sites".equals(type);
        mMap.clear();
        mLatLongOnMap.clear();
        mMarkerToIdMap.clear();
        showMapMarkers(mCurrentLat, mCurrentLon);
    }

    /**
     * Enum names are written as the first snippet field and read back with valueOf in
     * getInfoWindow. SECURE has no popup of its own and falls through to the error popup.
     */
    private enum MARKER_TYPE {
        ROUTINE, WILSON, SECURE, SITE
    }

    /**
     * Skips data already flagged as added or with a null or blank id. The snippet ends with a
     * separator: with info "Depot" and code "ABC" it is "SITE#Depot#ABC#", which split with -1
     * gives ["SITE","Depot","ABC",""].
     */
    private void addSiteMarkersOnMap(List<MarkerData> markerList) {
        Marker marker;
        for (MarkerData markerData : markerList) {
            if (!markerData.isMarkerAdded() && markerData.getId()!=null && !"".equals(markerData.getId().trim())) {
                if (mLatLongOnMap.add(markerData.getLat() + " " + markerData.getLon())) {
                    LatLng p = new LatLng(markerData.getLat(), markerData.getLon());
                    MarkerOptions markerOpt = new MarkerOptions().position(p).title(markerData.getCode());
                    markerOpt.snippet(MARKER_TYPE.SITE + DEL + markerData.getInfo() + DEL + markerData.getCode() + DEL);
                    marker = mMap.addMarker(markerOpt);
                    // The flag on the MarkerData itself also stops this object being added again,
                    // independent of the coordinate set.
                    markerData.setMarkerAdded(true);
                    mMarkerToIdMap.put(marker, markerData.getId());
                }
            }
        }
    }

    /**
     * Car park markers use the blue parking icon and a six-field snippet: type, name, address,
     * height restriction, hours and instructions. They are not put in mMarkerToIdMap.
     */
    private void addWilsonMarkersOnMap(List<CarPark> carParkWilsonList) {

        for (CarPark carPark : carParkWilsonList) {
            if (mLatLongOnMap.add(carPark.getLatitude() + " " + carPark.getLongitude())) {
                LatLng p = new LatLng(carPark.getLatitude(), carPark.getLongitude());
                MarkerOptions markerOpt = new MarkerOptions().position(p).title(carPark.getName());
                markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.parking_blue));
                markerOpt.snippet(MARKER_TYPE.WILSON
                        + DEL + carPark.getName()
                        + DEL + carPark.getAddress()
                        + DEL + carPark.getHeightRestriction_m()
                        + DEL + carPark.getHours()
                        + DEL + carPark.getInstructions());
                mMap.addMarker(markerOpt);
            }
        }
    }

    /**
     * The site list is always fetched because Routines mode builds its markers from the same
     * sites. Car parks are drawn in both modes.
     */
    private void showMapMarkers(double latitude, double longitude) {
        //displaying Site markers
        List<MarkerData> siteList = siteDao.searchSitesNearLocation(getActivity(), latitude, longitude);
        if (mIsSiteView) {
            addSiteMarkersOnMap(siteList);
        } else {
            // A new background task starts on each call in Routines mode; its markers are added
            // later on the UI thread in onPostExecute.
            AsyncAddRoutineMarkers markerTask = new AsyncAddRoutineMarkers();
            markerTask.execute(siteList);
        }
        //displaying wilson markers
        List<CarPark> wilsonList = siteDao.searchWilsonPointsNearLocation(getActivity(), latitude, longitude);
        addWilsonMarkersOnMap(wilsonList);
    }

    /**
     * The two popup views are inflated once and refilled on each call, so any field a branch does
     * not set keeps its value from an earlier popup.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View siteView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);
        private View carParkView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window_carpark, null);

        public CustomInfoWindowAdapter() {
        }

        @Override
        public View getInfoContents(Marker marker) {
            marker.hideInfoWindow();
            marker.showInfoWindow();
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            String snippet = marker.getSnippet();
            View view = siteView;
            if (snippet != null) {
                // The -1 limit keeps trailing empty strings, so field positions stay fixed.
                // "WILSON#Name#Addr##9-5#" gives data[3] = "" and data[5] = "", hiding both the
                // height row and the instructions.
                String[] data = snippet.split(DEL, -1);
                switch (MARKER_TYPE.valueOf(data[0])) {
                    case WILSON:
                        // Wilson's Carpark info popup
                        view = carParkView;
                        TextView txtCarParkTitle = ((TextView) view.findViewById(R.id.infobox_car_txtTitle));
                        txtCarParkTitle.setText(data[1]);

                        TextView txtCarParkAddress = ((TextView) view.findViewById(R.id.infobox_car_txtAddress));
                        txtCarParkAddress.setText(data[2]);

                        if (!data[3].isEmpty()) {
                            TextView txtCarParkHeight = ((TextView) view.findViewById(R.id.infobox_car_txtHeight));
                            txtCarParkHeight.setText(data[3]);
                            view.findViewById(R.id.infobox_car_height_container).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.infobox_car_height_container).setVisibility(View.GONE);
                        }

                        // show instruction text if existing
                        if (data.length > 5 && !data[5].isEmpty()) {
                            TextView txtInstruction = ((TextView) view.findViewById(R.id.infobox_car_txtInstruction));
                            txtInstruction.setText(data[5]);
                            view.findViewById(R.id.infobox_car_txtInstruction).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.infobox_car_txtInstruction).setVisibility(View.GONE);
                        }
                        break;
                    // Routine snippets are "ROUTINE#monthOverdue#overdue#current#future", so
                    // data[1] to data[4] fill the four count cells.
                    case ROUTINE:
                        // Routine popup
                        view = siteView;
                        // The routine branch makes this row visible and the site branch hides it,
                        // because both share siteView.
                        TableRow snippetRow = ((TableRow) view.findViewById(R.id.snippetRow));

                        TextView txtAlert = ((TextView) view.findViewById(R.id.infobox_car_txtTitle));
                        txtAlert.setText(marker.getTitle());

                        TextView txtOverdueOM = ((TextView) view.findViewById(R.id.overdueOMCnt));
                        txtOverdueOM.setText(data[1]);
                        TextView txtOverdue = ((TextView) view.findViewById(R.id.overdueCnt));
                        txtOverdue.setText(data[2]);
                        TextView txtCurrent = ((TextView) view.findViewById(R.id.currCnt));
                        txtCurrent.setText(data[3]);
                        TextView txtFuture = ((TextView) view.findViewById(R.id.futureCnt));
                        txtFuture.setText(data[4]);
                        snippetRow.setVisibility(View.VISIBLE);
                        break;
                    case SITE:
                        // Site info popup
                        view = siteView;
                        // In site popups the title cell shows the info field and the detail cell
                        // shows the marker title, which is the site code.
                        TextView txtTitle = ((TextView) view.findViewById(R.id.infobox_car_txtTitle));
                        txtTitle.setText(data[1]);
                        TextView txtDetail = ((TextView) view.findViewById(R.id.infobox_car_txtDetail));
                        txtDetail.setText(marker.getTitle());
                        view.findViewById(R.id.snippetRow).setVisibility(View.GONE);
                        break;
                    case SECURE:
                    default:
                        // no popup for this type, show Error in popup
                        view = siteView;
                        TextView txtError = ((TextView) view.findViewById(R.id.infobox_car_txtTitle));
                        txtError.setText("bad problem");
                        break;
                }
            } else { //show Error in popup
                view = siteView;
                TextView txtTitle = ((TextView) view.findViewById(R.id.infobox_car_txtTitle));
                txtTitle.setText("bad problem");
            }
            return view;
        }
    }


    /**
     * In the background it fetches routines for the given sites, counts each site's routines by
     * start date and builds ROUTINE markers; onPostExecute adds them on the UI thread or shows a
     * toast on error.
     */
    private class AsyncAddRoutineMarkers extends AsyncTask<Object, Integer, Void> {
        boolean showMarkers = false;
        String mError;
        List<MarkerData> siteMarkerList;
        List<MarkerData> routineMarkers;
        StringBuilder info;

        @Override
        protected void onPreExecute() {
            // Resets the result state before each run.
            showMarkers = false;
            mError = null;
        }

        @Override
        protected Void doInBackground(Object... params) {

            siteMarkerList = ((List<MarkerData>) params[0]);
            try {
                // The mode is checked again because the user may switch back to Sites before the
                // task runs.
                if (!mIsSiteView) {
                    Set<String> siteCodes = new HashSet<String>();

                    for (MarkerData markerData : siteMarkerList) {
                        siteCodes.add(markerData.getCode());
                    }
                    // The set removes duplicate codes. The reply is parsed below as a JSON object
                    // keyed by site code, each value an array of task blocks.
                    String routines = ServiceAdapter.getRoutinesForAllSites(siteCodes);
                    // A reply containing this text is treated as a login failure rather than data.
                    if (routines.contains("Sign in to Routine DB")) {
                        mError = "Couldn't login to Routine DB.";
                        Log.i("QTrac", "Couldn't login to Routine DB.");
                    } else if (!routines.isEmpty()) {

                        // Formatting and parsing with a date-only pattern truncates today to
                        // midnight. lastMonth is one calendar month earlier, for example 15/06
                        // 00:00 gives 15/05 00:00.
                        SimpleDateFormat popupDF = new SimpleDateFormat("dd/MM/yyyy");
                        Date today = popupDF.parse(popupDF.format(new Date()));

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(today);
                        cal.add(Calendar.MONTH, -1);
                        Date lastMonth = cal.getTime();

                        routineMarkers = new ArrayList<MarkerData>();
                        JSONObject respJson = new JSONObject(routines);
                        for (MarkerData siteData : siteMarkerList) {
                            //count the site's routines by start date
                            int cntMonthOverdue = 0;
                            int cntOverdue = 0;
                            int cntFuture = 0;
                            int cntCurrent = 0;
                            // A site code missing from the reply makes get throw, which jumps to
                            // the catch and ends the whole batch with an error.
                            JSONArray respObj = (JSONArray) respJson.get(siteData.getCode());
                            for (int i = 0; i < respObj.length(); i++) {
                                JSONObject taskBlock = respObj.getJSONObject(i);
                                // rangeStartDate is read as epoch milliseconds and must arrive as
                                // a Long for this cast.
                                Date rangeStartDate = new Date((Long) taskBlock.get("rangeStartDate"));

                                // Buckets against today 15/06 00:00: a start on 10/05 is month
                                // overdue, 01/06 is overdue, 15/06 10:00 is future, and only
                                // exactly 15/06 00:00 counts as current.
                                if (rangeStartDate.before(lastMonth)) {
                                    cntMonthOverdue++;
                                } else if (rangeStartDate.before(today)) {
                                    cntOverdue++;
                                } else if (rangeStartDate.after(today)) {
                                    cntFuture++;
                                } else {
                                    cntCurrent++;
                                }
                            }
                            // Sites with no routines get no marker in this view.
                            if (cntMonthOverdue != 0 || cntOverdue != 0 || cntCurrent != 0 || cntFuture != 0) {
                                info = new StringBuilder().append(MARKER_TYPE.ROUTINE).append(DEL).append(cntMonthOverdue).append(DEL)
                                        .append(cntOverdue).append(DEL)
                                        .append(cntCurrent).append(DEL)
                                        .append(cntFuture);
                                // A new MarkerData is built, so the info field of the site list's
                                // items is not overwritten.
                                MarkerData markerData = new MarkerData(siteData.getId(), siteData.getCode(), siteData.getLabel(), siteData.getLat(), siteData.getLon());
                                markerData.setInfo(info.toString());
                                routineMarkers.add(markerData);
                                showMarkers = true;
                            }
                        }
                    } else {
                        showMarkers = false;
                    }
                }
            } catch (Exception e) {
                // Any failure during the fetch or parse, including date or JSON errors, turns into
                // a toast message; no markers are added for this run.
                mError = "Error fetching Routines. Error: " + e.getMessage();
                Log.e("QTrac", "Error Fetching Routines. Error: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(Void result) {
            if (mError == null) {
                // The mode is checked again, because the user may have switched to Sites while the
                // fetch ran; routine markers are then dropped.
                if ((!mIsSiteView && showMarkers) && routineMarkers != null) {
                    for (MarkerData markerData : routineMarkers) {
                        // Uses the same coordinate set as the other markers, so a position already
                        // drawn in this view is skipped.
                        if (mLatLongOnMap.add(markerData.getLat() + " " + markerData.getLon())) {
                            LatLng p = new LatLng(markerData.getLat(), markerData.getLon());
                            MarkerOptions markerOpt = new MarkerOptions().position(p).title(markerData.getCode());
                            if (markerData.getInfo() != null && markerData.getInfo().length() > 0) {
                                markerOpt.snippet(markerData.getInfo());
                            }
                            Marker marker = mMap.addMarker(markerOpt);
                            // Mapping the marker to its site id makes an info window click open
                            // site details.
                            mMarkerToIdMap.put(marker, markerData.getId());
                        }
                    }
                }
            } else {
                Toast.makeText(getActivity(), mError, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
