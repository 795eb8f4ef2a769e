/*
 * Full-screen controls shown while an alarm rings. On attach the fragment loads the alarm named by
 * the host activity's EXTRA_ALARM_ID and cancels it at once, which also clears postponeTime. One
 * button snoozes it as a one-off schedule. The other turns it off, which reschedules the next
 * regular occurrence unless the repeat type is 1. The postponed flag stops stopAlarm from
 * rescheduling after a snooze.
 */
package com.calvaro.alarmclock.alarms.notification

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.alarm.store.AlarmDao
import app.alarm.ui.AlarmScheduler

import com.calvaro.alarmclock.R
import com.calvaro.alarmclock.provider.Alarm
import com.calvaro.alarmclock.service.MusicForegroundService

import java.util.Calendar
import java.util.Date

class AlarmNotificationActivityFragment : Fragment() {
    private var alarm: Alarm? = null
    private var postponed = false
    private lateinit var repeatButton: Button
    private lateinit var turnOffButton: Button
    private lateinit var timeView: TextView
    private lateinit var imageView: ImageView

    private fun updateSeasonImage() {
        // Date.month is zero-based, like the Calendar month constants, so the two compare
        // directly.
        when (Date().month) {
            Calendar.DECEMBER, Calendar.JANUARY, Calendar.FEBRUARY -> imageView.setImageResource(R.drawable.winter)
            Calendar.MARCH, Calendar.APRIL, Calendar.MAY -> imageView.setImageResource(R.drawable.spring)
            Calendar.JUNE, Calendar.JULY, Calendar.AUGUST -> imageView.setImageResource(R.drawable.summer)
            Calendar.SEPTEMBER, Calendar.OCTOBER, Calendar.NOVEMBER -> imageView.setImageResource(R.drawable.autumn)
            else -> {}
        }
    }

    private fun setupViews() {
        alarm?.let { alarm ->
            val ctx = context ?: return
            timeView.text = AlarmScheduler.formatAlarmTime(alarm)
            repeatButton.setOnClickListener {
                postponed = true
                MusicForegroundService.stopRingtone(ctx, true)
                // onlyOnce schedules now plus startTime. The cancel in onAttach has already
                // cleared postponeTime, so that stored value is not reused.
                AlarmScheduler.scheduleAlarm(ctx, alarm, true)
                activity?.finish()
            }
            turnOffButton.setOnClickListener {
                postponed = false
                MusicForegroundService.stopRingtone(ctx, true)
                stopAlarm()
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
            // A non-positive startTime means there is no snooze delay, so the button is hidden.
            // Otherwise milliseconds are shown as minutes: 300000 becomes 5.
            if (alarm.startTime <= 0L) {
                repeatButton.visibility = View.GONE
            } else {
                val repeatButtonText = String.format(
                    getString(R.string.postpone_for_time),
                    alarm.startTime / 60 / 1000
                )
                repeatButton.text = repeatButtonText
            }
            updateSeasonImage()
        }
    }


    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.iv)
        repeatButton = view.findViewById(R.id.btnRepeat)
        turnOffButton = view.findViewById(R.id.btnTurnOff)
        timeView = view.findViewById(R.id.tvTime)
        setupViews()
    }

    override fun onAttach(cont: Context) {
        super.onAttach(cont)
        // The alarm loads only on the first attach. Cancelling it here disables it until a button
        // schedules it again.
        if (alarm == null) {
            val intent = activity?.intent
            val id = intent?.getLongExtra("EXTRA_ALARM_ID", -1L) ?: -1L
            alarm = AlarmDao.getInstance().getAlarmById(cont, id)
            alarm?.let { AlarmScheduler.cancelAlarm(cont, it) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_alarm_notification, container, false)
    }

    /**
     * Repeat type 1 stays disabled, because cancelAlarm only saves it again and refreshes the
     * notification. Any other type is rescheduled for its next matching day.
     */
    fun stopAlarm() {
        context ?: return
        alarm?.let {
            if (!postponed) {
                if (it.repeatType == 1) {
                    AlarmScheduler.cancelAlarm(context!!, it)
                } else {
                    AlarmScheduler.scheduleAlarm(context!!, it, false)
                }
            }
        }
    }
}
