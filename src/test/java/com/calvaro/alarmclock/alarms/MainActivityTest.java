/*
 * Drives the main alarm list under Robolectric against the three alarms it holds at start: 08:00
 * on weekdays, 09:30 at the weekend and 23:30 every day, all off. Each test starts the activity in
 * start and waits for the adapter to load. It then taps, swipes, drags or picks menu items. Each
 * change is checked where it must land: the alarms read back through AlarmDao, the alarms handed
 * to AlarmManager, and the ongoing notification with id 1. Rows are read only after holder lays
 * the list out, because an unlaid RecyclerView binds no rows.
 */
package com.calvaro.alarmclock.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.store.AlarmDao;
import app.alarm.ui.AlarmScheduler;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.Screens;
import com.calvaro.alarmclock.Wait;
import com.calvaro.alarmclock.alarms.detail.EditAlarmActivity;
import com.calvaro.alarmclock.provider.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The alarm list as MainActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private RecyclerView list;
    private AlarmAdapter adapter;
    /**
     * This Robolectric shadow of the system AlarmManager is used to read what was scheduled and
     * with which PendingIntent.
     */
    private ShadowAlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.alarm_recycler_view);
        adapter = (AlarmAdapter) list.getAdapter();
        // The list loads in the background, and every test below assumes exactly the three
        // starting alarms, so the wait is for a count of 3.
        Wait.until(() -> adapter.getItemCount() == 3);
        alarmManager = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private RecyclerView.ViewHolder holder(int position) {
        // The list is laid out again before every lookup, so rows exist and are bound after any
        // adapter change; without it findViewHolderForAdapterPosition can return null.
        Screens.layOut(list, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    private String rowText(int position, int id) {
        return ((TextView) holder(position).itemView.findViewById(id)).getText().toString();
    }

    private List<Alarm> stored() {
        return AlarmDao.getInstance().getAlarms(activity, null);
    }

    /**
     * Rereads the alarm behind a row from the store by its id, so a test sees the stored state and
     * not only what the row shows.
     */
    private Alarm storedAt(int position) {
        return AlarmDao.getInstance().getAlarmById(activity, adapter.getAlarm(position).getId());
    }

    /**
     * Returns the text of the notification with id 1, or null once that notification has been
     * removed.
     */
    private String notificationText() {
        Notification n = shadowOf(notificationManager).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * The swipe and drag callback is a private field of AlarmListFragment. It is read by
     * reflection so tests can call onSwiped and onMoved directly instead of simulating gestures.
     */
    private ItemTouchHelper.SimpleCallback touchCallback() throws Exception {
        Field f = AlarmListFragment.class.getDeclaredField("swipeCallback");
        f.setAccessible(true);
        return (ItemTouchHelper.SimpleCallback) f.get(activity.getAlarmListFragment());
    }

    @Test
    public void listShowsTheSeededAlarmsInOrder() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(rowText(i, R.id.tv) + " " + rowText(i, R.id.tv2) + " "
                    + ((CheckBox) holder(i).itemView.findViewById(R.id.cb)).isChecked());
        }
        // Each entry is the row's time, its day text and its check box state; the rows are in time
        // order and every alarm starts off.
        assertEquals("[08:00 Mon, Tue, Wed, Thu, Fri false, 09:30 Sat, Sun false, 23:30 Every day false]",
                rows.toString());
    }

    @Test
    public void rowTapTurnsTheAlarmOnAndSchedulesIt() {
        // This time is taken before the tap, so the expected trigger is computed from a moment no
        // later than the scheduler's own clock.
        long before = System.currentTimeMillis();
        holder(0).itemView.performClick();
        Wait.until(() -> storedAt(0).isEnabled());

        ShadowAlarmManager.ScheduledAlarm scheduled = alarmManager.getNextScheduledAlarm();
        assertNotNull(scheduled);
        // The check allows 2 seconds between the two computations. The following assertions then
        // pin the trigger to 08:00 on a weekday, later than the tap.
        assertEquals(AlarmScheduler.nextTriggerMillis(storedAt(0), before), scheduled.getTriggerAtMs(), 2000);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && at.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        assertTrue(scheduled.getTriggerAtMs() > before);
        // The scheduled PendingIntent's saved intent must carry the id of the alarm that was
        // turned on, under EXTRA_ALARM_ID.
        assertEquals(storedAt(0).getId(), shadowOf(scheduled.operation).getSavedIntent().getLongExtra("EXTRA_ALARM_ID", -1));
        // The ongoing notification shows the next alarm's time with spaces around the colon.
        assertEquals("08 : 00", notificationText());
        assertTrue((shadowOf(notificationManager).getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The alarm rings in"));
    }

    @Test
    public void longPressSelectsTheRowAndItsReleaseTogglesNothing() {
        View row = holder(0).itemView;
        long down = SystemClock.uptimeMillis();
        // Holding the down event for one second of looper time lets the long press fire before the
        // up event arrives.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(activity.getMainLooper()).idle();

        // A long press selects the row, and the following up must not count as a click that turns
        // the alarm on.
        assertTrue(row.isSelected());
        assertFalse(((CheckBox) row.findViewById(R.id.cb)).isChecked());
        assertFalse(storedAt(0).isEnabled());
    }

    @Test
    public void checkBoxOffCancelsAndTheNotificationFollowsTheNextEnabledAlarm() {
        // A row tap and a check box tap both turn an alarm on; rows 0 and 2 are the 08:00 and
        // 23:30 alarms.
        holder(0).itemView.performClick();
        holder(2).itemView.findViewById(R.id.cb).performClick();
        Wait.until(() -> storedAt(0).isEnabled() && storedAt(2).isEnabled());
        assertEquals(2, alarmManager.getScheduledAlarms().size());

        // Turning 08:00 off leaves only 23:30 scheduled, so the notification moves to it. Turning
        // 23:30 off then clears both the schedule and the notification.
        holder(0).itemView.findViewById(R.id.cb).performClick();
        Wait.until(() -> !storedAt(0).isEnabled());
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals("23 : 30", notificationText());

        holder(2).itemView.performClick();
        Wait.until(() -> !storedAt(2).isEnabled());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertNull(notificationText());
    }

    @Test
    public void swipeRightAsksAndOkDeletesAnEnabledAlarm() throws Exception {
        holder(0).itemView.performClick();
        Wait.until(() -> storedAt(0).isEnabled());
        long id = adapter.getAlarm(0).getId();

        // A right swipe does not delete at once; it opens a confirmation dialog that names the
        // alarm's time.
        touchCallback().onSwiped(holder(0), ItemTouchHelper.RIGHT);
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the alarm at 08:00?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button deletes the alarm from the store, cancels its schedule and removes
        // the row, so the count falls to 2 and 09:30 moves to the top.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> adapter.getItemCount() == 2);

        assertNull(AlarmDao.getInstance().getAlarmById(activity, id));
        assertEquals(2, stored().size());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertEquals("09:30", rowText(0, R.id.tv));
    }

    @Test
    public void swipeThenNoOrBackKeepsTheAlarmAndRedrawsItsRow() throws Exception {
        List<Integer> redrawn = new ArrayList<>();
        // Records item-change notices, because a swiped row must be redrawn in place when the
        // deletion is refused.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                redrawn.add(positionStart);
            }
        });
        touchCallback().onSwiped(holder(1), ItemTouchHelper.RIGHT);
        shadowOf(activity.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        touchCallback().onSwiped(holder(1), ItemTouchHelper.RIGHT);
        shadowOf(activity.getMainLooper()).idle();
        // Back dismisses the dialog without either button, and it must restore the row just as the
        // negative button does.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(activity.getMainLooper()).idle();

        // There is one change notice at position 1 for each of the two refusals.
        assertEquals(List.of(1, 1), redrawn);

        assertEquals(3, stored().size());
        assertEquals(3, adapter.getItemCount());
        assertEquals("09:30", rowText(1, R.id.tv));
    }

    @Test
    public void dragSwapsRowsAndStoresTheSortOrderNextToTheTarget() throws Exception {
        ItemTouchHelper.SimpleCallback callback = touchCallback();
        RecyclerView.ViewHolder first = holder(0);
        RecyclerView.ViewHolder second = holder(1);
        // onMove returns true to accept the move, and onMoved then swaps the rows and stores the
        // new order.
        assertTrue(callback.onMove(list, first, second));
        callback.onMoved(list, first, 0, second, 1, 0, 0);
        assertEquals("09:30", AlarmScheduler.formatAlarmTime(adapter.getAlarm(0)));
        assertEquals("08:00", AlarmScheduler.formatAlarmTime(adapter.getAlarm(1)));
        // Moving 08:00 down onto 09:30, whose sort order is 34200, gives 08:00 the target's sort
        // order plus 1.
        assertEquals(34200 + 1, storedAt(1).getSortOrder());

        // the 23:30 alarm moved up onto 08:00 (now at sortorder 34201) takes 34200
        callback.onMoved(list, holder(2), 2, holder(1), 1, 0, 0);
        // Moving up onto a row takes that row's sort order minus 1, here 34201 - 1 = 34200, and
        // 23:30 lands at position 1.
        assertEquals(34201 - 1, storedAt(1).getSortOrder());
        assertEquals("23:30", AlarmScheduler.formatAlarmTime(adapter.getAlarm(1)));
    }

    @Test
    public void shareCarriesTheStoreLink() throws Exception {
        String text = "A handy alarm clock: http://play.google.com/store/apps/details?id=com.calvaro.alarmclock";
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ShareActionProvider provider =
                (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
        // The ShareActionProvider keeps its intent in androidx's hidden ActivityChooserModel for
        // the default history file, so reflection reads it back to check the shared text.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Method getIntent = model.getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        Intent shared = (Intent) getIntent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertNotNull(provider);
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));

        // The separate action bar item starts a chooser that wraps an ACTION_SEND intent with the
        // same text.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share_in_actionbar);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals(text, inner.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reviewOpensTheMarketOrElseTheWebPage() {
        // Robolectric does not check by default whether a started intent resolves, so the first
        // click is recorded as starting the market link.
        shadowOf(activity).clickMenuItem(R.id.menu_item_review);
        assertEquals(Uri.parse("market://details?id=com.calvaro.alarmclock"),
                shadowOf(activity).getNextStartedActivity().getData());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.calvaro.alarmclock"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // Once resolution is checked, only the web intent has a resolver, so the market intent
        // cannot start and the review item opens the web page instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.menu_item_review);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void addAndEditButtonsOpenTheEditScreen() {
        // The add button opens the edit screen for a result with no alarm id, which means a new
        // alarm; a row's edit icon passes that row's id instead.
        activity.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditAlarmActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("EXTRA_ALARM_ID"));

        holder(1).itemView.findViewById(R.id.ivEdit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(adapter.getAlarm(1).getId(), edit.getLongExtra("EXTRA_ALARM_ID", -1));
    }
}
