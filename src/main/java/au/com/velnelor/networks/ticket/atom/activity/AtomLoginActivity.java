/*
 * Lets a user enter a password, check it with the server on a background task and, on success,
 * store a token and close the screen. btnLogin reads whichever password field is showing and
 * starts AsyncValidateVelnelorAccount. That task's background step keeps the server reply in its
 * own mResult field, and onPostExecute passes it on to onAuthenticationOk or onAuthenticationError
 * on the UI thread. Dispatcher emails from any parsed reply are saved in AtomCache, and
 * sendHelpMeEmail later uses them as the help-request recipients. Back and cancel start Main with
 * a cleared task instead of returning to the caller.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.atom.model.AtomCache;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AtomLoginActivity extends SherlockActivity {

	private String mPassword;
	private EditText mPasswordEditText, mPasswordEditVisibleText;
	private TextView m_errorText;
	private CheckBox mShowPassword;
	/**
	 * Shown when the server reply parses but its status is anything other than "success".
	 */
	private final String BAD_LOGIN_MSG = "Bad password. You have 3 password attempts before your ATOM account gets locked.";

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password_login);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X"); // "Tracking Id" from GA settings page

		EasyTracker.getInstance().activityStart(this);
		mShowPassword = (CheckBox) findViewById(R.id.showPassword);
		mPasswordEditText = (EditText) findViewById(R.id.password);
		mPasswordEditVisibleText = (EditText) findViewById(R.id.passwordVisible);

		TextView fp = (TextView) findViewById(R.id.linkForgotten);
		fp.setText("Click for login problems");

		fp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				sendHelpMeEmail();
			}

		});

		m_errorText = (TextView) findViewById(R.id.error);
		TextView titleText = (TextView) findViewById(R.id.loginText);
		titleText.setText("ATOM Password");

		// This only covers the state at creation; onResume runs the same check again each time the
		// screen returns.
		if (!ServiceAdapter.isNetworkAvailable(this)) {
			m_errorText.setVisibility(View.VISIBLE);
			m_errorText.setText(getResources().getString(
					R.string.ifms_no_internet_in_login));
		}

		mPasswordEditText
				.setHint("You must setup a password in ATOM");

	}

	/**
	 * Back is routed to cancel, so leaving without logging in always lands on Main rather than on
	 * the previous screen.
	 */
	@Override
	public void onBackPressed() {
		onCancelButtonClick(null);
	}

	public void onCancelButtonClick(View v) {
		Intent myIntent = new Intent(this, Main.class);
		// NEW_TASK together with CLEAR_TASK empties the current task so Main becomes its root, and
		// back from Main cannot return here.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.startActivity(myIntent);

	}

	public void btnLogin(View view) {
		// The checkbox decides which of the two fields is visible, and checkboxShowPassword blanks
		// the hidden one, so only the visible field can hold the typed password.
		if (mShowPassword.isChecked())
			mPassword = mPasswordEditVisibleText.getText().toString();
		else
			mPassword = mPasswordEditText.getText().toString();
		// An empty password starts no request and shows no message.
		if (mPassword.length() > 0) {
			new AsyncValidateVelnelorAccount(mPassword).execute();
		}
	}

	public void checkboxShowPassword(View view) {
		if (mShowPassword.isChecked()) {
			mPasswordEditVisibleText.setVisibility(View.VISIBLE);
			mPasswordEditText.setVisibility(View.GONE);
			mPasswordEditText.setText("");
		} else {
			mPasswordEditVisibleText.setVisibility(View.GONE);
			mPasswordEditVisibleText.setText("");
			mPasswordEditText.setVisibility(View.VISIBLE);
		}
	}

	private void sendHelpMeEmail() {
		List<String> emailList = AtomCache.getGlOrFcEmails(this);
		String[] emails = null;
		// Recipients are the cached dispatcher emails if there are any; an empty cache gives a
		// one-element array holding the configured dropbox address.
		if (!emailList.isEmpty()) {
			emails = new String[emailList.size()];
			for (int i = 0; i < emailList.size(); i++) {
				emails[i] = emailList.get(i);
			}
		} else {
			emails = new String[1];
			emails[0] = getResources().getString(R.string.qtracdropboxemail);
		}
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// needed to filter email clients
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		StringBuilder subjectBuilder = new StringBuilder();
		subjectBuilder.append("I can't login to ATOM");

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				subjectBuilder.toString());

		StringBuilder messageBuilder = new StringBuilder();

		messageBuilder.append("Hi,");
		messageBuilder
				.append("\nPlease help me login to ATOM. I either don't have an account, or have forgotten my password, and there are no dispatchers associated with my account.");

		messageBuilder.append("\n\n(via qTrac ATOM)");

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				messageBuilder.toString());

		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	protected void onResume() {
		super.onResume();

		// Both branches make the login button visible; only the error text differs between them.
		if (!ServiceAdapter.isNetworkAvailable(this)) {
			m_errorText.setVisibility(View.VISIBLE);
			m_errorText.setText(getResources().getString(
					R.string.ifms_no_internet_in_login));
			Button loginButton = (Button) findViewById(R.id.btnLogin);
			loginButton.setVisibility(View.VISIBLE);
		} else {
			m_errorText.setVisibility(View.GONE);
			Button loginButton = (Button) findViewById(R.id.btnLogin);
			loginButton.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * A reply that is not JSON, or that has no "status" key, throws JSONException and ends in the
	 * internal-error message.
	 */
	private void onAuthenticationOk(String result) {
		try {
			JSONObject jo = new JSONObject(result);
			String status = jo.getString("status");
			if ("success".equals(status)) {
				AtomAuthenticationToken.saveToken(getBaseContext(),
						"notARealToken");
				mGaTracker
						.sendEvent("qtrac", "atom", "login ok", null); //// RECORD THE EVENT IN GOOGLE ANALYTICS
				mPasswordEditVisibleText.setText("");
				getSherlock().setProgressBarVisibility(false);
				m_errorText.setVisibility(View.GONE);
				// Calling super.onBackPressed finishes normally and skips this class's override,
				// which would start Main instead.
				super.onBackPressed();
			} else {
				mGaTracker
						.sendEvent("qtrac", "atom", "login error", null); //// RECORD THE EVENT IN GOOGLE ANALYTICS
				onAuthenticationError(BAD_LOGIN_MSG);
			}
			// The dispatcher cache is updated whether or not the login succeeded; a reply with no
			// "dispatchers" array is only logged.
			try {
				AtomCache.setGlOrFcEmails(this, jo.getJSONArray("dispatchers"));
			} catch (org.json.JSONException je) {
				// no dispatcher emails in the response
				Log.e("QTrac","bad atom login"+je);
				}
		} catch (org.json.JSONException je) {

			onAuthenticationError("Internal error (bad response from qTrac/ATOM server)");
		}
	}

	private void onAuthenticationError(String message) {
		mGaTracker
		.sendEvent("qtrac", "atom", "login error", null); //// RECORD THE EVENT IN GOOGLE ANALYTICS
		m_errorText.setVisibility(View.VISIBLE);
		m_errorText.setText(message);
		// The show-password checkbox is made visible again so the user can retry.
		mShowPassword.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs the server check off the UI thread with a modal "Please wait" dialog; a new instance is
	 * created for each login attempt.
	 */
	private class AsyncValidateVelnelorAccount extends
			AsyncTask<String, String, String> {
		private ProgressDialog mDialog = new ProgressDialog(
				AtomLoginActivity.this);
		private String mPassword, mResult;

		public AsyncValidateVelnelorAccount(String password) {
			this.mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			mDialog.setMessage("Please wait");
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			Log.d("QTrac","doing atom login");
				try {
					// The reply is kept in mResult rather than returned; a ServiceException leaves
					// mResult null, which onPostExecute treats as a server failure.
					mResult = ServiceAdapter.getAtomLogin(mPassword);
				} catch (ServiceException se) {
					Log.e("QTrac", "doing atom login" + se);

				}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mDialog.isShowing())
				mDialog.dismiss();
			// A null or empty reply is reported as a server problem, together with the dropbox
			// contact address.
			if (mResult != null && mResult.length() > 0)
				onAuthenticationOk(mResult);
			else
				onAuthenticationError("It looks like the qTrac server is not running correctly. Please contact "
						+ getResources().getString(R.string.qtracdropboxemail));

		}
	}
}
