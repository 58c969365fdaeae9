/*
 * Guards entry to Main with the PIN stored in preferences. onCreate reads the PIN once; an empty
 * one invalidates the authentication token and sends the user to Login instead of showing the
 * lock. A typed PIN that matches stamps a new PIN-session time and starts Main as a fresh task.
 */
package au.com.velnelor.networks.security;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.Login;
import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Asks for the SES PIN (the "PINCode" preference) to open a new PIN session.
 * With no PIN set there is nothing to ask for, so the user signs in again.
 */
public class PinlockActivity extends SherlockActivity {
	private String mPin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPin = PreferenceManager.getDefaultSharedPreferences(this).getString("PINCode", "");
		if (mPin.isEmpty()) {
			AuthenticationToken.invalidateToken(this);
			startActivity(new Intent(this, Login.class));
			finish();
			return;
		}
		setContentView(R.layout.pinlock);
		getSupportActionBar().setTitle("Enter your PIN");
	}

	public void btnUnlock(View view) {
		EditText pinText = (EditText) findViewById(R.id.pin);
		// Exact string comparison; a wrong entry clears the field and shows the error.
		if (mPin.equals(pinText.getText().toString())) {
			unlock();
		} else {
			pinText.setText("");
			TextView error = (TextView) findViewById(R.id.error);
			error.setText("Wrong PIN, please try again.");
			error.setVisibility(View.VISIBLE);
		}
	}

	private void unlock() {
		PinToken.setContext(getApplicationContext());
		Intent intent = new Intent(this, Main.class);
		// Clears the existing task, so Back from Main does not return to this lock screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
