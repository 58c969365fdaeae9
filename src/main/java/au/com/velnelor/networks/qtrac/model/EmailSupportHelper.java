/*
 * Builds an ACTION_SEND intent addressed to the support address held in string resources, with the
 * caller's subject and a body of runtime details, then lets the user pick an app to send it.
 */
package au.com.velnelor.networks.qtrac.model;

import android.app.Activity;
import android.content.Intent;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.RuntimeInfo;

/**
 * Sends an e-mail to the qTrac support drop box, with the details support needs.
 */
public class EmailSupportHelper {

	public static void passToEmail(Activity activity, String subject) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle e-mail.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.qtracdropboxemail) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\n\n(via qTrac)\n\n" + RuntimeInfo.toStringForLoginProblem(activity));
		// The chooser makes the user pick an app each time rather than using a saved default.
		activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}
}
