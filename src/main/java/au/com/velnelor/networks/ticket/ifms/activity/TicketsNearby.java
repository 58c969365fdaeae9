/*
 * Shows the tickets from the hosting TicketTabActivity as markers on a Google map, together with
 * the device's last cached location. The map is set up once per instance by renderMap, but only
 * after onStart has confirmed that maps can be used and the tab is visible. Each time the tab
 * becomes visible, or the activity calls passDataToFragment, the ticket list is fetched again and
 * drawPointsOnMap clears and redraws the markers. Marker taps enable a navigation button, and
 * info-window taps open either site details or the ticket screen, using the marker-to-ticket map
 * built while drawing.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.qtrac.helpers.FragmentCommunicator;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.helpers.SiteModel;
import au.com.velnelor.networks.qtrac.ses.SiteDetailsActivity;
import au.com.velnelor.networks.qtrac.util.LocationOnCheck;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows any nearby PR sites, using Google maps.
 */
public class TicketsNearby extends VelnelorSherlockFragment implements FragmentCommunicator {
    /**
     * Set once by renderMap; the draw methods run only after mCanUseMaps is true, and
     * setUserVisibleHint renders the map before drawing.
     */
    private GoogleMap mMap;
    private Location mLastKnownLocation;
    private List<Ticket> mTickets;
    private boolean mCanUseMaps;
    /**
     * Bounds of the user's location plus every plotted ticket, rebuilt on each draw and reused by
     * the layout listener in renderMap.
     */
    private LatLngBounds.Builder mBuilder;
    /**
     * Number of ticket markers placed in the last draw; the camera is fitted to mBuilder only when
     * it is above zero.
     */
    private int mLatLonCount = 0;
    private Button mToggleButton;
    private Button mNavigationButton = null;
    /**
     * Marker last tapped, used as the navigation destination; set back to null when the bare map
     * is tapped.
     */
    private Marker mMarkerWithFocus = null;
    private boolean isMapRendered;
    /**
     * Tracks the visibility hint so that onStart can render the map when the hint arrived before
     * maps were confirmed usable.
     */
    private boolean isVisible;
    /**
     * Lets the info-window listener find the ticket behind a tapped marker.
     */
    private Map<Marker, Ticket> mMarkerToTicketMap;

