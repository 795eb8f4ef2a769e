/*
 * Re-exports the DateView styleable array and the indices of its isExpand, hour and minute
 * attributes from the app's R class.
 */
package app.alarm.widget;

import com.calvaro.alarmclock.R;

/**
 * Styleable id constants
 * 
 */
public final class StyleableIds {

	public static final int[] DateView = R.styleable.DateView;
	public static final int DateView_isExpand = R.styleable.DateView_isExpand;
	public static final int DateView_hour = R.styleable.DateView_hour;
	public static final int DateView_minute = R.styleable.DateView_minute;

}
