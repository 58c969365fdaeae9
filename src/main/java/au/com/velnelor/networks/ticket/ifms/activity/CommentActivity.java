/*
 * Lets the user write a comment for one ticket and send it to the IFMS service after the base
 * class tags it. onCreate reads the ticket id and work group from the starting intent. The Save
 * action added in onCreateOptionsMenu calls saveComment, which either goes back at once or starts
 * AsyncSaveComment. The task shows a blocking progress dialog and calls
 * ServiceAdapter.addIfmsPrComment off the UI thread. Back on the UI thread it turns the outcome
 * into an IfmsResponse, which leads to onSaveCommentOk (the screen closes) or onSaveCommentError
 * (the screen stays open).
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.ifms.model.IfmsResponse;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Activity to add a comment on a ticket.
 **/
public class CommentActivity extends IfmsTagBaseActivity {
    /**
     * Static, so one value is shared by every instance; it holds the application context rather
     * than the activity itself.
     */
    static Context mContext;
    private String mPrNumber;
    private String mWorkGroup;
    /**
     * Returning true consumes the click, so onOptionsItemSelected never sees the Save item.
     */
    private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            saveComment();
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIfmsActivity();
        setContentView(R.layout.ifms_comment);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //GoogleAnalytics
        EasyTracker.getInstance().activityStart(this);

        mContext = getApplicationContext();

        // get ticket id from previous activity
        Bundle b = getIntent().getExtras();
        // The starting intent must carry extras, or this line throws. Both values are kept for the
        // save request, and the ticket id also titles the action bar.
        mPrNumber = b.getString("ticketId");
        mWorkGroup = b.getString("workGroup");

        addIfmsTagsOnSpinner();

        //set action bar title to ticket id
        getSupportActionBar().setTitle("Comment "+mPrNumber);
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
            // Opens Main with NEW_TASK and CLEAR_TASK after the token is invalidated, so the whole
            // back stack, including this screen, is dropped and Back cannot return to ticket
            // screens after logout.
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
        // The Save item uses group 0, id 0 and order 1; its id matches neither case in
        // onOptionsItemSelected, so only its listener handles it.
        saveItem.setIcon(R.drawable.ic_action_ok);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        saveItem.setOnMenuItemClickListener(onSaveMenuItemClickListener);

        return true;
    }

    /**
     * Save comment
     */
    private void saveComment() {
        EditText commentEdit = (EditText)findViewById(R.id.comment);
        String comment = commentEdit.getText().toString();

        // add ifms tag to comment
        comment = addTagToComment(comment);

        // if comment is empty, go back
        if (comment.isEmpty()) {
            // The check runs on the text returned by addTagToComment, so the request is skipped
            // only when the tagged result is still empty; the screen then closes without calling
            // the service.
            onBackPressed();
        }
        else {
            new AsyncSaveComment(mPrNumber, comment, mWorkGroup).execute();
        }
    }

    /**
     * Called when the PR update fails
     * @param resp response holding the error message
     */
    private void onSaveCommentError(IfmsResponse resp) {
        // hide soft keyboard
        EditText commentEdit = (EditText)findViewById(R.id.comment);
        // Hides the soft keyboard before the error toast; the typed comment is left in the field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);

        if (!resp.isOk()) {
            Toast.makeText(getApplicationContext(), resp.getErrorMsg(), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getApplicationContext(), "There has been an error and the comment cannot be saved. Please contact helpdesk@support.example(" + resp.getErrorMsg() + ")", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Call when comment saved successfully
     *
     */
    private void onSaveCommentOk() {
        Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
        // The screen closes only after a successful save.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Async task to update a PR
     */
    private class AsyncSaveComment extends AsyncTask<String, String, String> {
        private String mPrNumber = "";
        private String mComment = "";
        private String mWorkGroup = "";
        private String mError = "";
        private String mResult = "";
        /**
         * Created when the task is constructed, which happens on the UI thread in saveComment, and
         * bound to this activity's window.
         */
        private ProgressDialog mDialog = new ProgressDialog(CommentActivity.this);

        public AsyncSaveComment(String prNumber, String comment, String workGroup) {
            super();
            mPrNumber = prNumber;
            mComment = comment;
            mWorkGroup = workGroup;
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage("Please wait");
            // Taps outside the dialog do not dismiss it while the request runs.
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

                mResult = ServiceAdapter.addIfmsPrComment(mPrNumber, mComment, mWorkGroup);
            } catch (ServiceException se) {
                // A ServiceException gives only its message; any other exception gives its full
                // toString, class name included.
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
            // Dismissed before any toast or navigation, so the dialog does not outlive the
            // request.
            if (mDialog.isShowing()){
                mDialog.dismiss();
            }

            IfmsResponse resp;
            // A non-empty error wins and becomes code -1 with that text. Otherwise non-empty
            // service text is parsed by IfmsResponse, and otherwise the response is code 0 with an
            // empty message. For example, a network exception sets mError, so the -1 response goes
            // to onSaveCommentError.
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
                onSaveCommentError(resp);
            }
            else {
                onSaveCommentOk();
            }
        }
    }
}
