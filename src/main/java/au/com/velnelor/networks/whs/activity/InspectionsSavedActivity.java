/*
 * Shows the saved inspections, those with status 1, as a list, and opens a tapped one in
 * InspectionActivity by its row id. The query runs off the UI thread, and only once the fragment's
 * view exists and the user can see it. Three flags make this work: mIsViewLoaded is set in
 * onCreateView, mIsVisible tracks setUserVisibleHint, and mIsDataLoaded goes true after a load and
 * false again in onStop. Whichever of setUserVisibleHint or onResume comes last starts the load.
 * The host tab activity gets this fragment as savedCommunicator, so it can call refreshData to
 * force a reload.
 */
package au.com.velnelor.networks.whs.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.helpers.WHSFragmentCommunicator;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.whs.dao.InspectionsAutoCompleteCursorAdapter;
import au.com.velnelor.networks.whs.dao.TemplateDao;
import au.com.velnelor.networks.whs.dao.TemplateDao.TemplateColumns;

public class InspectionsSavedActivity extends VelnelorSherlockFragment implements WHSFragmentCommunicator {
    private static final String TAG= "InspectionsSavedActivity";

    /**
     * Set true only at the end of onPostExecute, and cleared in onPreExecute and onStop, so the
     * next visible resume queries again.
     */
    private boolean mIsDataLoaded = false;
    private boolean mIsViewLoaded = false;
    private boolean mIsVisible = false;

    private TextView mEmptyText;
    /**
     * Created anew by each background load and closed in onDestroy.
     */
    private DatabaseAdapter dba;
    private InspectionsAutoCompleteCursorAdapter adapter;

    private ListView mList;
    /**
     * Assigned on the worker thread in doInBackground; the activity manages it until onStop, and
     * onDestroy closes it.
     */
    private Cursor cursor;
    private ProgressDialog mProgressDialog;

    private AsyncProgressBar mAsyncProgressBar;

    @Override
    public void onAttach(Activity activity) {
        // The cast needs the host to be a WHSTabActivity; any other host throws ClassCastException
        // here.
        super.onAttach(activity);
        ((WHSTabActivity) getActivity()).savedCommunicator = this;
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
                // For a cursor-backed list the item is the shared cursor already moved to the
                // tapped row, so the _id read belongs to that row.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                long rowId = c.getLong(c.getColumnIndex("_id"));

                //Use the rowID from the cursor to launch the selected inspection
                Intent intent = new Intent(getActivity()
                        .getApplicationContext(), InspectionActivity.class);
                // The id is passed as a long under the key rowId.
                intent.putExtra("rowId", rowId);

                startActivity(intent);
            }
        });
        registerForContextMenu(mList);

        // hide the download button if it exists.
        if (getActivity() != null && getActivity().findViewById(R.id.downloadButton) != null)
            getActivity().findViewById(R.id.downloadButton).setVisibility(View.GONE);

        // Set last, so a visibility hint that arrives before the view exists only records
        // mIsVisible, and the load is left to onResume.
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

            // Loads only if the list view exists and nothing is loaded yet, which stops repeated
            // swipes from re-querying.
            if (mIsViewLoaded && !mIsDataLoaded) {
                loadSavedInspections();
            }
        } else {
            mIsVisible = false;
        }
    }

    private void loadSavedInspections () {

        mAsyncProgressBar = new AsyncProgressBar();

        // The order of the arguments matters: doInBackground casts params[0] to Context and
        // params[1] to the adapter.
        mAsyncProgressBar.execute(getActivity(),adapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsDataLoaded=false;
        // Hands the cursor back from the activity's management, and the cleared flag makes the
        // next resume run a fresh query.
        getActivity().stopManagingCursor(cursor);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
            super.onDestroy();
        //Close database resources
        if (cursor != null)
            cursor.close();
        if (dba != null)
            dba.close();
        // Dismissing here stops a dialog that is still showing from outliving the fragment.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
     }

    @Override
    public void onResume() {
        super.onResume();

        // hide the download button
        getActivity().findViewById(R.id.downloadButton).setVisibility(View.GONE);
        // The same three-flag check as setUserVisibleHint, so the data loads when resuming a tab
        // that is already visible.
        if (mIsVisible && mIsViewLoaded && !mIsDataLoaded) {
            loadSavedInspections();
        }
        // hide the download button again
        getActivity().findViewById(R.id.downloadButton).setVisibility(View.GONE);
    }

    @Override
    public void refreshData()
    {
        // Reloads without checking the flags, so a call while a load is running starts a second
        // task.
        loadSavedInspections();
    }

    /**
     * Object params carry the context and the adapter. The Cursor result is handed to
     * onPostExecute on the UI thread.
     */
    private class AsyncProgressBar extends AsyncTask <Object , Integer, Cursor > {

        private InspectionsAutoCompleteCursorAdapter madapter;
        private Context mcontext;

        @Override
        protected void onPreExecute() {
            mIsDataLoaded = false;
            mProgressDialog = new ProgressDialog (getActivity());
            mProgressDialog.setIndeterminate (true);
            mProgressDialog.setMessage("Loading. Please wait...");
            mProgressDialog.show();
        }

        @Override
        protected Cursor doInBackground(Object... params) {

            // saved inspections only
            StringBuilder where = new StringBuilder();
            where.append(TemplateColumns.STATUS).append(" = ")
                    .append(1);

            mcontext = (Context)params[0];
            madapter = (InspectionsAutoCompleteCursorAdapter) params[1];


            //Create a database adapter to query the database
            dba = new DatabaseAdapter(mcontext);

            // Rows come newest first, using the created-by order that TemplateDao supplies.
            cursor = dba.query(TemplateDao.CONTENT_URI,
                    TemplateDao.TEMPLATES_LIST_PROJECTION, where.toString(), null,
                    TemplateDao.getOrderByForCreatedByDesc());

            ((Activity) mcontext).startManagingCursor(cursor);
            return cursor;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate (final Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final Cursor result) {
            //Give the list adapter the cursor
            madapter = new InspectionsAutoCompleteCursorAdapter(
                    mcontext, result);
            mList.setAdapter(madapter);

            // An empty result, for example a count of 0, shows the "No inspections found" text;
            // any rows hide it.
            if(madapter.getCount() == 0){
                mEmptyText.setVisibility(View.VISIBLE);
            }
            else{
                mEmptyText.setVisibility(View.GONE);
            }
            mProgressDialog.dismiss();
            mIsDataLoaded=true;
        }
    }


}
