/*
 * Login screen that sends a username and password to the OAuth token service on a background task.
 * On success it stores the token, user and permissions, then opens Main as a fresh task. onCreate
 * first skips the form when a saved token is still valid: it goes to PinlockActivity if the
 * session has lapsed, or straight to Main otherwise. The background task writes its outcome into
 * the outer fields m_result and m_error, and onPostExecute chooses onAuthenticationOk or
 * onAuthenticationError from them. A hidden button tapped five times reveals an environment
 * spinner whose choice is saved through AppPreferenceManager.
 */
package au.com.velnelor.networks.qtrac;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.model.EmailSupportHelper;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.PinlockActivity;
import au.com.velnelor.networks.security.QTracSession;
import au.com.velnelor.networks.security.User;
import au.com.velnelor.networks.security.model.UserPermission;
import au.com.velnelor.networks.security.model.UserPermissionHelper;
import au.com.velnelor.networks.security.model.UserPermissionResponse;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.service.ServiceLoginException;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;

public class Login extends SherlockActivity {
	private String mPassword;
	private String mUsername;
	private EditText mPasswordEditText;
	/**
	 * Plain-text twin of mPasswordEditText; mShowPassword decides which of the two is visible and
	 * which one btnLogin reads.
	 */
	private EditText mPasswordEditVisibleText;
	private CheckBox mShowPassword;

	private Spinner mEnvironmentSpinner;
	private ArrayAdapter<String> mEnvironmentAdapter;
	/**
	 * Taps on the hidden button since the last reveal or resume; reset to 0 on reaching 5 and in
	 * onResume.
	 */
	private int mSecretButtonClickCount;

