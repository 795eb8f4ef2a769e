/*
 * Hosts the alarm editing screen and relays results from its dialogs. It inflates a layout holding
 * the editing fragment and sets up the action bar with the app logo and an up arrow. The fragment
 * asks it to show the postpone and repeat dialogs. Their OK buttons call onPostponeSelected or
 * onRepeatSelected, which look the fragment up by R.id.fragment and hand it the chosen value.
 */
package com.calvaro.alarmclock.alarms.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.provider.Alarm;

public class EditAlarmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_alarm);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.mipmap.ic_wake_up);
        actionBar.setIcon(R.mipmap.ic_wake_up);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_alarm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reached from the postpone dialog's OK button. The cast assumes the view R.id.fragment holds
     * an EditAlarmActivityFragment.
     */
    public void onPostponeSelected(long postponeTime) {
        EditAlarmActivityFragment f = (EditAlarmActivityFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment);
        f.setPostponeTime(postponeTime);
    }

    /**
     * Reached from the repeat dialog's OK button, with the same fragment lookup and cast as
     * onPostponeSelected.
     */
    public void onRepeatSelected(int repeatFlags) {
        EditAlarmActivityFragment f = (EditAlarmActivityFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment);
        f.setRepeatFlags(repeatFlags);
    }

    /**
     * Seeds the dialog with the alarm's current start time so the matching row is preselected. The
     * tag names the dialog in the activity's fragment manager.
     */
    public void showPostponeDialog(Alarm alarm){
        EditAlarmActivityFragment.PostponeDialog dialog = EditAlarmActivityFragment.PostponeDialog.newInstance(alarm.getStartTime());
        dialog.show(getSupportFragmentManager(),"postponetimedialog");
    }
    /**
     * Seeds the dialog with the alarm's repeat flags so the matching rows start checked.
     */
    public void showRepeatDialog(Alarm alarm){
        EditAlarmActivityFragment.RepeatDialog dialog = EditAlarmActivityFragment.RepeatDialog.newInstance(alarm.getRepeatType());
        dialog.show(getSupportFragmentManager(),"repeattypedialog");
    }
}
