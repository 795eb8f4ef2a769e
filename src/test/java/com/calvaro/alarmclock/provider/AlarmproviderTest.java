/*
 * Checks Alarmprovider's query, insert, update and delete through a ContentResolver, the change
 * notification each write sends, and AlarmDao's mapping of Alarm objects onto the same rows. Tests
 * start from the three rows the provider seeds on first open: times of 28800, 34200 and 84600
 * seconds after midnight (08:00, 09:30 and 23:30). The 34200 row has id 2, and the next insert
 * gets id 4.
 */
package com.calvaro.alarmclock.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.alarm.store.AlarmDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Alarm storage through a ContentResolver, as AlarmDao uses it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmproviderTest {
    private ContentResolver resolver;
    private final AlarmDao dao = AlarmDao.getInstance();

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Reads the time column of each row in cursor order and closes the cursor.
     */
    private List<Integer> times(Cursor cursor) {
        List<Integer> times = new ArrayList<>();
        while (cursor.moveToNext()) {
            times.add(cursor.getInt(cursor.getColumnIndexOrThrow("time")));
        }
        cursor.close();
        return times;
    }

    /**
     * Lists the URIs passed to notifyChange, in call order, as the shadow resolver recorded them.
     */
    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver).getNotifiedUris()) {
            uris.add(n.uri);
        }
        return uris;
    }

    @Test
    public void firstOpenSeedsTheDefaultsAndQueriesFilterAndSort() {
        assertEquals(List.of(28800, 34200, 84600), times(resolver.query(Alarmprovider.CONTENT_URI, null, null, null, null)));
        // The selection argument binds "100", leaving the two rows whose repeattype exceeds 100,
        // sorted by time descending. An id path returns just that row.
        assertEquals(List.of(34200, 28800), times(resolver.query(Alarmprovider.CONTENT_URI, null,
                "repeattype > ?", new String[] {"100"}, "time DESC")));
        assertEquals(List.of(34200), times(resolver.query(Uri.withAppendedPath(Alarmprovider.CONTENT_URI, "2"),
                null, null, null, null)));
    }

    @Test
    public void writesChangeTheTableAndNotifyTheirUri() {
        ContentValues values = new ContentValues();
        values.put("time", 3600);
        values.put("sortorder", 3600);
        Uri inserted = resolver.insert(Alarmprovider.CONTENT_URI, values);
        assertEquals(Alarmprovider.CONTENT_URI + "/4", inserted.toString());

        values.put("time", 7200);
        Uri byId = Uri.withAppendedPath(Alarmprovider.CONTENT_URI, "4");
        assertEquals(1, resolver.update(byId, values, null, null));
        values.put("enabled", 1);
        // values still holds time 7200, so the two rows under 30000 (7200 and 28800) both get time
        // 7200 and enabled 1. The rows at 34200 and 84600 are left alone.
        assertEquals(2, resolver.update(Alarmprovider.CONTENT_URI, values, "time < ?", new String[] {"30000"}));
        assertEquals(List.of(7200, 7200), times(resolver.query(Alarmprovider.CONTENT_URI, null, "enabled = 1", null, "_id")));

        assertEquals(1, resolver.delete(byId, null, null));
        // Row 4 is deleted by id, then the two rows over 30000. That leaves only the former 28800
        // row, now at 7200.
        assertEquals(2, resolver.delete(Alarmprovider.CONTENT_URI, "time > ?", new String[] {"30000"}));
        assertEquals(List.of(7200), times(resolver.query(Alarmprovider.CONTENT_URI, null, null, null, null)));
        // Each write notifies the URI it was given. Insert and the table-wide update and delete
        // notify CONTENT_URI; the id-based update and delete notify byId. The insert does not
        // notify the new row's URI.
        assertEquals(List.of(Alarmprovider.CONTENT_URI, byId, Alarmprovider.CONTENT_URI, byId, Alarmprovider.CONTENT_URI),
                notified());
    }

    @Test
    public void unknownUrisAreRefused() {
        Uri unknown = Uri.parse("content://com.calvaro.alarmprovider/other");
        int refused = 0;
        // Each call must throw IllegalArgumentException: query, update and delete on an unknown
        // path, and insert on an id path. Any other exception escapes the catch and fails the
        // test.
        List<Runnable> calls = List.of(
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.insert(Uri.withAppendedPath(Alarmprovider.CONTENT_URI, "1"), new ContentValues()),
                () -> resolver.update(unknown, new ContentValues(), null, null),
                () -> resolver.delete(unknown, null, null));
        for (Runnable call : calls) {
            try {
                call.run();
            } catch (IllegalArgumentException e) {
                refused++;
            }
        }
        assertEquals(4, refused);
    }

    @Test
    public void daoMapsEveryColumnBothWays() {
        Alarm alarm = new Alarm();
        alarm.setTime(27000);
        alarm.setEnabled(true);
        alarm.setRepeatType(20);
        alarm.setStartTime(600000);
        alarm.setSortOrder(5);
        alarm.setPostponeTime(1797599425300L);
        alarm.setVolume(70);
        alarm.setSmoothVolume(false);
        alarm.setMelodyUri("/music/song.mp3");
        long id = ContentUris.parseId(dao.insertAlarm(RuntimeEnvironment.getApplication(), alarm));

        Alarm read = dao.getAlarmById(RuntimeEnvironment.getApplication(), id);
        assertEquals(id, read.getId());
        assertEquals(27000, read.getTime());
        assertTrue(read.isEnabled());
        assertEquals(20, read.getRepeatType());
        assertEquals(600000, read.getStartTime());
        assertEquals(5, read.getSortOrder());
        assertEquals(1797599425300L, read.getPostponeTime());
        assertEquals(70, read.getVolume());
        assertFalse(read.isSmoothVolume());
        assertEquals("/music/song.mp3", read.getMelodyUri());
        assertNull(dao.getAlarmById(RuntimeEnvironment.getApplication(), 99));
    }

    @Test
    public void daoFiltersOnEnabledAndFindsTheEarliestStartingOne() {
        List<Alarm> all = dao.getAlarms(RuntimeEnvironment.getApplication(), null);
        assertNull(dao.getFirstEnabledAlarm(RuntimeEnvironment.getApplication()));
        for (int i : new int[] {1, 2}) {
            Alarm alarm = all.get(i);
            alarm.setEnabled(true);
            alarm.setStartTime(1000 - i);
            dao.updateAlarm(RuntimeEnvironment.getApplication(), alarm);
        }
        assertEquals(3, all.size());
        assertEquals(2, dao.getAlarms(RuntimeEnvironment.getApplication(), true).size());
        assertEquals(28800, dao.getAlarms(RuntimeEnvironment.getApplication(), false).get(0).getTime());
        assertEquals(84600, dao.getFirstEnabledAlarm(RuntimeEnvironment.getApplication()).getTime());
        assertEquals(1, dao.deleteAlarm(RuntimeEnvironment.getApplication(), all.get(2)));
        assertEquals(34200, dao.getFirstEnabledAlarm(RuntimeEnvironment.getApplication()).getTime());
    }
}
