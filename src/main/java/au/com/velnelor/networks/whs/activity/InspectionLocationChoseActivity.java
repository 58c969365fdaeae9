/*
 * Shows up to 100 sites that have a site code and pass a permission clause, nearest first when a
 * cached location exists, and narrows them as the user types. onCreate builds the list from
 * querySites(null), and each edit of the filter swaps in a fresh cursor from querySites. A tap on
 * a row returns that row's id as "siteId" with RESULT_OK. onDestroy releases the cursor before it
 * closes the database adapter.
 */
package au.com.velnelor.networks.whs.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.BestCachedLocation;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.helpers.Site;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;

import com.actionbarsherlock.view.MenuItem;

/**
 * Lets the user pick the site of an inspection; returns the site's id as extra "siteId".
 */
public class InspectionLocationChoseActivity extends VelnelorSherlockActivity {

	private DatabaseAdapter mDba;
	private SimpleCursorAdapter mAdapter;
	private Location mLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whs_location_chose);
		getSupportActionBar().setTitle("Select site");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mDba = new DatabaseAdapter(this);
		// The location is read only once here, so the distance order stays fixed while the screen
		// is open. When it is null, querySites falls back to the default sort order.
		mLocation = BestCachedLocation.getLocation(getApplicationContext());
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, querySites(null),
				new String[] { Site.Sites.SITE_NAME, Site.Sites.SITE_CODE },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);

		ListView list = (ListView) findViewById(R.id.siteList);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The id is the row's _id column, which CursorAdapter takes from the cursor, so
				// the sites projection must include _id.
				intent.putExtra("siteId", id);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		EditText filter = (EditText) findViewById(R.id.siteFilter);
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// changeCursor closes the previous cursor, so replacing the cursor on every edit
				// leaves none open. The query runs on the UI thread once per change.
				mAdapter.changeCursor(querySites(s.toString().trim()));
			}
		});
	}

	private Cursor querySites(String filter) {
		StringBuilder where = new StringBuilder(Site.Sites.SITE_CODE + " IS NOT NULL");
		String[] whereArgs = null;
		if (filter != null && filter.length() > 0) {
			where.append(" AND (UPPER(" + Site.Sites.SITE_NAME + ") GLOB ? OR UPPER(" + Site.Sites.SITE_CODE + ") GLOB ?)");
			String pattern = "*" + filter.toUpperCase() + "*";
			whereArgs = new String[] { pattern, pattern };
		}
		where.append(Site.Sites.getPermissionAnd(getApplicationContext()));
		String sortOrder = Site.Sites.DEFAULT_SORT_ORDER;
		if (mLocation != null) {
			sortOrder = Site.Sites.buildDistanceQuery(mLocation.getLatitude(), mLocation.getLongitude()) + " ASC";
		}
		// LIMIT 100 is appended to the order clause, so the row count is capped whichever sort
		// order was chosen.
		return mDba.query(Site.Sites.CONTENT_URI, Site.Sites.SITES_LIST_PROJECTION, where.toString(), whereArgs,
				sortOrder + " LIMIT 100");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Detaching the adapter closes its last cursor before the database adapter itself is
		// closed.
		mAdapter.changeCursor(null);
		mDba.close();
		super.onDestroy();
	}
}
