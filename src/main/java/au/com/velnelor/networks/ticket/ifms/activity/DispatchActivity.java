/*
 * Lets the user dispatch one ticket to another work group, with a dispatch code and a tagged
 * comment, through the IFMS service. onCreate reads the ticket id and work group from the starting
 * intent and fills the work-group spinner from IfmsWorkgroupAndHoldQueueCache. It preselects the
 * default dispatch work group read from that cache. The Save action calls sendDispatch, which
 * writes the chosen work group back through saveDefaultDispatchWorkgroup and starts
 * AsyncSendDispatch. That task shows a blocking progress dialog, calls ServiceAdapter.ifmsDispatch
 * off the UI thread and routes the resulting IfmsResponse to onSendDispatchOk or
 * onSendDispatchError.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.ifms.model.IfmsResponse;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueCache;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

/**
 * Activity to dispatch a ticket.
 **/
public class DispatchActivity extends IfmsTagBaseActivity {
    /**
     * Static, so one value is shared by every instance; it holds the application context rather
     * than the activity itself.
     */
    static Context mContext;
    private String mPrNumber;
    private String mWorkGroup;
    private Spinner workGroupSpinner;
    private ArrayAdapter<String> workGroupAdapter;
    private Spinner dispatchCodeSpinner;
    /**
     * Set in onCreate before addWorkGroupsOnSpinner reads its length to preselect an entry, so it
     * must not be null by then.
     */
    private String mDefaultDispachToWorkGroup;

    private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            sendDispatch();
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIfmsActivity();
        setContentView(R.layout.ifms_dispatch);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //GoogleAnalytics
        EasyTracker.getInstance().activityStart(this);
        mContext = getApplicationContext();

        // get ticket id from previous activity
        Bundle b = getIntent().getExtras();
        // The starting intent must carry extras, or this line throws; the ticket id is also used
        // for the action bar title.
        mPrNumber = b.getString("ticketId");
        mWorkGroup = b.getString("workGroup");

        mDefaultDispachToWorkGroup = IfmsWorkgroupAndHoldQueueCache.getDefaultDispatchWorkgroup(this);

        addIfmsTagsOnSpinner();

        //set action bar title to ticket id
        getSupportActionBar().setTitle("Dispatch "+mPrNumber);

        // Must come after the default work group is read above, since the spinner's initial
        // selection depends on it.
        addWorkGroupsOnSpinner();
        dispatchCodeSpinner = (Spinner) findViewById(R.id.dispatchCodeSpinner);
        // Position is zero-based, so the fourth entry of the dispatch code spinner starts
        // selected.
        dispatchCodeSpinner.setSelection(3);
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.mnu_logout:
            // Remove IFMS token and return to Main
            IfmsAuthenticationToken.invalidateToken(getBaseContext());
            // Opens Main with NEW_TASK and CLEAR_TASK after the token is invalidated, so the back
            // stack, this screen included, is dropped and Back cannot return here after logout.
            Intent myIntent = new Intent(getBaseContext(), Main.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            finish();
            break;
        default:
            res = super.onOptionsItemSelected(item);
            break;
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        getSupportMenuInflater().inflate(R.menu.ticket_options, menu);

        // add save button
        MenuItem saveItem = menu.add(0, 0, 1, "Save");
        // The Save item has id 0, which matches no case in onOptionsItemSelected; its listener
        // consumes the click by returning true.
        saveItem.setIcon(R.drawable.ic_action_ok);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        saveItem.setOnMenuItemClickListener(onSaveMenuItemClickListener);

        return true;
    }

    // add items into spinner dynamically
    public void addWorkGroupsOnSpinner() {
        workGroupSpinner = (Spinner) findViewById(R.id.workGroupSpinner);
        List<String> list = IfmsWorkgroupAndHoldQueueCache.getAllWorkgroups(this);

        // The cached list is shown as is, so its order and any repeated names carry straight into
        // the spinner.
        workGroupAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        workGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        workGroupSpinner.setAdapter(workGroupAdapter);

        // An empty default leaves the spinner on its first entry. getPosition returns the index of
        // the first entry equal to the default, or -1 when the list lacks it.
        if (mDefaultDispachToWorkGroup.length() > 0) {
            workGroupSpinner.setSelection(workGroupAdapter.getPosition(mDefaultDispachToWorkGroup));
        }
    }

