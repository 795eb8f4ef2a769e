/*
 * Has AlarmScheduler reschedule the enabled alarms for every broadcast it receives, without
 * reading the intent.
 */
package com.calvaro.alarmclock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alarm.ui.AlarmScheduler;

/**
 * 重启机器广播接收器
 */
public class RebootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //重启并继续执行闹钟服务所以调用启动时间更新
        AlarmScheduler.rescheduleEnabledAlarms(context);
    }
}
