package com.calvaro.alarmclock.alarms;

import android.content.Context;

import app.alarm.store.AlarmDao;

import com.calvaro.alarmclock.provider.Alarm;

import java.util.List;

/**
 * Background loader that returns every stored alarm.
 */
public class AlarmListLoader extends a.l.b.a_2<List<Alarm>> {
    public AlarmListLoader(Context context) {
        super(context);
    }
    
    @Override
    public List<Alarm> B() {
        // The second argument is null.
        return AlarmDao.getInstance().getAlarms(i(), null);
    }
}
