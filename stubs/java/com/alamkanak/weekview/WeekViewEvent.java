// Stands in for com.alamkanak.weekview.WeekViewEvent of android-week-view 1.1.x (see WeekView).
package com.alamkanak.weekview;

import java.util.Calendar;

public class WeekViewEvent {
	final String mName;
	final Calendar mStartTime;
	final Calendar mEndTime;
	int mColor;

	/**
	 * The stub drops id, which the library's WeekViewEvent keeps.
	 */
	public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
		mName = name;
		mStartTime = startTime;
		mEndTime = endTime;
	}

	public String getName() {
		return mName;
	}

	public void setColor(int color) {
		mColor = color;
	}
}
