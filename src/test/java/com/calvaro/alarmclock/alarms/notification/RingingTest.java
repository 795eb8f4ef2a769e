/*
 * Drives the alarm path end to end under Robolectric. An alarm is written through AlarmDao and
 * scheduled with AlarmScheduler, then fired through the shadow AlarmManager. The tests then check
 * the wake lock, the service start intent, MusicForegroundService's player and volume ramp, and
 * the ringing screen's buttons. Started services and activities are popped from the application's
 * queues, and posted work runs only when the main looper is idled or advanced. Private service
 * state is read by reflection. setUp must run first, since it adds a Bell row to the media
 * provider and registers BELL with ShadowMediaPlayer.
 */
package com.calvaro.alarmclock.alarms.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alarm.store.AlarmDao;
import app.alarm.ui.AlarmScheduler;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.provider.Alarm;
import com.calvaro.alarmclock.receiver.PackageReplacedReceiver;
import com.calvaro.alarmclock.service.MusicForegroundService;

import devicemedia.MediaLibraryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A due alarm rings, its screen snoozes or turns it off, and reboots set alarms again. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    /**
     * setUp registers ShadowMediaPlayer media info under this URI, and store gives it to every
     * alarm, so each player the service opens is on a known source.
     */
    private static final String BELL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/1";

    private Application app;
    private ShadowAlarmManager alarmManager;
    private AudioManager audio;
    /**
     * Broadcasts, handler posts and the ramp's delayed steps run only when a test calls idle or
     * idleFor on this shadow.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Registers MediaLibraryProvider under the "media" authority, the one MediaStore URIs use,
        // so the insert below and any query of MediaStore audio URIs go to it.
        Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
        ContentValues bell = new ContentValues();
        bell.put("title", "Bell");
        bell.put("is_alarm", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, bell);
        // MediaInfo(600000, 0) gives a ten-minute duration and no preparation delay. That outlasts
        // the five minutes after which playback is expected to end, so the stop comes from the
        // service and not from the track running out.
        ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(600000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(BELL)), sound);
    }

    /**
     * Saves an enabled alarm and returns it with the id the insert produced. Time is seconds after
     * midnight, so store(6, 45, ...) gives 6*3600 + 45*60 = 24300. The last argument goes into
     * startTime, which the ringing screen reads as the snooze interval: 600000 shows "Snooze for
     * 10 min" and 0 hides the button.
     */
    private Alarm store(int hours, int minutes, int repeatType, long snoozeMillis) {
        Alarm alarm = new Alarm();
        alarm.setTime(hours * 3600 + minutes * 60);
        alarm.setRepeatType(repeatType);
        alarm.setStartTime(snoozeMillis);
        alarm.setEnabled(true);
        alarm.setMelodyUri(BELL);
        alarm.setVolume(50);
        alarm.setSmoothVolume(true);
        // parseId takes the trailing number of the returned content URI; without it, later lookups
        // and the activity intent would carry the default id.
        alarm.setId(ContentUris.parseId(AlarmDao.getInstance().insertAlarm(app, alarm)));
        return alarm;
    }

    /**
     * Re-reads the row, so a test sees what the activity wrote rather than its own in-memory copy.
     */
    private Alarm stored(Alarm alarm) {
        return AlarmDao.getInstance().getAlarmById(app, alarm.getId());
    }

    /**
     * Pops the oldest started-service intent and consumes it. Where a click first stops and then
     * starts playback, two calls are needed to reach the second intent.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Lets startRingtone build the real start intent, then creates the service with that intent
     * and delivers it as start id 1.
     */
    private MusicForegroundService startService(String uri, boolean smooth, Alarm alarm) {
        MusicForegroundService.startRingtone(app, uri, 50, smooth, true, alarm);
        return Robolectric.buildService(MusicForegroundService.class, nextService()).create().startCommand(0, 1).get();
    }

    /**
     * Reads a private field by name; renaming the field in MusicForegroundService makes
     * getDeclaredField throw NoSuchFieldException and the test fail.
     */
    private static Object field(MusicForegroundService service, String name) throws Exception {
        Field f = MusicForegroundService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(service);
    }

    /**
     * The field is null once playback has been stopped, which the stop tests assert.
     */
    private static MediaPlayer player(MusicForegroundService service) throws Exception {
        return (MediaPlayer) field(service, "mediaPlayer");
    }

    /**
     * setup takes the activity through create, start and resume, so the views and their click
     * listeners exist before the test clicks.
     */
    private ActivityController<AlarmNotificationActivity> ring(Alarm alarm) {
        Intent intent = AlarmNotificationBroadcastReceiver.Companion.createActivityIntent(app, alarm.getId());
        return Robolectric.buildActivity(AlarmNotificationActivity.class, intent).setup();
    }

    /** Sends the broadcast, or hands it to the given receiver, and reads the trigger it sets. */
    private long sendAndReadTrigger(Intent broadcast, BroadcastReceiver receiver) {
        // Every pending alarm is cancelled first, so the returned value comes only from this
        // broadcast; otherwise an earlier call's alarm would hide a receiver that schedules
        // nothing. The loop walks a copy of the list, since cancel removes entries from it.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : new ArrayList<>(alarmManager.getScheduledAlarms())) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(scheduled.operation);
        }
        // With no receiver the broadcast goes to the manifest's receivers, which run only after
        // the looper is idled.
        if (receiver == null) {
            app.sendBroadcast(broadcast);
            looper.idle();
        } else {
            receiver.onReceive(app, broadcast);
        }
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarmManager.getScheduledAlarms();
        // Returns -1 when nothing was scheduled, the value the other-package case expects.
        return scheduled.isEmpty() ? -1 : scheduled.get(0).getTriggerAtMs();
    }

    /**
     * Firing the scheduled alarm and idling lets the receiver run. The wake lock must be taken
     * exactly once and released by the end, and both the service intent and the screen intent must
     * name this alarm's id.
     */
    @Test
    public void dueAlarmWakesStartsTheRingtoneAndOpensTheRingingScreen() {
        Alarm alarm = store(7, 0, 124, 0);
        AlarmScheduler.scheduleAlarm(app, alarm, false);
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        looper.idle();

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
        Intent play = nextService();
        assertEquals(BELL, play.getStringExtra("EXTRA_URI"));
        assertEquals(50, play.getIntExtra("EXTRA_VOLUME", -1));
        assertTrue(play.getBooleanExtra("EXTRA_IS_SMOOTH_INCREASE_VOLUME", false));
        assertEquals(alarm.getId(), ((Alarm) play.getSerializableExtra("EXTRA_ALARM")).getId());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmNotificationActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(alarm.getId(), screen.getLongExtra("EXTRA_ALARM_ID", -1));
        // The screen is started from a non-activity context, so FLAG_ACTIVITY_NEW_TASK must be set
        // or startActivity refuses it.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void serviceLoopsTheMelodyInTheForegroundAndRampsTheVolumeToTheTarget() throws Exception {
        Alarm alarm = store(7, 0, 1, 0);
        MusicForegroundService service = startService(BELL, true, alarm);
        MediaPlayer player = player(service);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The service must go foreground with notification id 1, and the notification's
        // full-screen intent must open the ringing screen.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(AlarmNotificationActivity.class.getName(),
                shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        // the stream does not follow adjustVolume here, so each step the ramp asks for is taken by hand
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The target index comes from computeVolumeIndex for volume 50. Each pass advances 3
        // seconds and raises the stream by one while the ramp handler still exists; the steps <=
        // target guard ends the loop if the handler is never cleared. Starting from 1, a target of
        // 8 takes raises to 2 through 8, which is 7 steps, or target - 1.
        int target = MusicForegroundService.computeVolumeIndex(audio, 50);
        int steps = 0;
        while (field(service, "mSmoothVolumeHandler") != null && steps <= target) {
            looper.idleFor(Duration.ofSeconds(3));
            if (field(service, "mSmoothVolumeHandler") != null) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
                steps++;
            }
        }
        assertEquals(target - 1, steps);
        assertEquals(target, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(player.isPlaying());
    }

    @Test
    public void playbackStopsByItselfAfterFiveMinutesAndTellsTheScreen() throws Exception {
        // Collects every status the service sends on its local broadcast; exactly one, 1, is
        // expected when playback stops.
        List<Integer> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("com.calvaro.alarmclock.service.MusicService.EXTRA_STATUS", 0));
            }
        }, new IntentFilter("com.calvaro.alarmclock.service.MusicService.BROADCAST"));
        // With smooth off and a null alarm, the volume jumps straight to the target instead of
        // starting at 1.
        MusicForegroundService service = startService(BELL, false, null);
        assertEquals(MusicForegroundService.computeVolumeIndex(audio, 50), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // At four minutes playback continues. One more minute reaches the five-minute limit, when
        // the player is released and status 1 is broadcast once.
        looper.idleFor(Duration.ofMinutes(4));
        assertTrue(player(service).isPlaying());
        looper.idleFor(Duration.ofMinutes(1));
        assertNull(player(service));
        assertEquals(List.of(1), statuses);
    }

    @Test
    public void stopActionStopsLeavesTheForegroundAndRestoresTheVolume() throws Exception {
        // Volume 6 is set before the service starts, so the test can check that stopping puts back
        // the level found at start after the smooth ramp lowered it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        MusicForegroundService service = startService(BELL, true, store(7, 0, 1, 0));
        // stopRingtone only queues an ACTION_STOP_PLAY intent. It is handed to the same service
        // instance by hand as start id 2, and stopSelfResult must be called with that id.
        MusicForegroundService.stopRingtone(app, true);
        service.onStartCommand(nextService(), 0, 2);

        assertNull(player(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(2, shadowOf(service).getStopSelfResultId());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void ringingScreenShowsTheAlarmAndSnoozesIt() {
        Alarm alarm = store(6, 45, 124, 600000);
        AlarmNotificationActivity activity = ring(alarm).get();
        assertEquals("06:45", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
        // The picture follows the season of the current month. Calendar.MONTH counts from 0, so
        // (month + 1) % 12 / 3 maps December to February to 0, March to May to 1, June to August
        // to 2 and September to November to 3. For example, October is 9, and (9 + 1) % 12 / 3 =
        // 3, autumn.
        int[] seasons = {R.drawable.winter, R.drawable.spring, R.drawable.summer, R.drawable.autumn};
        int season = seasons[(Calendar.getInstance().get(Calendar.MONTH) + 1) % 12 / 3];
        ImageView picture = activity.findViewById(R.id.iv);
        assertEquals(season, shadowOf(picture.getDrawable()).getCreatedFromResId());
        Button snooze = activity.findViewById(R.id.btnRepeat);
        assertEquals("Snooze for 10 min", snooze.getText().toString());

        // The snooze trigger is computed from the clock during the click. Bracketing the click
        // with two clock readings bounds it between before + 600000 and after + 600000.
        long before = System.currentTimeMillis();
        snooze.performClick();
        long after = System.currentTimeMillis();
        assertEquals("ACTION_STOP_PLAY", nextService().getAction());
        long trigger = alarmManager.getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger >= before + 600000 && trigger <= after + 600000);
        // Snoozing stops playback and keeps the alarm enabled before the screen finishes.
        assertTrue(stored(alarm).isEnabled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void snoozeIsHiddenWithoutAnInterval() {
        // With a snooze interval of 0, the snooze button is removed from layout with GONE, not
        // merely made invisible.
        AlarmNotificationActivity activity = ring(store(6, 45, 1, 0)).get();
        assertEquals(View.GONE, activity.findViewById(R.id.btnRepeat).getVisibility());
    }

    @Test
    public void turnOffDisablesAOneTimeAlarm() {
        Alarm alarm = store(6, 45, 1, 0);
        AlarmNotificationActivity activity = ring(alarm).get();
        activity.findViewById(R.id.btnTurnOff).performClick();

        assertEquals("ACTION_STOP_PLAY", nextService().getAction());
        assertFalse(stored(alarm).isEnabled());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turnOffSetsARepeatingAlarmForItsNextDay() {
        // With repeat type 2 the alarm stays enabled and is set for its next trigger. now is read
        // before the click, so the expected time may differ slightly from the one the click
        // computes; 2000 ms of slack covers that.
        Alarm alarm = store(6, 45, 2, 0);
        long now = System.currentTimeMillis();
        ring(alarm).get().findViewById(R.id.btnTurnOff).performClick();

        assertTrue(stored(alarm).isEnabled());
        assertEquals(AlarmScheduler.nextTriggerMillis(alarm, now),
                alarmManager.getNextScheduledAlarm().getTriggerAtMs(), 2000);
    }

    @Test
    public void stoppedPlaybackLetsTheScreenTurnOff() {
        AlarmNotificationActivity activity = ring(store(6, 45, 1, 0)).get();
        // Masking with screenFlags checks that both flags are set while ringing and ignores any
        // other window flags.
        int screenFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        assertEquals(screenFlags, activity.getWindow().getAttributes().flags & screenFlags);

        // Status 1 on the service's local broadcast, the value sent when playback ends by itself,
        // must clear both flags.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.calvaro.alarmclock.service.MusicService.BROADCAST")
                        .putExtra("com.calvaro.alarmclock.service.MusicService.EXTRA_STATUS", 1));
        looper.idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & screenFlags);
    }

    @Test
    public void bootAndUpdateSetEveryEnabledAlarmAgainAtItsStoredTime() {
        // postponeTime is set an hour ahead so a reschedule at the stored value can be told apart
        // from one recomputed from 06:45. Each restart path must put back this exact value.
        Alarm alarm = store(6, 45, 2, 0);
        long storedTrigger = System.currentTimeMillis() + 3600000;
        alarm.setPostponeTime(storedTrigger);
        AlarmDao.getInstance().updateAlarm(app, alarm);

        assertEquals(storedTrigger, sendAndReadTrigger(new Intent(Intent.ACTION_BOOT_COMPLETED), null));
        assertEquals(storedTrigger, sendAndReadTrigger(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED), null));
        // Robolectric matches no manifest filter that names a data scheme: the receiver takes it directly
        PackageReplacedReceiver receiver = new PackageReplacedReceiver();
        assertEquals(storedTrigger, sendAndReadTrigger(new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:com.calvaro.alarmclock")), receiver));
        // A package-replaced broadcast for another package must schedule nothing, so -1 comes
        // back.
        assertEquals(-1, sendAndReadTrigger(new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:org.example.other")), receiver));
    }
}
