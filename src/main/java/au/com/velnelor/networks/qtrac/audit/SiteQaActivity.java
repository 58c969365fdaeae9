/*
 * Shows the saved inspections for one site, lets the user open one, delete one by swiping it away,
 * or start a new one from a checklist template. The site code, name and address come from the
 * launching intent's extras, and the code and name make up the action bar title. Each time the
 * screen is created or resumed, the list is reloaded from InspectionHelper, which replaces both
 * mTickets and the adapter, so the click and swipe handlers always read the current list. A new
 * inspection starts at once when there is exactly one template; otherwise a dialog lets the user
 * pick one.
 */
package au.com.velnelor.networks.qtrac.audit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.SwipeDismissListViewTouchListener;
import au.com.velnelor.networks.qtrac.helpers.Timer;
import au.com.velnelor.networks.ticket.ifms.activity.TicketAdapter;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;
import au.com.velnelor.networks.whs.activity.InspectionActivity;
import au.com.velnelor.networks.whs.model.InspectionHelper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

public class SiteQaActivity extends SherlockActivity {
    private String mSiteCode, mSiteName, mSiteAddress;
    private ListView mList;

    private long mLatitude = 0L;
    private long mLongitude = 0L;
    private String mSiteNo = "";
    private String mSiteCellId = "";
    /**
     * Loaded once in onCreate; the new-audit button uses its size to choose between starting at
     * once and showing the picker dialog.
     */
    private List<String> mTemplates;
    /**
     * Replaced on each load; the row click handler uses the list position as an index here, so it
     * must be the same list the adapter holds.
     */
    private List<Ticket> mTickets = new ArrayList<Ticket>();
    private TicketAdapter mTicketAdapter;
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    /**
     * Holds the application context, not the activity, and is set again on each onCreate.
     */
    static Context mContext;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_qaqc_list);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
        
        mContext = getApplicationContext();
        
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mSiteCode = bundle.getString("siteCode");
            mSiteName = bundle.getString("siteName");
            mSiteAddress = bundle.getString("siteAddress");
        } else {
            errorNoSiteSelected();
        }
        // All three values must be non-null and non-empty; for example, a present code and name
        // with an empty address still takes the error path.
        if (mSiteCode == null || "".equals(mSiteCode) ||
                mSiteName == null || "".equals(mSiteName) ||
                mSiteAddress == null || "".equals(mSiteAddress)) {
            errorNoSiteSelected();
        }
        // Read only at creation, so templates added later are not seen until the activity is
        // created again.
        mTemplates = InspectionHelper.getAllChecklistTemplates(this);

        mList = (ListView) findViewById(R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int ticketIndex, long id) {
                Intent intent = new Intent(getApplicationContext(), InspectionActivity.class);
                // The clicked position is also an index into mTickets, because the adapter was
                // built from that same list.
                intent.putExtra("rowId", (mTickets.get(ticketIndex)).getIdAsLong());
                startActivity(intent);
            }
        });

        StringBuilder title = new StringBuilder("Site QA/QC");
        // For example, code "S12" and name "Depot" give the title "Site QA/QC - S12 Depot".
        title.append(" - ").append(mSiteCode).append(" ").append(mSiteName);
        getSupportActionBar().setTitle(title.toString());
        
        findViewById(R.id.addButton).setOnClickListener(newAuditButtonListerner);
        
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        mList,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Every row can be swiped away; no row is protected.
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // The positions arrive highest first, so removing one never shifts
                                // a row still to be removed; for [5, 2], removing row 5 leaves row
                                // 2 where it was.
                                for (int position : reverseSortedPositions) {
                                	Ticket t = mTicketAdapter.getItem(position);
                                    // The stored inspection is deleted by the Ticket's id before
                                    // the Ticket is taken out of the adapter.
                                    InspectionHelper.delete(SiteQaActivity.this, t.getIdAsLong());
                                    mTicketAdapter.remove(t);
                                }
                                mTicketAdapter.notifyDataSetChanged();
                            }
                        });
        mList.setOnTouchListener(touchListener);
        // The scroll listener is built by the same touch listener object, so the two work from one
        // instance.
        mList.setOnScrollListener(touchListener.makeScrollListener());

        
        loadSavedInspections(mSiteCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs right after onCreate, so the list loads twice at start-up; reloading here
        // picks up changes made while another activity was in front.
        loadSavedInspections(mSiteCode);
    }
    
    private void loadSavedInspections(String site) {
		// A new list and a new adapter are made, not an update of the old ones.
		mTickets = InspectionHelper.getBySiteAsTicket(this, site);
		mTicketAdapter = new TicketAdapter(this, R.layout.ticket_list_item, mTickets);
		mList.setAdapter(mTicketAdapter);
    }

    private View.OnClickListener newAuditButtonListerner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
			Intent intent;
        	Timer t = new Timer();
            // Exactly one template skips the dialog; with zero templates the dialog still opens,
            // with an empty list.
            if (mTemplates.size() == 1) {
            	intent = InspectionHelper.startInspection(SiteQaActivity.this, mTemplates.get(0), mSiteName, mSiteCellId,
            			mSiteCode, mSiteNo, mLatitude, mLongitude);
                // The logged time runs from the Timer's creation, so it covers the startInspection
                // call.
                Log.d("qTrac", t.elapsedTime("b created inspection"));
                startActivity(intent);
            } else {
                final Dialog dialog = new Dialog(SiteQaActivity.this);
                dialog.setContentView(R.layout.whs_template_chose_dialog);
                dialog.setTitle("Select a checklist");

                final ListView lv = (ListView) dialog.findViewById(R.id.templatelist);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    SiteQaActivity.this,
                    android.R.layout.simple_list_item_1, mTemplates);
                lv.setAdapter(arrayAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The template is picked by the text shown in the row, which is the
                        // template string itself.
                        String selectedFromList = lv.getItemAtPosition(position).toString();
    					Intent intent2 = InspectionHelper.startInspection(SiteQaActivity.this, selectedFromList,
                                mSiteName, mSiteCellId, mSiteCode, mSiteNo, mLatitude, mLongitude);
						startActivity(intent2);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    };

	private void errorNoSiteSelected() {
		Log.e("QTrac", "No Site selected!!!  This should not happen.");
		Toast.makeText(this, "No Site selected!!!  This should not happen.", Toast.LENGTH_LONG).show();
		// Leaves the screen just as the back key would.
		onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true when the home item is handled here; any other item takes the superclass's
		// result.
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// ActionBar home menu handler
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
