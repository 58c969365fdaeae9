/*
 * Shows a dialog asking for the user's phone number when the default preferences hold none, and
 * saves whatever the user types.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the user's phone number (kept in the default preferences as "phoneNumber") when none is saved yet.
 */
public class PhoneNumberHelper {
	private static final String PHONE_NUMBER = "phoneNumber";

	public static void promptForPhoneNumberIfMissing(Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A missing key reads as "", so both a number never saved and an empty saved number lead
		// to the prompt.
		if (!prefs.getString(PHONE_NUMBER, "").isEmpty()) {
			return;
		}
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		new AlertDialog.Builder(activity)
				.setTitle("Your phone number")
				.setMessage("Please enter the phone number you can be contacted on.")
				.setView(input)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The number is trimmed before saving; blank input stores "", so the
						// prompt appears again on the next call, just as it does after Cancel.
						prefs.edit().putString(PHONE_NUMBER, input.getText().toString().trim()).commit();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
