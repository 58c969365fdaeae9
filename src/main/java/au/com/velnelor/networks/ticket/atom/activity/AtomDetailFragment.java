/*
 * Loads one ATOM task ticket in the background and shows it as a sectioned list, and it carries
 * out menu commands sent by the hosting tab activity. Loading is lazy: setUserVisibleHint and
 * onResume start an AsyncGetTicket only when the view exists, the fragment is visible and no data
 * is loaded yet. The task fetches JSON off the main thread; onPostExecute then calls
 * onGetTicketOk, which parses it into a Task and builds the adapter sections, or onGetTicketError.
 * Command strings arrive through passDataToFragment and are acted on only while visible; most
 * command handlers start another activity with ticket and order extras and need mTask to be set.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.ExAdapter2;
import au.com.velnelor.networks.qtrac.helpers.ExAdapter3;
import au.com.velnelor.networks.qtrac.helpers.FragmentCommunicator;
import au.com.velnelor.networks.qtrac.helpers.MultiHeaderListAdapter;
import au.com.velnelor.networks.qtrac.helpers.NameValueTriple;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.helpers.SiteModel;
import au.com.velnelor.networks.qtrac.ses.CurrentMap;
import au.com.velnelor.networks.qtrac.util.GeneralCache;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.atom.model.Task;
import au.com.velnelor.networks.ticket.atom.model.TaskNote;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class AtomDetailFragment extends VelnelorSherlockFragment implements FragmentCommunicator {
	/**
	 * Passed as canCache to getTicketDetails: automatic loads may use the cache, while the
	 * "Refresh" command forces a fresh fetch.
	 */
	private static final boolean USE_CACHE = true;
	private static final boolean DONT_USE_CACHE = false;
	/**
	 * SimpleDateFormat is not thread-safe; these shared instances are used only through
	 * makeDateLookBetter, called from displayTicket on the main thread.
	 */
	private static SimpleDateFormat mDateFormatNasty = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat mDateFormatNice = new SimpleDateFormat("dd MMM yyyy");
	/**
	 * Prints up to eight fraction digits and drops trailing zeros, so -33.50 formats as "-33.5".
	 */
	private static DecimalFormat round2eight = new DecimalFormat("###.########");

	private String mTicketNumber;
	private ImageView mErrorImage;
	private TextView mErrorText;
	private Button mErrorButton;

	/**
	 * Stays null until the first successful load; the menu handlers check it before using the
	 * task.
	 */
	private Task mTask = null;
	private SiteModel mSiteA = null;
	private SiteModel mSiteB = null;
	private MultiHeaderListAdapter mAdapter;
	/**
	 * Loading needs all three flags to agree: visible, view created and not already loaded.
	 */
	private boolean mIsVisible = false;
	private boolean mIsDataLoaded = false;
	private boolean mIsViewLoaded = false;
	/**
	 * Written by doInBackground on a worker thread and read by onPostExecute on the main thread.
	 */
	private String mTicketJson;

	private ListView list;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((AtomTabActivity) getActivity()).fragmentCommunicator = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTicketNumber = ((AtomTabActivity) getActivity()).getTicketNumber();

		View vw = inflater.inflate(R.layout.ifms_pr_details, container, false);
		list = (ListView) vw.findViewById(R.id.list);
		mAdapter = new MultiHeaderListAdapter(getActivity(), R.layout.ses_site_details_header);
		mErrorImage = (ImageView) vw.findViewById(R.id.errorImage);
		mErrorButton = (Button) vw.findViewById(R.id.sendErrorButton);
		mErrorText = (TextView) vw.findViewById(R.id.error);
		// The visibility hint can arrive before the view exists; this flag lets onResume start the
		// deferred load.
		mIsViewLoaded = true;

		return vw;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			mIsVisible = true;
			// A visible fragment whose view isn't built yet waits for onResume instead.
			if (mIsViewLoaded && !mIsDataLoaded)
				getTicketDetails(USE_CACHE);
		} else {
			mIsVisible = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Covers the case where setUserVisibleHint(true) came before onCreateView.
		if (mIsVisible && mIsViewLoaded && !mIsDataLoaded)
			getTicketDetails(USE_CACHE);
	}

	private void getTicketDetails(boolean canCache) {
		// Each call builds a new task, which shows a progress dialog; overlapping calls are not
		// prevented here.
		new AsyncGetTicket(mTicketNumber, canCache).execute();
	}

	// reformats dd/MM/yyyy as dd MMM yyyy; input that doesn't parse is returned unchanged
	private static String makeDateLookBetter(String d1) {
		java.util.Date d = null;
		try {
			d = mDateFormatNasty.parse(d1);
			d1 = mDateFormatNice.format(d);
		} catch (ParseException e) {
			// ignore
		}
		return d1;
	}

	private void displayTicket(String jsonStr) {
		mTask = Task.parseResponse(jsonStr);

		((AtomTabActivity) getActivity()).setOrderNumber(String.valueOf(mTask.getOrder()));
		// The order number is saved under the EO or CO slot of GeneralCache; any other value saves
		// nothing.
		if ("EO".equals(mTask.getEoOrCo())) {
			GeneralCache.saveAtomEO(getActivity(), mTask.getOrder() + "");
		} else if ("CO".equals(mTask.getEoOrCo())) {
			GeneralCache.saveAtomCO(getActivity(), mTask.getOrder() + "");
		}

		SiteDao siteDao = new SiteDao();
		// Site lookups run only for non-empty codes; an empty code skips the lookup.
		if (mTask.getaEndSiteCode().length() > 0)
			mSiteA = siteDao.findBySiteCode(getActivity(), mTask.getaEndSiteCode());
		if (mTask.getbEndSiteCode().length() > 0)
			mSiteB = siteDao.findBySiteCode(getActivity(), mTask.getbEndSiteCode());

		List<BasicNameValuePair> order = new ArrayList<BasicNameValuePair>();
		// Each section is an ExAdapter2 over a list of name/value rows, shown in the order they
		// are added.
		ExAdapter2 orderSection = new ExAdapter2(getActivity(), R.layout.ticket_details_table, order);
		order.add(new BasicNameValuePair("EO/CO", mTask.getEoOrCo()));
		order.add(new BasicNameValuePair("Action", mTask.getActionName()));
		order.add(new BasicNameValuePair("Product", mTask.getProductName()));
		order.add(new BasicNameValuePair("Task Name", mTask.getTaskTypeName()));
		order.add(new BasicNameValuePair("Requestor", mTask.getRequestor()));
		order.add(new BasicNameValuePair("State", mTask.getState()));
		order.add(new BasicNameValuePair("Days Can Do", mTask.getDaysCando() + ""));
		order.add(new BasicNameValuePair("Days Past Due", mTask.getDaysPastDue() + ""));
		order.add(new BasicNameValuePair("Order Status", mTask.getBorisOrderStatus()));
		order.add(new BasicNameValuePair("Status", mTask.getStatus()));
		order.add(new BasicNameValuePair("Priority", mTask.getPriority()));
		order.add(new BasicNameValuePair("Jeop", mTask.getJeop()));
		// The section header carries the order number, e.g. "Order Detail 1234".
		mAdapter.addSection("Order Detail " + mTask.getOrder(), orderSection);

		List<BasicNameValuePair> dates = new ArrayList<BasicNameValuePair>();
		ExAdapter2 datesSection = new ExAdapter2(getActivity(), R.layout.ticket_details_table, dates);
		dates.add(new BasicNameValuePair("Can Do", makeDateLookBetter(mTask.getCandoDate())));
		dates.add(new BasicNameValuePair("CRD", makeDateLookBetter(mTask.getBorisCrd())));
		dates.add(new BasicNameValuePair("CCD", makeDateLookBetter(mTask.getBorisRcrd())));
		dates.add(new BasicNameValuePair("Revisit", makeDateLookBetter(mTask.getRevisitDate())));
		mAdapter.addSection("Dates", datesSection);

		List<BasicNameValuePair> endAB = new ArrayList<BasicNameValuePair>();
		ExAdapter2 abSection = new ExAdapter2(getActivity(), R.layout.ticket_details_table, endAB);
		endAB.add(new BasicNameValuePair("A Site Code", mTask.getaEndSiteCode()));
		endAB.add(new BasicNameValuePair("A Address", mTask.getaEndSiteAddress()));
		// The Lat/Lon row appears only when a site code exists: the site is either not found, has
		// both coordinates non-zero (e.g. "-27.4698/153.0251"), or counts as not geocoded.
		if (mTask.getaEndSiteCode().length() > 0) {
			String latLonStr;
			if (mSiteA == null)
				latLonStr = "unknown site in qTrac";
			else if ((mSiteA.getLatitude() != 0f) && (mSiteA.getLongitude() != 0f))
				latLonStr = round2eight.format(mSiteA.getLatitude()) + "/" + round2eight.format(mSiteA.getLongitude());
			else
				latLonStr = "site not geocoded";
			endAB.add(new BasicNameValuePair("A Lat/Lon", latLonStr));
		}
		endAB.add(new BasicNameValuePair("B Site Code", mTask.getbEndSiteCode()));
		endAB.add(new BasicNameValuePair("B Address", mTask.getbEndSiteAddress()));
		// Same three-way choice as End A, using mSiteB.
		if (mTask.getbEndSiteCode().length() > 0) {
			String latLonStr;
			if (mSiteB == null)
				latLonStr = "unknown site in qTrac";
			else if ((mSiteB.getLatitude() != 0f) && (mSiteB.getLongitude() != 0f))
				latLonStr = round2eight.format(mSiteB.getLatitude()) + "/" + round2eight.format(mSiteB.getLongitude());
			else
				latLonStr = "site not geocoded";
			endAB.add(new BasicNameValuePair("B Lat/Lon", latLonStr));
		}
		mAdapter.addSection("End A/B", abSection);

		List<BasicNameValuePair> other = new ArrayList<BasicNameValuePair>();
		ExAdapter2 otherSection = new ExAdapter2(getActivity(), R.layout.ticket_details_table, other);
		other.add(new BasicNameValuePair("Atoption", mTask.getAtoptionName()));
		mAdapter.addSection("Other", otherSection);

		List<NameValueTriple> notes = new ArrayList<NameValueTriple>();
		// Each note becomes a triple whose title joins creator and destination, e.g. "jsmith -
		// Order".
		for (TaskNote aNote : mTask.getNotes()) {
			notes.add(new NameValueTriple(aNote.getCreatedBy() + " - " + aNote.getSavedTo(), aNote.getNote(), aNote.getCreatedDate()));
		}
		ExAdapter3 notesSection = new ExAdapter3(getActivity(), R.layout.ifms_history_details_item, notes);
		mAdapter.addSection("Notes", notesSection);
		// The adapter is attached only after all five sections are added.
		list.setAdapter(mAdapter);

		// Stores the displayed row lists on the task, which is later passed as an extra to the
		// sign-off and problem screens.
		mTask.setOrder(order);
		mTask.setDates(dates);
		mTask.setEndAB(endAB);
		mTask.setOther(other);
	}

	/**
	 * Maps End A only; it needs a found site with non-zero latitude (longitude is not checked) and
	 * otherwise shows a toast. It returns true in both cases.
	 */
	private boolean onMapMenuItemClick() {
		if (mSiteA != null && mSiteA.getLatitude() != 0f) {
			Intent intent = new Intent(getActivity().getApplicationContext(), CurrentMap.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "site");
			// CurrentMap receives the site id, labels and coordinates, with locationKnown set
			// because the latitude check passed.
			bundle.putLong("id", mSiteA.getId());
			bundle.putString("name", "End A");
			bundle.putString("code", mTask.getaEndSiteCode());
			bundle.putString("address", mTask.getaEndSiteAddress());
			bundle.putBoolean("locationKnown", true);
			bundle.putDouble("latitude", mSiteA.getLatitude());
			bundle.putDouble("longitude", mSiteA.getLongitude());
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			Toast.makeText(getActivity().getBaseContext(), "The site is not geo coded or found.", Toast.LENGTH_SHORT).show();

		}
		return true;
	}

	/**
	 * Like the other launch handlers, it does nothing while no task is loaded.
	 */
	private void onCommentMenuItemClick() {
		if (mTask != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(), NoteActivity.class);
			intent.putExtra("ticketId", mTicketNumber);
			intent.putExtra("orderNumber", mTask.getOrder());
			startActivity(intent);
		}
	}

	private void onReDispatchMenuItemClick() {
		if (mTask != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(), RedispatchActivity.class);
			intent.putExtra("ticketId", mTicketNumber);
			intent.putExtra("orderNumber", mTask.getOrder());
			// Re-dispatch also receives the order type, customer and product so it can show them
			// without reloading.
			intent.putExtra("orderType", mTask.getEoOrCo());
			intent.putExtra("customer", mTask.getCustomerName());
			intent.putExtra("product", mTask.getProductName());

			startActivity(intent);
		}
	}

	private void onReVisitMenuItemClick() {
		if (mTask != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(), RevisitActivity.class);
			intent.putExtra("ticketId", mTicketNumber);
			intent.putExtra("orderNumber", mTask.getOrder());
			startActivity(intent);
		}
	}

	private void onSignoffMenuItemClick() {
		if (mTask != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(), SignoffActivity.class);
			intent.putExtra("ticketId", mTicketNumber);
			intent.putExtra("orderNumber", mTask.getOrder());
			// putExtra with the task object needs Task to be Serializable or Parcelable; the
			// receiver gets its own copy.
			intent.putExtra("task", mTask);
			startActivity(intent);
		}
	}

	private void onProblemOrDemarcMenuItemClick(boolean isProblem) {
		if (mTask != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(), AtomProblemActivity.class);
			intent.putExtra("ticketId", mTicketNumber);
			intent.putExtra("orderNumber", mTask.getOrder());
			intent.putExtra("task", mTask);
			// One screen serves both modes; the boolean picks problem or demarcation.
			intent.putExtra(AtomProblemActivity.IS_PROBLEM, isProblem);

			startActivity(intent);
		}
	}

	private void onEmailMenuItemClick() {
		if (mTask == null)
			return;

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The "message/rfc822" type steers the chooser toward email apps; the body is the task's
		// toString text.
		emailIntent.setType("message/rfc822");

		String s = "qTrac ATOM Task " + mTicketNumber;
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, s + "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, (new StringBuilder(mTask.toString())).toString());

		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	private void onGetTicketOk(String prJson) {
		displayTicket(prJson);
		// Set only after displayTicket returns, so a parse failure leaves the ticket unloaded.
		mIsDataLoaded = true;

		mErrorImage.setVisibility(View.GONE);
		mErrorButton.setVisibility(View.GONE);
	}

	private void onGetTicketError(String error) {
		mErrorImage.setVisibility(View.VISIBLE);
		mErrorText.setVisibility(View.VISIBLE);

		// The network check tells an offline device apart from a service error; mIsDataLoaded
		// stays false, so the next visible onResume retries.
		if (!ServiceAdapter.isNetworkAvailable(getActivity().getApplicationContext())) {
			mErrorText.setText("It looks like you have no internet connection");
		} else {
			mErrorText.setText("There's been an error: " + error);
		}
	}

	@Override
	public void passDataToFragment(String value1) {

		// Commands arriving while hidden are dropped, and unrecognised strings do nothing.
		if (mIsVisible) {
			if ("Refresh".equals(value1)) {
				getTicketDetails(DONT_USE_CACHE);
			} else if ("Map".equals(value1)) {
				onMapMenuItemClick();
			} else if ("Comment".equals(value1)) {
				onCommentMenuItemClick();
			} else if ("ReDispatch".equals(value1)) {
				onReDispatchMenuItemClick();
			} else if ("ReVisit".equals(value1)) {
				onReVisitMenuItemClick();
			} else if ("Signoff".equals(value1)) {
				onSignoffMenuItemClick();
			} else if ("Email".equals(value1)) {
				onEmailMenuItemClick();
			} else if ("Problem".equals(value1)) {
				onProblemOrDemarcMenuItemClick(AtomProblemActivity.PROBLEM);
			} else if ("Demarc".equals(value1)) {
				onProblemOrDemarcMenuItemClick(AtomProblemActivity.DEMARC);
			}
		}
	}

	@Override
	public void passDataToFragment(String value1, String value2) {

	}

	@Override
	public void passDataToFragment(String value1, String value2, boolean canUseCache) {

	}

	/**
	 * Parameters and the result value are unused; the outcome travels through mTicketJson and
	 * m_error instead.
	 */
	private class AsyncGetTicket extends AsyncTask<String, String, String> {
		private String m_ticketNumber = "";
		private String m_error = "";
		/**
		 * Dialog and context are created when the task is constructed on the main thread, so the
		 * fragment must be attached at that moment.
		 */
		private ProgressDialog m_dialog = new ProgressDialog(getActivity());
		private boolean mCanCache;
		private Context mContext = getActivity().getApplicationContext();

		public AsyncGetTicket(String ticketNumber, boolean canCache) {
			m_ticketNumber = ticketNumber;
			mCanCache = canCache;
		}

		@Override
		protected void onPreExecute() {
			m_dialog.setMessage("Please wait");

			m_dialog.setCanceledOnTouchOutside(false);
			m_dialog.show();

			// Cleared so that a refresh in progress doesn't count as loaded.
			mIsDataLoaded = false;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Reset first so that a ServiceException leaves an empty string, which sends
				// onPostExecute down the error path.
				mTicketJson = "";
				m_error = "";
				Log.d("QTrac", "atom ticket id = " + m_ticketNumber);

				mTicketJson = ServiceAdapterCacheable.getAtomTask(mContext, m_ticketNumber, mCanCache);

			} catch (ServiceException se) {
				m_error = se.getMessage();
				Log.e("QTrac", "getTask " + se);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// If the fragment was detached during the fetch, the result is dropped, because
			// getActivity is needed for display.
			if (getActivity() == null) {
				return;
			}
			super.onPostExecute(result);

			if (m_dialog.isShowing()) {
				m_dialog.dismiss();
			}

			// Null or empty JSON counts as failure; with no exception m_error is empty, so the
			// message ends after "error: ".
			if (mTicketJson != null && mTicketJson.length() > 0) {
				onGetTicketOk(mTicketJson);
			} else {
				onGetTicketError(m_error);
			}
		}
	}
}
