/*
 * Plays a looping ringtone on the music stream from a started service, driven by the two intent
 * actions that the companion's startRingtone and stopRingtone build. On play, onStartCommand reads
 * the extras and calls playRingtone, which tears down any current ring before startPlayer saves
 * the stream volume, sets the starting level, builds the player and schedules two main-looper
 * timers. When an alarm is attached, the service also posts a notification and enters the
 * foreground. The gradual-raise timer, the five-minute auto-stop timer and the stop path share the
 * player, the handlers and the companion-level volume fields.
 */
package com.calvaro.alarmclock.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.alarm.ui.AlarmScheduler
import com.calvaro.alarmclock.alarms.notification.AlarmNotificationBroadcastReceiver
import com.calvaro.alarmclock.provider.Alarm
import java.io.IOException

class MusicForegroundService : Service() {

    /**
     * Non-null only while a ring is active; stopRingtone stops, releases and clears it.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    /**
     * Both handlers exist only while a ring is scheduled; cleanupHandlers removes their callbacks
     * and nulls them.
     */
    private var mSmoothVolumeHandler: Handler? = null
    private var mStopPlayHandler: Handler? = null

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as sent when the system restarts a sticky service, matches no branch, so
        // nothing plays.
        when (intent?.action) {
            ACTION_PLAY_RINGTONEE -> {
                val url    = intent.getStringExtra(EXTRA_URI)
                // A missing volume extra defaults to 50 percent.
                val volume = intent.getIntExtra(EXTRA_VOLUME, 50)
                val smooth = intent.getBooleanExtra(EXTRA_IS_SMOOTH_INCREASE_VOLUME, false)
                val save   = intent.getBooleanExtra(EXTRA_IS_SAVE_PRIMARY_VOLUME, false)
                playRingtone(url, volume, smooth, save)

                // startForeground runs only when an alarm is attached; otherwise playback runs as
                // a plain started service.
                if (intent.hasExtra("EXTRA_ALARM")) {
                    val alarm = intent.getSerializableExtra("EXTRA_ALARM") as Alarm
                    val activityIntent = AlarmNotificationBroadcastReceiver
                        .createActivityIntent(applicationContext, alarm.id)

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so
                    // each alarm overwrites the previous extras.
                    val pendingIntent = PendingIntent.getActivity(
                        applicationContext,
                        0,
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    val notification = AlarmScheduler.postAlarmNotification(applicationContext, alarm, pendingIntent)
                    // The fixed id 1 means a later alarm replaces the earlier foreground
                    // notification.
                    startForeground(1, notification)
                }
            }
            ACTION_STOP_PLAY -> {
                val save = intent.getBooleanExtra(EXTRA_IS_SAVE_PRIMARY_VOLUME, false)
                stopRingtone(save)

                stopForeground(true)
                // stopSelfResult stops the service only if startId is still the latest start
                // request.
                stopSelfResult(startId)
            }
        }
        return START_STICKY
    }

    // ────────────────────────────────────────────────────────────────────
    // Playback logic
    // ────────────────────────────────────────────────────────────────────

