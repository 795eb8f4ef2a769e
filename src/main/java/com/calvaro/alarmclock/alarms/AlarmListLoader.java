/*
 * Loads every stored alarm on a background thread through AlarmDao.getAlarms, passing null as its
 * second argument.
 */
package com.calvaro.alarmclock.alarms;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.alarm.store.AlarmDao;

import com.calvaro.alarmclock.provider.Alarm;

import java.util.List;

public class AlarmListLoader extends AsyncTaskLoader<List<Alarm>> {
    public AlarmListLoader(Context context) {
        super(context);
    }
    
    @Override
    public List<Alarm> loadInBackground() {
        return AlarmDao.getInstance().getAlarms(getContext(), null);
    }
}
