/*
 * Requests a redispatch of a ticket, with an optional comment, and then helps the user email the
 * dispatch contacts about it. It reuses the note layout and reads the ticket id, order number,
 * order type, customer and product from the launching intent. Save starts AsyncSaveRedispatch,
 * which posts the comment first when there is one and only then calls the redispatch service. Any
 * failure stops the chain and is shown in a toast. On success the activity opens the ticket list,
 * finishes, and offers an email chooser whose subject and body come from the intent values and the
 * comment.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.atom.model.AtomCache;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class RedispatchActivity extends VelnelorSherlockActivity {
    static Context mContext;
    private String mTicketId;
    private String mOrderNumber;
    private String mComment;
    private String mOrderType;
    private String mCustomer;
    private String mProduct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setAtomActivity();
        setContentView(R.layout.atom_comment);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EasyTracker.getInstance().activityStart(this);
        mContext = this.getApplicationContext();
        final Bundle extras = this.getIntent().getExtras();
        mTicketId = extras.getString("ticketId");
        // getLong gives 0 when the extra is missing, so the title would read "Redispatch 0".
        mOrderNumber = extras.getLong("orderNumber") + "";

        this.getSupportActionBar().setTitle("Redispatch " + mOrderNumber);

        // These three values are used only in the email subject; a missing extra comes through as
        // null and is appended as "null".
        mOrderType = extras.getString("orderType");
        mCustomer = extras.getString("customer");
        mProduct = extras.getString("product");
        ((EditText) findViewById(R.id.comment)).setHint("Enter redispatch comments (optional)");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.mnu_logout:
                //log out
                AtomAuthenticationToken.invalidateToken(this.getBaseContext());
                final Intent myIntent = new Intent(this.getBaseContext(), Main.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(myIntent);
                this.finish();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }

        return returnVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.ticket_options, menu);

        // Save uses id 0 and has its own listener, so onOptionsItemSelected never receives it.
        final MenuItem item1 = menu.add(Menu.NONE, 0, 1, "Save");
        item1.setIcon(R.drawable.ic_action_ok);
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item1.setOnMenuItemClickListener(onSaveMenuItemClickListener);

        return true;
    }

    private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            saveRedispatch();
            return true;
        }
    };

    private void saveRedispatch() {
        final EditText comment = (EditText) this.findViewById(R.id.comment);
        // Kept in a field as well as passed to the task, because sendRedispatchEmail reads it
        // after the save succeeds.
        mComment = comment.getText().toString();
        final CheckBox saveOnBorisCb = (CheckBox) this.findViewById(R.id.saveToBorisCheckbox);
        // Unlike notes, an empty comment does not stop the save; the redispatch still goes ahead.
        new AsyncSaveRedispatch(mTicketId, saveOnBorisCb.isChecked(), mComment).execute();
    }

    private class AsyncSaveRedispatch extends AsyncTask<String, String, String> {
        private String mTicketId = "";
        private String mComment = "";
        private boolean mSaveOnBoris = false;
        private String mError = "";
        private String mResult = "";
        private ProgressDialog mDialog = new ProgressDialog(RedispatchActivity.this);

        public AsyncSaveRedispatch(String taskId, boolean saveOnBoris, String comment) {
            mSaveOnBoris = saveOnBoris;
            mTicketId = taskId;
            mComment = comment;
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage("Please wait");
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(final String... params) {
            try {
                mResult = "";
                mError = "";

                String result = "";
                // The comment step runs only when there is text. If the service rejects it, that
                // reply is stored as mResult and the method returns, so onPostExecute parses the
                // failure and the redispatch call is never made.
                if (mComment.length() != 0) {
                    result = ServiceAdapter.saveAtomTaskComment(mTicketId, mSaveOnBoris, mComment);
                    if (!new AtomResponse(result).isOk()) {
                        mResult = result;
                        return null;
                    }
                }
                // Reached either with no comment or after the comment was accepted; this reply
                // becomes the result that onPostExecute parses.
                result = ServiceAdapter.saveAtomTaskRedispatch(mTicketId);
                mResult = result;
            } catch (final ServiceException se) {
                mError = se.getMessage();
            } catch (final Exception e) {
            }
            // After any exception other than ServiceException, both fields stay empty, so
            // onPostExecute reports "no response content from Atom".
            return null;
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            AtomResponse resp = null;

            // Same precedence as for notes: the error text first, then a non-empty reply, then a
            // code -1 fallback.
            if (mError != null && !mError.isEmpty()) {
                resp = new AtomResponse(-1, mError);
            } else if (!mResult.isEmpty()) {
                resp = new AtomResponse(mResult);
            } else {
                resp = new AtomResponse(-1, "no response content from Atom");
            }

            if (!resp.isOk()) {
                onSaveError(resp);
            } else {
                onSaveOk();
            }
        }

    }

    /**
     * Closes the keyboard for the comment field. Because the only caller passes a failed response,
     * the response's own error text is shown.
     */
    private void onSaveError(final AtomResponse resp) {
        final EditText comment = (EditText) this.findViewById(R.id.comment);
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
        if (!resp.isOk()) {
            Toast.makeText(this.getApplicationContext(), resp.getErrorMsg(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this.getApplicationContext(), "There has been an error and the redispatch cannot be saved. Please contact helpdesk@mail.example(" + resp.getErrorMsg() + ")", Toast.LENGTH_LONG).show();
        }
    }

    private void onSaveOk() {
        Toast.makeText(this.getApplicationContext(), "Redispatched", Toast.LENGTH_LONG).show();
        // The ticket list starts and this activity finishes before the chooser launches; the
        // fields the email needs are still readable after finish.
        goBackToTicketList();
        sendRedispatchEmail();
    }

    private void goBackToTicketList() {
        // Starts TicketTabActivity with no intent flags; finish then removes this screen from the
        // back stack.
        final Intent intent = new Intent(getApplicationContext(), TicketTabActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void sendRedispatchEmail() {
        String[] emails;
        // Recipients come from AtomCache and are copied one by one into the array that EXTRA_EMAIL
        // takes. If the list is empty, a single fixed fallback address is used instead.
        final List<String> emailList = AtomCache.getGlOrFcEmails(this);
        if (!emailList.isEmpty()) {
            emails = new String[emailList.size()];
            for (int i = 0; i < emailList.size(); i++) {
                emails[i] = emailList.get(i);
            }
        } else {
            emails = new String[]{"dispatch.lead@mail.example"};
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);

        // Example: order type "T", order number 123, customer "C" and product "P" give the subject
        // "T 123 - C - P".
        final StringBuilder subject = new StringBuilder();
        subject.append(mOrderType).append(" ");
        subject.append(mOrderNumber);
        subject.append(" - ").append(mCustomer).append(" - ");
        subject.append(mProduct);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());

        final StringBuilder body = new StringBuilder();
        body.append("Task redispatch is requested");
        // The comment paragraph is added only when one was typed; the closing "(via qTrac ATOM)"
        // line is always added.
        if (mComment.length() != 0) {
            body.append("\n\n").append(mComment);
        }
        body.append("\n\n(via qTrac ATOM)");
        emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());

        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
