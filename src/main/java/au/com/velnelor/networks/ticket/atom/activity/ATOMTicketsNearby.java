/*
 * Shows the host activity's tickets as markers on a Google map and opens a ticket detail screen
 * when a marker's info window is tapped. Map setup runs once, in renderMap, and is started either
 * by onStart or by the tab becoming visible, but only after checkMapAvailability has set
 * mCanUseMaps. The isNewDataAvailable flag drives redraws. passDataToFragment(String) sets it and
 * redraws at once if the tab is visible, and setUserVisibleHint redraws when the tab is shown and
 * distances are ready. drawPointsOnMap resets the markers, the lookup and the bounds, then
 * reallyDrawPointsOnMap adds a marker for each usable ticket end and fits the camera.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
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

public class ATOMTicketsNearby extends VelnelorSherlockFragment implements FragmentCommunicator {
    
    /**
     * Set on every onStart by checkMapAvailability; every render and draw path checks it first, so
     * mMap is not touched before that check passes.
     */
    private boolean mCanUseMaps;
    private List<Ticket> mTickets;
    private GoogleMap mMap;
    private Location mLastKnownLocation;
    /**
     * Starts true so the first visible show draws. Only the end of reallyDrawPointsOnMap clears
     * it, so a draw skipped for a missing location or an empty list is retried on the next show.
     */
    private boolean isNewDataAvailable = true;
    /**
     * Mirrors the last visibility hint; onStart and passDataToFragment only render or draw while
     * it is true.
     */
    private boolean isVisible;
    /**
     * Number of ticket markers in the last draw. The camera is fitted only when it is above zero,
     * because otherwise the bounds would hold just the device location.
     */
    private int mLatLonCount = 0;
    private LatLngBounds.Builder mBuilder;
    /**
     * Lets the info-window click find its ticket. Both ends of one ticket map to the same Ticket.
     * It is rebuilt in onCreateView and cleared at the start of each draw.
     */
    private Map<Marker, Ticket> mMarkerToTicketMap;
    private Button mToggleButton;
    /**
     * Set at the end of renderMap so the listeners and the initial camera are applied once per
     * fragment instance.
     */
    private boolean isMapRendered;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // register this fragment as the activity's nearby communicator
        ((TicketTabActivity) getActivity()).nearByCommunicator = this;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isVisible = true;
            
            // Whichever of onStart and this hint comes second does the render, since mCanUseMaps
            // is only set in onStart and onStart only renders while visible.
            if (mCanUseMaps && !isMapRendered) {
                renderMap();
            }
            
            if (mCanUseMaps && isNewDataAvailable) {
                mTickets = ((TicketTabActivity)getActivity()).getTicketList();
                boolean isDistancesReady = ((TicketTabActivity)getActivity()).isDistanceCalculated();
                
                // If distances are not ready, the flag stays set, and a later passDataToFragment
                // or show performs the draw.
                if (isDistancesReady) {
                    drawPointsOnMap();
                }
                else {
                    Toast.makeText(
                            getActivity().getApplicationContext(), 
                            "Distance for all tickets not calculated yet, waiting for new distances.", 
                            Toast.LENGTH_LONG)
                    .show();                     
                }
            }
        } else {
            isVisible = false;  
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh lookup per created view, so markers from an earlier view do not linger.
        mMarkerToTicketMap = new HashMap<Marker, Ticket>();
        return inflater.inflate(R.layout.nearby_sites, container, false);
    }
    
    @Override
    public void onStart() {       
        super.onStart();        
        
        // Rechecked on every start, so maps become usable after the user fixes Play services; each
        // failed check prompts again.
        checkMapAvailability();
        if (isVisible && mCanUseMaps && !isMapRendered) {
            renderMap();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();        
    };
    
    private void checkMapAvailability() {
        boolean canIUseMaps = true;        

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        
        // Both the superclass readiness check and a SUCCESS status from Play services are needed;
        // either failing disables all map work.
        if (!readyToGo() || status != ConnectionResult.SUCCESS) {
            canIUseMaps = false;
        }
        
        if (canIUseMaps) {            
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
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        
        // Forwards the callback to the embedded map fragment only when it is attached.
        SupportMapFragment mMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
        if( mMapFragment != null ){
            mMapFragment.onLowMemory();
        }
    }
    
    private void renderMap() {
        mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        mMap.setMyLocationEnabled(true);
        // Fixed starting view at zoom 4, kept until a draw fits the camera to ticket bounds.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-25.6377835, 134.2558748), 4));

        // Setting a click event handler for the map
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker clickedMarker) {
                // Looks up the ticket that owns the marker; the detail activity receives only its
                // id, under the "ticketId" extra.
                Ticket ticketClicked = mMarkerToTicketMap.get(clickedMarker);
                
                /* 
                 * Show ticket details; use an intent to open the AtomTabActivity.
                 * Make use of ticket ID as the data passed to the Intent object.
                 */
                Intent ticketDetailsIntent = new Intent (getActivity().getApplicationContext(), AtomTabActivity.class);
                ticketDetailsIntent.putExtra("ticketId", ticketClicked.getId());
                ATOMTicketsNearby.this.startActivity(ticketDetailsIntent);
            }
        });
        
        View mapNavigationButton = getActivity().findViewById(R.id.mapNavigateButton);        
        mapNavigationButton.setVisibility(View.GONE);
        
        // Map type toggle button
        mToggleButton = (Button) getActivity().findViewById(R.id.mapToggle);
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label holds the state. "S" switches to hybrid and relabels the button "M".
                // Any other text, including an initial label that is not "S", switches to normal
                // and relabels it "S".
                String btnText = mToggleButton.getText().toString();
                
                if ("S".equals(btnText)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mToggleButton.setText("M");
                    mToggleButton.setBackgroundResource(R.color.map_button_on_sat);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mToggleButton.setText("S");
                    mToggleButton.setBackgroundResource(R.color.map_button_on_map);
                }
            }
        });
        
        // newLatLngBounds needs a map view with a size, so the fit is repeated after the first
        // global layout.
        final View mapView = getActivity().getSupportFragmentManager().findFragmentById(R.id.map).getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {              
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // Removing the listener inside itself makes it fire once. The older method
                    // name is used below Jelly Bean, where the newer one does not exist.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }                        
                    
                    // Reuses the builder from a draw that ran before layout; if no draw has run,
                    // the count is zero and nothing moves.
                    if (mLatLonCount > 0) {
                        mMap.moveCamera(
                                CameraUpdateFactory.newLatLngBounds(mBuilder.build(), 100));
                    }                    
                }
            });
        }      
        
        isMapRendered = true;
    }
    
    private void drawPointsOnMap() {                   
        // Clears the lookup and the map before the location check, so a draw with no location
        // leaves an empty map rather than stale markers.
        mMarkerToTicketMap.clear();

        // Get our current location.
        mLastKnownLocation = BestCachedLocation.getLocation(getActivity().getApplicationContext());
        
        mLatLonCount = 0;
        
        // Remove any previous pushpins.
        mMap.clear();
        
        // A new builder each draw; reusing the old one would keep points from earlier ticket lists
        // in the bounds.
        mBuilder = new LatLngBounds.Builder();
                
        if (mLastKnownLocation != null && mTickets != null) {
            if (mTickets != null && !mTickets.isEmpty()) {
                reallyDrawPointsOnMap();
            }
        } 
    }
    
    /* NOTE - this MUST be called from drawPointsOnMap, nothing else.
     */
    private void reallyDrawPointsOnMap() {      
        // Set bounds builders
        // Set our current location on the map first.
        mBuilder.include(
                new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude()));
                
        // Add pins onto the map.
        for (Ticket ticket : mTickets) {
            // Stops if the fragment is detached mid-loop; the flag stays set, so the next visible
            // show redraws.
            if (getActivity() == null) 
                return;
            
            LatLng updatedLatLng = ticket.getLatLng();    
            
            // Skips null points and exact (-1, -1) and (0, 0) pairs. A point with only one
            // matching component, such as (-1, 150), still gets a marker.
            if (updatedLatLng != null 
                    && (updatedLatLng.latitude != -1.0 || updatedLatLng.longitude != -1.0)                    
                    && (updatedLatLng.latitude != 0.0 || updatedLatLng.longitude != 0.0)) {
                
                Marker locationMarker = mMap.addMarker(
                        new MarkerOptions().position(updatedLatLng)
                        .title(ticket.getTopLeft() + " - A End"));
                mMarkerToTicketMap.put(locationMarker, ticket);
                mBuilder.include(updatedLatLng);
                mLatLonCount++;
            }
            
            // The second end is checked the same way. A ticket with both ends valid adds two
            // markers and raises the count by 2.
            updatedLatLng = ticket.getLatLng2();      
            
            if (updatedLatLng != null 
                    && (updatedLatLng.latitude != -1.0 || updatedLatLng.longitude != -1.0)
                    && (updatedLatLng.latitude != 0.0 || updatedLatLng.longitude != 0.0)) {
                Marker locationMarker2 = mMap.addMarker(
                        new MarkerOptions().position(updatedLatLng)
                        .title(ticket.getTopLeft() + " - B End"));
                mMarkerToTicketMap.put(locationMarker2, ticket);
                mBuilder.include(updatedLatLng);                
                mLatLonCount++;
            }
        }          

        // Fits the bounds of the device location and all markers, with 100 pixels of padding, so
        // no marker sits on the screen edge.
        if (mLatLonCount > 0) {            
            mMap.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(mBuilder.build(), 100));
        } else {            
            Toast.makeText(getActivity().getApplicationContext(), "No tickets to show.", Toast.LENGTH_SHORT).show();
        }
        
        // Reached only when the loop completes, marking the current list as drawn.
        isNewDataAvailable = false;
    }

    @Override
    public void passDataToFragment(String date, String details) {
        // no-op
    }   
    
    @Override
    public void passDataToFragment(String details) {
        // Set even while hidden, so the next show redraws with the new list.
        isNewDataAvailable = true;
        
        if (isVisible && mCanUseMaps) {
            // Unlike setUserVisibleHint, this path redraws without checking whether distances are
            // calculated.
            mTickets = ((TicketTabActivity)getActivity()).getTicketList();
            
            drawPointsOnMap();     
        }
    }

    @Override
    public void passDataToFragment(String token, String secret, boolean useCache) {
        // no-op
    }
}
