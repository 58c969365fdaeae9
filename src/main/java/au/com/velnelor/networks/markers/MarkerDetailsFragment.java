/*
 * Displays one marker's stored fields as a labelled list. The marker id goes into the fragment's
 * argument bundle in newInstance, and onCreate reads it back and creates the DAO. onCreateView
 * inflates the layout, keeps the list view, and fills it only when an id is present. The fill step
 * looks the marker up and wraps its fields as label/value pairs in one headed section of a
 * multi-header adapter.
 */
package au.com.velnelor.networks.markers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.ExAdapter2;
import au.com.velnelor.networks.qtrac.helpers.MultiHeaderListAdapter;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * This is the Marker details fragment.  Used to
 * show the details of a given marker on the UI
*/
public class MarkerDetailsFragment extends VelnelorSherlockFragment {
    /**
     * Created in onCreate and used only when the details are shown.
     */
    private MarkerDao markerDao;
    /**
     * Read from the fragment arguments in onCreate; when it is null, the list is left without an
     * adapter.
     */
    private String markerId;
    private ListView list;

    /**
     * Create a new instance of this fragment, providing the "Marker Id"
     * that incoming intents will utilize
     *
     * @return a Fragment instance for this Marker Details Fragment
     */
    static MarkerDetailsFragment newInstance( String id ) {
        MarkerDetailsFragment f = new MarkerDetailsFragment();

        // Supply marker id as an argument
        Bundle args = new Bundle();
        // This key must match the one read in onCreate, or the id comes back null.
        args.putString("markerId", id);
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        markerDao = new MarkerDao();
        // Relies on the fragment having been built with newInstance, so arguments exist.
        markerId = getArguments().getString("markerId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.marker_details, container, false);

        // Must be assigned before showMarkerDetails runs, since that method sets this list's
        // adapter.
        list = (ListView)vw.findViewById(R.id.list);
            
        if (markerId != null) {
            showMarkerDetails();
        }
        return vw;
    }
    
    /**
     * Shows Marker Details..
     */
    private void showMarkerDetails() {
        
        if (markerId != null){
            // A null result, such as an unknown id, leaves the list empty.
            Marker markerObj = markerDao.findById( getActivity(), markerId );
            
            if(markerObj != null){
                MultiHeaderListAdapter adapter = new MultiHeaderListAdapter( getActivity(), R.layout.ses_site_details_header );
            
                List<BasicNameValuePair> details = new ArrayList<BasicNameValuePair>();
                details.add(new BasicNameValuePair("Name", markerObj.getName() ) );
                // String concatenation turns these getter values into text for the pair.
                details.add(new BasicNameValuePair("Depth", ""+markerObj.getDepth()) );
                details.add(new BasicNameValuePair("Offset", ""+markerObj.getOffset()) );
                details.add(new BasicNameValuePair("Pty Offset", ""+markerObj.getPropertyOffset()) );
                details.add(new BasicNameValuePair("Length", ""+markerObj.getLength()) );
                details.add(new BasicNameValuePair("Type", markerObj.getType()) );
                details.add(new BasicNameValuePair("GPS Northing", markerObj.getGpsNorthing()) );
                details.add(new BasicNameValuePair("GPS Easting", markerObj.getGpsEasting()) );
                details.add(new BasicNameValuePair("Symbol", markerObj.getSymbol()) );
                details.add(new BasicNameValuePair("Rotation", ""+markerObj.getRotation()) );
                details.add(new BasicNameValuePair("Lat", ""+markerObj.getLatitude()) );
                details.add(new BasicNameValuePair("Lon", ""+markerObj.getLongitude()) );
                ExAdapter2 detailsSection = new ExAdapter2( getActivity(), R.layout.ticket_details_table, details );
                // All pairs go under one section header, using the header layout passed to the
                // adapter above.
                adapter.addSection( "Details ",  detailsSection);
                list.setAdapter(adapter);
            }	        
        }
    }
}
