/*
 * Shows one manhole's stored fields as a titled list and lets the user open the splices for that
 * manhole. The id travels in the arguments set by newInstance, is read in onCreate, and drives a
 * ManholeDao lookup when the view is built. The loaded name is kept in a field because the splices
 * button looks splices up by name, so it relies on the details having loaded first.
 */
package au.com.velnelor.networks.jtrac.manholes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import au.com.velnelor.networks.jtrac.splices.SplicesActivity;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.ExAdapter;
import au.com.velnelor.networks.qtrac.helpers.MultiHeaderListAdapter;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ManholeDetailsFragment extends VelnelorSherlockFragment {

	private String manholeID;
	private ListView list;
	/**
	 * Set only by showManholeDetails; stays null when no id was supplied or no row matched.
	 */
	private String name;

	private ManholeDao manholeDao;

	/**
	 * Use this instead of the constructor: the id goes into the arguments, which survive fragment
	 * re-creation.
	 */
	static ManholeDetailsFragment newInstance(String manholeId) {
		ManholeDetailsFragment f = new ManholeDetailsFragment();

		// Supply manhole id as an argument.
		Bundle args = new Bundle();
		args.putString("manholeID", manholeId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manholeDao = new ManholeDao();
		manholeID = getArguments().getString("manholeID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View vw = inflater.inflate(R.layout.manhole_details, container, false);
		list = (ListView) vw.findViewById(R.id.list);

		ImageButton checkSplicesBtn = (ImageButton) vw.findViewById(R.id.btn_checkSplices);
		checkSplicesBtn.setOnClickListener(checkSplicesButtonListener);

		// Without an id the list stays empty, but the button is still wired.
		if (manholeID != null) showManholeDetails();

		return vw;
	}


	private void showManholeDetails() {

		ManholeModel manholeObj = manholeDao.findById(getActivity(), manholeID);
		// A missing row leaves the list without an adapter rather than showing blank fields.
		if (manholeObj != null) {

			MultiHeaderListAdapter mAdapter = new MultiHeaderListAdapter(getActivity(), R.layout.ses_site_details_header);
			List<Map<String, ?>> section_1 = new LinkedList<Map<String, ?>>();

			// Expanded Details
			name = manholeObj.getName();
			// Null text values are shown as empty strings so every row has content.
			section_1.add(createObject("ID", (manholeObj.getId() == null) ? "" : manholeObj.getId()));
			section_1.add(createObject("Name", (manholeObj.getName() == null) ? "" : manholeObj.getName()));
			section_1.add(createObject("Alt. Name", (manholeObj.getName2() == null) ? "" : manholeObj.getName2()));
			section_1.add(createObject("Owner", (manholeObj.getOwner() == null) ? "" : manholeObj.getOwner()));
			section_1.add(createObject("Type", (manholeObj.getType() == null) ? "" : manholeObj.getType()));
			section_1.add(createObject("Status", (manholeObj.getStatus() == null) ? "" : manholeObj.getStatus()));
			section_1.add(createObject("EO", (manholeObj.getEo() == null) ? "" : manholeObj.getEo()));
			// A zero coordinate is shown blank, matching the DAO's rule that 0.0 means absent;
			// otherwise the double is printed as is, so -27.47 becomes "-27.47".
			section_1.add(createObject("Latitude", (manholeObj.getLat() == 0.0D) ? "" : manholeObj.getLat() + ""));
			section_1.add(createObject("Longitude", (manholeObj.getLon() == 0.0D) ? "" : manholeObj.getLon() + ""));


			// Expanded Details
			ExAdapter exDetails = new ExAdapter(getActivity(), R.layout.ses_site_details_table, section_1);

			mAdapter.addSection("Details", exDetails);
			list.setAdapter(mAdapter);
		}

	}

	/**
	 * Builds one list row as a two-entry map under the keys "title" and "content".
	 */
	private Map<String, ?> createObject(String title, String content) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("title", title);
		item.put("content", content);
		return item;
	}

	private View.OnClickListener checkSplicesButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Checks the count first so the splices screen, given the name as the manholeName
			// extra, opens only when at least one splice matches; otherwise a short toast is
			// shown.
			if (manholeDao.countSplicesForManhole(getActivity(), name) > 0) {
				Intent myIntent = new Intent(getActivity(), SplicesActivity.class);
				Bundle b = new Bundle();
				b.putString("manholeName", name);
				myIntent.putExtras(b);
				startActivity(myIntent);
			} else {
				Toast.makeText(getActivity().getBaseContext(), "No Splices Listed", Toast.LENGTH_SHORT).show();
			}
		}

	};


}
