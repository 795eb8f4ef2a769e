/*
 * Re-exports the date view layout id from the app's R class.
 */
package app.alarm.widget;

import com.calvaro.alarmclock.R;

/**
 * Layout id constants
 * 
 */
public final class LayoutIds {

	public static final int date_view = R.layout.date_view;

}
