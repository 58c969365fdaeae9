/*
 * Collects a recipient, subject and message and sends them, with the inspection id, to the server
 * on a background task. The form starts with the cached user's email and a subject built from the
 * id, and a blank recipient is refused before any task starts. A progress dialog blocks the screen
 * while sending. Success closes the screen with a toast; failure keeps the form for another try.
 */
package au.com.velnelor.networks.whs.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

import com.actionbarsherlock.view.MenuItem;

/**
 * E-mails the PDF of a sent inspection (extra "inspectionId", the server's id) through the server.
 */
public class EmailInspectionActivity extends VelnelorSherlockActivity {

	private static final String TAG = "EmailInspectionActivity";

	private long mInspectionId;
	private EditText mTo;
	private EditText mSubject;
	private EditText mMessage;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whs_email_inspection);
		getSupportActionBar().setTitle("Email inspection");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// -1 when the extra is missing.
		mInspectionId = getIntent().getLongExtra("inspectionId", -1);
		mTo = (EditText) findViewById(R.id.emailTo);
		mSubject = (EditText) findViewById(R.id.emailSubject);
		mMessage = (EditText) findViewById(R.id.emailMessage);
		// Defaults are set only on first creation, so text restored after rotation is not
		// overwritten.
		if (savedInstanceState == null) {
			mTo.setText(UserCache.getEmail(this));
			mSubject.setText("Inspection " + mInspectionId);
		}
	}

	public void onSendButtonClick(View v) {
		String to = mTo.getText().toString().trim();
		if (to.length() == 0) {
			mTo.setError("Enter an email address");
			return;
		}
		// Order is to, subject, message, read back as params[0], params[1] and params[2].
		new SendEmailTask().execute(to, mSubject.getText().toString(), mMessage.getText().toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// a send still running outlives this window: its dialog goes with it
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	private class SendEmailTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits for the result.
			mProgressDialog = ProgressDialog.show(EmailInspectionActivity.this, null, "Sending. Please wait...", true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Runs off the main thread; a ServiceException is logged and reported as false,
				// not thrown.
				ServiceAdapter.sendInspectionEmail(mInspectionId, params[0], params[1], params[2]);
				return true;
			} catch (ServiceException e) {
				Log.w(TAG, e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			mProgressDialog.dismiss();
			if (sent) {
				Toast.makeText(EmailInspectionActivity.this, "Email sent", Toast.LENGTH_LONG).show();
				// Closes the form only on success.
				finish();
			} else {
				Toast.makeText(EmailInspectionActivity.this, "Email failed", Toast.LENGTH_LONG).show();
			}
		}
	}
}
