/*
 * Lets the user type a help question and hands it to an email app. OK builds a send intent
 * addressed to a string resource, with the typed text plus runtime system info in the body.
 * Cancel, an empty comment and the action bar's home button all just go back.
 */
package au.com.velnelor.networks.qtrac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class HelpActivity extends VelnelorSherlockActivity {
	static Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);
		// Enabling the home button with up display is what lets android.R.id.home reach
		// onOptionsItemSelected.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		EasyTracker.getInstance().activityStart(this);

		mContext = getApplicationContext();
	}

	public void onCancelButtonClick(View v) {
		onBackPressed();
	}

	public void onOkButtonClick(View v) {
		EditText comment = (EditText) findViewById(R.id.comment);
		String commentStr = comment.getText().toString();
		// An empty comment sends nothing and leaves the screen, the same as Cancel.
		if (!commentStr.isEmpty()) {
			String[] emails = { this.getResources().getString(R.string.qtracdropboxemail) };
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The message/rfc822 type steers the chooser toward email clients.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
			final StringBuilder subject = new StringBuilder();
			subject.append("qTrac Help Question ");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.toString());

			final StringBuilder body = new StringBuilder();
			body.append("Hi, ");
			body.append("\n\n").append(commentStr);
			body.append("\n\n(via qTrac)\n\nSystem Info\n");

			// The output of RuntimeInfo.toString for this activity goes after the "System Info"
			// heading.
			body.append(RuntimeInfo.toString(this));

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		} else {
			onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Result starts true so home is reported as handled; other items return the superclass's
		// answer.
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
