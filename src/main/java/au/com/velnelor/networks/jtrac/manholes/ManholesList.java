package au.com.velnelor.networks.jtrac.manholes;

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

import au.com.velnelor.networks.jtrac.helpers.Manhole;
import au.com.velnelor.networks.jtrac.helpers.ManholesAutoCompleteCursorAdapter;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class ManholesList extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	View mSearchView;
	boolean mExternalSearch = false;
	boolean mSearchViewExpanded = false;
	String manholeName = null;
	String manholeFromSplice = null;
	boolean mDualPane = false; 
	boolean mShowDetailsAgain = false; 
	int mCurCheckPosition = 0;

	private ManholesAutoCompleteCursorAdapter mAdapter;
	private static final int URL_LOADER = 0;
	
	// If non-null, this is the current filter the user has provided.
	String mCurFilter;
	// If non-null, this is the current record the user has selected.
	String mCurRowId;

	// Location
	Location mLastKnownLocation;

	TextView mEmptyDetails;

	/**
	 * Called when the activity is first created. This is where we might create
	 * and bind our adapter to a list view
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		Bundle args = getArguments();
		if (args != null) {
			manholeName = args.getString("manholeName");
			// opened once: a restored list shows it again through curRowId
			manholeFromSplice = savedInstanceState == null ? args.getString("manholeID") : null;
		}
		setEmptyText("No Manholes Found.");

		// We have a menu item to show in action bar.
		setHasOptionsMenu(true);

		mAdapter = new ManholesAutoCompleteCursorAdapter(getActivity().getApplicationContext(), null);

		setListAdapter(mAdapter);

		// Last known devices location
		mLastKnownLocation = BestCachedLocation.getLocation(getActivity().getApplicationContext());

		// Start out with a progress indicator.
		setListShown(false);

		// Prepare the loader. Either re-connect with an existing one, or start a
		// new one.
		getLoaderManager().initLoader(URL_LOADER, null, this);

	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // check to see if we have two fragment panes
        View detailsFrame = getActivity().findViewById(R.id.details_fragment);
        // Two-pane mode only when the details container exists in the activity layout and is
        // visible.
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        
        mEmptyDetails = (TextView) getActivity().findViewById(R.id.empty_details);
        
        if (savedInstanceState != null) {
            // restore last state for checked position
        	mCurRowId = savedInstanceState.getString("curRowId", null);
        	mCurCheckPosition = savedInstanceState.getInt("curCheckPosition", 0);
        	mCurFilter = savedInstanceState.getString("curFilter", null);
        	// After a restore, the last selected manhole's details are reopened once the fragment
        	// becomes visible.
        	mShowDetailsAgain = true;
        }
        
        return root;
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curRowId", mCurRowId);
        outState.putInt("curCheckPosition", mCurCheckPosition);
        outState.putString("curFilter", mCurFilter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    	if (isVisibleToUser) {
    		if (mDualPane) {
        	    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        	    if (mCurRowId != null) {
	    	        getListView().setItemChecked(mCurCheckPosition, true);
	    	    }            
    		}
    		
    		// show currently selected row again if necessary
    	    if (mCurRowId != null && mShowDetailsAgain) {
    	    	showManholeDetails(mCurRowId);
    	    	mShowDetailsAgain = false;
    	    }
        }
    }
    
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		MenuItem searchView = menu.add(0, 0, 1, "Search");
		searchView.setIcon(android.R.drawable.ic_menu_search);
		searchView.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Create the search view
		SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
		mSearchView = SearchViewCompat.newSearchView(activity.getSupportActionBar().getThemedContext());
		if (mSearchView != null) {
			SearchViewCompat.setOnQueryTextListener(mSearchView, new SearchViewCompat.OnQueryTextListenerCompat() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Called when the action bar search text has changed;
					// restart the loader with the new filter.
					if ((newText != null && newText.equals(mCurFilter)) || (!mSearchViewExpanded && !mExternalSearch)) {
						mExternalSearch = false; // reset this
					} else {
						// Empty text clears the filter, and the loader then lists every manhole
						// with a non-null ID.
						mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
						getLoaderManager().restartLoader(URL_LOADER, null, ManholesList.this);
					}
					return true;
				}
			});
			searchView.setActionView(mSearchView);
			searchView.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// Posted so the query is set after the expand completes. The flag is set first
					// so the listener accepts this text and reloads with the last filter.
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

		// Query results page if external search
		if (manholeName != null && mSearchView != null) {
			// Makes the listener accept this query even though the search view is not expanded
			// yet.
			mExternalSearch = true;
			((SearchView) mSearchView).setQuery(manholeName, true);
		}
		
		if (manholeFromSplice != null){
			showManholeDetails(manholeFromSplice);
			manholeFromSplice = null; // once, not on each menu rebuild
		}

	    if (mDualPane) {
	        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    }
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {		
		// The adapter item is its Cursor moved to this row, and the row id is read from "_id".
		Cursor c = (Cursor) l.getItemAtPosition(position);
		String rowId = c.getString(c.getColumnIndex("_id"));
		mCurCheckPosition = position;
		l.setItemChecked(position, true);
		showManholeDetails(rowId);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;
		
		if (id == URL_LOADER) {
			
			StringBuilder MANHOLES_LIST_SELECTION = new StringBuilder();
			String[] selectionValues = null;

			if (mCurFilter != null) {
				MANHOLES_LIST_SELECTION.append("ID");
				MANHOLES_LIST_SELECTION.append(" IS NOT NULL AND ");

				MANHOLES_LIST_SELECTION.append("( UPPER(");
				MANHOLES_LIST_SELECTION.append("ID");
				MANHOLES_LIST_SELECTION.append(") GLOB ? OR UPPER(");
				MANHOLES_LIST_SELECTION.append("NAME");
				MANHOLES_LIST_SELECTION.append(") GLOB ? OR UPPER(");
				MANHOLES_LIST_SELECTION.append("NAME2");
				MANHOLES_LIST_SELECTION.append(") GLOB ?)");

				// GLOB is case-sensitive, so both columns and the filter are upper-cased and a
				// trailing "*" makes this a prefix match. For example, "mh1" becomes "MH1*", which
				// matches "MH12" but not "AMH1".
				selectionValues = new String[] { mCurFilter.toUpperCase() + "*", mCurFilter.toUpperCase() + "*", mCurFilter.toUpperCase() + "*" };
			} else {
				MANHOLES_LIST_SELECTION.append("ID");
				MANHOLES_LIST_SELECTION.append(" IS NOT NULL");
			}

			String ORDER_BY = null;

			if (mLastKnownLocation != null) {
				double latitude = mLastKnownLocation.getLatitude();
				double longitude = mLastKnownLocation.getLongitude();

				String query = Manhole.buildDistanceQuery(latitude, longitude);

				// LIMIT is attached to the ORDER BY, so only the 100 nearest manholes are listed.
				// Without a known location the list has no ordering and no limit.
				ORDER_BY = query + " ASC LIMIT 100";
			}

			cl = new CursorLoader(getActivity().getApplicationContext(), Manhole.Manholes.CONTENT_URI, Manhole.Manholes.MANHOLES_LIST_PROJECTION, MANHOLES_LIST_SELECTION.toString(),
					selectionValues, ORDER_BY);

		}
		// Null for any loader id other than URL_LOADER.
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);

		// stop the progress indicator
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// clear the data in the adapter
		mAdapter.swapCursor(null);
	}

	
	/**
	 * Helper function to show the details of a selected item, either by
	 * displaying a fragment in-place in the current UI, or starting a whole new
	 * activity in which it is displayed.
	 */
	private void showManholeDetails(String manhole) {
		// Kept so the selection is saved in onSaveInstanceState and shown again after a restore.
		mCurRowId = manhole;

	    if (mDualPane) {
	        // hide details empty text view
	        if (mEmptyDetails != null) {
	        	mEmptyDetails.setVisibility(View.GONE);
	        }
	        
	        // We can display everything in-place with fragments, so update
	        // the list to highlight the selected item and show the data.
	        FragmentManager fm = getActivity().getSupportFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();

	        Fragment newFragment = ManholeDetailsFragment.newInstance(manhole);
	        // Replace rather than add, so only one details fragment occupies the container.
	        ft.replace(R.id.details_fragment, newFragment);
	        ft.commit();

	    } else {
	        // Otherwise we need to launch a new activity to display
	        // the dialog fragment with selected text.
	        Intent intent = new Intent();
	        intent.setClass(getActivity(), ManholeDetailsActivity.class);
	        // Both the flag and the "manholeID" key are read by ManholeDetailsActivity.
	        intent.putExtra("fromMainManhole", true);
	        intent.putExtra("manholeID", manhole);
	        startActivity(intent);
	    }
	}

	
	
}
