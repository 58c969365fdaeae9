/*
 * Turns sideways drags on list rows into swipe-to-dismiss. On touch down it finds the row under
 * the finger and, if the callback allows it, starts tracking velocity. Once the drag is clearly
 * sideways it takes over the gesture and moves and fades the row. On release it either animates
 * the row off and collapses it or slides it back. mPaused, set by the scroll listener, stops new
 * swipes during a touch scroll, and reset clears the per-gesture fields.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a list row sideways to dismiss it, after the pattern of Roman Nurik's
 * SwipeDismissListViewTouchListener (Apache 2.0). Set it as the list's touch listener and
 * {@link #makeScrollListener()} as its scroll listener; a dismissed row slides out, collapses,
 * then {@link DismissCallbacks#onDismiss} is called to remove it from the adapter.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final long mAnimationTime;

	private boolean mPaused;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;
	private int mDownPosition;
	private View mDownView;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// The minimum fling speed is the platform value times 16, so only a fast flick counts as a
		// fling; the maximum is the platform value as given.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mListView = listView;
		mCallbacks = callbacks;
	}

	/** Pauses swiping while the list scrolls. */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses swiping; while the list is idle or flinging,
				// a new touch may start a swipe.
				mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mPaused) {
				// The touch point, in the list's own coordinates, is matched against each child's
				// hit rectangle to find the touched row.
				mDownView = findChildAt((int) event.getX(), (int) event.getY());
				if (mDownView != null) {
					mDownPosition = mListView.getPositionForView(mDownView);
					// A row the callback refuses gets no velocity tracker, and the move, up and
					// cancel branches do nothing without one.
					if (mCallbacks.canDismiss(mDownPosition)) {
						mDownX = event.getRawX();
						mDownY = event.getRawY();
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(event);
					} else {
						mDownView = null;
					}
				}
			}
			// Returning false on touch down lets the list handle the touch too, so taps and
			// scrolls work until a swipe starts.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null || mPaused) {
				break;
			}
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			// A swipe starts once the sideways move passes the touch slop and the vertical move is
			// under half of it. With a slop of 16, 30 px across and 10 px down starts one; 30
			// across and 20 down does not.
			if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(event.getRawY() - mDownY) < Math.abs(deltaX) / 2) {
				mSwiping = true;
				// From here the list's parents may not take over the gesture, and the list is sent
				// a cancel so it drops its own press and scroll handling of this touch.
				mListView.requestDisallowInterceptTouchEvent(true);
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				mListView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (mSwiping) {
				mDownView.setTranslationX(deltaX);
				// Alpha falls linearly with distance and reaches zero at half the list width: on a
				// 1000 px list, 250 px gives 0.5 and 500 px or more gives 0.
				mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth())));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mVelocityTracker == null) {
				break;
			}
			float upDeltaX = event.getRawX() - mDownX;
			mVelocityTracker.addMovement(event);
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
			// A release dismisses the row when it moved more than half the list width, for example
			// over 500 px on a 1000 px list.
			boolean dismiss = Math.abs(upDeltaX) > mListView.getWidth() / 2;
			// Short of that, a fling dismisses when its horizontal speed lies within the min and
			// max limits, exceeds the vertical speed and points the same way as the drag; a flick
			// back toward the start does not dismiss.
			if (!dismiss && mMinFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= mMaxFlingVelocity
					&& absVelocityY < Math.abs(velocityX)) {
				dismiss = (velocityX < 0) == (upDeltaX < 0);
			}
			if (mSwiping && dismiss) {
				// The view and position are copied into finals because reset, run just below,
				// clears mDownView before the animation ends.
				final View downView = mDownView;
				final int downPosition = mDownPosition;
				// The row slides a full list width toward the side it was dragged.
				downView.animate().translationX(upDeltaX > 0 ? mListView.getWidth() : -mListView.getWidth())
						.alpha(0).setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								collapse(downView, downPosition);
							}
						});
			} else if (mSwiping) {
				mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
			}
			// reset runs whether or not a swipe happened, because every tracked gesture has a
			// velocity tracker to recycle.
			reset();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker == null) {
				break;
			}
			// A cancelled swipe puts the row back in place and fully opaque.
			if (mDownView != null && mSwiping) {
				mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
			}
			reset();
			break;
		}
		return false;
	}

	private View findChildAt(int x, int y) {
		Rect rect = new Rect();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}

	private void reset() {
		// Both callers check that a tracker exists before calling reset.
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownView = null;
		mSwiping = false;
	}

	/** Shrinks the dismissed row to nothing, hands it to the callback, then restores the (recycled) row view. */
	private void collapse(final View view, final int position) {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		final int layoutHeight = lp.height;
		// The height animates from the row's current height down to 1 px, and the layout params
		// are set on each frame so the rows below move up.
		ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(mAnimationTime);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				view.setLayoutParams(lp);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The callback gets a one-element array, so each dismissal is reported on its own;
				// only afterwards are the alpha, offset and saved height restored, so the view is
				// ready for the list to reuse.
				mCallbacks.onDismiss(mListView, new int[] { position });
				view.setAlpha(1f);
				view.setTranslationX(0);
				lp.height = layoutHeight;
				view.setLayoutParams(lp);
			}
		});
		animator.start();
	}
}