    /**
     * Send dispatch to IFMS
     */
    private void sendDispatch() {
        EditText commentEdit = (EditText)findViewById(R.id.comment);
        String comment = commentEdit.getText().toString();
        String dispatchToWorkGroup = (String)workGroupSpinner.getSelectedItem();
        // The chosen work group is stored as the next default before the request starts, so it is
        // kept even if the dispatch then fails.
        IfmsWorkgroupAndHoldQueueCache.saveDefaultDispatchWorkgroup(this, dispatchToWorkGroup);
        // Only the first three characters of the selected label are sent as the code, so each
        // entry must be at least three characters long; a label "ABC rest" would send "ABC".
        String dispatchCode = ((String)dispatchCodeSpinner.getSelectedItem()).substring(0, 3);

        // call web service
        new AsyncSendDispatch(mPrNumber, dispatchToWorkGroup, dispatchCode, addTagToComment(comment), mWorkGroup).execute();
    }

    /**
     * Called when the dispatch fails
     * @param resp response holding the error message
     */
    private void onSendDispatchError(IfmsResponse resp) {
        // hide soft keyboard
        EditText commentEdit = (EditText)findViewById(R.id.comment);
        // Hides the soft keyboard before the error toast; the typed comment stays in the field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);

        if (!resp.isOk()) {
            // Shows the message carried by the response, which for a caught exception is its
            // message or its toString.
            Toast.makeText(getApplicationContext(), resp.getErrorMsg(), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "There has been an error and the dispatch cannot be saved. Please contact helpdesk@support.example(" + resp.getErrorMsg() + ")", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Call when dispatch saved successfully
     *
     */
    private void onSendDispatchOk() {
        Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
        // The screen closes only after a successful dispatch.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Async task to dispatch a PR
     */
    private class AsyncSendDispatch extends AsyncTask<String, String, String> {
        private String mPrNumber = "";
        private String mComment = "";
        private String mDispatchToWorkGroup = "";
        private String mDispatchCode = "";
        private String mError = "";
        private String mResult = "";
        /**
         * Created when the task is constructed on the UI thread in sendDispatch, and bound to this
         * activity's window.
         */
        private ProgressDialog mDialog = new ProgressDialog(DispatchActivity.this);

        public AsyncSendDispatch(String prNumber, String dispatchToWorkGroup, String dispatchCode, String comment, String workGroup) {
            super();
            mPrNumber = prNumber;
            mComment = comment;
            mDispatchToWorkGroup = dispatchToWorkGroup;
            mDispatchCode = dispatchCode;
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage("Please wait");
            // Taps outside the dialog do not dismiss it while the dispatch runs.
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Both fields are reset first. The return value is always null, so these fields
                // carry the outcome to onPostExecute.
                mResult = "";
                mError = "";

                Log.d("Login", "pr = "+mPrNumber);

                mResult = ServiceAdapter.ifmsDispatch(mPrNumber, mDispatchToWorkGroup, mDispatchCode, mComment);
            } catch (ServiceException se) {
                // A ServiceException gives only its message; any other exception gives its full
                // toString.
                mError = se.getMessage();
            } catch (Exception ex) {
                mError = ex.toString();
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before any toast or navigation, so the dialog never outlives the request.
            if (mDialog.isShowing()){
                mDialog.dismiss();
            }

            IfmsResponse resp;
            // A non-empty error wins and becomes code -1 with that text. Otherwise non-empty
            // service text is parsed by IfmsResponse, and otherwise the response is code 0 with an
            // empty message. isOk on that response then picks the handler.
            if ((mError != null) && (mError.length() > 0)) {
                resp = new IfmsResponse(-1, mError);
            }
            else if (mResult.length() > 0) {
                resp = new IfmsResponse(mResult);
            }
            else {
                resp = new IfmsResponse(0,"");
            }

            if (!resp.isOk()) {
                onSendDispatchError(resp);
            }
            else {
                onSendDispatchOk();
            }
        }
    }
}
