package au.com.velnelor.networks.jtrac.splices;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SearchViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import au.com.velnelor.networks.jtrac.helpers.Splice;
import au.com.velnelor.networks.jtrac.helpers.SplicesAutoCompleteCursorAdapter;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Searchable list of splices, sorted by distance from the last known location.
 */
public class SplicesList extends SherlockListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int URL_LOADER = 0;

    private SplicesAutoCompleteCursorAdapter mAdapter;
    View mSearchView;
    boolean mExternalSearch = false;
    boolean mSearchViewExpanded = false;
    String manholeName = null;
    String mCurFilter;
    boolean mDualPane = false;
    TextView mEmptyDetails;
    Location mLastKnownLocation;
    String mCurRowId;
    boolean mCurIsManual;
    boolean mShowDetailsAgain = false;
    int mCurCheckPosition = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            manholeName = args.getString("manholeName");
        }

        setEmptyText("No Splices Found.");

        // Here, we tell the fragment that it should have its own menu options.
        setHasOptionsMenu(true);

        // Create an adapter (cursor) that will take care of properly
        // iterating through the database
        mAdapter = new SplicesAutoCompleteCursorAdapter(getActivity()
                .getApplicationContext(), null);
        setListAdapter(mAdapter);

        // Find out last known location (helps for sorting search results)
        mLastKnownLocation = BestCachedLocation
                .getLocation(getActivity().getApplicationContext());

        // Show progress indicator
        setListShown(false);

        // Prepare the loader.  Either re-connect with an existing one or start
        // the new one.
        getLoaderManager().initLoader(URL_LOADER, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        /* Check to see if we have a frame in which to embed the details
         * fragment directly in the containing UI.
         */
        View detailsFrame = getActivity().findViewById(R.id.details_fragment);
        // Dual-pane mode requires the details frame to be both present and visible in the activity
        // layout.
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        mEmptyDetails = (TextView) getActivity().findViewById(R.id.empty_details);

        if (savedInstanceState != null) {
            // Restore last state for checked position.
            mCurRowId = savedInstanceState.getString("curRowId", null);
            mCurIsManual = savedInstanceState.getBoolean("curIsManual", false);
            // The key "curCheckPoistion" must stay spelled exactly as in onSaveInstanceState, or
            // the restored position silently falls back to 0.
            mCurCheckPosition = savedInstanceState.getInt("curCheckPoistion", 0);
            mCurFilter = savedInstanceState.getString("curFilter", null);
            // After a restore, setUserVisibleHint redraws the details for mCurRowId once, then
            // clears this flag.
            mShowDetailsAgain = true;
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curRowId", mCurRowId);
        outState.putBoolean("curIsManual", mCurIsManual);
        outState.putInt("curCheckPoistion", mCurCheckPosition);
        outState.putString("curFilter", mCurFilter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mDualPane) {
                // In dual-pane mode the details need to be drawn (like Maps layout).
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (mCurRowId != null) {
                    getListView().setItemChecked(mCurCheckPosition, true);
                }
            }

            // This runs only on the first visible pass after a restore, so later visibility
            // changes do not reopen the details.
            if (mCurRowId != null && mShowDetailsAgain) {
                // Redraw
                showSpliceDetails(mCurRowId, mCurIsManual);
                mShowDetailsAgain = false;
            }
        }
    }

    /*
     * This is called when the options menu is created. The system will
     * combine this menu of yours (the one built in this method) with other
     * menus. For example, if the Activity has a menu, defined in XML, then the
     * fragment's menu items will be combined with them. You can refine the
     * order of your menu items using the order parameter to add().
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // You add menu items via the fragment's menu object.

        MenuItem searchView = menu.add(0, Menu.NONE, 1, "Search");
        searchView.setIcon(android.R.drawable.ic_menu_search);
        // These are distinct bit flags, so adding them gives the same value as OR-ing them.
        searchView.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS + MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Place an action bar item for searching.
        SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
        // SearchViewCompat returns null on platforms without a SearchView. In that case no search
        // action view is attached, and the manual entry dialog always opens details directly.
        mSearchView = SearchViewCompat
                .newSearchView(activity.getSupportActionBar().getThemedContext());

        if (mSearchView != null) {
            SearchViewCompat.setOnQueryTextListener(mSearchView,
                    new SearchViewCompat.OnQueryTextListenerCompat() {
                        public boolean onQueryTextChange(String newText) {
                            // Skip the reload when the text equals the current filter, or when the
                            // search view is collapsed and no external query is pending, so text
                            // changes made while collapsed leave the list unchanged. Taking this
                            // branch also clears mExternalSearch.
                            if ((newText != null && newText.equals(mCurFilter))
                                    || (!mSearchViewExpanded && !mExternalSearch)) {
                                // Nothing to do here since the query should be
                                // unchanged.
                                mExternalSearch = false;
                                return true;
                            }
                            // Called when the action bar search text has
                            // changed; restart the loader with the new filter.
                            mCurFilter = !TextUtils.isEmpty(newText) ?
                                    newText : null;
                            SplicesList.this.getLoaderManager()
                                    .restartLoader(URL_LOADER, null,
                                            SplicesList.this);
                            return true;
                        }
                    });

            searchView.setActionView(mSearchView);

            searchView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Sets the query string to be whatever the
                    // current filter is
                    mSearchView.post(new Runnable() {
                        public void run() {
                            // The flag is set inside post() so that it turns true only after the
                            // expand has been handled. Re-applying mCurFilter then matches the
                            // stored filter, so onQueryTextChange does not restart the loader.
                            mSearchViewExpanded = true;
                            ((SearchView) mSearchView)
                                    .setQuery(mCurFilter, true);
                        }
                    });
                    return true; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mSearchViewExpanded = false;
                    return true; // Return true to collapse action view
                }
            });
        }

        MenuItem manualSite = menu.add(0, Menu.NONE, 2, "Add Temporary Splice");
        manualSite.setIcon(android.R.drawable.ic_menu_add);
        manualSite.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS + MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        manualSite.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                btnManualSiteEntry();
                return true;
            }
        });

        // A manholeName passed in the arguments pre-fills the search. Setting mExternalSearch lets
        // the change listener reload even though the view is not expanded.
        if (manholeName != null && mSearchView != null) {
            mExternalSearch = true;
            ((SearchView) mSearchView).setQuery(manholeName, true);
        }

        // The choice mode is set here as well as in setUserVisibleHint, so single selection holds
        // whichever runs first.
        if (mDualPane) {
            // In dual-pane mode the details need to be drawn (like Maps layout).
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Get the cursor, positioned to the corresponding row in the result set
        Cursor c = (Cursor) l.getItemAtPosition(position);
        // The _id is read as text and passed on as the row id string for the details view.
        String rowId = c.getString(c.getColumnIndex("_id"));

        mCurCheckPosition = position;
        l.setItemChecked(position, true);
        showSpliceDetails(rowId, false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // This is called when a new Loader needs to be created. This
        // fragment only has one Loader.
        CursorLoader cursorLoader = null;

        // Any other loader id gets a null loader.
        if (id == URL_LOADER) {
            StringBuilder SPLICES_LIST_SELECTION = null;
            String[] selectionValues = null;
            // GLOB is case-sensitive, so both the columns and the filter are upper-cased to get a
            // case-insensitive prefix match. For example, filter "mh1" becomes "MH1*", which
            // matches an ID, NAME or MANHOLE of "mh12". Any *, ? or [ the user types keeps its
            // GLOB meaning.
            if (mCurFilter != null) {
                SPLICES_LIST_SELECTION = new StringBuilder();
                SPLICES_LIST_SELECTION.append("ID IS NOT NULL AND ");
                SPLICES_LIST_SELECTION.append("( UPPER(ID) GLOB ? OR ");
                SPLICES_LIST_SELECTION.append("UPPER(NAME) GLOB ? OR ");
                SPLICES_LIST_SELECTION.append("UPPER(MANHOLE) GLOB ?)");

                selectionValues = new String[] {
                        mCurFilter.toUpperCase() + "*",
                        mCurFilter.toUpperCase() + "*",
                        mCurFilter.toUpperCase() + "*"
                };
            }

            String distanceQuery = null;
            // Without a location the sort order is null, so rows come in the provider's default
            // order and the 100-row cap is not applied.
            if (mLastKnownLocation != null) {
                double latitude = mLastKnownLocation.getLatitude();
                double longitude = mLastKnownLocation.getLongitude();
                // The LIMIT rides on the sort-order argument, so only the 100 nearest matches are
                // loaded.
                distanceQuery = Splice.Splices.buildDistanceQuery(latitude, longitude) + " ASC LIMIT 100";
            }

            // Now create and return a CursorLoader that will take care of
            // creating a Cursor for the data being displayed.
            cursorLoader = new CursorLoader(
                    this.getActivity().getApplicationContext(),
                    Splice.Splices.CONTENT_URI,
                    Splice.Splices.SPLICES_LIST_PROJECTION,
                    SPLICES_LIST_SELECTION != null ?
                            SPLICES_LIST_SELECTION.toString() :
                            null,
                    selectionValues,
                    distanceQuery);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);

        // The list should now be shown.
        if (this.isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    public void btnManualSiteEntry() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Manual Asset Entry");
        alert.setMessage("Please enter Joint Name or ID");

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String value = input.getText().toString();

                // first check to see if the joint matches existing splices;
                // if so search for it (where there is a search view),
                // otherwise show it as a manual entry

                SpliceDao dao = new SpliceDao();
                // A name that matches existing splices is turned into a search. Otherwise, or when
                // no search view exists, the typed text is shown as a manual entry.
                int count = dao.getSpliceCountMatchingName(
                        getActivity(), value);

                if (count > 0 && mSearchView != null) {
                    mExternalSearch = true;
                    ((SearchView) mSearchView).setQuery(
                            value, true);
                } else {
                    showSpliceDetails(value, true);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Helper function to show the details of a selected item, either by
     * displaying a fragment in-place in the current UI, or starting a whole new
     * activity in which it is displayed.
     *
     * @param splice the manual text or row id text
     * @param isManual details are manual
     */
    private void showSpliceDetails(final String splice, final boolean isManual) {
        // These are recorded before any UI work so onSaveInstanceState can restore the current
        // selection, including manual entries.
        mCurRowId = splice;
        mCurIsManual = isManual;

        if (mDualPane) {
            // The empty-details placeholder is optional in the layout, hence the null check.
            if (mEmptyDetails != null) {
                mEmptyDetails.setVisibility(View.GONE);
            }
            // Make new fragment to show this selection.
            FragmentTransaction ft = this.getActivity()
                    .getSupportFragmentManager().beginTransaction();
            Fragment newFragment = SpliceDetailsFragment.newInstance(splice, isManual);
            ft.replace(R.id.details_fragment, newFragment);
            ft.commit(); // <== Transaction committed
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SpliceDetailsActivity.class);
            // The details activity reads "manualSite" when "isManual" is set, and "rowId"
            // otherwise. Only one of the two is ever supplied.
            intent.putExtra("fromMainSplice", true);
            if (isManual) {
                intent.putExtra("isManual", true);
                intent.putExtra("manualSite", splice);
            } else {
                intent.putExtra("rowId", splice);
            }
            startActivity(intent);
        }
    }
}