	private TextView m_errorText;
	/**
	 * m_result holds the token from the service and m_error the failure text; success requires an
	 * empty m_error together with a non-empty m_result.
	 */
	private String m_result = "";
	private String m_error = "";

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login2);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");

		mShowPassword = (CheckBox) findViewById(R.id.showPassword);
		mPasswordEditText = (EditText) findViewById(R.id.password);
		mPasswordEditVisibleText = (EditText) findViewById(R.id.passwordVisible);

		mSecretButtonClickCount = 0;

		// Set clickable link to contact details
		final TextView contact = (TextView) findViewById(R.id.linkForgotten);
		contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EmailSupportHelper.passToEmail(Login.this, "qTrac Login Problem");
			}
		});

		m_errorText = (TextView) findViewById(R.id.error);
		// With no network the login button is hidden and a message shown; onResume repeats this
		// check so the button comes back once connectivity does.
		if (!ServiceAdapter.isNetworkAvailable(this)) {
			m_errorText.setVisibility(View.VISIBLE);
			m_errorText.setText("You have no intenet connection so you can't login");
			Button loginButton = (Button) findViewById(R.id.btnLogin);
			loginButton.setVisibility(View.GONE);
		}
		// A still-valid saved token bypasses the form: a lapsed session only needs the PIN, a live
		// one goes straight to Main.
		if (AuthenticationToken.isTokenValid(getApplicationContext())) {

			if (!QTracSession.isSessionValid(getApplicationContext())) {
				// going to pin entry screen where we will ask for PIN
				Intent myIntent = new Intent(this, PinlockActivity.class);
				startActivity(myIntent);
			} else {
				// Goto main screen activity
				Intent myIntent = new Intent(this, Main.class);
				// These flags start Main as the root of a new task, clearing Login from the back
				// stack so back does not return here.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(myIntent);
			}
		}
	}

	public void btnLogin(View view) {
		EditText usernameEditText = (EditText) findViewById(R.id.username);
		mUsername = usernameEditText.getText().toString();
		// Reads whichever password field is visible, because checkboxShowPassword empties the
		// other one.
		if (mShowPassword.isChecked()) {
			mPassword = mPasswordEditVisibleText.getText().toString();
		} else {
			mPassword = mPasswordEditText.getText().toString();
		}

		// An empty username or password does nothing at all: no request is sent and no error is
		// shown.
		if (mUsername.length() > 0 && mPassword.length() > 0) {
			new AsyncValidateVelnelorAccount(mUsername, mPassword).execute();

		}
	}

	public void btnSecret(View view) {
		mSecretButtonClickCount++;
		// Taps 1 to 4 do nothing; tap 5 resets the count to 0 and shows the spinner, and another
		// five taps rebuild its adapter.
		if (mSecretButtonClickCount >= 5) {
			mSecretButtonClickCount = 0;
			Toast.makeText(getApplicationContext(), "Isecret", Toast.LENGTH_LONG).show();
			findViewById(R.id.environmentSpinner).setVisibility(View.VISIBLE);
			addEnvironmentsToSpinner();
		}
	}

	public void addEnvironmentsToSpinner() {
		mEnvironmentSpinner = (Spinner) findViewById(R.id.environmentSpinner);

		List<String> list = AppPreferenceManager.getAllEnvironmentNames();
		mEnvironmentAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

		mEnvironmentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mEnvironmentSpinner.setAdapter(mEnvironmentAdapter);

		// Only restores the saved selection when there are entries, as an empty adapter has no
		// position to select.
		if (!list.isEmpty()) {
			mEnvironmentSpinner.setSelection(AppPreferenceManager.getEnvironmentIndex(getApplicationContext()));
		}

		// The chosen position is stored as the environment index, the same index
		// getEnvironmentIndex restores above.
		mEnvironmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				AppPreferenceManager.setEnvironment(getApplicationContext(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	public void checkboxShowPassword(View view) {
		if (mShowPassword.isChecked()) {
			mPasswordEditVisibleText.setVisibility(View.VISIBLE);
			mPasswordEditText.setVisibility(View.GONE);
			// The field being hidden is cleared, so after toggling in either direction the user
			// faces an empty field and must retype.
			mPasswordEditText.setText("");
		} else {
			mPasswordEditVisibleText.setVisibility(View.GONE);
			mPasswordEditVisibleText.setText("");
			mPasswordEditText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Leaving and returning restarts the five-tap count.
		mSecretButtonClickCount = 0;

		if (!ServiceAdapter.isNetworkAvailable(this)) {
			m_errorText.setVisibility(View.VISIBLE);
			m_errorText.setText("You have no intenet connection so you can't login");
			Button loginButton = (Button) findViewById(R.id.btnLogin);
			loginButton.setVisibility(View.GONE);
		} else {
			m_errorText.setVisibility(View.GONE);
			Button loginButton = (Button) findViewById(R.id.btnLogin);
			loginButton.setVisibility(View.VISIBLE);
		}
	}

	private void onAuthenticationOk(String token) {
		mGaTracker.sendEvent("qtrac", "staffauth", "login ok", null);

		mPasswordEditVisibleText.setText("");

		setSupportProgressBarVisibility(false);

		m_errorText.setVisibility(View.GONE);

		Intent myIntent = new Intent(this, Main.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(myIntent);
	}

	private void onAuthenticationError(String error) {
		// Error 124 - temporary password needs changing
		if (error.endsWith("124")) {
			Intent intent = new Intent(Login.this, ChangeTemporaryPassword.class);
			intent.putExtra("password", mPassword);
			intent.putExtra("username", mUsername);
			startActivity(intent);
		} else if (error.endsWith("UAM")) {
			mGaTracker.sendEvent("qtrac", "ad", "login error uam", null);

			m_errorText.setVisibility(View.VISIBLE);
			m_errorText.setText("To access qTrac you need to request access using UAM (access-portal.example)");
			mShowPassword.setVisibility(View.VISIBLE);
		} else {
			mGaTracker.sendEvent("qtrac", "staffauth", "login error", null);

			m_errorText.setVisibility(View.VISIBLE);
			m_errorText
					.setText("Bad username/password. External contractors reset their Staff Auth password using the \"get login help by email\" link below. Northwind employees reset their desktop logon password by calling 02 5550 0100.");
			mShowPassword.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs the token request and the user and permission lookup off the UI thread behind a modal
	 * progress dialog; it returns null and reports only through the outer fields.
	 */
	private class AsyncValidateVelnelorAccount extends AsyncTask<String, String, String> {

		private String m_username = "";
		private String m_pwd = "";
		private ProgressDialog m_dialog = null;

		public AsyncValidateVelnelorAccount(String username, String password) {
			m_username = username;
			m_pwd = password;

			// Created in the constructor, which btnLogin calls on the UI thread, so onPreExecute
			// only configures and shows it.
			m_dialog = new ProgressDialog(Login.this);
		}

		@Override
		protected void onPreExecute() {
			m_dialog.setMessage("Please wait");
			m_dialog.setCanceledOnTouchOutside(false);
			m_dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {

			try {

				// Resets both outcome fields so a previous attempt's token or error cannot carry
				// into this one.
				m_result = "";
				m_error = "";

				// Authenticate OAuth user 
				
				Log.d("Login", "username = " + m_username);
				
				m_result = ServiceAdapter.executeOAuthTokenRequest(m_username, m_pwd);

				// A null or empty token skips the lookups and leaves m_error empty; onPostExecute
				// then calls onAuthenticationError with "", which shows the generic
				// bad-credentials message.
				if (m_result != null && m_result.length() > 0) {
					// Save authentication token
					try {
						AuthenticationToken.saveToken(getApplicationContext(), m_result);
						// get user information
						User user = ServiceAdapter.getUser();
						
						UserPermissionResponse userPermissionInfo;
						// Only users with the beta permission trigger the permission request; a
						// failed request yields a response built from false, and users without the
						// permission get one built from true.
						if (user.hasQtracBetaPermission()) {
							try {
								userPermissionInfo = new UserPermissionResponse(ServiceAdapterCacheable.getUserPermission(getApplicationContext(), false));
							} catch (ServiceException e) {
								userPermissionInfo = new UserPermissionResponse(false);
							}
						} else {
							userPermissionInfo = new UserPermissionResponse(true);
						}
						
						UserPermission permission = new UserPermission(user, userPermissionInfo);
						UserPermissionHelper.saveUserAndPermission(getApplicationContext(), user, permission);
					} catch (ServiceException ex) {
						// user has no user data or no access to qtrac:
						// invalidate the token
						AuthenticationToken.invalidateToken(getApplicationContext());
						m_error = "UAM";
					}
				}
			} catch (ServiceLoginException se) {
				// The inner try catches its own ServiceExceptions, so these come from the token
				// request itself, before any token has been saved, and their message is kept for
				// the suffix checks.
				m_error = se.getMessage();
			} catch (ServiceException se) {
				m_error = se.getMessage();
			} catch (Exception ex) {
				// no user or permissions saved: the token must not let the user in
				AuthenticationToken.invalidateToken(getApplicationContext());
				m_error = ex.toString();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Guards against dismissing a dialog the user has already cancelled with the back key.
			if (m_dialog.isShowing()) {
				m_dialog.dismiss();
			}

			// For example, a token saved but then rejected on the UAM path leaves m_result set and
			// m_error "UAM", so it still takes the error branch.
			if (m_error.isEmpty() && (m_result != null && m_result.length() > 0))
				onAuthenticationOk(m_result);
			else
				onAuthenticationError(m_error);
		}
	}

}