    private fun playRingtone(
        uriString: String?,
        volumePercent: Int,
        smoothIncrease: Boolean,
        savePrevious: Boolean
    ) {
        // Tearing down first keeps two players from overlapping, and savePrevious decides whether
        // the earlier saved volume is restored before startPlayer saves it again.
        stopRingtone(savePrevious)

        try {
            // A null uri plays nothing but still clears prior state; an IOException is only
            // printed, leaving mediaPlayer null and no timers scheduled.
            if (uriString != null) startPlayer(uriString, volumePercent, smoothIncrease)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun stopRingtone(restoreVolume: Boolean) {
        // Timers are cancelled before release so neither runnable touches a released player.
        cleanupHandlers()

        mediaPlayer?.let {
            if (it.isPlaying) it.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null

        // -1 means no volume is saved; resetting it makes any restore happen only once.
        if (mSavedVolumeIndex >= 0 && restoreVolume) {
            audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolumeIndex, 0)
            // Restored once, so the next ring captures the volume the user has then.
            mSavedVolumeIndex = -1
        }
    }

    @Throws(IOException::class)
    private fun startPlayer(
        uriString: String,
        volumePercent: Int,
        smoothIncrease: Boolean
    ) {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The user's volume is captured before any change so it can be restored later.
        mSavedVolumeIndex = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        // This stores the percentage, which the raise runnable converts again on each step.
        mVolumeIndex = volumePercent

        // Example: a max of 15 at 50 percent gives round(750 / 100) = round(7.5) = 8.
        val upperVolumeIndex = computeVolumeIndex(audioManager, volumePercent)
        if (smoothIncrease) {
            // Smooth mode starts at index 1; mSmoothVolumeRunnable then raises one step every 3 seconds
            // up to the computed target.
            audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        } else if (upperVolumeIndex > 0) {
            // A target of 0 leaves the current volume untouched instead of muting.
            audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, upperVolumeIndex, 0)
        }

        mediaPlayer = MediaPlayer().apply {
            isLooping = true
            setAudioStreamType(AudioManager.STREAM_MUSIC)

            val uri = Uri.parse(uriString)
            // The Ringtone is used only to test whether the uri resolves; if it does not, the
            // default ringtone uri is played instead.
            val ringtone = RingtoneManager.getRingtone(applicationContext, uri)
            if (ringtone != null) {
                setDataSource(applicationContext, uri)
            } else {
                val defaultUri =
                    RingtoneManager.getActualDefaultRingtoneUri(applicationContext, RingtoneManager.TYPE_RINGTONE)
                setDataSource(applicationContext, defaultUri)
            }

            // prepare is synchronous and its IOException reaches playRingtone's catch.
            prepare()
            start()
        }

        if (smoothIncrease) {
            mSmoothVolumeHandler = Handler(mainLooper)
            // The first raise happens 3 seconds after playback starts.
            mSmoothVolumeHandler?.postDelayed(mSmoothVolumeRunnable, 3000)
        }

        mStopPlayHandler = Handler(mainLooper)
        // 5 * 60 * 1000 = 300000 ms, so an unanswered ring ends after five minutes.
        mStopPlayHandler?.postDelayed(mStopPlayRunnable, 5 * 60 * 1000)
    }

    // ────────────────────────────────────────────────────────────────────
    // Handler cleanup
    // ────────────────────────────────────────────────────────────────────

    private fun cleanupHandlers() {
        // Pending posts must be removed before nulling, or they would still run later.
        mSmoothVolumeHandler?.removeCallbacks(mSmoothVolumeRunnable)
        mStopPlayHandler?.removeCallbacks(mStopPlayRunnable)
        mSmoothVolumeHandler = null
        mStopPlayHandler     = null
    }

    // ────────────────────────────────────────────────────────────────────
    // Runnables
    // ────────────────────────────────────────────────────────────────────

    private val mSmoothVolumeRunnable = object : Runnable {
        override fun run() {
            // The volume is read on every tick, so a change the user makes by hand is taken into
            // account.
            val currentVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
            var upperVolume = computeVolumeIndex(audioManager, mVolumeIndex)
            // A negative target, possible only with a negative setting, falls back to the saved
            // volume.
            if (upperVolume < 0) upperVolume = mSavedVolumeIndex

            Log.i(
                "west_mSmoothVolumeHand",
                String.format("upperLimitVolumeIndex=%d; currentVolumeIndex=%d", upperVolume, currentVolume)
            )

            // Example: with a target of 8 and a start at 1, seven raises take 21 seconds.
            if (currentVolume < upperVolume) {
                audioManager?.adjustVolume(AudioManager.ADJUST_RAISE, 0)
                mSmoothVolumeHandler?.postDelayed(this, 3000)
            } else {
                // Once the target is reached, the repost chain ends.
                mSmoothVolumeHandler?.removeCallbacks(this)
                mSmoothVolumeHandler = null
            }
        }
    }

    private val mStopPlayRunnable = object : Runnable {
        override fun run() {
            Log.i("west_mStopPlayHandler", "mSavedVolumeIndex=$mSavedVolumeIndex")
            // No volume is restored here, so the saved index waits for a later stop that requests
            // restoring. The service keeps running, and only the broadcast reports the timeout.
            stopRingtone(false)

            val stopIntent = Intent("com.calvaro.alarmclock.service.MusicService.BROADCAST")
                .putExtra("com.calvaro.alarmclock.service.MusicService.EXTRA_STATUS", 1)
            applicationContext?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(stopIntent)
            }
        }
    }

    companion object {
        private const val ACTION_PLAY_RINGTONEE = "ACTION_PLAY_RINGTONEE"
        private const val ACTION_STOP_PLAY = "ACTION_STOP_PLAY"
        private const val EXTRA_URI = "EXTRA_URI"
        private const val EXTRA_VOLUME = "EXTRA_VOLUME"
        private const val EXTRA_IS_SMOOTH_INCREASE_VOLUME = "EXTRA_IS_SMOOTH_INCREASE_VOLUME"
        private const val EXTRA_IS_SAVE_PRIMARY_VOLUME = "EXTRA_IS_SAVE_PRIMARY_VOLUME"

        /**
         * These live in the companion, so they outlive a single service instance and are shared
         * across the process.
         */
        private var mVolumeIndex      = -1
        private var mSavedVolumeIndex = -1

        /**
         * Converts a volume setting (0‑100) into an AudioManager index.
         */
        @JvmStatic
        fun computeVolumeIndex(audioManager: AudioManager?, volumeSetting: Int): Int {
            // Without an AudioManager the max is 0, so every setting maps to index 0.
            val max = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0
            // Multiplying before dividing avoids losing precision to integer division.
            return Math.round((volumeSetting * max).toFloat() / 100)
        }

        /**
         * Starts playback by delivering ACTION_PLAY_RINGTONEE to the service.
         */
        @JvmStatic
        @JvmOverloads
        fun startRingtone(
            context: Context,
            uriString: String?,
            volumePercent: Int,
            smoothIncrease: Boolean,
            savePrevious: Boolean,
            alarm: Alarm? = null
        ) {
            val intent = Intent(context, MusicForegroundService::class.java).apply {
                action = ACTION_PLAY_RINGTONEE
                putExtra(EXTRA_URI, uriString)
                putExtra(EXTRA_VOLUME, volumePercent)
                putExtra(EXTRA_IS_SMOOTH_INCREASE_VOLUME, smoothIncrease)
                putExtra(EXTRA_IS_SAVE_PRIMARY_VOLUME, savePrevious)
                // The Alarm travels as a Serializable extra and is cast back in onStartCommand.
                alarm?.let { putExtra("EXTRA_ALARM", it) }
            }
            // This uses startService, so the service reaches foreground only through the alarm
            // branch.
            context.startService(intent)
        }

        /**
         * Stops playback by delivering ACTION_STOP_PLAY to the service.
         */
        @JvmStatic
        fun stopRingtone(
            context: Context,
            restoreVolume: Boolean
        ) {
            val intent = Intent(context, MusicForegroundService::class.java).apply {
                action = ACTION_STOP_PLAY
                putExtra(EXTRA_IS_SAVE_PRIMARY_VOLUME, restoreVolume)
            }
            // The stop also goes through startService, which creates the service if it is not
            // running.
            context.startService(intent)
        }
    }
}
