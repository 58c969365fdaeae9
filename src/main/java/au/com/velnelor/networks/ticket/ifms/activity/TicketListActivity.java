/*
 * Fetches the ticket list for a workgroup or hold queue, shows it, and then fills in each ticket's
 * site coordinates and distance. The host TicketTabActivity drives it: onAttach registers this
 * fragment as the activity's fragmentCommunicator, and a passDataToFragment call with a workgroup
 * and hold queue starts AsyncGetPrs. Its result goes to onGetPrsOk, which parses and sorts the
 * tickets, binds them to the list and starts AsyncSetLatLon on that same list. When that task
 * ends, onGetLatLonOK hands the list to the activity, marks distances as calculated and notifies
 * the nearby fragment, so that fragment only receives tickets after the location pass.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.qtrac.helpers.FragmentCommunicator;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.helpers.SiteModel;
import au.com.velnelor.networks.qtrac.util.FlatEarthDistance;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.security.QTracSession;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;
import au.com.velnelor.networks.ticket.ifms.model.Tickets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicketListActivity extends VelnelorSherlockFragment implements
		FragmentCommunicator {
	/**
	 * Cache flag used by the two-argument passDataToFragment; the three-argument form lets the
	 * caller choose instead.
	 */
	private static final boolean USE_CACHE = true;
	private static final boolean DONT_USE_CACHE = !USE_CACHE;

	private ListView list;
	/**
	 * Shared by the click handler, the adapter and AsyncSetLatLon, and replaced on each successful
	 * fetch, so row positions match the list last given to the adapter.
	 */
	private List<Ticket> mTickets = new ArrayList<Ticket>();
	private AsyncGetPrs mGetPrsTask;
	private Location mLastKnownLocation;
	private AsyncSetLatLon mLatLonTask;
	private TicketAdapter mTicketAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((TicketTabActivity) getActivity()).fragmentCommunicator = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.ticket_list, container, false);

		// Get location
		mLastKnownLocation = BestCachedLocation
				.getLocation(getActivity().getApplicationContext());

		list = (ListView) vw.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View view,
					int ticketIndex, long id) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), PrActivity.class);
				intent.putExtra("ticketId", mTickets.get(ticketIndex).getId());
				intent.putExtra("phase", mTickets.get(ticketIndex).getHidden1());
				intent.putExtra(
						"canAccept",
						mTickets.get(ticketIndex).getBackgroundColor() == R.color.pink);
				intent.putExtra("note", mTickets.get(ticketIndex).getBottom());
				startActivity(intent);
			}
		});

		return vw;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancelling both tasks on stop keeps them from updating the list or dialog after the
		// fragment leaves the screen; their UI steps also check isCancelled.
		if (mGetPrsTask != null) {
			if (!mGetPrsTask.isCancelled()) {
				mGetPrsTask.cancel(true);
			}
		}

		if (mLatLonTask != null) {
			if (!mLatLonTask.isCancelled()) {
				mLatLonTask.cancel(true);
			}
		}
	}

	private void onGetPrsError(String error) {
		// The error is shown only while an IFMS session is still valid, so failures after the
		// session has lapsed produce no toast.
		if (getActivity() != null
				&& QTracSession.isIfmsSessionValid(getActivity())) {
			Toast.makeText(getActivity().getApplicationContext(),
					"ERROR " + error, Toast.LENGTH_LONG).show();
		}
	}

	private void onGetPrsOk(String prsJson) {
		if (getActivity() != null) {
			// Sorting happens before the location task and the adapter are created, so both work
			// on the same sorted list object.
			mTickets = Tickets.parseIfms(prsJson);
			Collections.sort(mTickets);

			// Set lat/lon to each PR in background
			mLatLonTask = new AsyncSetLatLon(mTickets);
			mLatLonTask.execute();

			mTicketAdapter = new TicketAdapter(getActivity(),
					R.layout.ticket_list_item, mTickets);
			list.setAdapter(mTicketAdapter);
		}
	}

	private void onGetLatLonOK() {
		// Let the TicketsNearby fragment know this worker is done.
		if (getActivity() != null) {
			((TicketTabActivity) getActivity()).setTicketList(mTickets);
			((TicketTabActivity) getActivity()).setDistanceCalculated(true);
			((TicketTabActivity) getActivity()).nearByCommunicator
					.passDataToFragment("");
		}
	}

	@Override
	public void passDataToFragment(String someValue) {
		// Do nothing.
	}

	@Override
	public void passDataToFragment(String wg, String hq) {
		if (getActivity() != null) {
			// Get the PRs by workgroup or holdqueue
			mGetPrsTask = new AsyncGetPrs(wg, hq, USE_CACHE);
			mGetPrsTask.execute();
		}
	}

	@Override
	public void passDataToFragment(String workgroup, String holdqueue,
			boolean useCache) {
		if (getActivity() != null) {
			// Get the PRs by workgroup or holdqueue
			mGetPrsTask = new AsyncGetPrs(workgroup, holdqueue, useCache);
			mGetPrsTask.execute();
		}
	}

	private class AsyncSetLatLon extends AsyncTask<String, String, String> {

		/**
		 * The same list object as the outer mTickets when the task was built; tickets are updated
		 * in place, which is why the adapter only needs notifyDataSetChanged afterwards.
		 */
		List<Ticket> mTickets;

		public AsyncSetLatLon(List<Ticket> tickets) {
			this.mTickets = tickets;
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() == null || isCancelled()) {
				cancel(true);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						"Calculating Distances...", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Zero doubles as "no location": with no cached fix both stay 0 and no distance text
			// is added.
			double myLat = 0.0;
			double myLon = 0.0;

			if (getActivity() == null || isCancelled()) {
				cancel(true);
				return null;
			}

			if (mLastKnownLocation != null) {
				myLat = mLastKnownLocation.getLatitude();
				myLon = mLastKnownLocation.getLongitude();
			}

			SiteDao siteDao = new SiteDao();

			for (Ticket aTicket : this.mTickets) {
				// Checked on every ticket so a cancel from onStop stops the lookups between
				// tickets.
				if (getActivity() == null || isCancelled()) {
					return null;
				}

				// Only tickets with a site code and no coordinates yet (latitude exactly 0) are
				// looked up.
				if (aTicket.getSiteCode().length() > 0
						&& aTicket.getLatitude() == 0) {
					SiteModel site = siteDao.findBySiteCode(getActivity()
							.getBaseContext(), aTicket.getSiteCode());

					if (site != null && site.getLatitude() != 0
							&& site.getLongitude() != 0) {
						aTicket.setLatitude(site.getLatitude());
						aTicket.setLongitude(site.getLongitude());

						// Example: a top-middle text of "Depot" with a 12 km result becomes "Depot
						// 12km".
						if (myLat != 0) {
							int km = FlatEarthDistance.distanceInKm(myLat,
									myLon, site.getLatitude(),
									site.getLongitude());
							aTicket.setTopMiddle(aTicket.getTopMiddle() + " "
									+ km + "km");
						}
					} else {
						// Mark the ticket as having no known site location
						aTicket.setLatitude((float) -1);
						aTicket.setLongitude((float) -1);
					}

				}
			}

			return null;

		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (getActivity() == null || isCancelled()) {
				return;
			}
			super.onProgressUpdate(values);
			// Update the UI here
			mTicketAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null || isCancelled()) {
				return;
			}

			// Redraws the rows with the appended distances before the list is handed to the
			// activity.
			mTicketAdapter.notifyDataSetChanged();
			onGetLatLonOK();
		}
	}

	private class AsyncGetPrs extends AsyncTask<String, String, String> {

		private String mWorkGroup = "";
		private String mHoldQueue = "";
		private String mError = "";
		private String mResult = "";
		/**
		 * Built when the task is constructed; both callers construct it only after checking that
		 * getActivity() is non-null.
		 */
		private ProgressDialog mDialog = new ProgressDialog(getActivity());
		private boolean mCanUseCache;

		public AsyncGetPrs(String workGroup, String holdQueue, boolean canUseCache) {
			this.mWorkGroup = workGroup;
			this.mHoldQueue = holdQueue;
			this.mCanUseCache = canUseCache;
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() == null || isCancelled()) {
				cancel(true);
			} else {
				((TicketTabActivity) getActivity())
						.setDistanceCalculated(false);
				mDialog.setMessage("Please wait");
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				if (getActivity() == null || isCancelled()) {
					cancel(true);
				} else {
					// An empty mError means success; onPostExecute chooses the error or success
					// path from this field alone.
					mError = "";

					Log.d("Login", "wg = " + this.mWorkGroup);

					// Get PRs by work group names
					mResult = ServiceAdapterCacheable
							.getIfmsPrsList(getActivity()
									.getApplicationContext(), this.mWorkGroup,
									this.mHoldQueue, this.mCanUseCache);

				}

			} catch (ServiceException se) {
				// Failures are kept as text instead of thrown, so both outcomes are handled on the
				// UI thread in onPostExecute.
				mError = se.getMessage();
			} catch (Exception e) {
				mError = e.toString();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (getActivity() == null || isCancelled()) {
				return;
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null || isCancelled()) {
				return;
			}

			super.onPostExecute(result);

			// The dialog is closed before either outcome is handled, so it is gone before a toast
			// or the list appears.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			if (mError != null && mError.length() > 0) {
				onGetPrsError(mError);
			} else {
				onGetPrsOk(mResult);
			}
		}
	}
}
