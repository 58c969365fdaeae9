/*
 * Reuses the change-password screen to replace a temporary password. The username and temporary
 * password come from the intent, the current-password field is filled and hidden, and the request
 * goes to the temporary-password service call instead.
 */
package au.com.velnelor.networks.qtrac;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

/**
 * Replaces the temporary password the user signed in with (extras "username", "password"), then back to Login.
 */
public class ChangeTemporaryPassword extends ChangePassword {
	private String mUsername;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Change your temporary password");
		mUsername = getIntent().getStringExtra("username");
		// Filled before being hidden so the parent's empty check and request still receive the
		// temporary password.
		mOldPassword.setText(getIntent().getStringExtra("password"));
		mOldPassword.setVisibility(View.GONE);
	}

	@Override
	protected String changePassword(String oldPassword, String newPassword) throws ServiceException {
		// The parent's onPostExecute treats an empty return as success, so this call must follow
		// the same convention.
		return ServiceAdapter.changeTemporaryPassword(mUsername, oldPassword, newPassword);
	}

	@Override
	protected void onPasswordChanged() {
		Toast.makeText(this, "Your password has been changed, please log in with it", Toast.LENGTH_LONG).show();
		finish();
	}
}
