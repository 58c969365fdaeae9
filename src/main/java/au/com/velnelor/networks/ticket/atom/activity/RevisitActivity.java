/*
 * Lets the user pick a revisit date for a ticket and sends it to the service off the UI thread.
 * onCreate reads the ticketId and orderNumber extras, titles the screen, and limits the calendar
 * to a window from now to 32 days ahead, with tomorrow preselected. The Save action calls
 * saveRevisit, which formats the chosen day and starts AsyncSaveRevisit. That task's onPostExecute
 * builds an AtomResponse and routes it to onSaveRevisitOk, which toasts and returns to
 * TicketTabActivity, or to onSaveRevisitError. Logout invalidates the token and restarts Main in a
 * cleared task.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.CalendarView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RevisitActivity extends VelnelorSherlockActivity {

    private String mTicketNumber;
    /**
     * Assigned the application context in every onCreate; being static, it is shared by all
     * instances of this activity.
     */
    static Context mContext;

    /**
     * Returns true so the click counts as consumed once the save task has been started.
     */
    private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            saveRevisit();
            return true;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAtomActivity();
        setContentView(R.layout.atom_revisit);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        EasyTracker.getInstance().activityStart(this);
        mContext = getApplicationContext();
        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras, or b is null. A missing orderNumber reads as 0,
        // which gives the title "Revisit 0".
        mTicketNumber = b.getString("ticketId");
        String orderNumber = "" + b.getLong("orderNumber");
        getSupportActionBar().setTitle("Revisit " + orderNumber);

        CalendarView calView = (CalendarView) findViewById(R.id.calendarView);
        calView.setShowWeekNumber(false);
        // The earliest selectable day is the one containing a point one second before now, so
        // earlier days are disabled.
        long minDate = System.currentTimeMillis() - 1000;
        calView.setMinDate(minDate);

        Calendar c = Calendar.getInstance();
        // Preselects tomorrow. The same Calendar is then advanced again for the upper bound, so
        // the order of these two steps matters.
        c.add(Calendar.DATE, 1);  // number of days to add
        long firstDate = c.getTime().getTime();
        calView.setDate(firstDate);

        // c already stands one day ahead, so the maximum is 32 days from now. For example, opened
        // on the 1st of a 31-day month, tomorrow is the 2nd and the last selectable day is the 2nd
        // of the next month.
        c.add(Calendar.DATE, 31);
        long maxDate = c.getTime().getTime();
        calView.setMaxDate(maxDate);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.mnu_logout:
                AtomAuthenticationToken.invalidateToken(getBaseContext());
                // Closing all activities a logging out
                Intent intent = new Intent(getBaseContext(), Main.class);
                // Clearing the task leaves Main as the only activity, so Back cannot return to
                // screens that were open before logout.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            default:
                // Every other item, including those inflated from ticket_options, is left to the
                // superclass, whose result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.ticket_options, menu);
        // The Save item has id Menu.NONE, so the switch in onOptionsItemSelected never matches it.
        // Its click is handled by onSaveMenuItemClickListener instead.
        MenuItem saveItem = menu.add(Menu.NONE, Menu.NONE, 1, "Save");
        saveItem.setIcon(R.drawable.ic_action_ok);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        saveItem.setOnMenuItemClickListener(onSaveMenuItemClickListener);
        return true;
    }

    private void saveRevisit() {
        CalendarView calView = (CalendarView) findViewById(R.id.calendarView);
        // getDate gives the selected day in milliseconds. SimpleDateFormat renders it in the
        // default time zone, so the 5th of July becomes "05/07/" followed by the four-digit year.
        Date date = new Date(calView.getDate());
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        AsyncSaveRevisit saveTask = new AsyncSaveRevisit(mTicketNumber, formatter.format(date));
        saveTask.execute();
    }

    /**
     * Called by the task whenever the built response fails isOk. The service's error text is shown
     * as a long toast.
     */
    private void onSaveRevisitError(AtomResponse resp) {
        if (!resp.isOk()) {
            Toast.makeText(getApplicationContext(), resp.getErrorMsg(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "There has been an error and the revisit cannot be saved. Please contact helpdesk@support.example(" + resp.getErrorMsg() + ")", Toast.LENGTH_LONG).show();

        }
    }

    private void onSaveRevisitOk() {
        Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
        goBackToTicketList();
    }

    /**
     * Finishing after starting TicketTabActivity keeps the revisit screen out of the back stack.
     */
    private void goBackToTicketList() {
        Intent intent = new Intent(getApplicationContext(), TicketTabActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Results travel through the m_ fields rather than the AsyncTask result value, since
     * doInBackground always returns null.
     */
    private class AsyncSaveRevisit extends AsyncTask<String, String, String> {

        private String m_ticketNumber = "";
        private String m_revisitDate = "";
        private String m_error = "";
        private String m_result = "";

        /**
         * Built when saveRevisit constructs the task, using the activity as the context, since a
         * dialog needs an activity window.
         */
        private ProgressDialog m_dialog = new ProgressDialog(RevisitActivity.this);

        public AsyncSaveRevisit(String prNumber, String revisitDate) {
            this.m_ticketNumber = prNumber;
            this.m_revisitDate = revisitDate;
        }

        @Override
        protected void onPreExecute() {
            this.m_dialog.setMessage("Please wait");
            this.m_dialog.setCanceledOnTouchOutside(false);
            this.m_dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Cleared at the start of each run so that onPostExecute sees only this run's
                // outcome.
                m_result = "";
                m_error = "";
                Log.d("QTrac", "pr = " + this.m_ticketNumber);
                // A ServiceException leaves m_result empty and records its message in m_error,
                // which onPostExecute checks first.
                m_result = au.com.velnelor.networks.service.ServiceAdapter.saveAtomTaskRevisit(this.m_ticketNumber, this.m_revisitDate);
            } catch (ServiceException se) {
                m_error = se.getMessage();
                Log.e("QTrac", "revisit " + se);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (this.m_dialog.isShowing()) {
                this.m_dialog.dismiss();
            }

            AtomResponse resp;

            // An exception message takes priority over any body. If neither an error nor a body is
            // present, for example when the service returned "", a -1 response with a fixed
            // message is created so that the error path still runs.
            if (m_error != null && m_error.length() > 0) {
                resp = new AtomResponse(-1, m_error);
            } else if (m_result.length() > 0) {
                resp = new AtomResponse(m_result);
            } else {
                resp = new AtomResponse(-1, "no response content from Atom");
            }

            if (resp.isOk()) {
                onSaveRevisitOk();
            } else {
                onSaveRevisitError(resp);
            }
        }
    }
}
