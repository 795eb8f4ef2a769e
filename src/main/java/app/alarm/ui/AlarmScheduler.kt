/*
 * Schedules, cancels and describes alarms through the system AlarmManager, and keeps one ongoing
 * notification for the first enabled alarm. scheduleAlarm picks a trigger time (a snooze delay,
 * the next matching weekday, or a stored postponeTime), registers a broadcast to
 * AlarmNotificationBroadcastReceiver, saves the alarm through AlarmDao and refreshes the
 * notification. cancelAlarm removes the same registration and clears the stored time. Both build
 * an identical PendingIntent keyed by the alarm id, so the two must stay in step for a cancel to
 * match.
 */
package app.alarm.ui

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import app.alarm.store.AlarmDao

import com.calvaro.alarmclock.R
import com.calvaro.alarmclock.alarms.MainActivity
import com.calvaro.alarmclock.alarms.notification.AlarmNotificationBroadcastReceiver
import com.calvaro.alarmclock.provider.Alarm

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object AlarmScheduler {
    /**
     * Alarm time is read as seconds since the epoch in UTC, so only the time of day comes out:
     * 27000 formats as 07:30 whatever the device zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm").apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and refresh one
     * PendingIntent, which opens MainActivity with its parent stack behind it.
     */
    private fun buildMainPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        return TaskStackBuilder.create(context).run {
            addParentStack(MainActivity::class.java)
            addNextIntent(intent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)!!
        }
    }

    /**
     * Walks repeatType from its lowest bit up, one bit per array entry, and joins the names of the
     * set bits with commas: 5 (binary 101) gives entries 0 and 2. Bits past the array are ignored,
     * and 0 gives an empty string.
     */
    @JvmStatic
    fun describeRepeat(context: Context, repeatType: Int, isShort: Boolean): String {
        val sb = StringBuilder()
        val repeatNames = context.resources.getStringArray(
            if (isShort) R.array.alarm_repeat_type_short else R.array.alarm_repeat_type
        )
        var type = repeatType
        for (i in repeatNames.indices) {
            if (type and 1 == 1) {
                if (sb.isNotEmpty()) sb.append(", ")
                sb.append(repeatNames[i])
            }
            type = type shr 1
        }
        return sb.toString()
    }

    /**
     * Uses the device's local zone, while formatAlarmTime uses UTC.
     */
    @JvmStatic
    fun nextTriggerMillis(alarm: Alarm, fromMillis: Long): Long {
        val cal = Calendar.getInstance().apply {
            timeInMillis = fromMillis
            set(Calendar.HOUR_OF_DAY, alarm.hours)
            set(Calendar.MINUTE, alarm.minutes)
            set(Calendar.SECOND, alarm.seconds)
        }

        // Today's time of day has already passed, so the search starts tomorrow.
        if (cal.timeInMillis < fromMillis) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Repeat types 1 and 2 do not restrict the day; otherwise bits 0x4..0x100 mark Monday..Sunday
        if (alarm.repeatType != 1 && alarm.repeatType != 2) {
            // Checks up to seven days and moves forward one day on each miss: 0x44 (Monday and
            // Friday), starting on a Tuesday, lands on Friday. If no weekday bit is set, all seven
            // checks miss and the result is seven days later.
            for (attempt in 0..6) {
                val dow = cal.get(Calendar.DAY_OF_WEEK)
                val enabled = when (dow) {
                    Calendar.MONDAY -> alarm.repeatType and 0x4 != 0
                    Calendar.TUESDAY -> alarm.repeatType and 0x8 != 0
                    Calendar.WEDNESDAY -> alarm.repeatType and 0x10 != 0
                    Calendar.THURSDAY -> alarm.repeatType and 0x20 != 0
                    Calendar.FRIDAY -> alarm.repeatType and 0x40 != 0
                    Calendar.SATURDAY -> alarm.repeatType and 0x80 != 0
                    Calendar.SUNDAY -> alarm.repeatType and 0x100 != 0
                    else -> false
                }
                if (enabled) break
                cal.add(Calendar.DAY_OF_YEAR, 1)
            }
        }

        return cal.timeInMillis
    }

    @JvmStatic
    fun formatAlarmTime(alarm: Alarm): String {
        return timeFormat.format(Date(alarm.time * 1000L))
    }

    private fun cancelNotification(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 1 is the id that postAlarmNotification posts under.
        nm.cancel(1)
    }

    @JvmStatic
    fun rescheduleEnabledAlarms(context: Context) {
        AlarmDao.getInstance().getAlarms(context, true).forEach { alarm ->
            if (alarm.isEnabled) {
                // scheduleAlarm keeps a positive stored postponeTime, so an earlier computed or
                // snoozed time is reused here. Each call also shows a toast.
                scheduleAlarm(context, alarm, false)
            }
        }
    }

    @JvmStatic
    fun postAlarmNotification(context: Context, alarm: Alarm, intent: PendingIntent? = null): Notification {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "Alarm's notification",
                "Alarm's notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.enableVibration(false)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val contentTitle = context.getString(R.string.app_name)
        // Hours and minutes are padded to two digits: 7 and 5 become "07 : 05".
        val time = String.format("%02d : %02d", alarm.hours, alarm.minutes)
        val builder = NotificationCompat.Builder(context, "Alarm's notification").apply {
            priority = NotificationCompat.PRIORITY_HIGH
        }
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(time))
        builder.setSmallIcon(R.drawable.ic_lock_idle_alarm)
        builder.setContentTitle(contentTitle)
        builder.setContentText(time)
        builder.setAutoCancel(false)
        builder.setOngoing(true)
        // A caller's intent also becomes the full-screen intent, so it can open over the lock
        // screen.
        if (intent == null) {
            builder.setContentIntent(buildMainPendingIntent(context))
        } else {
            builder.setContentIntent(intent)
            builder.setFullScreenIntent(intent, true)
        }
        // The returned Notification is a separate build from the one that is posted.
        val notification = builder.build()
        notificationManager.notify(1, builder.build())
        return notification
    }

    private fun showTimeToNextAlarm(context: Context, alarm: Alarm) {
        // 9000 seconds gives 2 hours and 30 minutes. This reads postponeTime, so it must run after
        // scheduleAlarm stores the trigger time.
        val diff = ((alarm.postponeTime - System.currentTimeMillis()) / 1000).toInt()
        val hours = diff / 3600
        val minutes = (diff - hours * 60 * 60) / 60
        val text = String.format(context.getString(R.string.alarm_next_ringing_info), hours, minutes)
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun cancelAlarm(context: Context, alarm: Alarm) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmNotificationBroadcastReceiver::class.java).apply {
            putExtra("EXTRA_ALARM_ID", alarm.id)
        }
        // Extras do not take part in PendingIntent matching, so the same target and request code
        // find the broadcast that scheduleAlarm registered.
        val pendingIntent = PendingIntent.getBroadcast(context, alarm.id.toInt(), intent, 0)
        am.cancel(pendingIntent)
        alarm.isEnabled = false
        // Long.MIN_VALUE fails scheduleAlarm's positive check, so the next schedule computes a
        // fresh time.
        alarm.postponeTime = Long.MIN_VALUE
        AlarmDao.getInstance().updateAlarm(context, alarm)
        // The notification moves to the first enabled alarm that AlarmDao reports, or it is
        // removed if there is none.
        AlarmDao.getInstance().getFirstEnabledAlarm(context)?.let {
            postAlarmNotification(context, it)
        } ?: cancelNotification(context)
    }

    @JvmStatic
    fun scheduleAlarm(context: Context, alarm: Alarm, onlyOnce: Boolean) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmNotificationBroadcastReceiver::class.java).apply {
            putExtra("EXTRA_ALARM_ID", alarm.id)
        }
        val pendingIntent = PendingIntent.getBroadcast(context, alarm.id.toInt(), intent, 0)
        var timeToAlarm = 0L
        // A snooze treats startTime as a millisecond delay: 300000 rings five minutes later.
        if (onlyOnce) {
            timeToAlarm = System.currentTimeMillis() + alarm.startTime
        } else {
            timeToAlarm = nextTriggerMillis(alarm, System.currentTimeMillis())
        }
        // A positive stored time overrides both computations.
        if (alarm.postponeTime > 0) {
            timeToAlarm = alarm.postponeTime
        }
        when {
            // Before KitKat, set() is exact. From M, setExactAndAllowWhileIdle also fires during
            // Doze.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT -> am.set(AlarmManager.RTC_WAKEUP, timeToAlarm, pendingIntent)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToAlarm, pendingIntent)
            else -> am.setExact(AlarmManager.RTC_WAKEUP, timeToAlarm, pendingIntent)
        }
        alarm.isEnabled = true
        alarm.postponeTime = timeToAlarm
        AlarmDao.getInstance().updateAlarm(context, alarm)
        showTimeToNextAlarm(context, alarm)
        AlarmDao.getInstance().getFirstEnabledAlarm(context)?.let {
            postAlarmNotification(context, it)
        }
    }
}
