/*
 * Lists the local form templates whose status column is 0, sorted by title, and turns a tapped
 * template into a new inspection that opens in InspectionActivity. Loading runs in an AsyncTask
 * that shows a progress dialog, queries through DatabaseAdapter off the UI thread, then binds the
 * cursor to the list and shows the download button only when the list is empty. Three flags (view
 * created, visible, data loaded) decide when a load starts, and onStop clears the loaded flag so
 * the list is read again later. refreshData starts TemplateService with a Messenger wrapping the
 * handler, and a successful reply triggers a reload.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.helpers.WHSFragmentCommunicator;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.whs.dao.InspectionDao;
import au.com.velnelor.networks.whs.dao.TemplateDao;
import au.com.velnelor.networks.whs.dao.TemplateDao.TemplateColumns;
import au.com.velnelor.networks.whs.dao.TemplatesAutoCompleteCursorAdapter;
import au.com.velnelor.networks.whs.model.Inspection;
import au.com.velnelor.networks.whs.model.Template;
import au.com.velnelor.networks.whs.service.TemplateService;

public class TemplatesActivity extends VelnelorSherlockFragment implements WHSFragmentCommunicator {
	private static final String TAG = "FormsActivity";
	private ListView mList;
	private ProgressDialog mProgressDialog = null;
	private TemplatesAutoCompleteCursorAdapter adapter;
	private Cursor cursor;
	/**
	 * Set true only at the end of onPostExecute and cleared in onPreExecute and onStop; with the
	 * two flags below it stops repeated loads while a list is already bound.
	 */
	private boolean mIsDataLoaded = false;
	private boolean mIsViewLoaded = false;
	private boolean mIsVisible = false;
	private DatabaseAdapter dba;
	private AsyncProgressBar mAsyncProgressBar;

	@Override
	public void onAttach(Activity activity) {
		// Registers this fragment as the host's forms communicator so the host's refresh item and
		// download button reach refreshData; the cast requires the host to be a WHSTabActivity.
		super.onAttach(activity);
		((WHSTabActivity) getActivity()).formsCommunicator = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.whs_forms, container, false);
		mList = (ListView) rootView.findViewById(android.R.id.list);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				Log.d(TAG, "Template selected from list ");
				// 1. get the selected template
				Cursor c = (Cursor) a.getItemAtPosition(position);
				// getItemAtPosition returns the adapter's cursor already moved to the tapped row,
				// so its "_id" column is the template's row id.
				long rowId = c.getLong(c.getColumnIndex("_id"));
				TemplateDao templateDao = new TemplateDao();
				Template template = templateDao
						.findById(TemplatesActivity.this.getActivity().getApplicationContext(), rowId);
				// 2. create an inspection from the template
				InspectionDao inspectionDao = new InspectionDao();
				Inspection inspection = template.createInspection();
				inspectionDao.create(TemplatesActivity.this.getActivity().getApplicationContext(), inspection);
				// The id is read only after create has run and is sent to InspectionActivity as
				// the "rowId" extra.
				long inspectionId = inspection.get_id();
				Intent intent = new Intent(TemplatesActivity.this.getActivity().getApplicationContext(),
						InspectionActivity.class);
				intent.putExtra("rowId", inspectionId);
				TemplatesActivity.this.startActivity(intent);
			}
		});

		registerForContextMenu(mList);
		Button downloadButton = (Button) rootView.findViewById(R.id.downloadButton);
		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		// The view is ready, but loading waits until the page is also visible, in
		// setUserVisibleHint or onResume.
		mIsViewLoaded = true;

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			mIsVisible = true;
			// The pager can report visibility before onCreateView has run, so a load starts here
			// only once the list exists; otherwise onResume starts it.
			if (mIsViewLoaded && !mIsDataLoaded) {
				loadTemplatesFromDB();
			}
		} else {
			mIsVisible = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Forces a fresh query the next time the fragment resumes while visible.
		mIsDataLoaded = false;
		getActivity().stopManagingCursor(cursor);
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what the last load created: the cursor, the database adapter and any open
		// dialog.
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
		if (mIsVisible && mIsViewLoaded && !mIsDataLoaded) {
			loadTemplatesFromDB();
		}
		// Before the first load the adapter is null and the button is hidden; it is shown only for
		// a loaded, empty list.
		if (adapter != null && adapter.getCount() == 0) {
			getActivity().findViewById(R.id.downloadButton).setVisibility(View.VISIBLE);
		} else {
			getActivity().findViewById(R.id.downloadButton).setVisibility(View.GONE);
		}
	}

	private void loadTemplatesFromDB() {
		mAsyncProgressBar = new AsyncProgressBar();
		mAsyncProgressBar.execute(getActivity());
	}

	private void startTheTemplateService() {
		Intent intent = new Intent(getActivity(), TemplateService.class);
		// The service replies through this Messenger, so results arrive in handleMessage on the
		// thread that owns the handler.
		Messenger messenger = new Messenger(handler);
		intent.putExtra("MESSENGER", messenger);
		getActivity().startService(intent);

	}

	@Override
	public void refreshData() {
		// Reuses the dialog created by the most recent load rather than making a new one.
		mProgressDialog.setMessage("Downloading new forms. Please wait...");
		mProgressDialog.show();
		startTheTemplateService();

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// The service may reply after the fragment has detached; the reply is then dropped and
			// the dialog stays as it is.
			if (getActivity() == null) {
				return;
			}

			Object val = message.obj;
			mProgressDialog.dismiss();
			// Success needs arg1 == RESULT_OK and a non-null obj; then arg2 == 0 reloads the list
			// and any other arg2 shows "Download failed", while every other reply shows "Service
			// failed".
			if (message.arg1 == Activity.RESULT_OK && val != null) {

				switch (message.arg2) {

				case 0:
					loadTemplatesFromDB();
					break;
				default:

					Toast.makeText(getActivity(), "Download failed.", Toast.LENGTH_LONG).show();
					break;
				}
			} else {

				Toast.makeText(getActivity(), "Service failed.", Toast.LENGTH_LONG).show();

			}

		}
	};

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
	 * so the dialog and list are touched only in the first and last.
	 */
	private class AsyncProgressBar extends AsyncTask<Object, Integer, Cursor> {
		private Context mcontext;

		@Override
		protected void onPreExecute() {

			if (TemplatesActivity.this.getActivity() != null) {
				mProgressDialog = new ProgressDialog(TemplatesActivity.this.getActivity());
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage("Loading. Please wait...");
				mProgressDialog.show();
				mIsDataLoaded = false;
			} else {
				// No host activity means no dialog, so onPostExecute checks for null before
				// dismissing.
				mProgressDialog = null;
			}

		}

		@Override
		protected Cursor doInBackground(Object... params) {

			// sort order
			String sortOrder = "templateTitle ASC";
			// where clause
			StringBuilder whereClause = new StringBuilder();
			// Builds the clause "<status column> = 0", so only templates with status 0 are listed.
			whereClause.append(TemplateColumns.STATUS).append(" = ").append(0);
			mcontext = (Context) params[0];
			// Each load creates a new adapter and stores it in the field so onDestroy can close
			// it.
			dba = new DatabaseAdapter(mcontext);

			cursor = dba.query(TemplateDao.CONTENT_URI, TemplateDao.TEMPLATES_LIST_PROJECTION, whereClause.toString(), null,
					sortOrder);

			((Activity) mcontext).startManagingCursor(cursor);

			// The cursor is kept in the field as well so onStop can stop managing it and onDestroy
			// can close it.
			return cursor;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(Cursor result) {
			// mcontext is the activity passed to execute in loadTemplatesFromDB.
			adapter = new TemplatesAutoCompleteCursorAdapter(mcontext, result);
			mList.setAdapter(adapter);
			if (getActivity() != null) {
				if (adapter.getCount() == 0) {
					getActivity().findViewById(R.id.downloadButton).setVisibility(View.VISIBLE);
				} else {
					getActivity().findViewById(R.id.downloadButton).setVisibility(View.GONE);
				}
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// Marked loaded only after the adapter is bound, so a load interrupted before this
			// point is retried.
			mIsDataLoaded = true;
		}
	};

}
