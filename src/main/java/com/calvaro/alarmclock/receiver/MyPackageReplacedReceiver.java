/*
 * Logs every broadcast it receives and has AlarmScheduler reschedule the enabled alarms, without
 * checking the intent's action.
 */
package com.calvaro.alarmclock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.alarm.ui.AlarmScheduler;

/**
 * 更新后广播接收
 */
public class MyPackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("west",MyPackageReplacedReceiver.class.getCanonicalName()+"_onReceive_"+intent.toString());
        // Runs for any intent this receiver is given.
        AlarmScheduler.rescheduleEnabledAlarms(context);
    }
}
