/*
 * Exposes the alarm table through a ContentProvider under the authority com.calvaro.alarmprovider.
 * URI_MATCHER sorts each request into the whole table (alarm) or a single row (alarm/ followed by
 * a numeric id). delete, query and update accept both forms, insert accepts only the table form,
 * and anything else throws IllegalArgumentException. Each write notifies observers of the request
 * URI, and query registers its cursor on that URI so those notifications reach it. Database access
 * goes through the AlarmDbHelper created in onCreate.
 */
package com.calvaro.alarmclock.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class Alarmprovider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.calvaro.alarmprovider/alarm");

    private static final UriMatcher URI_MATCHER;

    private static final int ALARMS = 1;

    private static final int ALARM_ID = 2;

    public static final Uri CONTENT_URI_ALARM_ID = Uri.parse("content://com.calvaro.alarmprovider/alarm/#");

    /**
     * Assigned in onCreate. getWritableDatabase and getReadableDatabase open or create alarms.db
     * the first time they are called.
     */
    private AlarmDbHelper dbHelper;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.calvaro.alarmprovider", "alarm", ALARMS);
        URI_MATCHER.addURI("com.calvaro.alarmprovider", "alarm/#", ALARM_ID);
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case ALARMS:
                rows = db.delete("alarm", selection, selectionArgs);
                break;
            case ALARM_ID:
                // For a single-row URI the caller's selection and selectionArgs are ignored, and
                // only the id from the last path segment filters. For example, alarm/5 deletes
                // where _id=5.
                String where = "_id=" + uri.getLastPathSegment();
                rows = db.delete("alarm", where, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of this URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = 0;

        switch (URI_MATCHER.match(uri)) {
            case ALARMS:
                // db.insert returns -1 on failure, so the returned URI would then end in "alarm/-1".
                id = db.insert("alarm", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new AlarmDbHelper(getContext(), null, null, 1);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables("alarm");

        //URI 区分
        switch (URI_MATCHER.match(uri)) {
            case ALARMS:
                break;
            case ALARM_ID:
                // SQLiteQueryBuilder ANDs this id condition with any selection passed to query, so
                // both filters apply.
                query.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        Cursor cursor = query.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case ALARMS:
                rows = db.update("alarm", values, selection, selectionArgs);
                break;
            case ALARM_ID:
                // As in delete, a single-row update filters by id alone and drops the caller's
                // selection and selectionArgs.
                String where = "_id=" + uri.getLastPathSegment();
                rows = db.update("alarm", values, where, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
