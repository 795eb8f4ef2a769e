/*
 * Creates the SQLite alarm table in alarms.db and seeds it with three disabled alarms that use the
 * device's default ringtone. onCreate builds the table and then calls insertDefaultAlarms.
 * onUpgrade drops the table and reruns onCreate, so an upgrade discards every stored row and
 * leaves only the three seeded alarms.
 */
package com.calvaro.alarmclock.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.net.Uri;

public class AlarmDbHelper extends SQLiteOpenHelper {

    /**
     * Kept as a field because onCreate receives no Context, yet insertDefaultAlarms needs one to
     * look up the default ringtone.
     */
    private Context context;

    public AlarmDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name and version arguments are ignored: the file is always alarms.db at schema
        // version 1.
        super(context, "alarms.db", factory, 1);
        this.context = context;
    }

    private void insertDefaultAlarms(SQLiteDatabase db, Context context) {
        //默认铃声
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // Falls back to an empty string when there is no default ringtone URI, so melodyuri is
        // never null in the seeded rows.
        String melodyUri = "";
        if (uri != null) {
            melodyUri = uri.toString();
        }

        // Insert an alarm at 8am starting off disabled
        String cmd = "insert into alarm (time,enabled,starttime,sortorder,postponetime,volume,smoothvolume,melodyuri,repeattype) values" +
                "(28800,0,0,28800,0,50,1,?,124);";
        // time and sortorder both hold 28800 seconds since midnight, which Alarm.getHours turns
        // into 8 (28800 / 3600).
        db.execSQL(cmd, new Object[]{melodyUri});

        // Insert an alarm at 9:30am starting off disabled
        cmd = "insert into alarm (time,enabled,starttime,sortorder,postponetime,volume,smoothvolume,melodyuri,repeattype) values" +
                "(34200,0,0,34200,0,50,1,?,384);";
        db.execSQL(cmd, new Object[]{melodyUri});

        // Insert an alarm at 11:30pm starting off disabled
        cmd = "insert into alarm (time,enabled,starttime,sortorder,postponetime,volume,smoothvolume,melodyuri,repeattype) values" +
                "(84600,0,0,84600,0,50,1,?,2);";
        db.execSQL(cmd, new Object[]{melodyUri});
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String query = "CREATE TABLE alarm(" +
                "_id INTEGER PRIMARY KEY," +
                "time INTEGER," +
                "enabled INTEGER," +
                "starttime INTEGER," +
                "sortorder INTEGER," +
                "postponetime INTEGER," +
                "volume INTEGER," +
                "smoothvolume INTEGER," +
                "melodyuri TEXT," +
                "repeattype INTEGER" +
                ")";
        sqLiteDatabase.execSQL(query);

        insertDefaultAlarms(sqLiteDatabase, context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS alarm");
        onCreate(sqLiteDatabase);
    }
}
