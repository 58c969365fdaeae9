/*
 * Lets the user write one comment and apply it to some or all of the PRs passed in as a single
 * string extra. onCreate parses that string with ActiveIncidents. Only when the truncated list
 * holds more than one PR does it show a spinner whose first entry stands for all of them;
 * otherwise the spinner and its label are hidden. The Save action calls saveComment, which picks
 * the target PRs and hands them with the comment to UpdateIFMSCommentOnPRs.updateAsync. It then
 * closes the screen without waiting for the result.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.PhoneNumberHelper;
import au.com.velnelor.networks.qtrac.ses.model.ActiveIncidents;
import au.com.velnelor.networks.qtrac.ses.model.UpdateIFMSCommentOnPRs;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

public class IfmsBulkCommentActivity extends SherlockActivity {
	/**
	 * Key under which the caller puts the PR string in the intent extras.
	 */
	public static String PRS_AT_SITE_EXTRA = "prsAtSite";
		
	/**
	 * Index 0 is the all-PRs entry, so a spinner position p above 0 maps to entry p-1 of the
	 * truncated list.
	 */
	private List<String> mPrsForSpinner = new ArrayList<String>();
	private ArrayAdapter<String> mPrsAdapterForSpinner;
	ActiveIncidents mActiveIncidents;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ifms_bulk_comment);
		        
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		EasyTracker.getInstance().activityStart(this);

		// get PRs at site from previous activity
		Bundle b = getIntent().getExtras();
		// The starting intent must carry extras, or this line throws; the raw string also becomes
		// the action bar title.
		String mPRsAtSite = b.getString(PRS_AT_SITE_EXTRA);
		
		getSupportActionBar().setTitle("Comment "+mPRsAtSite);
		
		//request phone number if not set. 
		PhoneNumberHelper.promptForPhoneNumberIfMissing(this);
		
		mActiveIncidents = new ActiveIncidents(mPRsAtSite);
		
		// With three PRs the spinner gets four entries: the all entry at 0 and the PRs at 1 to 3.
		// With one PR or none there is nothing to choose, so the choice widgets are hidden.
		if (mActiveIncidents.asTruncatedList().size() > 1) {
			// add items into spinner dynamically
			mPrsForSpinner.add("All the PRs");
			mPrsForSpinner.addAll(mActiveIncidents.asTruncatedList());
			
			mPrsAdapterForSpinner = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, mPrsForSpinner);
			mPrsAdapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner spinner = (Spinner) findViewById(R.id.ifmsSpinner);
			spinner.setAdapter(mPrsAdapterForSpinner);
		}
		else {
			findViewById(R.id.ifmsSpinnerLabel).setVisibility(View.GONE);
			findViewById(R.id.ifmsSpinner).setVisibility(View.GONE);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        default://this passes the click event back to the caller
            res = super.onOptionsItemSelected(item);
            break;
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem saveItem = menu.add(0, 0, 1, "Save");
    	saveItem.setIcon(R.drawable.ic_action_ok);
    	saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	saveItem.setOnMenuItemClickListener(onSaveMenuItemClickListener);

        return true;
    }
	
    private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        /**
         * Saves the comment
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
        	saveComment();
            return true;
        }
    };
	
	private void saveComment() {
		EditText prComments = (EditText) findViewById(R.id.prComments);
		String comment = prComments.getText().toString();
		String selectedIncident;
		
		// An empty comment sends nothing, but the screen still closes below.
		if (!comment.isEmpty()) {
			if (mActiveIncidents.asTruncatedList().size() > 1) {
				Spinner spinner = (Spinner) findViewById(R.id.ifmsSpinner);
				
				// Position 0 sends the whole truncated list as one string; any other position
				// sends only that PR's label.
				if (spinner.getSelectedItemPosition() == 0) {
					selectedIncident = mActiveIncidents.asTruncatedListAsString();
				}
				else {
					selectedIncident = spinner.getSelectedItem().toString();
				}
			}
			else {
				selectedIncident = mActiveIncidents.asTruncatedListAsString();
			}
			
			// The chosen string is parsed again by ActiveIncidents, so updateAsync gets a list of
			// one PR or of many.
			new UpdateIFMSCommentOnPRs().updateAsync(this, new ActiveIncidents(selectedIncident).asTruncatedList(), comment);
		}
		
		// Runs whether or not an update was started, so the activity closes without waiting for
		// the asynchronous update.
		onBackPressed();
	}
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
