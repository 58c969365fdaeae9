package au.com.velnelor.networks.qtrac.ses;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SearchViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.qtrac.helpers.Site;
import au.com.velnelor.networks.qtrac.helpers.SitesAutoCompleteCursorAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SitesList extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    // LoaderManager
    private static final int URL_LOADER = 0;
    // SearchView
    private boolean mExternalSearch = false;
    private boolean mSearchViewExpanded = false;
    private View mSearchView;

    /**
     * The CursorAdapter will take data from our cursor and populate the
     * ListView.
     */
    private SitesAutoCompleteCursorAdapter mAdapter;
    private Location mLastKnownLocation;
    private String mCurFilter;
    // STATE
    private long mCurRowId;
    private boolean mDualPane = false;
    private boolean mShowDetailsAgain = false;
    private TextView mEmptyDetails;
    private int mCurCheckPosition = 0;

    /**
     * Called when the ListView for the framgnet is created by the parent
     * Activity. Setup the List View and ListAdapter here
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ListView Properties
        setEmptyText("No Sites Found.");
        setHasOptionsMenu(true);
        // Create the empty adapter we will use to display the loaded data. We
        // pass
        // null for the cursor, then update it in onLoadFinished()
        mAdapter = new SitesAutoCompleteCursorAdapter(getActivity()
                .getApplicationContext(), null);
        setListAdapter(mAdapter);
        // Fetch the latest location from the Location Cache and save it
        mLastKnownLocation = BestCachedLocation.getLocation(getActivity()
                .getApplicationContext());
        // Initialize the loader to load the list of Sites.
        setListShown(false);
        LoaderManager lm = getLoaderManager();
        lm.initLoader(URL_LOADER, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Check to see if we have a frame in which to embed the details
        // fragment directly in the containing UI.
        View detailsFrame = getActivity().findViewById(R.id.details_fragment);
        mDualPane = detailsFrame != null
                && detailsFrame.getVisibility() == View.VISIBLE;
        mEmptyDetails = (TextView) getActivity().findViewById(
                R.id.empty_details);
        // Restore the last state so we open the details view
        if (savedInstanceState != null) {
            mCurRowId = savedInstanceState.getLong("curRowId", 0);
            mCurCheckPosition = savedInstanceState.getInt("curCheckPosition",
                    0);
            mCurFilter = savedInstanceState.getString("curFilter", null);
            mShowDetailsAgain = true;
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("curRowId", mCurRowId);
        outState.putInt("curCheckPosition", mCurCheckPosition);
        outState.putString("curFilter", mCurFilter);
    }

    /**
     * Catch when the SitesList Fragment becomes visible. If it is reloaded from
     * the background, check to see if the Activity currently has the details
     * view embedded that needs reloading.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mDualPane) {
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (mCurRowId != 0)
                    getListView().setItemChecked(mCurCheckPosition, true);
            }
            /**
             * If the state was restored, we know we want to show the Site
             * details again and this is not the first creation.
             */
            if (mCurRowId != 0 && mShowDetailsAgain) {
                showSiteDetails(mCurRowId);
                mShowDetailsAgain = false; // We have shown the details, dont
                                           // show them again
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.add(0, 0, 1,
                "Search");
        searchItem.setIcon(android.R.drawable.ic_menu_search);
        searchItem
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SherlockFragmentActivity sse = (SherlockFragmentActivity) getActivity();
        mSearchView = SearchViewCompat.newSearchView(sse.getSupportActionBar()
                .getThemedContext());
        if (mSearchView != null) {
            SearchViewCompat.setOnQueryTextListener(mSearchView,
                    new SearchViewCompat.OnQueryTextListenerCompat() {
                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Called when the action bar search text has
                            // changed. Updtae
                            // the search filter and restart the loader to do a
                            // new query
                            // with the new filter.
                            if ((newText != null && newText.equals(mCurFilter))
                                    || (!mSearchViewExpanded && !mExternalSearch)) {
                                // Don't care about this callback if the text
                                // is the same
                                // as mCurFilter, or nothing is set in the
                                // search box yet.
                                // (We will get a null call back when we
                                // initially
                                // instantiate the search view.)
                                mExternalSearch = false;
                                return true;
                            }
                            mCurFilter = !TextUtils.isEmpty(newText) ? newText
                                    : null;
                            getLoaderManager().restartLoader(URL_LOADER, null,
                                    SitesList.this);
                            return true;
                        }
                    });
            searchItem.setActionView(mSearchView);
            searchItem
                    .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            Runnable r = new Runnable() {
                                public void run() {
                                    mSearchViewExpanded = true;
                                    ((SearchView) mSearchView).setQuery(
                                            mCurFilter, true);
                                }
                            };
                            mSearchView.post(r);
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            mSearchViewExpanded = false;
                            return true;
                        }
                    });
        }
        if (mDualPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Get the cursor, positioned to the corresponding row in the
        // result set
        Cursor cursor = (Cursor)l.getItemAtPosition(position);
        // Get the row id of the site from this row in the database
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        mCurCheckPosition = position;
        // Highlight the selected item
        l.setItemChecked(position, true);
        showSiteDetails(rowId);
    }

    /**
     * Loader Method for the Sites list adapter. We get here by calling
     * getLoaderManager().initLoader(). This lods all the Sites via a
     * Cursor
     * 
     * @param id Loader Id
     * @return Returns a new Cursor Loader
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl;
        String[] selectionArgs = null;
        if (id == URL_LOADER) {
            // Returns a new CursorLoader, putting together the selection
            StringBuilder SITES_LIST_SELECTION = new StringBuilder();
            if (mCurFilter != null) {
                // Append to the selection which filter is user has chosen
                SITES_LIST_SELECTION.append("site_name IS NOT NULL AND ");
                SITES_LIST_SELECTION.append("site_code"
                        + " IS NOT NULL AND " + "( UPPER("
                        + "site_name" + ") GLOB ?" + " OR UPPER("
                        + "site_code" + ") GLOB ?"
                        + " OR UPPER(" + "site_no" + ") GLOB ?"
                        + " OR UPPER(" + "jv_number" + ") GLOB ?"
                        + " OR UPPER(" + "cellid" + ") GLOB ?" + ")");

                selectionArgs = new String[] { mCurFilter.toUpperCase() + "*",
                        mCurFilter.toUpperCase() + "*",
                        mCurFilter.toUpperCase() + "*",
                        mCurFilter.toUpperCase() + "*",
                        mCurFilter.toUpperCase() + "*" };
            }
            else {
                // Get all sites with a valid unique site code
                SITES_LIST_SELECTION.append("site_code"
                        + " IS NOT NULL");
            }
            // Restrict the selection to the sites the user is permitted to see
            SITES_LIST_SELECTION.append(Site.Sites.getPermissionAnd(getActivity()
                    .getApplicationContext()));
            String sortOrder = null;
            // If we have location, we can order by distance.
            if (mLastKnownLocation != null) {
                double _lat = mLastKnownLocation.getLatitude();
                double _lon = mLastKnownLocation.getLongitude();
                sortOrder = Site.Sites.buildDistanceQuery(_lat, _lon) + " ASC LIMIT 100";
            }
            // Else no sort order is given
            cl = new CursorLoader(getActivity().getApplicationContext(),
                    Site.Sites.CONTENT_URI, Site.Sites.SITES_LIST_PROJECTION,
                    SITES_LIST_SELECTION.toString(), selectionArgs, sortOrder);
            return cl;
        }
        return null;
    }

    /**
     * Swap the new cursor in. (The framework will take care of closing the old
     * cursor once we return.)
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    private void showSiteDetails(long id) {
        // Remember the selected row
        mCurRowId = id;
        if (mDualPane) {
            if (mEmptyDetails != null) {
                mEmptyDetails.setVisibility(View.GONE);
            }
            FragmentManager fm;

            // We can display everything in-place with fragments, so update the
            // list to highlight the selected item and show the data.
            fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment newFragment = SiteDetailsFragment.newInstance(id);
            // details_fragment is the details for the Site View
            ft.replace(R.id.details_fragment, newFragment);
            ft.commit();
        }
        else {
            // Otherwise we need to launch a new activity to display
            // the details of the selected site.
            Intent intent = new Intent();
            intent.setClass(getActivity(), SiteDetailsActivity.class);
            intent.putExtra("fromMainSite", true);
            intent.putExtra("rowId", id);
            startActivity(intent);
        }
    }

}
