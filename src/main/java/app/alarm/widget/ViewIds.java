/*
 * Re-exports the ids of the time button, the digit pad container and thirteen pad buttons from the
 * app's R class.
 */
package app.alarm.widget;

import com.calvaro.alarmclock.R;

/**
 * View id constants
 * 
 */
public final class ViewIds {

	public static final int btn_time = R.id.btn_time;
	public static final int rl_digits = R.id.rl_digits;
	/**
	 * In the edit screen tests, digit buttons such as btn0, btn7 and btn9 enter that digit, btn11
	 * removes the last entered digit and btn12 clears the whole time.
	 */
	public static final int btn0 = R.id.btn0;
	public static final int btn1 = R.id.btn1;
	public static final int btn2 = R.id.btn2;
	public static final int btn3 = R.id.btn3;
	public static final int btn4 = R.id.btn4;
	public static final int btn5 = R.id.btn5;
	public static final int btn6 = R.id.btn6;
	public static final int btn7 = R.id.btn7;
	public static final int btn8 = R.id.btn8;
	public static final int btn9 = R.id.btn9;
	public static final int btn10 = R.id.btn10;
	public static final int btn11 = R.id.btn11;
	public static final int btn12 = R.id.btn12;

}
