/*
 * Shows the user's assigned tickets in a list, inside a page hosted by TicketTabActivity, and
 * loads them only once the view exists and the page is visible. AsyncGetTickets fetches the task
 * list from the cacheable service off the UI thread. Back on the UI thread, each TaskSummary
 * becomes a TaskTicket; the tickets are sorted, bound to the list and shared with the host. A
 * second task then looks up two coordinates and distances per ticket, which onGetLatLonOK applies
 * in the same sorted order. mIsVisible, mIsViewLoaded and mIsDataLoaded together decide when a
 * load starts, and a refresh from the host skips the cache.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.FragmentCommunicator;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.atom.model.TaskSummary;
import au.com.velnelor.networks.ticket.atom.model.TaskTicket;
import au.com.velnelor.networks.ticket.ifms.activity.TicketAdapter;
import au.com.velnelor.networks.ticket.ifms.model.AsyncSetLatLon;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicketListActivity extends VelnelorSherlockFragment implements
        FragmentCommunicator {

    private static final boolean USE_CACHE = true;
    private static final boolean DONT_USE_CACHE = false;

    private ListView list = null;
    private List<Ticket> mTickets = new ArrayList<Ticket>();
    private TicketAdapter mTicketAdapter = null;
    private TextView mEmptyText;

    private boolean mIsVisible = false;
    private boolean mIsDataLoaded = false;
    private boolean mIsViewLoaded = false;

    @Override
    public void onAttach(Activity activity) {
        // Registers this fragment as the host's fragmentCommunicator so the host's Refresh item
        // reaches passDataToFragment. The cast means the host must be a TicketTabActivity.
        super.onAttach(activity);
        ((TicketTabActivity) getActivity()).fragmentCommunicator = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View vw = inflater.inflate(R.layout.ticket_list, container, false);

        mEmptyText = (TextView) vw.findViewById(R.id.emptyMsg);
        mEmptyText.setText("You have no assigned tickets");

        list = (ListView) vw.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position,
                    long id) {
                Intent intent = new Intent(getActivity()
                        .getApplicationContext(), AtomTabActivity.class);
                // The clicked position indexes mTickets directly, so list rows and mTickets must
                // stay in the same sorted order.
                intent.putExtra("ticketId", mTickets.get(position).getId());
                startActivity(intent);
            }
        });

        // Marks the view ready, so setUserVisibleHint or onResume may now start the first load.
        mIsViewLoaded = true;
        return vw;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            mIsVisible = true;
            // The visibility hint can arrive before onCreateView. In that case only mIsVisible is
            // recorded, and onResume starts the load later.
            if (mIsViewLoaded && !mIsDataLoaded) {
                // Load data here
                new AsyncGetTickets(USE_CACHE).execute();
            }
        } else {
            mIsVisible = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where the page became visible before its view existed. Once a load
        // succeeds, mIsDataLoaded stops each later resume from reloading.
        if (mIsVisible && mIsViewLoaded && !mIsDataLoaded) {
            new AsyncGetTickets(USE_CACHE).execute();
        }
    }

    private void refreshList() {
        // Passing false makes the service fetch fresh data rather than return a cached result.
        new AsyncGetTickets(DONT_USE_CACHE).execute();
    }

    private class AsyncGetTicketDistances extends AsyncSetLatLon {
        public AsyncGetTicketDistances(Activity activity, List<String> siteCodes) {
            super(activity, siteCodes);
        }

        protected void onPostExecute(String result) {
            // The fragment may have been detached, or the task cancelled, while the lookup ran.
            // Applying results then would touch a host that is gone.
            if (getActivity() == null || isCancelled()) {
                return;
            }
            // mLatLngs and mDistances are inherited from AsyncSetLatLon and hold results for the
            // site codes given to the constructor.
            onGetLatLonOK(mLatLngs, mDistances);
        }
    }

    private class AsyncGetTickets extends AsyncTask<String, String, String> {
        private ProgressDialog m_dialog;
        private String m_error;
        private String m_result;
        private boolean mCanCache;
        /**
         * This initialiser runs when the task is constructed, so the fragment must be attached at
         * that moment.
         */
        private Context mContext = getActivity().getApplicationContext();
        
        public AsyncGetTickets(boolean canCache) {
            mCanCache = canCache;
        }

        @Override
        protected void onPreExecute() {
            m_dialog = new ProgressDialog(getActivity());
            m_dialog.setMessage("Please wait");
            m_dialog.setCanceledOnTouchOutside(false);
            m_dialog.show();
            // Cleared at the start of every load, so a failed load leaves it false and a later
            // visibility change or resume tries again.
            mIsDataLoaded = false;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // On a ServiceException, m_result stays null and m_error takes the message.
                // Results travel through these fields, and the returned value is unused.
                m_result = ServiceAdapterCacheable.getAtomTaskList(
                        mContext, mCanCache);
            } catch (ServiceException se) {
                m_error = se.getMessage();
                Log.e("QTrac", "getTasks " + se);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment detached during the fetch, the result is dropped.
            if (getActivity() == null) {
                return;
            }
            super.onPostExecute(result);
            if (m_dialog.isShowing()) {
                m_dialog.dismiss();
            }
            // Only a non-empty error message selects the error path.
            if (m_error != null && m_error.length() > 0) {
                onGetTicketsError(m_error);
            } else {
                onGetTicketsOk(m_result);
            }
        }
    }

    private void onGetTicketsError(String error) {
        Toast.makeText(getActivity().getApplicationContext(),
                "It looks like the qTrac server is not running correctly. "
                        + error, Toast.LENGTH_LONG).show();
    }

    private void onGetTicketsOk(String prsJson) {
        mTickets.clear();
        List<TaskSummary> tickets = TaskSummary.parseResponse(prsJson);
        List<String> siteCodes = new ArrayList<String>();
        if (tickets.size() > 0) {
            mEmptyText.setVisibility(View.GONE);

            for (TaskSummary aTask : tickets) {
                TaskTicket t = new TaskTicket(aTask);
                t.setSiteCodeA(aTask.getSiteCodeA());
                t.setSiteCodeB(aTask.getSiteCodeB());
                mTickets.add(t);
            }
            // Sorts by Ticket's natural ordering. List rows, site codes and distance results all
            // follow this order.
            Collections.sort(mTickets);
            // Adds exactly two codes per ticket, A then B. With three tickets, siteCodes has six
            // entries, and the second ticket owns indices 2 and 3.
            for (Ticket t : mTickets) {
                // we use site codes to get the lat-lon
                siteCodes.add(((TaskTicket) t).getSiteCodeA());
                // allow an empty string B site
                siteCodes.add(((TaskTicket) t).getSiteCodeB());
            }
            mTicketAdapter = new TicketAdapter(getActivity(),
                    R.layout.ticket_list_item, mTickets);
            list.setAdapter(mTicketAdapter);
            mIsDataLoaded = true;
            
            // Hands the same list reference to the host, then tells the Near By side that tickets
            // are available.
            if(getActivity() != null){
                ((TicketTabActivity)getActivity()).setTicketList(mTickets);
                ((TicketTabActivity)getActivity()).nearByCommunicator.passDataToFragment("");
            }

            // Distances are looked up in another thread as an AsyncTask
            new AsyncGetTicketDistances(getActivity(), siteCodes).execute();
        } else {
            // mTickets was already cleared above, so notifying an existing adapter lets it redraw
            // without the old rows.
            mEmptyText.setVisibility(View.VISIBLE);
            if (mTicketAdapter != null) {
                mTicketAdapter.notifyDataSetChanged();
            }
        }
    }

    private void onGetLatLonOK(List<LatLng> latLngs, List<String> distances) {
        // i advances by two per ticket, so ticket k reads the A end at 2k and the B end at 2k+1.
        // If distance1 is "5" and distance2 is "7", the text becomes topMiddle + " 5/7"; if
        // distance2 is empty, it becomes " 5" with no separator.
        int i = 0;
        for (Ticket aTicket : mTickets) {
            LatLng aEndLatLon = latLngs.get(i);
            aTicket.setLatLng(aEndLatLon);
            String distance1 = distances.get(i);
            i++;
            LatLng bEndLatLon = latLngs.get(i);
            aTicket.setLatLng2(bEndLatLon);
            String distance2 = distances.get(i);
            i++;

            String separator = "";
            String topMiddle = aTicket.getTopMiddle();
            if (!distance2.isEmpty()) {
                separator = "/";
            }
            aTicket.setTopMiddle(topMiddle + " " + distance1
                    + separator + distance2);
        }
        // Redraws the rows with the new distance text, then tells the host that distances are
        // ready.
        if (mTicketAdapter != null) {
            mTicketAdapter.notifyDataSetChanged();
        }
        ((TicketTabActivity) getActivity()).setDistanceCalculated(true);
    }

    @Override
    public void passDataToFragment(String value) {
        // Any single-string message starts an uncached reload; the host sends "refresh".
        refreshList();
    }

    /**
     * These FragmentCommunicator variants do nothing in this fragment.
     */
    @Override
    public void passDataToFragment(String valueFrom, String valueTo) {

    }

    @Override
    public void passDataToFragment(String valueFrom, String valueTo,
            boolean nearAlert) {

    }
}
