package au.com.velnelor.networks.markers;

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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.sdr.activity.DownloadUpdateService;
import au.com.velnelor.networks.sdr.activity.SdrDownloadActivity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * This fragment is used to show a list of Markers information on the UI. 
*/
public class MarkersList extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    // This is the Adapter being used to display the list's data.
    private MarkerAutoCompleteCursorAdapter mAdapter;
    private TextView mEmptyDetails;
    // This is the Search view
    private View mSearchView;
    // The Search criteria for the user
    private String mCurFilter;
    // required for using search in external fragment
    private boolean mExternalSearch = false;
    // If the search is visible to the user
    private boolean mSearchViewExpanded = false;
    private int mCurCheckPosition = 0;
    private String mCurRowId;
    private boolean mDualPane = false;
    private boolean mShowDetailsAgain = false;
    private Location mLastKnownLocation;

    // This is the Loader used for initial load of Markers List
    private static final int URL_LOADER = 0;
    /**
     * Kept so onLoadFinished can hide the sync item after the menu exists. showDownload covers
     * loads that finish before the menu is built. Neither is set back to true in this class.
     */
    private MenuItem downloadMarkers = null;
    private boolean showDownload = true;
    
    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText("No Markers Found. Click Synchronize to get Markers.");
        
        // make sure add/update menu items are shown
        setHasOptionsMenu(true);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new MarkerAutoCompleteCursorAdapter( getActivity().getApplicationContext(), null);        
        setListAdapter(mAdapter);
        
        // Read once here. When it is null the list is neither sorted by distance nor limited.
        mLastKnownLocation = BestCachedLocation.getLocation( this.getActivity().getApplicationContext() );

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(URL_LOADER, null, this);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onCreateView(android.view.LayoutInflater, 
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View root = super.onCreateView(inflater, container, savedInstanceState);

        View detailsFrame = getActivity().findViewById(R.id.details_fragment);
        // Dual pane applies only when the activity layout has a visible details container, so this
        // has to run after the activity has set its content view.
        mDualPane = detailsFrame != null
                && detailsFrame.getVisibility() == View.VISIBLE;

        mEmptyDetails = (TextView) getActivity().findViewById(R.id.empty_details);

        // After a restore, the selected marker's details are shown again the next time the
        // fragment becomes visible.
        if (savedInstanceState != null) {
            mCurRowId = savedInstanceState.getString("curRowId", null);
            mCurCheckPosition = savedInstanceState.getInt("curCheckPosition", 0);
            mCurFilter = savedInstanceState.getString("curFilter", null);
            mShowDetailsAgain = true;
        }

        return root;
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curRowId", mCurRowId);
        outState.putInt("curCheckPosition", mCurCheckPosition);
        outState.putString("curFilter", mCurFilter);
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#setUserVisibleHint(boolean)
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, the checked row is restored in dual pane, and the saved marker is
        // reopened only once after a restore.
        if (isVisibleToUser) {
            if (mDualPane) {
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                if (mCurRowId != null) {
                    getListView().setItemChecked(mCurCheckPosition, true);
                }
            }
            if (mCurRowId != null && mShowDetailsAgain) {
                showMarkerDetails(mCurRowId);
                mShowDetailsAgain = false;
            }
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // add the search item and view
        MenuItem searchView = menu.add(Menu.NONE, Menu.NONE, 1, "Search");
        searchView.setIcon(android.R.drawable.ic_menu_search);
        searchView.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                | MenuItem.SHOW_AS_ACTION_ALWAYS);

        // add the custom view to the action bar
        SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();

        // SearchViewCompat gives null where the platform has no SearchView; the menu item is then
        // added without an action view.
        mSearchView = SearchViewCompat.newSearchView( activity.getSupportActionBar()
                .getThemedContext());
        if (mSearchView != null) {
            SearchViewCompat.setOnQueryTextListener(mSearchView,
                    new SearchViewCompat.OnQueryTextListenerCompat() {
                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Empty text is treated as no filter, so clearing the box and never
                            // searching both use the unfiltered query.
                            String newFilter = !TextUtils.isEmpty(newText) ? newText
                                    : null;

                            // Don't do anything if the filter hasn't actually changed.
                            // Prevents restarting the loader when restoring state.
                            if ((newFilter != null && newFilter.equals(mCurFilter))
                                    || ((mSearchViewExpanded == false) && 
                                    (mExternalSearch == false))) {
                                // Text changes while the search view is collapsed are ignored
                                // unless mExternalSearch is set. The flag is cleared whenever a
                                // change is ignored.
                                mExternalSearch = false;
                                return true;
                            }

                            // The filter must be stored before restartLoader, since onCreateLoader
                            // builds the selection from mCurFilter.
                            mCurFilter = newFilter;
                            getLoaderManager().restartLoader(URL_LOADER, null,
                                    MarkersList.this);
                            return true;
                        }
                    });

            searchView.setActionView(mSearchView);
            searchView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {

                    // Posted so it runs after the expansion. The expanded flag is set first so the
                    // restored query is not dropped by the collapsed check, while an unchanged
                    // filter still does not restart the loader. The cast relies on
                    // SearchViewCompat having returned a framework SearchView.
                    mSearchView.post(new Runnable() {
                        @Override
                        public void run() {
                            mSearchViewExpanded = true;
                            ((SearchView) mSearchView).setQuery(mCurFilter, true);
                        }
                    });
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mSearchViewExpanded = false;
                    return true;
                }
            });
        }

        // The sync item is only offered until a load returns at least one marker.
        if(showDownload) {
            downloadMarkers = menu.add(Menu.NONE, Menu.NONE, 2, "Sync Markers");
            downloadMarkers.setIcon(android.R.drawable.ic_popup_sync);
            downloadMarkers.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                        | MenuItem.SHOW_AS_ACTION_ALWAYS);
            downloadMarkers.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Toast.makeText( 
                        getActivity().getApplicationContext(), 
                        "Scheduling Update... Check notification area for progress.", Toast.LENGTH_LONG).show();
            
                    // start marker update service
                    Intent updateIntent = new Intent( getActivity(), DownloadUpdateService.class );
                    // The download type travels as a string, not an int.
                    updateIntent.putExtra(  "DownloadType",  String.valueOf( SdrDownloadActivity.MARKERS_DOWNLOAD ) );
                    getActivity().startService(updateIntent);
                    return true;
                }
            } );
        }

        // Single choice keeps the selected marker highlighted beside its details.
        if (mDualPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, 
     * android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {        
        // obtain id for selected row
        Cursor c = (Cursor) l.getItemAtPosition(position);
        // Reads the ID value through its _id alias in MARKERS_LIST_PROJECTION.
        String rowId = c.getString(c.getColumnIndex("_id"));

        // Stored so the checked row can be restored from the saved state.
        mCurCheckPosition = position;
        l.setItemChecked(position, true);

        showMarkerDetails(rowId);
}
    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, 
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created. This
        // fragment only has one Loader with no arguments, so it is simple.
        CursorLoader loader = null;
        if(id == URL_LOADER){
            // With a filter, NAME or TYPE must start with it, ignoring case, because both sides
            // are upper-cased. For example, "pit" becomes "PIT*" and matches a NAME of "Pit 7" or
            // a TYPE of "PITS". The parentheses keep the OR inside the ID condition.
            StringBuilder MARKERS_LIST_SELECTION = new StringBuilder();

            String[] selectionValues = null;
            if (mCurFilter != null) {
                MARKERS_LIST_SELECTION.append( MarkerDao.MarkerTable.ID + " IS NOT NULL AND ").append( "( " )
                .append("UPPER(").append( MarkerDao.MarkerTable.NAME ).append(") GLOB ?")
                .append(" OR UPPER(").append( MarkerDao.MarkerTable.TYPE ).append(") GLOB ?)");            
                selectionValues = new String[2];
                selectionValues[0] = mCurFilter.toUpperCase()+"*";            
                selectionValues[1] = mCurFilter.toUpperCase()+"*";
            }
            else
                MARKERS_LIST_SELECTION.append( MarkerDao.MarkerTable.ID + " IS NOT NULL" );

                // Rows are sorted nearest first, and only the 100 nearest are returned, when a
                // location is known. Otherwise orderBy stays null and no limit applies.
                String orderBy = null;  
                if (mLastKnownLocation != null ) {

                    double latitude = mLastKnownLocation.getLatitude();
                    double longitude = mLastKnownLocation.getLongitude();

                    orderBy = MarkerDao.MarkerTable.buildDistanceQuery( latitude, longitude )+ " ASC LIMIT 100";
                }

                loader = new CursorLoader(getActivity().getApplicationContext(),
                    MarkerDao.MarkerTable.CONTENT_URI, MarkerDao.MarkerTable.MARKERS_LIST_PROJECTION, 
                    MARKERS_LIST_SELECTION.toString(), selectionValues, orderBy );
            }
        return loader;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, 
     * java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor( data );
        // Once any markers exist the sync item is hidden and stays hidden for this fragment.
        if(data.getCount() > 0){
            showDownload = false;
            if(downloadMarkers != null){
                downloadMarkers.setVisible(false);
            }
        }
        // The list should now be shown.
        if (this.isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }
    
    /**
     * Shows a marker's details by displaying the details fragment in the 
     * layout if using the dual-pane layout, or starts a new activity otherwise.
     * 
     * @param rowId
     */
    private void showMarkerDetails(String rowId) {
        // Saved in onSaveInstanceState so the selection survives recreation.
        mCurRowId = rowId;

        if (mDualPane) {
            // We can display everything in-place with fragments, so update
            // the list to highlight the selected item and show the data.

            if (mEmptyDetails != null) {
                mEmptyDetails.setVisibility(View.GONE);
            }

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment newFragment = MarkerDetailsFragment.newInstance( rowId );
            // Replace current fragment with marker details fragment
            ft.replace(R.id.details_fragment, newFragment);
            // Commit the transaction
            ft.commit();

        } else {
            // Otherwise we need to launch a new activity to display
            // the marker details.
            Intent intent = new Intent();
            intent.setClass(getActivity(), MarkerDetailsActivity.class);
            // The row id travels as the "markerId" string extra.
            intent.putExtra("fromMainMarker", true);
            intent.putExtra("markerId", rowId);
            startActivity(intent);
        }
    }

}
