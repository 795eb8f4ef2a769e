/*
 * Reschedules enabled alarms through AlarmScheduler when a broadcast's data string contains this
 * app's package name.
 */
package com.calvaro.alarmclock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarm.ui.AlarmScheduler;

/**
 * 安装APK广播接收
 */
public class PackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String packageName = context.getPackageName();
        // The match is a substring test, so the package name may appear anywhere in the data
        // string.
        final String data = intent.getDataString();
        //验证是否是同一个包名
        if (data.contains(packageName)) {
            AlarmScheduler.rescheduleEnabledAlarms(context);
        }
    }
}
