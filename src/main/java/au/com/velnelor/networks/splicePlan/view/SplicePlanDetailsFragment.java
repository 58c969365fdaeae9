/*
 * Shows one splice plan field job as a sectioned list, and offers a button that opens a KML file
 * in an external viewer. In onCreate the job is parsed with Gson from a JSON raw resource bundled
 * with the app. When the view is built, the first result's fields become title/content rows. An
 * ExAdapter wraps those rows, and they are added to a MultiHeaderListAdapter under one "Details"
 * header. The map button starts an ACTION_VIEW intent for a KML file kept at the root of external
 * storage.
 */
package au.com.velnelor.networks.splicePlan.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.ExAdapter;
import au.com.velnelor.networks.qtrac.helpers.MultiHeaderListAdapter;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;
import au.com.velnelor.networks.service.AppUtils;
import au.com.velnelor.networks.splicePlan.model.FieldJobResponse;
import au.com.velnelor.networks.splicePlan.model.FieldJobResults;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This fragment shows the details of a splice plan field job.
 */

public class SplicePlanDetailsFragment extends VelnelorSherlockFragment {
	private static final String TAG = SplicePlanDetailsFragment.class
			.getSimpleName();
	private ListView list;
	/**
	 * Holds the parsed job. It is set in onCreate and read in onCreateView; if parsing produced
	 * nothing it stays null and the list stays empty.
	 */
	private FieldJobResponse mFieldJob;
	private MultiHeaderListAdapter mAdapter;
	private Tracker mGaTracker;

	public SplicePlanDetailsFragment() {
	}

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param splice
	 *            Row id of the splice.
	 * @return A new instance of fragment SplicePlanDetailsFragment.
	 */
	public static SplicePlanDetailsFragment newInstance(String splice) {
		// The string is stored under the "rowId" key of the arguments bundle, which the framework
		// keeps and restores along with the fragment.
		SplicePlanDetailsFragment f = new SplicePlanDetailsFragment();
		// Supply the row id as an argument.
		Bundle args = new Bundle();
		args.putString("rowId", splice);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initiate GA Tracker.
		mGaTracker = GoogleAnalytics.getInstance(getActivity()).getTracker(
				"UA-XXXXXXXX-X");
		// Parsing happens here, before onCreateView runs, so the job is ready when the list is
		// first built.
		mFieldJob = loadPlan();
	}

	private FieldJobResponse loadPlan() {
		Gson gson = new Gson();
		// The whole JSON text comes from a raw resource packaged with the app, so every instance
		// parses the same bundled job.
		String mFieldJobResponseJson = AppUtils.loadResToString(
				R.raw.spatial_field_job_response, getActivity());
		return gson.fromJson(mFieldJobResponseJson,
				FieldJobResponse.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.splice_plan_details, container,
				false);
		list = (ListView) vw.findViewById(R.id.list);

		if (mFieldJob != null) {
			showFieldJob();
		}
		ImageButton mapBtn = (ImageButton) vw.findViewById(R.id.btn_map);
		mapBtn.setOnClickListener(mapButtonListener);
		return vw;

	}

	private void showFieldJob() {
		// Only the first result is shown. An empty results list would throw
		// IndexOutOfBoundsException at this point.
		FieldJobResults fieldJob = mFieldJob.getResults().get(0);
		section_1.clear(); // a recreated view lists the rows once
		mAdapter = new MultiHeaderListAdapter(getActivity(),
				R.layout.ses_site_details_header);
		// A null field becomes an empty string, so all five rows always appear, in this fixed
		// order.
		section_1.add(createObject(
				"Name",
				fieldJob.getName() == null ? "" : fieldJob.getName()));
		section_1.add(createObject("Job Number", fieldJob.getJobNumber() == null ? ""
				: fieldJob.getJobNumber()));
		section_1.add(createObject("Status", fieldJob.getJobStatus() == null ? ""
				: fieldJob.getJobStatus()));
		section_1.add(createObject("Description ", fieldJob
				.getTypeDescription() == null ? "" : fieldJob
				.getTypeDescription()));
		section_1.add(createObject("Comments", fieldJob.getComments() == null ? ""
				: fieldJob.getComments()));
		ExAdapter mExDetailsAdapter = new ExAdapter(getActivity(),
				R.layout.ses_site_details_table, section_1);
		// The five rows form a single section under the "Details" header, and the sectioned
		// adapter is then set on the list.
		mAdapter.addSection("Details", mExDetailsAdapter);

		list.setAdapter(mAdapter);
	}

	/**
	 * Rows for the Details section. This is a field, so the same list object is reused whenever
	 * the view is recreated.
	 */
	private List<Map<String, ?>> section_1 = new LinkedList<Map<String, ?>>();

	/**
	 * Builds a new two-entry map for each row, keyed by "title" and "content", so rows never share
	 * a map.
	 */
	private Map<String, ?> createObject(String title, String content) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("title", title);
		item.put("content", content);
		return item;
	}

	/**
	 * Behaves the same as mapButtonListener: a toast, then a view intent for the same KML file.
	 */
	private View.OnClickListener newHazardButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Toast.makeText(getActivity(), "clicked", Toast.LENGTH_SHORT).show();
			File file = new File(Environment.getExternalStorageDirectory(),
					"MyGoogle.kml");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.google-earth.kml+xml");
			intent.putExtra("com.google.earth.EXTRA.tour_feature_id",
					"my_track");
			startActivity(intent);
		}
	};

	private View.OnClickListener mapButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Toast.makeText(getActivity(), "clicked", Toast.LENGTH_SHORT).show();
			File file = new File(Environment.getExternalStorageDirectory(),
					"MyGoogle.kml");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.google-earth.kml+xml");
			intent.putExtra("com.google.earth.EXTRA.tour_feature_id",
					"my_track");
			startActivity(intent);
		}
	};

}
