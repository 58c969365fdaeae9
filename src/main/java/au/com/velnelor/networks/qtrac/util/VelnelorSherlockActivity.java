package au.com.velnelor.networks.qtrac.util;

import android.app.Activity;
import android.content.Intent;

import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.security.QTracSession;
import au.com.velnelor.networks.ticket.atom.activity.AtomLoginActivity;
import au.com.velnelor.networks.ticket.ifms.activity.IfmsLoginActivity;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base activity of qTrac. A screen marked as IFMS or ATOM needs that session:
 * without it the user is sent to the IFMS / ATOM login, with it the session activity is recorded.
 */
public class VelnelorSherlockActivity extends SherlockActivity {
	private boolean mIsIfmsActivity = false;
	private boolean mIsAtomActivity = false;

	public void setIfmsActivity() {
		mIsIfmsActivity = true;
	}

	public void setAtomActivity() {
		mIsAtomActivity = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkSessions(this, mIsIfmsActivity, mIsAtomActivity);
	}

	static void checkSessions(Activity activity, boolean isIfms, boolean isAtom) {
		if (isIfms) {
			if (!QTracSession.isIfmsSessionValid(activity)) {
				// the IFMS login opens the IFMS tickets itself
				activity.startActivity(new Intent(activity, IfmsLoginActivity.class));
				activity.finish();
			} else {
				IfmsAuthenticationToken.saveTimestamp(activity);
			}
		}
		if (isAtom) {
			if (AtomAuthenticationToken.isLoginNeeded(activity)) {
				// the ATOM login comes back to this screen
				activity.startActivity(new Intent(activity, AtomLoginActivity.class));
			} else {
				AtomAuthenticationToken.saveTimestamp(activity);
			}
		}
	}
}
