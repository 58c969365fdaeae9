/*
 * Shows the sent and failed inspections, those with status 2 or 3, as a list, and opens a tapped
 * one in InspectionActivity by its row id. Like the saved list, it loads off the UI thread only
 * when the view exists and the tab is visible, using the mIsViewLoaded, mIsVisible and
 * mIsDataLoaded flags. refreshData does not re-query the list. Instead it starts
 * OutgoingQueueService and passes it a Messenger. The service's replies come back to the handler,
 * which shows a toast for each.
 */
package au.com.velnelor.networks.whs.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.helpers.WHSFragmentCommunicator;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.whs.dao.InspectionsSentAutoCompleteCursorAdapter;
import au.com.velnelor.networks.whs.dao.TemplateDao;
import au.com.velnelor.networks.whs.dao.TemplateDao.TemplateColumns;
import au.com.velnelor.networks.whs.service.OutgoingQueueService;

/**
 * Registered on the host as sentCommunicator, so refreshData here means handing the outgoing queue
 * to the service.
 */
public class InspectionsSentActivity extends VelnelorSherlockFragment implements WHSFragmentCommunicator {

    private static final String TAG = "InspectionsSentActivity";

    /**
     * True only after onPostExecute, and reset by onPreExecute and onStop, so a visible resume
     * runs the query again.
     */
    private boolean mIsDataLoaded = false;
    private boolean mIsViewLoaded = false;
    private boolean mIsVisible = false;

    private TextView mEmptyText;
    private DatabaseAdapter dba;
    private InspectionsSentAutoCompleteCursorAdapter adapter;

    private ListView mList;
    private Cursor cursor;
    private ProgressDialog mProgressDialog;

    private AsyncProgressBar mAsyncProgressBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((WHSTabActivity) getActivity()).sentCommunicator = this;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.whs_forms,
                container, false);

        mEmptyText = (TextView) view.findViewById(R.id.emptyMsg);
        mEmptyText.setText("No inspections found");

        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                Log.d(TAG, "Inspection selected from list ");
                // The item is the list's cursor moved to the tapped position, so _id is that row's
                // database id.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                long rowId = c.getLong(c.getColumnIndex("_id"));

                //Use the rowID from the cursor to launch the selected inspection
                Intent intent = new Intent(getActivity().getApplicationContext(), InspectionActivity.class);
                // The id goes to InspectionActivity as a long extra named rowId.
                intent.putExtra("rowId", rowId);

                startActivity(intent);
            }
        });
        registerForContextMenu(mList);

        // Set only once the list exists, so an earlier visibility hint just records mIsVisible and
        // leaves the load to onResume.
        mIsViewLoaded = true;
        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            mIsVisible=true;

            // A load starts only for a built view with no current data, so going back to the tab
            // reuses the loaded list.
            if (mIsViewLoaded && !mIsDataLoaded) {
                loadSentInspections();
            }
        } else {
            mIsVisible = false;
        }
    }

    private void loadSentInspections () {

        mAsyncProgressBar = new AsyncProgressBar();

        // doInBackground reads params[0] as the Context and params[1] as the adapter, so this
        // order must be kept.
        mAsyncProgressBar.execute(getActivity(),adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsDataLoaded=false;
        // Ends the activity's management of the cursor; the reset flag makes the next resume query
        // again.
        getActivity().stopManagingCursor(cursor);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        System.out.println("onDestroy");
            // Closes the last cursor and database adapter, and dismisses any dialog that is still
            // showing so it does not outlive the fragment.
            super.onDestroy();
        //Close database resources
        if (cursor != null)
            cursor.close();
        if (dba != null)
            dba.close();
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers returning to a tab that is already visible, where no new visibility hint arrives.
        if(mIsVisible && mIsViewLoaded && !mIsDataLoaded) {
            loadSentInspections();
        }
    }

    /**
     * Runs the status query on a worker thread, and binds the result to the list on the UI thread.
     */
    private class AsyncProgressBar extends AsyncTask <Object , Integer, Cursor > {

        private InspectionsSentAutoCompleteCursorAdapter madapter;
        private Context mcontext;

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate dialog until onPostExecute dismisses it.
            mProgressDialog = new ProgressDialog (getActivity());
            mProgressDialog.setIndeterminate (true);
            mProgressDialog.setMessage("Loading. Please wait...");
            mProgressDialog.show();

            mIsDataLoaded = false;
        }

        @Override
        protected Cursor doInBackground(Object... params) {

            // sent or failed inspections
            StringBuilder where = new StringBuilder();
            where.append(TemplateColumns.STATUS).append(" = ")
                    .append(2);
            where.append(" or ");
            where.append(TemplateColumns.STATUS).append(" = ")
                    .append(3);

            // The clause built above reads STATUS = 2 or STATUS = 3, with both values inlined.
            mcontext = (Context)params[0];
            madapter = (InspectionsSentAutoCompleteCursorAdapter) params[1];


            //Create a database adapter to query the database
            dba = new DatabaseAdapter(mcontext);

            // Rows come newest first, in the created-by order from TemplateDao.
            cursor = dba.query(TemplateDao.CONTENT_URI,
                    TemplateDao.TEMPLATES_LIST_PROJECTION, where.toString(), null,
                    TemplateDao.getOrderByForCreatedByDesc());

            ((Activity) mcontext).startManagingCursor(cursor);
            return cursor;


        }

        @Override
        protected void onPostExecute(final Cursor result) {
            //Give the list adapter the cursor
            madapter = new InspectionsSentAutoCompleteCursorAdapter(
                    mcontext, result);
            // onPostExecute runs on the UI thread, so the list can be given its adapter here.
            mList.setAdapter(madapter);

            mEmptyText.setVisibility(View.GONE);
            mProgressDialog.dismiss();
            mIsDataLoaded=true;
        }
    }

    /**
     * The Handler binds to the looper of the thread that builds the fragment; the service's
     * Messenger replies are delivered there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            // Once the fragment is detached there is no activity to show a toast, so the reply is
            // dropped.
            if(getActivity()==null){
                return;
            }
            Object response = message.obj;
            // A reply counts as a success only when arg1 is RESULT_OK and obj is not null. For
            // example, arg1 RESULT_OK, arg2 0 and obj "5" shows "Sent 5", while other arg2 values
            // show nothing.
            if (message.arg1 == Activity.RESULT_OK && response != null) {
                switch (message.arg2) {
                    case 0:
                        Toast.makeText(getActivity().getBaseContext(),
                                "Sent " + message.obj, Toast.LENGTH_LONG).show();
                        break;
                }
            } else {
                // A missing obj or any other result code both show the same failure toast.
                Toast.makeText(getActivity(), "Service failed.", Toast.LENGTH_LONG).show();
            }
        }

    };
    private void startTheService(){
            // Each call starts the service again with a fresh Messenger wrapping the same handler.
            Intent intent = new Intent(getActivity(), OutgoingQueueService.class);

            // Create a new Messenger for the communication back
            Messenger messenger = new Messenger(handler);
            // The service gets the Messenger under the key MESSENGER to reply through.
            intent.putExtra("MESSENGER", messenger);

            getActivity().startService(intent);
    }

    @Override
    public void refreshData()
    {
        // Starts sending instead of re-querying, so the list shown stays as it was.
        startTheService();
    }

}
