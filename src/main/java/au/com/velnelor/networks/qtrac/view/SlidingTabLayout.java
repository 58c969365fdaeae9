/*
 * Shows one bold, centred text tab per ViewPager page in a horizontal scroll view, with a coloured
 * indicator under the selected tab and short dividers between tabs. setViewPager builds the tabs
 * from the adapter's titles and installs an internal page listener. That listener moves the
 * indicator and scrolls the row as pages scroll, then passes every event to the listener given to
 * setOnPageChangeListener. Tapping a tab asks the pager for that page, which comes back through
 * the same listener.
 */
package au.com.velnelor.networks.qtrac.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per ViewPager page, with a coloured strip under the selected tab
 * (after Google's SlidingTabsBasic sample).
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Per-position colours for the indicator and for the divider right of a tab; without one, both
	 * use DEFAULT_COLOR.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
		int getDividerColor(int position);
	}

	private static final int DEFAULT_COLOR = 0xFF33B5E5;

	private final TabStrip mTabStrip;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to full width when the tabs are narrower than the view.
		setFillViewport(true);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		mTabStrip.mColorizer = tabColorizer;
		mTabStrip.invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	/**
	 * Rebuilds every tab, so the pager must already have its adapter. It replaces any listener
	 * already on the pager, which is why outside listeners go through setOnPageChangeListener.
	 */
	public void setViewPager(ViewPager viewPager) {
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		viewPager.setOnPageChangeListener(new InternalViewPagerListener());
		PagerAdapter adapter = viewPager.getAdapter();
		// 16 dp in pixels; at density 2.0 that is 32 px on each side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(mTabClickListener);
			mTabStrip.addView(tab);
		}
		mTabStrip.setSelection(viewPager.getCurrentItem(), 0f);
	}

	private void scrollToTab(int position, float offset) {
		View tab = mTabStrip.getChildAt(position);
		if (tab != null) {
			// With offset 0.5 and a 200 px tab whose left edge is at 400, this scrolls to 500.
			scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
		}
	}

	private View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The child index equals the page index because tabs are added in page order.
			mViewPager.setCurrentItem(mTabStrip.indexOfChild(v));
		}
	};

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// position is the page on the left; positionOffset runs from 0 to 1 toward the next
			// page.
			mTabStrip.setSelection(position, positionOffset);
			scrollToTab(position, positionOffset);
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mTabStrip.setSelection(position, 0f);
			scrollToTab(position, 0f);
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	private static class TabStrip extends LinearLayout {
		private final Paint mPaint = new Paint();
		private final float mDensity;
		private TabColorizer mColorizer;
		private int mSelectedPosition;
		private float mSelectionOffset;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default; this turns drawing on.
			setWillNotDraw(false);
			mDensity = getResources().getDisplayMetrics().density;
		}

		void setSelection(int position, float offset) {
			mSelectedPosition = position;
			mSelectionOffset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int height = getHeight();
			int count = getChildCount();
			View selected = getChildAt(mSelectedPosition);
			if (selected != null) {
				int left = selected.getLeft();
				int right = selected.getRight();
				View next = getChildAt(mSelectedPosition + 1);
				if (mSelectionOffset > 0f && next != null) {
					// Halfway (0.5) from a tab spanning 0 to 100 toward one spanning 100 to 250
					// gives an indicator from 50 to 175.
					left = (int) (left + mSelectionOffset * (next.getLeft() - left));
					right = (int) (right + mSelectionOffset * (next.getRight() - right));
				}
				mPaint.setColor(mColorizer == null ? DEFAULT_COLOR : mColorizer.getIndicatorColor(mSelectedPosition));
				canvas.drawRect(left, height - 3 * mDensity, right, height, mPaint);
			}
			// Stops one short, so the last tab has no divider; each divider is 1 dp wide on a
			// tab's right edge and spans the middle half of the height.
			for (int i = 0; i < count - 1; i++) {
				View tab = getChildAt(i);
				mPaint.setColor(mColorizer == null ? DEFAULT_COLOR : mColorizer.getDividerColor(i));
				canvas.drawRect(tab.getRight() - mDensity / 2, height / 4, tab.getRight() + mDensity / 2, height * 3 / 4, mPaint);
			}
		}
	}
}
