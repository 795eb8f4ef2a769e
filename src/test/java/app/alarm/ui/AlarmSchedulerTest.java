/*
 * Tests two AlarmScheduler helpers with fixed December 2026 times built in the default time zone.
 * The first is the next trigger for a time of day and a repeat bit mask, and the second is the
 * text that names a mask in long or short form.
 */
package app.alarm.ui;

import static org.junit.Assert.assertEquals;

import com.calvaro.alarmclock.provider.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The rules the list and the ringing rest on: next trigger time and repeat text. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear zeroes seconds and milliseconds, so trigger times compare exactly.
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static Alarm alarm(int hour, int minute, int repeatType) {
        Alarm alarm = new Alarm();
        // The alarm time is in seconds after midnight, so 8:00 is 8 * 3600 = 28800.
        alarm.setTime(hour * 3600 + minute * 60);
        alarm.setRepeatType(repeatType);
        return alarm;
    }

    @Test
    public void nextTriggerTakesTheTimeOnTheNextMatchingDay() {
        // 2026-12-16 is a Wednesday, 2026-12-18 a Friday
        assertEquals(at(16, 8, 0), AlarmScheduler.nextTriggerMillis(alarm(8, 0, 1), at(16, 7, 0)));
        assertEquals(at(17, 8, 0), AlarmScheduler.nextTriggerMillis(alarm(8, 0, 1), at(16, 10, 0)));
        // From Wednesday, 128 | 256 next fires on Saturday the 19th; in the next case 124 is 4 + 8
        // + 16 + 32 + 64, Monday to Friday, so Friday after 8:00 rolls to Monday.
        assertEquals(at(19, 8, 0), AlarmScheduler.nextTriggerMillis(alarm(8, 0, 128 | 256), at(16, 10, 0)));
        // past the last enabled weekday the week rolls over: Friday 10:00 -> Monday
        assertEquals(at(21, 8, 0), AlarmScheduler.nextTriggerMillis(alarm(8, 0, 124), at(18, 10, 0)));
    }

    @Test
    public void describeRepeatNamesEachSetBit() {
        assertEquals("Monday, Wednesday",
                AlarmScheduler.describeRepeat(RuntimeEnvironment.getApplication(), 4 | 16, false));
        assertEquals("Sat, Sun",
                AlarmScheduler.describeRepeat(RuntimeEnvironment.getApplication(), 384, true));
        assertEquals("Once", AlarmScheduler.describeRepeat(RuntimeEnvironment.getApplication(), 1, true));
    }
}
