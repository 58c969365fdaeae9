/*
 * Base class for screens that carry a tag spinner. Subclasses call addIfmsTagsOnSpinner after
 * setting their layout, then pass comment text through addTagToComment.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;

public abstract class IfmsTagBaseActivity extends VelnelorSherlockActivity {

	private static final String IFMS_TAG_LABEL = "IFMS TAG: ";
	
	protected ArrayAdapter<String> ifmsTagAdapter;
	protected Spinner ifmsTagSpinner = null;
	
	protected void addIfmsTagsOnSpinner() {
		ifmsTagSpinner = (Spinner) findViewById(R.id.ifmsTagSpinner);
	}
	
	/**
	 * Position 0 means no tag, as does a spinner that was never bound; e.g. tag "Fault" with
	 * comment "cut" gives "IFMS TAG: Fault", a blank line, then "cut".
	 */
	protected String addTagToComment(String comment) {
		if (ifmsTagSpinner != null && ifmsTagSpinner.getSelectedItemPosition() != 0) {
			String tag = (String)ifmsTagSpinner.getSelectedItem();
			comment = IFMS_TAG_LABEL + tag + "\n\n" + comment;
		}
		return comment;
	}
}
