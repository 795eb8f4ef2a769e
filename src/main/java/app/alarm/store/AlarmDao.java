/*
 * Converts alarm rows from a content provider into Alarm objects and back, going through the
 * Context's ContentResolver for every read and write. One instance is created when the class
 * loads, and the constructor is private. The only field is a shared static singleton, so each call
 * works from its own arguments. Reads turn each cursor row into an Alarm through cursorToAlarm,
 * and writes turn an Alarm into column values through toContentValues, so a column added to one of
 * the two must also be added to the other. The three query methods catch any exception, log it and
 * return what they have so far, while insert, update and delete let exceptions reach the caller.
 */
package app.alarm.store;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.calvaro.alarmclock.provider.Alarm;
import com.calvaro.alarmclock.provider.Alarmprovider;

import java.util.ArrayList;
import java.util.Locale;

public class AlarmDao {

    /**
     * Created eagerly during class initialisation, so getInstance needs no locking and never
     * returns null.
     */
    private static AlarmDao instance = new AlarmDao();

    private static final String logTag = "AlarmDao";

    private AlarmDao() {
    }

    /**
     * Reads only the row the cursor is currently on, so the caller must have moved it to a valid
     * row first. The columns enabled and smoothvolume are stored as integers, and any nonzero
     * value becomes true.
     */
    private Alarm cursorToAlarm(Cursor cursor) {
        Alarm alarm = new Alarm();

        alarm.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        alarm.setTime(cursor.getInt(cursor.getColumnIndex("time")));
        alarm.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) != 0);
        alarm.setRepeatType(cursor.getInt(cursor.getColumnIndex("repeattype")));
        alarm.setStartTime(cursor.getLong(cursor.getColumnIndex("starttime")));
        alarm.setSortOrder(cursor.getInt(cursor.getColumnIndex("sortorder")));
        alarm.setPostponeTime(cursor.getLong(cursor.getColumnIndex("postponetime")));
        alarm.setVolume(cursor.getInt(cursor.getColumnIndex("volume")));
        alarm.setSmoothVolume(cursor.getInt(cursor.getColumnIndex("smoothvolume")) != 0);
        alarm.setMelodyUri(cursor.getString(cursor.getColumnIndex("melodyuri")));

        return alarm;
    }

    /**
     * The _id column is left out, so an insert lets the provider assign the id and an update never
     * changes it.
     */
    private ContentValues toContentValues(Alarm alarm) {
        ContentValues cValues = new ContentValues();

        cValues.put("time", alarm.getTime());
        cValues.put("repeattype", alarm.getRepeatType());
        cValues.put("enabled", alarm.isEnabled());
        cValues.put("starttime", alarm.getStartTime());
        cValues.put("sortorder", alarm.getSortOrder());
        cValues.put("postponetime", alarm.getPostponeTime());
        cValues.put("volume", alarm.getVolume());
        cValues.put("smoothvolume", alarm.isSmoothVolume());
        cValues.put("melodyuri", alarm.getMelodyUri());

        return cValues;
    }

    public static AlarmDao getInstance() {
        return instance;
    }

    /**
     * The id is passed as a bound argument rather than pasted into the SQL. The return value is
     * the number of rows removed, which is 0 when no row has that id.
     */
    public int deleteAlarm(Context context, Alarm alarm) {
        String where = "_id=?";

        String[] whereArgs = {String.valueOf(alarm.getId())};

        return context.getContentResolver().delete(Alarmprovider.CONTENT_URI, where, whereArgs);
    }

    /**
     * The id is appended to the single-alarm URI. If the query somehow yields several rows, the
     * loop overwrites the result and the last row wins. Null is returned when there is no row or
     * when an error is caught.
     */
    public Alarm getAlarmById(Context context, long id) {
        Alarm alarm = null;

        Uri uri = ContentUris.withAppendedId(Alarmprovider.CONTENT_URI_ALARM_ID, id);

        Cursor cursor;

        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    alarm = cursorToAlarm(cursor);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            Log.d(logTag, "Error: " + e.getClass() + ", " + e.getMessage());
        }

        return alarm;
    }

    /**
     * A null filter selects every alarm, true adds "enabled = 1", and false adds "enabled = 0".
     * Rows are sorted by sortorder and then by time.
     */
    public ArrayList<Alarm> getAlarms(Context context, Boolean enabled) {
        ArrayList<Alarm> alarms = new ArrayList<>();

        Cursor cursor;

        // a null filter selects all alarms
        String selection = null;

        if (enabled != null) {
            // Locale.US keeps the %d digits ASCII, so the SQL stays valid whatever the device
            // locale is.
            selection = String.format(Locale.US, "%s = %d", "enabled", enabled ? 1 : 0);
        }

        try {
            cursor = context.getContentResolver().query(Alarmprovider.CONTENT_URI, null, selection, null,
                    String.format("%s ASC, %s ASC", "sortorder",
                            "time"));

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    alarms.add(cursorToAlarm(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            Log.d(logTag, "Error: " + e.getClass() + ", " + e.getMessage());
        }

        // If an exception happens partway through, the rows already read are still returned, so
        // the list may be partial or empty.
        return alarms;
    }

    /**
     * Returns the enabled alarm with the smallest starttime, or null when there is none or when an
     * error is caught.
     */
    public Alarm getFirstEnabledAlarm(Context context) {
        Alarm alarm = null;

        Cursor cursor;

        try {
            String selection = String.format(Locale.US, "%s = %d","enabled",1);

            // enabled alarm with the earliest start time
            cursor = context.getContentResolver().query(Alarmprovider.CONTENT_URI, null , selection, null,
                    String.format("%s ASC","starttime"));

            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is used, because the ascending order puts the earliest start
                // time first.
                alarm = cursorToAlarm(cursor);
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            Log.d(logTag, "Error: " + e.getClass() + ", " + e.getMessage());
        }

        return alarm;
    }

    @SuppressWarnings("UnusedReturnValue")
    public Uri insertAlarm(Context context, Alarm alarm) {
        ContentValues values = toContentValues(alarm);

        return context.getContentResolver().insert(Alarmprovider.CONTENT_URI, values);
    }

    /**
     * Overwrites every mapped column of the row whose _id matches alarm.getId(), and returns the
     * number of rows changed.
     */
    public int updateAlarm(Context context, Alarm alarm) {
        ContentValues values = toContentValues(alarm);
        String where = "_id=?";

        String[] whereArgs = {String.valueOf(alarm.getId())};

        return context.getContentResolver().update(Alarmprovider.CONTENT_URI, values, where, whereArgs);
    }
}
