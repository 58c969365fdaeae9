package au.com.velnelor.networks.jtrac.helpers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockFragmentActivity;

import com.actionbarsherlock.view.MenuItem;

/**
 * Hosts a screen's fragments (e.g. a list and its map) as swipeable pages, beside the details pane
 * of large screens. A page gets the intent's extras as its arguments unless it has its own.
 */
public abstract class PagerActivity extends VelnelorSherlockFragmentActivity {

	private final String[] mTitles;

	protected PagerActivity(String... titles) {
		mTitles = titles;
	}

	protected abstract Fragment newPage(int position);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_details);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Fragment page = newPage(position);
				if (page.getArguments() == null) {
					page.setArguments(getIntent().getExtras());
				}
				return page;
			}

			@Override
			public int getCount() {
				return mTitles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return mTitles[position];
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
