/*
 * Toggles between a collapsed and an expanded line limit each time the view is tapped.
 * setMaxLines2 records the collapsed limit and applies it, and the isLong flag tracks which state
 * is currently shown.
 */
package com.valvovio.barone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ExpandingEllipsizingTextView extends EllipsizingTextView {
	
	private boolean isLong=false;

	/**
	 * This is the collapsed limit restored on tap; it defaults to one line until setMaxLines2
	 * changes it.
	 */
	private int mMaxLines=1;
	/**
	 * Used as the expanded limit, so text longer than 200 lines stays cut off.
	 */
	private static final int NO_MAX_LINES=200;
	
	public ExpandingEllipsizingTextView(Context context) {
		super(context);
		setOnClickListener(longTextClick);
	}

	public ExpandingEllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(longTextClick);
	}
	
	public ExpandingEllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		setOnClickListener(longTextClick);
    }

	View.OnClickListener longTextClick=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// For example, after setMaxLines2(3), the first tap allows 200 lines and the second
			// returns to 3.
			if (isLong){
				setMaxLines(mMaxLines);
				isLong=false;
			}
			else{
				setMaxLines(NO_MAX_LINES);
				isLong=true;
			}
			
		}
	};
	
	/**
	 * The limit must be set through this method, since a plain setMaxLines call is lost on the
	 * next collapse.
	 */
	public void setMaxLines2(int mLines){
		setMaxLines(mLines);
		mMaxLines=mLines;
	}
}
