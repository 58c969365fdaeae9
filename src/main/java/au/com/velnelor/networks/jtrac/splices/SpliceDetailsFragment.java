/*
 * Shows the details of one splice, or of a manually entered site, as a sectioned list, and lets a
 * field worker report entering or leaving the site by a confirmed SMS. The fragment is created
 * with exactly one of two arguments, "rowId" or "manualSite". onCreateView fills the list through
 * showSplice, which falls back to showManualSplice when no record is found, and this sets the
 * shared fields that the message and map code read later. Entering a site checks the PIN, opens
 * JTracWorkDetails, builds the message in onActivityResult and then shows the confirm dialog from
 * updateLayoutState. Exiting builds its message and shows the dialog at once, and Send passes the
 * message to SMSGateway.
 */
package au.com.velnelor.networks.jtrac.splices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.jtrac.manholes.ManholeModel;
import au.com.velnelor.networks.jtrac.manholes.ManholesActivity;
import au.com.velnelor.networks.qtrac.Preferences;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.ExAdapter;
import au.com.velnelor.networks.qtrac.helpers.MessageLog;
import au.com.velnelor.networks.qtrac.helpers.MultiHeaderListAdapter;
import au.com.velnelor.networks.qtrac.helpers.SMSGateway;
import au.com.velnelor.networks.qtrac.ses.CurrentMap;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragment;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SpliceDetailsFragment extends VelnelorSherlockFragment {

	//IO Framework stuff
	private final static String SMS_MOBILE_NUMBER = "0491570006";
	/**
	 * Created in onCreate and closed in onDestroy, so it can be used only between those two calls.
	 */
	private SMSGateway smsg;
	/**
	 * orderReference, workTypeID and workType come from the work details result and are reset by
	 * clearSendValues.
	 */
	private String orderReference;
	private int workTypeID;
	private String workType;
	/**
	 * Set by updateLayoutState and sent to the gateway along with textMessage by btnSubmit.
	 */
	private String displayMessage;
	//GA Tracker stuff
	private Tracker mGaTracker;

	//////////////////////////////
	private final static String TAG = "SpliceDetailsFragment";
	private final static int ACTIVITY_ID_MAP = 0;
	private final static int ACTIVITY_ID_WORK_DETAILS = 1;
	private final static int ACTIVITY_ID_SET_PIN = 3;
	private final static int ACTIVITY_ID_MESSAGES = 4;
	private final static int ACTIVITY_ID_MANHOLE = 5;
    /**
     * These values pick the branch in updateLayoutState; TASK_ID_ENTER_SITE is also the request
     * code for JTracWorkDetails, so onActivityResult matches that result on it.
     */
    private final static int TASK_ID_ENTER_SITE = 1;
    private final static int TASK_ID_SHOW_MANHOLE = 2;
    private final static int TASK_ID_EXIT_SITE = 3;

	/**
	 * Holds the "PINCode" entry that checkPIN and both message builders read.
	 */
	private SharedPreferences _preferences;

	//////////////////////////////
	// List rendering stuff
	SpliceDao spliceDao;

	private MultiHeaderListAdapter mAdapter;
	private ListView list;
	/**
	 * Shared by showSplice and showManualSplice and cleared in onCreateView, so each view built
	 * shows one set of rows.
	 */
	private List<Map<String, ?>> detailRows = new LinkedList<Map<String, ?>>();

	/////////////////////////////////
	// Buttons that listen for clicks from the user
	ImageButton mEnterSiteBtn;
	ImageButton mExitSiteBtn;
	ImageButton mCheckManholesBtn;
	ImageButton mMapBtn;
	ImageButton mMessagesBtn;
	/**
	 * Built either by the exit listener or in onActivityResult, and always built before
	 * updateLayoutState shows it in the dialog.
	 */
	private String textMessage;
	private String manhole;
	private String owner;
	private String high_profile;
	/**
	 * Sent in the JN field of the enter message; the enter button does nothing while this is null.
	 */
	private String selectedSiteIdentifier;
	String spliceId;
	String manualSite;
	/**
	 * A value of exactly 0 is treated as "no location" by the map button and by the list rows.
	 */
	private double latitude, longitude;
	private String name, model, address, id;

	private View.OnClickListener messagesButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MessageLog.class);
			startActivityForResult(intent, ACTIVITY_ID_MESSAGES);
		}
	};

	/**
	 * manhole is set only by showSplice, so for a manual site the lookup gets whatever value the
	 * field already holds.
	 */
	private View.OnClickListener checkManholesButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Look up the manhole
			ManholeModel m = spliceDao.getManholeForSplice(getActivity(), manhole);
			if (m != null) {
				// Manhole was found, bring up manholes page
				Intent myIntent = new Intent(getActivity(), ManholesActivity.class);
				Bundle bundleOut = new Bundle();
				bundleOut.putString("manholeID", m.getId());
				bundleOut.putString("manholeName", m.getName());
				myIntent.putExtras(bundleOut);
				startActivityForResult(myIntent, ACTIVITY_ID_MANHOLE);

			} else {
				Toast.makeText(getActivity().getBaseContext(),
						"No Manhole Listed", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener mapButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Both coordinates must be non-zero; for example latitude -27.5 with longitude 0
			// counts as not geocoded and shows the toast.
			if (latitude != 0 && longitude != 0) {
				Intent intent = new Intent(getActivity(),
						CurrentMap.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "splice");
				bundle.putString("type", "splice");
				bundle.putString("name", name);
				bundle.putString("code", id);
				bundle.putString("address", address);
				bundle.putBoolean("locationKnown",true);
				bundle.putDouble("latitude", latitude);
				bundle.putDouble("longitude", longitude);
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_ID_MAP);
			} else {
				Toast.makeText(getActivity().getBaseContext(), "The splice is not geo coded.",
						Toast.LENGTH_SHORT).show();
				mGaTracker.sendEvent("SDR", "splice", "not geocoded", null);
			}
		}
	};

	private View.OnClickListener enterSiteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The PIN check comes first, so a missing PIN brings up the nag dialog before anything
			// else happens.
			if (checkPIN()) {
				if (selectedSiteIdentifier != null) {
				_preferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				// Clears the work values before the new details are entered, so an earlier order
				// reference can't leak into this message.
				clearSendValues();
				Intent myIntent = new Intent(getActivity(), JTracWorkDetails.class);
				// The result comes back to onActivityResult under TASK_ID_ENTER_SITE, and the
				// message is built there.
				startActivityForResult(myIntent, TASK_ID_ENTER_SITE);
				}
			}
		}
	};

	private View.OnClickListener exitSiteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (checkPIN()) {
				_preferences = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				// Configure textMessage to exit job
				textMessage = getResources().getString(R.string.jtrac_pin_field) +
						"-" + _preferences.getString("PINCode", "")
						+ ".AL.";
				clearSendValues();
				updateLayoutState(TASK_ID_EXIT_SITE);
			}
		}
	};


	/**
	 * Sets only one of the two keys, so onCreate reads one of them as null and onCreateView uses
	 * that to choose the display path.
	 */
	public static SpliceDetailsFragment newInstance(String id, boolean isManual) {
		SpliceDetailsFragment fragment = new SpliceDetailsFragment();
		Bundle args = new Bundle();
		if (isManual) {
			args.putString("manualSite", id);
		} else {
			args.putString("rowId", id);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spliceDao = new SpliceDao();
		Bundle args = getArguments();
		spliceId = args.getString("rowId");
		manualSite = args.getString("manualSite");
		// IO Framework
		smsg = new SMSGateway(this.getActivity().getApplicationContext());		
		_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Google Analytics
        mGaTracker = GoogleAnalytics.getInstance(getActivity()).getTracker("UA-00000000-0");

	}

	@Override
	public void onDestroy() {
		// The gateway is closed before the fragment's own teardown.
		smsg.close();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.splice_details, container, false);
		list = (ListView)rootView.findViewById(R.id.list);
		detailRows.clear(); // a recreated view lists the rows once
		// A splice row id takes priority; without one the manual site name is shown.
		if (spliceId != null) {
			showSplice();
		} else {
			showManualSplice();
		}

		// Set listeners for the various buttons
		mEnterSiteBtn = (ImageButton)rootView.findViewById(R.id.btn_enterSite);
		mEnterSiteBtn.setOnClickListener(enterSiteButtonListener);

		mCheckManholesBtn = (ImageButton)rootView.findViewById(R.id.btn_checkManholes);
		mCheckManholesBtn.setOnClickListener(checkManholesButtonListener);

		mExitSiteBtn = (ImageButton) rootView.findViewById(R.id.btn_exitSite);
		mExitSiteBtn.setOnClickListener(exitSiteButtonListener);

		mMapBtn = (ImageButton) rootView.findViewById(R.id.btn_map);
		mMapBtn.setOnClickListener(mapButtonListener);

		mMessagesBtn = (ImageButton) rootView.findViewById(R.id.btn_messages);
		mMessagesBtn.setOnClickListener(messagesButtonListener);

		return rootView;
	}

	// If we have a splice, then only show data from the SPLICE table
	private void showSplice() {
		SpliceModel result = spliceDao.findById(getActivity(), spliceId);
		// When the id isn't found, it is reused as the manual site name, so the worker still sees
		// something.
		if (result == null) {
			// not in the splices table (e.g. a joint of the splice plan): show what we have
			manualSite = spliceId;
			showManualSplice();
			return;
		}

		// Concatenating with "" turns the model's id into a String.
		id = "" + result.getId();
		name = result.getName();
		address = result.getAddress();
		String town = result.getTown();
		String bs = result.getBs();
		String rs_code = result.getRsCode();
		String rs_comments = result.getRsComments();
		model = result.getModel();
		manhole = result.getManhole();
		owner = result.getOwner();
		String eo = result.getEo();
		String gen_comments = result.getGenComments();
		high_profile = result.getHighProfile();
		latitude = result.getLatitude();
		longitude = result.getLongitude();


			mAdapter = new MultiHeaderListAdapter(this.getActivity(), R.layout.ses_site_details_header);

			// Each null field is shown as an empty string, so every row appears even when it has
			// no data.
			detailRows.add(createObject("ID", (id == null) ? "" : id));
			detailRows.add(createObject("Name", (name == null) ? "" : name));
			detailRows.add(createObject("Address", (address == null) ? "" : address));
			detailRows.add(createObject("Town", (town == null) ? "" : town));
			detailRows.add(createObject("BS", (bs == null) ? "" : bs));
			detailRows.add(createObject("RS Code", (rs_code == null) ? "" : rs_code));
			detailRows.add(createObject("RS Cmts", (rs_comments == null) ? "" : rs_comments));
			detailRows.add(createObject("Gen Cmts", (gen_comments == null) ? "" : gen_comments));
			detailRows.add(createObject("Model", (model == null) ? "" : model));
			detailRows.add(createObject("Manhole", (manhole == null) ? "" : manhole));
			detailRows.add(createObject("Owner", (owner == null) ? "" : owner));
			detailRows.add(createObject("EO", (eo == null) ? "" : eo));
			detailRows.add(createObject("High Profile", (high_profile == null) ? "" : high_profile));
			// Zero coordinates are shown blank, matching the map button's test for "no location".
			detailRows.add(createObject("Latitude", (latitude == 0) ? "" : latitude + ""));
			detailRows.add(createObject("Longitude", (longitude == 0) ? "" : longitude + ""));
			ExAdapter exDetails = new ExAdapter(getActivity(),
					R.layout.ses_site_details_table, detailRows);
			mAdapter.addSection("Details", exDetails);
			list.setAdapter(mAdapter);

			// For example, name "J12" and town "Rosedale" give "J12 : Rosedale"; an empty or null
			// town leaves just "J12".
			if (name != null) {
				selectedSiteIdentifier = name;
				if (town != null && town.length() > 0)
					selectedSiteIdentifier += " : " + town;
			} else {
				if (id != null) {
					selectedSiteIdentifier = id;
				} else {
					selectedSiteIdentifier= "XXXX_ERROR_XXXX";
				}
			}

	}

	// If we don't have a splice, then this is likely a manually entered site, 
	// just show what we have
	private void showManualSplice() {

		// An empty model and zero coordinates make the map button show its toast, and make the
		// enter message say the joint type is not listed.
		name = manualSite;
		selectedSiteIdentifier = name;
		model = "";
		latitude = 0;
		longitude = 0;

		mAdapter = new MultiHeaderListAdapter(this.getActivity(), R.layout.ses_site_details_header);
		detailRows.add(createObject("Joint Name", selectedSiteIdentifier));
		// The empty title row acts as a placeholder message under the joint name.
		detailRows.add(createObject("", "____NO DETAILS AVAILABLE____"));

		ExAdapter generalAdapter = new ExAdapter(getActivity(), R.layout.ses_site_details_table, detailRows);
		mAdapter.addSection("General", generalAdapter);
		list.setAdapter(mAdapter);
	}

	/**
	 * Each row is a map from "title" to the label and from "content" to the value, which is the
	 * form ExAdapter is given for every row.
	 */
	private Map<String,?> createObject(String title, String content){
		Map<String, String> item = new HashMap<String, String>();
		item.put("title", title);
		item.put("content", content);
		return item;
	}

	/**
	 * An unset PIN reads as the default "", so a missing entry and an empty one are both rejected
	 * and the nag dialog opens.
	 */
	private boolean checkPIN() {
		boolean b = true;

		// Check that PIN code has been entered.
		if (_preferences.getString("PINCode", "").equals("")) {
			createMissingPINAlert();
			b = false;
		}
		return (b);
	}

	/**
	 * Builds and shows the confirm dialog for textMessage, which the caller must build first. The
	 * enter branch fills in the work details table as well.
	 */
	private void updateLayoutState(int taskID) {

		// Alert dialog for verifying text message
		LayoutInflater li = LayoutInflater.from(getActivity());
		View dialogView = li.inflate(R.layout.sms_dialog2, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		String event = "";
		TextView mTaskType = (TextView)dialogView.findViewById(R.id.taskType);
		TextView mOrderReference = (TextView)dialogView.findViewById(R.id.orderReference);
		TextView mWorkType = (TextView)dialogView.findViewById(R.id.workType);
		TextView mMsgNumber = (TextView)dialogView.findViewById(R.id.msgNumber);
		TextView mMsgText = (TextView)dialogView.findViewById(R.id.msgText);
		TableLayout mWorkDetails = (TableLayout)dialogView.findViewById(R.id.workDetails);
		mMsgNumber.setText(SMS_MOBILE_NUMBER);
		mMsgText.setText(textMessage);

		switch(taskID) {
		case TASK_ID_ENTER_SITE:
			displayMessage = "Enter Asset";
			event = displayMessage;
			mTaskType.setText(displayMessage);
			mWorkDetails.setVisibility(View.VISIBLE);
			mOrderReference.setText(orderReference);
			mWorkType.setText(workType);
			// For example, name "J12", model "FOSC", order "WO55" and work type "Repair" give
			// "Enter Asset:  J12 (FOSC)\nOrder Ref: WO55\nWork Type: Repair".
			displayMessage += ": " + (name == null ? (id == null ? "No ID listed" : id) : " "+name) + (model == null ? "" : " ("+model+")") +
					"\nOrder Ref: " + orderReference + "\nWork Type: " + workType; 
			break;
		case TASK_ID_EXIT_SITE:
			displayMessage = "Exit Asset";
			event = displayMessage;
			mTaskType.setText(displayMessage);
			break;
		default:
			break;
		}
		// GA Tracker - SMS event
		mGaTracker.sendEvent("SES", "sms",event, null);
		// set dialog message
		alertDialogBuilder.setView(dialogView);
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				btnSubmit();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				btnCancelSend();
				dialog.cancel();
			}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	/**
	 * Logs the text, sends it to the fixed number with ACTIVITY_ID_MESSAGES as the request code
	 * and displayMessage as its label, then clears the work values and fades the list back in.
	 */
	public void btnSubmit() {
		Log.d(TAG, "Message Sent: " + textMessage);
		smsg.sendMessage(SMS_MOBILE_NUMBER, ACTIVITY_ID_MESSAGES, textMessage,displayMessage);
		clearSendValues();
		// Fade into full brightness on return
		AlphaAnimation alpha = new AlphaAnimation(0.6F, 1.0F); // Change alpha
		// from dim to
		// fully visible
		alpha.setDuration(1000); // duration - one second
		// Keeps the list fully opaque after the one second fade from 0.6 ends.
		alpha.setFillAfter(true);
		list.startAnimation(alpha);
	}

	/**
	 * Does the same clean-up and fade as btnSubmit, but sends nothing.
	 */
	public void btnCancelSend() {
		clearSendValues();
		// Fade into full brightness on return
		AlphaAnimation alpha = new AlphaAnimation(0.6F, 1.0F); // Change alpha
		// from dim to
		// fully visible
		alpha.setDuration(1000); // duration - one second
		alpha.setFillAfter(true);
		list.startAnimation(alpha);
	}

	/**
	 * Called before the work details open and after each send or cancel, so every message starts
	 * from empty work values.
	 */
	public void clearSendValues() {
		orderReference = "";
		workTypeID = 0;
		workType = "";
	}

	/**
	 * Message dialog called when PIN not entered.
	 */
	private void createMissingPINAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.str_pincode_nag))
		.setCancelable(false).setPositiveButton("Set PIN", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Opens the Preferences screen so a PIN can be entered; the worker then taps the
				// site button again.
				Intent intent = new Intent (getActivity().getBaseContext(), Preferences.class);
				startActivityForResult (intent, ACTIVITY_ID_SET_PIN);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only the work details result is acted on; a result coming back from the map is ignored.
		switch (requestCode) {
		case ACTIVITY_ID_MAP:
			break;
		case TASK_ID_ENTER_SITE:
			// If the worker cancels the work details screen, the values cleared beforehand stay
			// empty and no dialog is shown.
			if (resultCode == Activity.RESULT_OK) {
				orderReference = data.getStringExtra("orderReference");
				workTypeID = data.getIntExtra("workTypeID", 0);
				workType = data.getStringExtra("workType");
				// For example, PIN 1234, site "J12 : Rosedale", empty model, null owner, manhole
				// "MH7", work type 3, order "WO55" and null high profile give "<pin field
				// text>-1234.AE.JN-J12 : Rosedale.JT-Joint Type not listed.MH-MH7.WT-3.WO-WO55.".
				textMessage = getResources().getString(R.string.jtrac_pin_field) + "-"
						+ _preferences.getString("PINCode", "")+ ".AE"
						+ ".JN-"+selectedSiteIdentifier
						+ (model == null || model.equals("") ? ".JT-Joint Type not listed"+(owner==null?"":", "+owner) : ".JT-"+model+(owner==null?"":", "+owner)) 
						+ (manhole == null ? ".MH-Manhole not listed" : ".MH-" + manhole) 
						+(workTypeID==0?".WT-Work Type not specified":".WT-"+workTypeID)
						+(orderReference.equals("")?".WO-No order details provided":".WO-"+orderReference)
						+ (high_profile == null ? "" : ".HP-" + high_profile)
						+".";
						// The confirm dialog is shown only after textMessage and the work values
						// are all set.
						updateLayoutState(TASK_ID_ENTER_SITE);
			}
			break;
		}


	}
}
