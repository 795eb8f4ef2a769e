/*
 * Drives the alarm edit screen under Robolectric, opened either for a new alarm or with
 * EXTRA_ALARM_ID for a stored one. open builds the activity, and row lays out the rv_alarm list so
 * its setting rows are bound. The other helpers read row values, tap pad buttons and answer the
 * dialogs that rows open. Results are checked where they land: the time pad text, the save
 * button's visibility, the alarm read back from AlarmDao, the AlarmManager schedule and the
 * services started for the ringtone preview.
 */
package com.calvaro.alarmclock.alarms.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.store.AlarmDao;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.Screens;
import com.calvaro.alarmclock.Wait;
import com.calvaro.alarmclock.alarms.MainActivity;
import com.calvaro.alarmclock.melody.MelodyActivity;
import com.calvaro.alarmclock.provider.Alarm;
import com.calvaro.dateview.charting.DateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The edit screen as the list starts it, for a new alarm and for a stored one. */
@RunWith(RobolectricTestRunner.class)
public class EditAlarmActivityTest {
    /**
     * These are the adapter positions of the setting rows in rv_alarm.
     */
    private static final int TURN_ON = 0;
    private static final int REPEAT = 1;
    private static final int MELODY = 2;
    private static final int VOLUME = 3;
    private static final int SNOOZE = 4;
    private static final int INCREASE_VOLUME = 5;

    private ActivityController<EditAlarmActivity> controller;
    private EditAlarmActivity activity;

