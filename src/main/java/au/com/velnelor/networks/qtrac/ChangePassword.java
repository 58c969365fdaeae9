/*
 * Collects the current, new and confirmation passwords and checks them on the UI thread. It then
 * sends the change on a background task and either reports success or shows the returned error
 * text. changePassword and onPasswordChanged are the overridable steps, so a subclass can send a
 * different request or act differently after success.
 */
package au.com.velnelor.networks.qtrac;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.util.BaseAsyncTask;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

/**
 * Changes the Staff Auth password of the signed-in user.
 */
public class ChangePassword extends VelnelorSherlockActivity {
	private static final String TAG = "ChangePassword";
	/**
	 * Protected so a subclass can prefill or hide the current password field.
	 */
	protected EditText mOldPassword;
	private TextView mErrorText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		mOldPassword = (EditText) findViewById(R.id.oldPassword);
		mErrorText = (TextView) findViewById(R.id.error);
	}

	public void btnChangePassword(View view) {
		String oldPassword = mOldPassword.getText().toString();
		String newPassword = ((EditText) findViewById(R.id.newPassword)).getText().toString();
		String confirmPassword = ((EditText) findViewById(R.id.confirmPassword)).getText().toString();
		// The confirmation has no separate emptiness check. An empty confirmation fails the match
		// test below unless the new password is also empty, and that case is caught here.
		if (oldPassword.isEmpty() || newPassword.isEmpty()) {
			showError("Please enter your current and new passwords.");
		} else if (!newPassword.equals(confirmPassword)) {
			showError("The new passwords don't match.");
		} else {
			// Each valid tap starts a new task with the strings captured at tap time.
			new AsyncChangePassword(oldPassword, newPassword).execute();
		}
	}

	/** Asks the server to change the password; returns the error text, empty when it was changed. */
	protected String changePassword(String oldPassword, String newPassword) throws ServiceException {
		return ServiceAdapter.changePassword(oldPassword, newPassword);
	}

	protected void onPasswordChanged() {
		Toast.makeText(this, "Your password has been changed", Toast.LENGTH_LONG).show();
		finish();
	}

	private void showError(String error) {
		mErrorText.setText(error);
		mErrorText.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs the request off the UI thread and hands the result back as text, with empty meaning
	 * success.
	 */
	private class AsyncChangePassword extends BaseAsyncTask {
		private String mOld;
		private String mNew;

		public AsyncChangePassword(String oldPassword, String newPassword) {
			super(ChangePassword.this);
			mOld = oldPassword;
			mNew = newPassword;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Returns the server call's text as is, where an empty string means the password
				// was changed.
				return changePassword(mOld, mNew);
			} catch (ServiceException e) {
				Log.w(TAG, "change password failed", e);
				// A failed call becomes a user-facing message instead of an exception, so
				// onPostExecute only has to branch on empty or non-empty text.
				return "The password could not be changed, please try again later.";
			}
		}

		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);
			if (error.isEmpty()) {
				onPasswordChanged();
			} else {
				showError(error);
			}
		}
	}
}
