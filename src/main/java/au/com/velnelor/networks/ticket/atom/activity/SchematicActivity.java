/*
 * Looks up trails for the current order and downloads a PDF schematic of a chosen trail, then
 * hands it to an external viewer. The flow has two steps. First, the Get Trails button hides the
 * trail controls, clears the stored session and runs AsyncGetTrails with the order number and a
 * cap of 20. On success, onGetTrailsOk keeps the returned session, fills the spinner and shows the
 * Get Schematic button. That button passes the session and the selected trail to
 * AsyncGetTrailSchematic, which writes schematic.pdf into the external cache directory and opens
 * it with ACTION_VIEW. mOrderNumber comes from the parent AtomTabActivity when the fragment
 * becomes visible, so the tab must have been shown before Get Trails is pressed.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

import java.io.File;
import java.util.List;

public class SchematicActivity extends VelnelorSherlockFragment {

    /**
     * Session returned by the last successful trails lookup. Every schematic request needs it, and
     * it is reset to "" while the schematic button is hidden at the start of each new lookup.
     */
    private String mAtomOnpsSession = "";
    private String mOrderNumber;
    /**
     * Upper bound on the number of trails requested in each lookup.
     */
    private static final int MAX_TRAILS = 20;

    Button mGetTrailsBtn;
    private Spinner mTrailsSpinner;
    private ArrayAdapter<String> mTrailsAdapter;
    private View mTrailsTextView;
    private Button mGetSchematicButton;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The order number is only read when the fragment becomes visible. The hosting activity
        // must be an AtomTabActivity, otherwise the cast throws.
        if (isVisibleToUser) {
            AtomTabActivity parent = (AtomTabActivity) getActivity();
            mOrderNumber = parent.getOrderNumber();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.schematic, container, false);

        mTrailsTextView = view.findViewById(R.id.trailsTextView);

        mTrailsSpinner = (Spinner) view.findViewById(R.id.trailsSpinner);
        mTrailsTextView = view.findViewById(R.id.trailsTextView);
        mGetTrailsBtn = (Button) view.findViewById(R.id.getTrailsButton);
        mGetTrailsBtn.setOnClickListener(onGetTrailsButtonClickListner);

        mGetSchematicButton = (Button) view.findViewById(R.id.getSchematicButton);
        mGetSchematicButton.setOnClickListener(onGetSchematicButtonClickListner);

        return view;
    }

    private View.OnClickListener onGetTrailsButtonClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            /* Reset the whole lot
             */
            mTrailsSpinner.setVisibility(View.GONE);
            // The trail list, label and schematic button stay hidden until a new list arrives in
            // onGetTrailsOk, so a schematic cannot be requested against an outdated session.
            mTrailsSpinner.setVisibility(View.GONE);
            mGetSchematicButton.setVisibility(View.GONE);
            mTrailsTextView.setVisibility(View.GONE);
            mAtomOnpsSession = "";

            // mOrderNumber must be a decimal string, for example "123456" becomes 123456L. A null
            // or non-numeric value throws NumberFormatException on the UI thread.
            long orderNumber = Long.parseLong(mOrderNumber);
            AsyncGetTrails task = new AsyncGetTrails(orderNumber, MAX_TRAILS);
            task.execute();
        }
    };

    private View.OnClickListener onGetSchematicButtonClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button is only visible after onGetTrailsOk, so the spinner's selected item is
            // one of the returned trail strings. The spinner is expected to hold at least one
            // entry.
            String trail = mTrailsSpinner.getSelectedItem().toString();
            AsyncGetTrailSchematic task = new AsyncGetTrailSchematic(mAtomOnpsSession, trail);
            task.execute();
        }
    };

    private void onGetTrailsError(AtomResponse resp) {
        // The task can finish after the fragment has been detached. In that case getActivity is
        // null and the toast is skipped.
        if (getActivity() != null) {

            if (!resp.isOk()) {
                String errorMsg = "Unable to get trials for order " + mOrderNumber + " from ONPS, via ATOM";
                Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "The order cannot be found", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onGetTrailsOk(AtomTrailsResponse resp) {
        if (getActivity() != null) {

            // The session is kept alongside the trail list because AsyncGetTrailSchematic needs
            // both.
            mAtomOnpsSession = resp.getSession();
            List<String> list = resp.getTrails();
            // A fresh adapter is built on each success, replacing any earlier list rather than
            // appending to it.
            mTrailsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
            mTrailsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mTrailsSpinner.setAdapter(mTrailsAdapter);
            mTrailsSpinner.setVisibility(View.VISIBLE);
            mTrailsSpinner.setVisibility(View.VISIBLE);
            mGetSchematicButton.setVisibility(View.VISIBLE);
            mTrailsTextView.setVisibility(View.VISIBLE);
        }
    }

    private class AsyncGetTrails extends AsyncTask<String, String, String> {

        private String mError;
        private String mResult;
        private long mOrderNumber = -1;
        private int mMaximumTrails = 0;

        /**
         * getActivity is read when the task is constructed in the click handler, while the
         * fragment is attached.
         */
        private ProgressDialog mDialog = new ProgressDialog(SchematicActivity.this.getActivity());

        public AsyncGetTrails(long orderNumber, int maximumTrails) {
            mOrderNumber = orderNumber;
            mMaximumTrails = maximumTrails;
        }

        @Override
        protected void onPreExecute() {
            this.mDialog.setMessage("Please wait while the ONPS server is contacted. This may take 10 seconds or more.");
            this.mDialog.setCanceledOnTouchOutside(false);
            this.mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A new task is created per click, so mError and mResult start null. On a
                // ServiceException, mResult stays null and only mError is set.
                mResult = ServiceAdapter.getOnpsTrails(mOrderNumber, mMaximumTrails);
            } catch (ServiceException se) {
                mError = se.getMessage();
                Log.e("QTrac", "getOpsTrails error " + se);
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

            if (this.mDialog.isShowing()) {
                this.mDialog.dismiss();
            }

            AtomTrailsResponse resp;

            // The error check comes first so that a null mResult is never dereferenced after an
            // exception. A successful call that returns "" becomes a -1 response with a fixed
            // message.
            if (mError != null && !mError.isEmpty()) {
                resp = new AtomTrailsResponse(-1, mError);
            } else if (!mResult.isEmpty()) {
                resp = new AtomTrailsResponse(mResult);
            } else {
                resp = new AtomTrailsResponse(-1, "no response content from Atom");
            }

            // The response is built as an AtomTrailsResponse so that onGetTrailsOk can read the
            // session and trails from it.
            if (!resp.isOk()) {
                onGetTrailsError(resp);
            } else {
                onGetTrailsOk(resp);
            }
        }

    }

    /**
     * Shows the failed response's error text, which includes the missing-storage message thrown in
     * doInBackground.
     */
    private void onGetTrailSchematicError(AtomResponse resp) {
        if (getActivity() != null) {

            if (!resp.isOk()) {
                Toast.makeText(getActivity().getApplicationContext(), resp.getErrorMsg(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "The schematic cannot be found", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Skipped if the fragment has been detached by the time the download finishes.
     */
    private void onGetTrailSchematicOk(String downloadedFilename) {
        if (getActivity() == null) {
            return;
        }
        File file = new File(downloadedFilename);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI is tagged as application/pdf so that Android offers apps able to view PDFs.
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack, so leaving it returns here and does
        // not leave it resumable.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    private class AsyncGetTrailSchematic extends AsyncTask<String, String, String> {

        private String mSession;
        private String mTrail;
        private String mSchematicPdfFilename = "";
        private String mError = "";
        private ProgressDialog mDialog = new ProgressDialog(SchematicActivity.this.getActivity());
        /**
         * Resolved on the UI thread at construction. getExternalCacheDir returns null when
         * external storage is unavailable, which doInBackground checks before downloading.
         */
        private File mCacheDir = SchematicActivity.this.getActivity().getApplicationContext().getExternalCacheDir();

        public AsyncGetTrailSchematic(String session, String trail) {
            mTrail = trail;
            mSession = session;
        }

        @Override
        protected void onPreExecute() {
            this.mDialog.setMessage("Please wait. ONPS is generating the schematic and may take 15 seconds or more.");
            this.mDialog.setCanceledOnTouchOutside(false);
            this.mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                if (mCacheDir == null) {
                    // Throwing ServiceException sends missing storage through the same catch and
                    // error toast as a failed download.
                    throw new ServiceException("There is no external storage to save the schematic in");
                }
                // The file name is fixed, so each download overwrites the previous schematic in
                // the app's external cache.
                mSchematicPdfFilename = mCacheDir.getAbsolutePath() + "/schematic.pdf";
                ServiceAdapter.downloadSchematicForTrail(mSession, mTrail, mSchematicPdfFilename);
            } catch (ServiceException se) {
                mError = se.getMessage();
                Log.e("QTrac", "getOpsTrails error " + se);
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

            if (this.mDialog.isShowing()) {
                this.mDialog.dismiss();
            }

            AtomResponse resp;

            // There is no response body to parse here. Success is judged only by the absence of an
            // error message, with mError starting as "".
            if (mError == null || mError.isEmpty()) {
                resp = new AtomResponse();
            } else {
                resp = new AtomResponse(-1, mError);
            }

            if (!resp.isOk()) {
                onGetTrailSchematicError(resp);
            } else {
                onGetTrailSchematicOk(mSchematicPdfFilename);
            }
        }
    }
}
