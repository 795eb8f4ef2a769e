package devicemedia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's media library, which Robolectric does not have: a ContentProvider for
 * MediaStore's "media" authority. The caller fills it by inserting rows on a volume's audio URI
 * (content://media/internal/audio/media or content://media/external/audio/media); queries on
 * those URIs, or on one row's URI with its id appended, are answered from an in-memory SQLite
 * table with the projection, selection and its arguments, and sort order honoured, so that
 * RingtoneManager's cursor and the app's own music query and search run for real.
 */
public class MediaLibraryProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, title TEXT, title_key TEXT,"
                + " artist TEXT, _data TEXT, _display_name TEXT, duration INTEGER, mime_type TEXT,"
                + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        if (!row.containsKey("title_key") && row.getAsString("title") != null) {
            row.put("title_key", row.getAsString("title").toLowerCase(Locale.ROOT));
        }
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder("volume = ?");
        List<String> args = new ArrayList<>();
        args.add(segments.get(0));
        if (segments.size() > 3) {
            where.append(" AND _id = ?");
            args.add(segments.get(3));
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return db.query("audio", projection, where.toString(), args.toArray(new String[0]),
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
