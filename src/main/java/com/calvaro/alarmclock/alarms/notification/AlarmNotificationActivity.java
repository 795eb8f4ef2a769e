/*
 * Shows the alarm screen over the lock screen, turns the display on and keeps it on until the
 * music service broadcasts a status extra equal to 1. At that point the receiver clears the same
 * four window flags that were set at creation. The receiver is registered with the local broadcast
 * manager only between onResume and onPause, so status broadcasts sent while the activity is
 * paused are not seen. When the activity is destroyed it tells its first attached fragment to stop
 * the alarm.
 */
package com.calvaro.alarmclock.alarms.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvaro.alarmclock.R;

public class AlarmNotificationActivity extends AppCompatActivity {

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Integer.MIN_VALUE is the default when the extra is absent, so such broadcasts fall
            // through without clearing any flag.
            final int status = intent.getIntExtra(
                    "com.calvaro.alarmclock.service.MusicService.EXTRA_STATUS", Integer.MIN_VALUE);
            // Once the player reports this status the screen no longer has to be kept on over the lock screen
            if (status == 1) {
                final Window w = getWindow();
                w.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                w.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * One receiver instance is kept so that the object registered in onResume is the same one
     * unregistered in onPause.
     */
    private StatusReceiver statusReceiver = new StatusReceiver();

    // Back is disabled while the alarm is shown
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window w = getWindow();
        // The window flags are added before super.onCreate and setContentView, so the window is
        // already configured when it is first created and shown.
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_notification);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alarm_notification, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The first fragment held by the support fragment manager is taken as the alarm fragment,
        // and its alarm is stopped before the activity is torn down.
        AlarmNotificationActivityFragment f =
                (AlarmNotificationActivityFragment) getSupportFragmentManager().getFragments().get(0);
        f.stopAlarm();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This mirrors the registration in onResume, so the receiver only hears broadcasts while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(statusReceiver,
                        new IntentFilter("com.calvaro.alarmclock.service.MusicService.BROADCAST"));
    }
}