    /**
     * Registers this fragment with the hosting TicketTabActivity so the activity can push updates
     * through passDataToFragment; the cast fails if it is hosted by any other activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((TicketTabActivity) getActivity()).nearByCommunicator = this;
    }

    /**
     * The hint can arrive before onStart, while mCanUseMaps is still false, in which case nothing
     * is drawn here and onStart renders the map instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isVisible = true;
            if (mCanUseMaps && !isMapRendered) {
                renderMap();
            }
            if (mCanUseMaps) {
                mTickets = ((TicketTabActivity) getActivity()).getTicketList();
                drawPointsOnMap();
            }
        } else {
            isVisible = false;
        }
    }

    /**
     * The marker map is created here, before any listener or draw can use it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMarkerToTicketMap = new HashMap<Marker, Ticket>();
        return inflater.inflate(R.layout.nearby_sites, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        checkMapAvailability();
        if (isVisible && mCanUseMaps && !isMapRendered) {
            renderMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Sets mCanUseMaps only when both readyToGo() and Google Play services report SUCCESS, and
     * otherwise asks LocationOnCheck to prompt the user.
     */
    private void checkMapAvailability() {
        /**
         * Check to see if we are ready to use maps and if we have google play services correctly installed
         */
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        if (readyToGo() && status == ConnectionResult.SUCCESS) {
            mCanUseMaps = true;
        } else {
            mCanUseMaps = false;
            LocationOnCheck.promptToFix(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Passes the low-memory signal on to the embedded map fragment, if it exists.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SupportMapFragment mMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
        if (null != mMapFragment) {
            mMapFragment.onLowMemory();
        }
    }

    /**
     * Wires the map and both overlay buttons once; isMapRendered stops setUserVisibleHint and
     * onStart from doing it twice.
     */
    private void renderMap() {
        /**
         * load up the map for the first time in this instance.
         */
        mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        mMap.setMyLocationEnabled(true);
        // Starts at a fixed point at zoom level 4 until ticket bounds are known.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-25.6377835, 134.2558748), 4));
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                mMarkerWithFocus = marker;
                mNavigationButton.setVisibility(View.VISIBLE);
                // Returning false keeps the map's default marker behaviour, such as showing the
                // info window.
                return false;
            }
        });
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mMarkerWithFocus = null;
                mNavigationButton.setVisibility(View.GONE);
            }
        });
        mToggleButton = (Button) getActivity().findViewById(R.id.mapToggle);
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own label holds the state: "S" switches to hybrid and relabels to
                // "M", and any other label switches to normal and relabels to "S".
                String label = mToggleButton.getText().toString();

                if ("S".equals(label)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mToggleButton.setText("M");
                    mToggleButton.setBackgroundResource(R.color.map_button_on_sat);
                    mNavigationButton.setBackgroundResource(R.color.map_button_on_sat);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mToggleButton.setText("S");
                    mToggleButton.setBackgroundResource(R.color.map_button_on_map);
                    mNavigationButton.setBackgroundResource(R.color.map_button_on_map);
                }
            }
        });
        mNavigationButton = (Button) getActivity().findViewById(R.id.mapNavigateButton);
        // Stays hidden until a marker is tapped.
        mNavigationButton.setVisibility(View.GONE);

        mNavigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMarkerWithFocus != null) {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + mMarkerWithFocus.getPosition().latitude + ","
                                    + mMarkerWithFocus.getPosition().longitude)));
                }
            }
        });
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // A site code that SiteDao resolves to a stored site opens SiteDetailsActivity; an
                // empty or unknown code leaves siteId at 0 and opens PrActivity for the ticket.
                Ticket ticket = mMarkerToTicketMap.get(marker);

                String siteCode = ticket.getSiteCode();
                long siteId = 0;

                if (!siteCode.isEmpty()) {
                    SiteDao siteDao = new SiteDao();
                    SiteModel site = siteDao.findBySiteCode(getActivity(), siteCode);
                    if (site != null) {
                        siteId = site.getId();
                    }
                }
                if (siteId == 0) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), PrActivity.class);

                    intent.putExtra("ticketId", ticket.getId());
                    intent.putExtra("phase", ticket.getHidden1());
                    // canAccept is true only when the ticket's background colour equals
                    // R.color.pink.
                    intent.putExtra("canAccept", ticket.getBackgroundColor() == R.color.pink);
                    intent.putExtra("note", ticket.getBottom());

                    startActivity(intent);

                } else {
                    Intent intent = new Intent(getActivity().getApplicationContext(), SiteDetailsActivity.class);
                    intent.putExtra("rowId", siteId);
                    startActivity(intent);
                }
            }
        });

        // Fitting bounds with padding needs the map view to have a size, so the fit is done again
        // once the first layout pass finishes.
        final View mapView = getActivity().getSupportFragmentManager().findFragmentById(R.id.map).getView();
        if (mapView.getViewTreeObserver().isAlive()) {

            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // From Jelly Bean the listener is removed with removeOnGlobalLayoutListener,
                    // and before it with the older removeGlobalOnLayoutListener, so it runs only
                    // once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    if (mLatLonCount > 0) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBuilder.build(), 150));
                    }
                }
            });
        }
        isMapRendered = true;
    }


    /**
     * Refreshes the cached location, clears all markers and rebuilds the bounds; tickets are
     * plotted only once the activity reports that distances are calculated, and otherwise a toast
     * is shown and the map stays empty.
     */
    private void drawPointsOnMap() {
        mLastKnownLocation = BestCachedLocation.getLocation(getActivity().getApplicationContext());
        mLatLonCount = 0;
        mMap.clear();

        mBuilder = new LatLngBounds.Builder();
        if (((TicketTabActivity) getActivity()).isDistanceCalculated()) {
            setupTickets();

            // For example, three plotted tickets give a count of 3, and the camera frames them and
            // the user's location with 150 px of padding.
            if (mLatLonCount > 0) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBuilder.build(), 150));
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Distance for all tickets not calculated yet, waiting for new distances.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing without a cached location or a non-empty ticket list, and stops early if the
     * fragment is detached partway through.
     */
    private void setupTickets() {
        if (mLastKnownLocation != null && mTickets != null && !mTickets.isEmpty()) {
            for (Ticket ticket : mTickets) {
                if (getActivity() != null) {
                    double lat = ticket.getLatitude();
                    double lon = ticket.getLongitude();
                    // Added on every pass, so the bounds always contain the user, even when no
                    // ticket is plotted.
                    mBuilder.include(new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
                    // Tickets at exactly (-1, -1) or (0, 0) get no marker and are not counted;
                    // with tickets at (0, 0), (-33.8, 151.2) and (-1, -1), only one marker is
                    // placed and mLatLonCount becomes 1.
                    if (!(lat == -1.0 && lon == -1.0) && !(lat == 0 && lon == 0)) {
                        LatLng p = new LatLng(lat, lon);
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .position(p)
                                .title("PR: " + ticket.getId() + " Site Code: " + ticket.getSiteCode()));
                        mMarkerToTicketMap.put(marker, ticket);
                        mBuilder.include(p);
                        mLatLonCount++;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * The string is ignored; the call reloads tickets and redraws only when the tab is visible and
     * maps are usable.
     */
    public void passDataToFragment(String someValue) {
        if (isVisible) {
            if (mCanUseMaps) {
                mTickets = ((TicketTabActivity) getActivity()).getTicketList();
                drawPointsOnMap();
            }
        }
    }

    /**
     * Accepted for FragmentCommunicator but has no effect here.
     */
    @Override
    public void passDataToFragment(String workGroup, String holdQueueFilter) {

    }

    /**
     * Also has no effect in this fragment.
     */
    @Override
    public void passDataToFragment(String workGroup, String holdQueueFilter, boolean isChecked) {
    }
}
