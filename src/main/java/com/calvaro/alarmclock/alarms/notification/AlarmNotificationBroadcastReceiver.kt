/*
 * Receives the broadcast that AlarmScheduler registers for an alarm, starts its ringtone through
 * MusicForegroundService and opens AlarmNotificationActivity for the id carried in EXTRA_ALARM_ID.
 */
package com.calvaro.alarmclock.alarms.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log

import app.alarm.store.AlarmDao
import app.alarm.ui.AlarmScheduler

import com.calvaro.alarmclock.service.MusicForegroundService

class AlarmNotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("west", AlarmNotificationBroadcastReceiver::class.java.canonicalName + "_onReceive_" + intent.toString())
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on while the ringtone and
        // the activity start. It is released right after startActivity returns.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK
                or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "alarm:AlarmNotificationBroadcastReceiver"
        )
        wakeLock.acquire()
        val alarmId = intent.getLongExtra("EXTRA_ALARM_ID", -1)
        val alarm = AlarmDao.getInstance().getAlarmById(context, alarmId)
        Log.i("west_alarm_broadcast", AlarmScheduler.formatAlarmTime(alarm) + " id=" + alarm.id)
        MusicForegroundService.startRingtone(context, alarm.melodyUri, alarm.volume, alarm.isSmoothVolume, true, alarm)
        context.startActivity(createActivityIntent(context, alarm.id))
        wakeLock.release()
    }

    companion object {
        /**
         * An activity started from a receiver context needs FLAG_ACTIVITY_NEW_TASK. Together with
         * FLAG_ACTIVITY_MULTIPLE_TASK, each ring opens a fresh task. The fragment's onAttach reads
         * the id extra.
         */
        fun createActivityIntent(context: Context, alarmId: Long): Intent {
            return Intent(context, AlarmNotificationActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_FROM_BACKGROUND)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("EXTRA_ALARM_ID", alarmId)
            }
        }
    }
}