    private void open(long alarmId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditAlarmActivity.class);
        // Only a positive id is passed, so -1 opens the screen for a new alarm.
        if (alarmId > 0) {
            intent.putExtra("EXTRA_ALARM_ID", alarmId);
        }
        controller = Robolectric.buildActivity(EditAlarmActivity.class, intent).setup();
        activity = controller.get();
    }

    private View row(int position) {
        RecyclerView rows = activity.findViewById(R.id.rv_alarm);
        // A height of 1600 lets every row up to INCREASE_VOLUME be laid out and bound.
        Screens.layOut(rows, 480, 1600);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String value(int position) {
        return ((TextView) row(position).findViewById(R.id.tv2)).getText().toString();
    }

    private boolean checked(int position) {
        return ((CheckBox) row(position).findViewById(R.id.cb)).isChecked();
    }

    private void tap(int... buttons) {
        for (int id : buttons) {
            activity.findViewById(id).performClick();
        }
    }

    private String timeText() {
        return ((TextView) activity.findViewById(R.id.btn_time)).getText().toString();
    }

    private boolean saveShown() {
        return activity.findViewById(R.id.fab_save).getVisibility() == View.VISIBLE;
    }

    private AlertDialog dialogOf(int position) {
        row(position).performClick();
        shadowOf(activity.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(AlertDialog dialog, int... items) {
        ListView list = dialog.getListView();
        for (int item : items) {
            // A null view is enough here: performItemClick runs the list's click handling, which
            // also toggles the check state in a multi-choice list.
            list.performItemClick(null, item, item);
        }
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Takes the alarm with the highest id as the one just saved.
     */
    private Alarm savedAlarm() {
        List<Alarm> alarms = AlarmDao.getInstance().getAlarms(activity, null);
        Alarm newest = alarms.get(0);
        for (Alarm alarm : alarms) {
            newest = alarm.getId() > newest.getId() ? alarm : newest;
        }
        return newest;
    }

    @Test
    public void newAlarmOpensWithThePadAndDefaults() {
        open(-1);
        // A new alarm starts with an empty time and no save button until the time is complete.
        assertEquals("_ _ : _ _", timeText());
        assertFalse(saveShown());
        assertTrue(checked(TURN_ON));
        assertEquals("Once", value(REPEAT));
        assertEquals("never", value(SNOOZE));
        assertTrue(checked(INCREASE_VOLUME));
        assertEquals(View.GONE, row(VOLUME).findViewById(R.id.btnStop).getVisibility());
    }

    @Test
    public void padFillsTheTimeAndRefusesImpossibleDigits() {
        open(-1);
        // Tapping 2 then 5 shows that 5 is refused as a second hour digit, since 25 is not an
        // hour.
        tap(R.id.btn2, R.id.btn5);
        assertEquals("2 _ : _ _", timeText());
        // 3 completes the hour 23, 7 is refused as the first minute digit, and 5 is then taken.
        tap(R.id.btn3, R.id.btn7);
        assertEquals("2 3 : _ _", timeText());
        tap(R.id.btn5);
        assertFalse(saveShown());
        tap(R.id.btn9);
        assertEquals("2 3 : 5 9", timeText());
        assertTrue(saveShown());

        // btn11 removes the last digit and hides save again, and btn12 clears the whole time.
        tap(R.id.btn11);
        assertEquals("2 3 : 5 _", timeText());
        assertFalse(saveShown());
        tap(R.id.btn12);
        assertEquals("_ _ : _ _", timeText());
        // A first digit that cannot start a two-digit hour becomes the hour on its own, so 7 shows
        // as 0 7.
        tap(R.id.btn7);
        assertEquals("0 7 : _ _", timeText());
    }

    @Test
    public void newAlarmKeepsADefaultRingtoneThatCannotBeResolved() {
        // The system default ringtone points at a media id that does not resolve, so the melody
        // row has no title to show; saving must still keep that URI.
        String missing = "content://media/internal/audio/media/99";
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.RINGTONE, missing);
        open(-1);
        assertEquals("", value(MELODY));
        // Entering 0 7 3 0 gives 07:30, which makes the save button appear.
        tap(R.id.btn0, R.id.btn7, R.id.btn3, R.id.btn0);
        activity.findViewById(R.id.fab_save).performClick();
        assertEquals(missing, savedAlarm().getMelodyUri());
    }

    @Test
    public void rowsWaitForTheAlarm() {
        open(-1);
        RecyclerView rows = new RecyclerView(activity);
        rows.setLayoutManager(new LinearLayoutManager(activity));
        // An adapter given a null alarm binds no rows.
        rows.setAdapter(new EditAlarmAdapter(activity, null, false));
        Screens.layOut(rows, 480, 800);
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void padStartsOverAfterSetTimeClearsItAndAnHourlessTimeIsNotSet() {
        open(-1);
        DateView time = activity.findViewById(R.id.dt_view);
        tap(R.id.btn0, R.id.btn7, R.id.btn3, R.id.btn0);
        // setTime(-1, -1) clears the time, so the next digit starts a new hour.
        time.setTime(-1, -1);
        tap(R.id.btn8);
        assertEquals("0 8 : _ _", timeText());

        // With hour -1 and minute 30 the time is incomplete, so even after btn10 the save button
        // stays hidden.
        time.setTime(-1, 30);
        tap(R.id.btn10);
        assertFalse(saveShown());

        // Expanding twice, then collapsing and letting 2 seconds pass, shows the minutes alone
        // with the missing hour left blank.
        time.setExpand(true);
        time.setExpand(true);
        time.setExpand(false);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("_ _ : 3 0", timeText());
    }

    @Test
    public void timeViewTakesItsStyledTimeAndSizesItsPadWithinItsBounds() {
        open(-1);
        // The hour and minute attributes are read when the view is constructed.
        DateView styled = new DateView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hour, "7").addAttribute(R.attr.minute, "30").build());
        assertEquals(7, styled.getHour());
        assertEquals(30, styled.getMinute());

        DateView pad = new DateView(activity, null);
        pad.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured with an unspecified height, the view must come out taller than its digit pad
        // container.
        assertTrue(pad.getMeasuredHeight() > pad.findViewById(R.id.rl_digits).getMeasuredHeight());
        // Laid out from a left edge of 10, the first child still spans the full width of 480.
        pad.layout(10, 20, 490, 20 + pad.getMeasuredHeight());
        assertEquals(480, pad.getChildAt(0).getWidth());
    }

    @Test
    public void savingANewAlarmInsertsSchedulesAndTheListShowsIt() {
        open(-1);
        tap(R.id.btn0, R.id.btn7, R.id.btn3, R.id.btn0);
        activity.findViewById(R.id.fab_save).performClick();

        // Saving finishes the activity with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Alarm saved = savedAlarm();
        // 07:30 is stored as 7 * 3600 + 30 * 60 = 27000 seconds, and a new alarm's sort order
        // starts equal to its time. Repeat type 1 is the default, Once.
        assertEquals(27000, saved.getTime());
        assertEquals(27000, saved.getSortOrder());
        assertTrue(saved.isEnabled());
        assertEquals(1, saved.getRepeatType());
        assertTrue(saved.isSmoothVolume());
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The scheduled PendingIntent names the new alarm by its id.
        assertEquals(saved.getId(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation)
                .getSavedIntent().getLongExtra("EXTRA_ALARM_ID", -1));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.alarm_recycler_view);
        // A fresh list shows the three starting alarms plus the new one.
        Wait.until(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void repeatDialogKeepsOnceAndEveryDayExclusive() {
        open(-1);
        AlertDialog dialog = dialogOf(REPEAT);
        ListView items = dialog.getListView();
        // Item 0 is Once and item 1 is Every day. Picking one unchecks the other, and picking
        // single days (items 2 and 4, Mon and Wed) unchecks Every day.
        choose(dialog, 1);
        assertFalse(items.isItemChecked(0));
        choose(dialog, 2, 4);
        assertFalse(items.isItemChecked(1));
        assertTrue(items.isItemChecked(2) && items.isItemChecked(4));
        ok(dialog);
        assertEquals("Mon, Wed", value(REPEAT));

        dialog = dialogOf(REPEAT);
        items = dialog.getListView();
        assertTrue(items.isItemChecked(2) && items.isItemChecked(4));
        // Picking Once clears every day item that was checked.
        choose(dialog, 0);
        assertFalse(items.isItemChecked(2) || items.isItemChecked(4));
        ok(dialog);
        assertEquals("Once", value(REPEAT));
    }

    @Test
    public void snoozeDialogSetsTheInterval() {
        open(-1);
        AlertDialog dialog = dialogOf(SNOOZE);
        // In the snooze dialog, item 3 sets 15 minutes and item 0 sets never.
        choose(dialog, 3);
        ok(dialog);
        assertEquals("15 minutes", value(SNOOZE));

        dialog = dialogOf(SNOOZE);
        choose(dialog, 0);
        ok(dialog);
        assertEquals("never", value(SNOOZE));
    }

    @Test
    public void volumeBarPlaysAPreviewThatStopStops() {
        open(-1);
        SeekBar volume = row(VOLUME).findViewById(R.id.seekBarVolume);
        // One right key step moves the bar, starts the preview service with volume 51 and shows
        // the stop button.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Intent play = nextService();
        assertEquals("ACTION_PLAY_RINGTONEE", play.getAction());
        assertEquals(51, play.getIntExtra("EXTRA_VOLUME", -1));
        View stop = row(VOLUME).findViewById(R.id.btnStop);
        assertEquals(View.VISIBLE, stop.getVisibility());

        // Stop sends ACTION_STOP_PLAY and hides the button, and pausing the activity also stops a
        // preview that is playing.
        stop.performClick();
        assertEquals("ACTION_STOP_PLAY", nextService().getAction());
        assertEquals(View.GONE, row(VOLUME).findViewById(R.id.btnStop).getVisibility());

        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("ACTION_PLAY_RINGTONEE", nextService().getAction());
        controller.pause();
        assertEquals("ACTION_STOP_PLAY", nextService().getAction());
    }

    @Test
    public void melodyRowPicksAMelodyThroughTheResult() {
        open(-1);
        row(MELODY).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MelodyActivity.class.getName(), started.intent.getComponent().getClassName());
        // The picker receives the current melody under EXTRA_MELODY_URI.
        assertTrue(started.intent.hasExtra("EXTRA_MELODY_URI"));

        Intent result = new Intent().putExtra("EXTRA_MELODY_URI", "/music/song.mp3")
                .putExtra("EXTRA_MELODY_TITLE", "Song");
        // The row shows the returned title, and the returned URI is what gets saved.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("Song", value(MELODY));
        tap(R.id.btn0, R.id.btn7, R.id.btn3, R.id.btn0);
        activity.findViewById(R.id.fab_save).performClick();
        assertEquals("/music/song.mp3", savedAlarm().getMelodyUri());
    }

    @Test
    public void editingAStoredAlarmShowsItAndSavesOverIt() {
        // Position 1 is the 09:30 weekend alarm, which is stored as off.
        Alarm stored = AlarmDao.getInstance().getAlarms(RuntimeEnvironment.getApplication(), null).get(1);
        open(stored.getId());
        assertEquals("0 9 : 3 0", timeText());
        assertTrue(saveShown());
        assertFalse(checked(TURN_ON));
        assertEquals("Sat, Sun", value(REPEAT));

        // Tapping the turn-on row switches the alarm on, and the increase volume check box turns
        // smooth volume off.
        row(TURN_ON).performClick();
        row(INCREASE_VOLUME).findViewById(R.id.cb).performClick();
        // After btn_time, btn11 drops the last digit of 09:30 and 5 makes the time 09:35.
        tap(R.id.btn_time, R.id.btn11, R.id.btn5);
        activity.findViewById(R.id.fab_save).performClick();

        Alarm saved = AlarmDao.getInstance().getAlarmById(activity, stored.getId());
        // The save updated the alarm in place, so there are still three alarms; the time is 9 *
        // 3600 + 35 * 60 = 34500 and repeat 384 is unchanged.
        assertEquals(3, AlarmDao.getInstance().getAlarms(activity, null).size());
        assertEquals(9 * 3600 + 35 * 60, saved.getTime());
        assertTrue(saved.isEnabled());
        assertFalse(saved.isSmoothVolume());
        assertEquals(384, saved.getRepeatType());
    }
}
