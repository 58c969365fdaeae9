// Stands in for com.alamkanak.weekview.WeekView of com.github.alamkanak:android-week-view 1.1.x, which can't run
// beside ActionBarSherlock (its only served release, 1.2.6, needs support-v4 22.1+ and has another API).
// A small working replacement with the members CalendarActivity calls: it draws the visible days by hour,
// asks the month-change listener for the months it shows, and hands taps and long presses on events to the listeners.
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeekView extends View {

	public interface MonthChangeListener {
		List<WeekViewEvent> onMonthChange(int newYear, int newMonth);
	}

	public interface EventClickListener {
		void onEventClick(WeekViewEvent event, RectF eventRect);
	}

	public interface EventLongPressListener {
		void onEventLongPress(WeekViewEvent event, RectF eventRect);
	}

	private static final int DEFAULT_EVENT_COLOR = Color.rgb(0x9f, 0xc6, 0xe7);

	private MonthChangeListener mMonthChangeListener;
	private EventClickListener mEventClickListener;
	private EventLongPressListener mEventLongPressListener;
	// events of each month asked for, by year * 12 + Calendar.MONTH
	private final Map<Integer, List<WeekViewEvent>> mMonthEvents = new HashMap<>();
	private final List<WeekViewEvent> mShownEvents = new ArrayList<>();
	private final List<RectF> mShownRects = new ArrayList<>();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mEventTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private final Paint mEventPaint = new Paint();
	private final GestureDetector mGestureDetector;
	private Calendar mFirstDay;
	private int mNumberOfVisibleDays = 3;
	private double mFirstHour = 0;
	private int mColumnGap;
	private int mHourHeight;

	public WeekView(Context context) {
		this(context, null);
	}

	/**
	 * XML attributes are ignored in this stub, which uses only the density-based defaults set
	 * here, unlike the library, which reads its styled attributes from attrs.
	 */
	public WeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mHourHeight = (int) (50 * density);
		mColumnGap = (int) (10 * density);
		mTextPaint.setTextSize(12 * density);
		mEventTextPaint.setTextSize(12 * density);
		mEventTextPaint.setColor(Color.WHITE);
		mLinePaint.setColor(Color.LTGRAY);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				int i = eventAt(e.getX(), e.getY());
				if (i >= 0 && mEventClickListener != null) {
					mEventClickListener.onEventClick(mShownEvents.get(i), mShownRects.get(i));
				}
				return i >= 0;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int i = eventAt(e.getX(), e.getY());
				if (i >= 0 && mEventLongPressListener != null) {
					mEventLongPressListener.onEventLongPress(mShownEvents.get(i), mShownRects.get(i));
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				goToHour(mFirstHour + distanceY / mHourHeight);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// In this stub a horizontal drag does not move the days, and only a fling jumps a
				// whole page of them, unlike the library, which scrolls them with the finger.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					mFirstDay.add(Calendar.DATE, velocityX < 0 ? mNumberOfVisibleDays : -mNumberOfVisibleDays);
					invalidate();
				}
				return true;
			}
		});
		goToToday();
	}

	public void setMonthChangeListener(MonthChangeListener listener) {
		mMonthChangeListener = listener;
		mMonthEvents.clear();
		invalidate();
	}

	public void setOnEventClickListener(EventClickListener listener) {
		mEventClickListener = listener;
	}

	public void setEventLongPressListener(EventLongPressListener listener) {
		mEventLongPressListener = listener;
	}

	public void goToToday() {
		mFirstDay = Calendar.getInstance();
		mFirstDay.set(Calendar.HOUR_OF_DAY, 0);
		mFirstDay.set(Calendar.MINUTE, 0);
		mFirstDay.set(Calendar.SECOND, 0);
		mFirstDay.set(Calendar.MILLISECOND, 0);
		invalidate();
	}

	public void goToHour(double hour) {
		mFirstHour = Math.max(0, Math.min(hour, 24 - (getHeight() - headerHeight()) / (double) mHourHeight));
		invalidate();
	}

	public void setNumberOfVisibleDays(int numberOfVisibleDays) {
		mNumberOfVisibleDays = numberOfVisibleDays;
		invalidate();
	}

	public void setColumnGap(int columnGap) {
		mColumnGap = columnGap;
		invalidate();
	}

	public void setTextSize(int textSize) {
		mTextPaint.setTextSize(textSize);
		invalidate();
	}

	public void setEventTextSize(int eventTextSize) {
		mEventTextPaint.setTextSize(eventTextSize);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		goToHour(mFirstHour);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float header = headerHeight();
		float left = mTextPaint.measureText("00:00") + mColumnGap;
		float dayWidth = (getWidth() - left) / mNumberOfVisibleDays;

		for (int hour = (int) mFirstHour; hour < 24; hour++) {
			float y = header + (float) ((hour - mFirstHour) * mHourHeight);
			if (y >= header) {
				canvas.drawLine(left, y, getWidth(), y, mLinePaint);
				canvas.drawText(String.format(Locale.getDefault(), "%02d:00", hour), 0, y + mTextPaint.getTextSize(), mTextPaint);
			}
		}

		mShownEvents.clear();
		mShownRects.clear();
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d/M", Locale.getDefault());
		Calendar day = (Calendar) mFirstDay.clone();
		for (int i = 0; i < mNumberOfVisibleDays; i++) {
			float x = left + i * dayWidth;
			canvas.drawText(dayFormat.format(day.getTime()), x + mColumnGap / 2, mTextPaint.getTextSize() * 1.5f, mTextPaint);
			for (WeekViewEvent event : monthEvents(day)) {
				if (!sameDay(event.mStartTime, day)) {
					continue;
				}
				double end = sameDay(event.mEndTime, day) ? hours(event.mEndTime) : 24;
				RectF rect = new RectF(x + mColumnGap / 2, header + (float) ((hours(event.mStartTime) - mFirstHour) * mHourHeight),
						x + dayWidth - mColumnGap / 2, header + (float) ((end - mFirstHour) * mHourHeight));
				rect.top = Math.max(rect.top, header);
				if (rect.bottom > rect.top) {
					mEventPaint.setColor(event.mColor == 0 ? DEFAULT_EVENT_COLOR : event.mColor);
					canvas.drawRect(rect, mEventPaint);
					canvas.save();
					canvas.clipRect(rect);
					canvas.drawText(event.getName(), rect.left + 4, rect.top + mEventTextPaint.getTextSize(), mEventTextPaint);
					canvas.restore();
					mShownEvents.add(event);
					mShownRects.add(rect);
				}
			}
			day.add(Calendar.DATE, 1);
		}
	}

	/** The events of the day's month, asked of the month-change listener the first time (months numbered from 1). */
	private List<WeekViewEvent> monthEvents(Calendar day) {
		int key = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
		List<WeekViewEvent> events = mMonthEvents.get(key);
		if (events == null) {
			events = mMonthChangeListener == null ? null
					: mMonthChangeListener.onMonthChange(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
			if (events == null) {
				events = new ArrayList<>();
			}
			mMonthEvents.put(key, events);
		}
		return events;
	}

	private int eventAt(float x, float y) {
		for (int i = mShownRects.size() - 1; i >= 0; i--) {
			if (mShownRects.get(i).contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	private float headerHeight() {
		return mTextPaint.getTextSize() * 2;
	}

	private static boolean sameDay(Calendar time, Calendar day) {
		return time.get(Calendar.YEAR) == day.get(Calendar.YEAR) && time.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}

	private static double hours(Calendar time) {
		return time.get(Calendar.HOUR_OF_DAY) + time.get(Calendar.MINUTE) / 60.0;
	}
}
