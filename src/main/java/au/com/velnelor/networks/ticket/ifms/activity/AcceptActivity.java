/*
 * Accepts a ticket into a workgroup and hold queue chosen by the user. onCreate reads the ticket
 * extras, loads the cached default workgroup and fills the spinner from the cached workgroup and
 * hold queue list. The Save menu item calls sendAccept, which turns the spinner position into a
 * workgroup and hold queue and runs AsyncSendAccept off the UI thread. Its onPostExecute wraps the
 * outcome in an IfmsResponse and either shows a toast or, on success, reopens the ticket view with
 * the same extras.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.ifms.model.IfmsResponse;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueCache;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueHelper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class AcceptActivity extends VelnelorSherlockActivity {
	/**
	 * Static, so it is shared by every instance; onCreate sets it to the application context.
	 */
	static Context mContext;
	private String mPrNumber;
	private Spinner workGroupSpinner;
	private String mPhase;
	private boolean mCanAccept = false;
	private String mNote = "";
	private ArrayAdapter<String> workGroupAdapter;
	private String mDefaultDispachToWorkGroup;

	/**
	 * Attached to the Save item added in onCreateOptionsMenu; returning true marks the click as
	 * handled.
	 */
	private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			sendAccept();

			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setIfmsActivity();
		setContentView(R.layout.ifms_accept);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		EasyTracker.getInstance().activityStart(this);
		mContext = getApplicationContext();

		// The launching intent must carry extras, because the bundle is read without a null check.
		Bundle b = getIntent().getExtras();
		mPrNumber = b.getString("ticketId");
		b.getString("workGroup");
		mPhase = b.getString("phase");
		mCanAccept = b.getBoolean("canAccept");
		mNote = b.getString("note");

		// get defaults
		mDefaultDispachToWorkGroup = IfmsWorkgroupAndHoldQueueCache.getWorkgroup(this);

		getSupportActionBar().setTitle("Accept " + mPrNumber);

		// populate spinner
		addWorkGroupsOnSpinner();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.mnu_logout:
			IfmsAuthenticationToken.invalidateToken(getBaseContext());
			Intent myIntent = new Intent(getBaseContext(), Main.class);

			// Together these flags clear the back stack, so Main becomes the only activity after
			// the token is invalidated.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
			finish();
			break;
		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}

		return rc;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getSupportMenuInflater().inflate(R.menu.ticket_options, menu);

		// Item id 0 and order 1; it is always shown in the action bar and is wired to the same
		// listener that runs sendAccept.
		MenuItem item1 = menu.add(Menu.NONE, 0, 1, "Save");
		item1.setIcon(R.drawable.ic_action_ok);
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item1.setOnMenuItemClickListener(onSaveMenuItemClickListener);

		return true;
	}

	public void addWorkGroupsOnSpinner() {

		workGroupSpinner = (Spinner) findViewById(R.id.workGroupSpinner);
		// Spinner positions match the indexes of this cached list, which sendAccept depends on.
		List<String> list = IfmsWorkgroupAndHoldQueueCache.getWorkgroupAndHoldqueues(this);

		workGroupAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		workGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		workGroupSpinner.setAdapter(workGroupAdapter);
		// An empty default leaves the spinner on its first entry.
		if (mDefaultDispachToWorkGroup.length() > 0) {
			workGroupSpinner.setSelection(workGroupAdapter.getPosition(mDefaultDispachToWorkGroup));
		}
	}

	private void sendAccept() {
		// The list is fetched again here; the index helpers only map the selection correctly if it
		// has the same order as the list that fed the spinner adapter.
		List<String> wgAndHqs = IfmsWorkgroupAndHoldQueueCache.getWorkgroupAndHoldqueues(this);
		int acceptToIndex = workGroupSpinner.getSelectedItemPosition();

		new AsyncSendAccept(mPrNumber, IfmsWorkgroupAndHoldQueueHelper.index2workGroup(wgAndHqs, acceptToIndex),
				IfmsWorkgroupAndHoldQueueHelper.index2holdQueue(wgAndHqs, acceptToIndex)).execute();
	}

	private void onSendAcceptError(final IfmsResponse resp) {

		if (!resp.isOk()) {
			Toast.makeText(getApplicationContext(), resp.getErrorMsg(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					getApplicationContext(),
					"There has been an error and the accept cannot be saved. Please contact helpdesk@support.example("
							+ resp.getErrorMsg() + ")", Toast.LENGTH_LONG).show();
		}
	}

	private void onSendAcceptOk() {
		Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
		goBackToPrList();
	}

	/**
	 * Reopen the ticket view after an Accept is successful
	 */
	private void goBackToPrList() {
		// Passes back the ticket id, phase, accept flag and note so the ticket tabs reopen for the
		// same ticket; finish then drops this screen from the stack.
		Intent intent = new Intent(getApplicationContext(), TicketTabActivity.class);
		intent.putExtra("ticketId", mPrNumber);
		intent.putExtra("phase", mPhase);
		intent.putExtra("canAccept", mCanAccept);
		intent.putExtra("note", mNote);
		
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Takes its inputs through the constructor rather than execute parameters, and leaves its
	 * result in mResult and mError for onPostExecute.
	 */
	private class AsyncSendAccept extends AsyncTask<String, String, String> {
		private String mPrNumber = "";
		private String mAcceptToWorkGroup = "";
		private String mAcceptToHoldQueue = "";
		private String mError = "";
		private String mResult = "";
		/**
		 * Built with the activity as context, so the task has to be created while the activity is
		 * alive.
		 */
		private ProgressDialog mDialog = new ProgressDialog(AcceptActivity.this);

		public AsyncSendAccept(String prNumber, String acceptToWorkGroup, String acceptToHoldQueue) {
			mPrNumber = prNumber;
			mAcceptToWorkGroup = acceptToWorkGroup;
			mAcceptToHoldQueue = acceptToHoldQueue;
		}

		@Override
		protected void onPreExecute() {
			mDialog.setMessage("Please wait");
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				// Both fields are cleared before the call so an outcome from an earlier run cannot
				// leak into this one.
				mResult = "";
				mError = "";
				Log.d("QTrac", "accept pr = " + mPrNumber);
				mResult = ServiceAdapter.ifmsAccept(mPrNumber, mAcceptToWorkGroup, mAcceptToHoldQueue);

			} catch (ServiceException se) {
				// Failures are stored rather than thrown, because only onPostExecute may update
				// the UI.
				mError = se.getMessage();
			} catch (Exception e) {
				Log.e("QTrac", "accept exception = " + e);
				mError = e.toString();
			}

			// The return value is unused; the outcome travels in the fields.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mDialog.isShowing())
				mDialog.dismiss();

			IfmsResponse resp;
			// Order matters: a stored error wins, then a non-empty service result is parsed, and
			// an empty result becomes IfmsResponse(0, "").
			if (mError != null && mError.length() > 0) {
				resp = new IfmsResponse(-1, mError);
			} else if (mResult.length() > 0) {
				resp = new IfmsResponse(mResult);
			} else {
				resp = new IfmsResponse(0, "");
			}

			// A response that is not OK shows a toast; an OK one shows Saved and returns to the
			// ticket view.
			if (!resp.isOk()) {
				onSendAcceptError(resp);

			} else {
				onSendAcceptOk();

			}
		}
	}
}
