/*
 * Holds one alarm's settings as a serializable bean of plain getters and setters. The only derived
 * values are hour, minute and second, which are split out of time, a count of seconds since
 * midnight.
 */
package com.calvaro.alarmclock.provider;

import java.io.Serializable;

/**
 * 闹钟
 */
public class Alarm implements Serializable {

    private long id;//ID
    /**
     * Counts seconds since midnight. While it keeps its initial Integer.MIN_VALUE, getHours,
     * getMinutes and getSeconds all return negative numbers.
     */
    private int time = Integer.MIN_VALUE;//时间
    private boolean enabled;//是否可用
    private long startTime;//开始时间
    private int sortOrder;//排序
    private long postponeTime;//稍后时间
    /**
     * Defaults to 50, the same volume that AlarmDbHelper writes for its seeded rows.
     */
    private int volume = 50;//音量
    private boolean smoothVolume = true;//是否平滑音量
    private String melodyUri;//音频
    private int repeatType;//重复类型

    public int getHours() {
        return time / 3600;
    }

    public long getId() {
        return id;
    }

    public String getMelodyUri() {
        return melodyUri;
    }

    /**
     * Subtracts the whole hours and divides the rest by 60. For example, time 34200 gives 9 hours
     * and (34200 - 32400) / 60 = 30 minutes.
     */
    public int getMinutes() {
        int hours = getHours();
        return (time - (hours * 60 * 60)) / 60;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getRepeatType() {
        return repeatType;
    }

    /**
     * Gives the seconds left over within the minute. For example, 34215 gives 15 and 34200 gives
     * 0.
     */
    public int getSeconds() {
        return time % 60;
    }

    public long getPostponeTime() {
        return postponeTime;
    }

    public int getTime() {
        return time;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSmoothVolume() {
        return smoothVolume;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMelodyUri(String melodyUri) {
        this.melodyUri = melodyUri;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    public void setSmoothVolume(boolean smoothVolume) {
        this.smoothVolume = smoothVolume;
    }

    public void setPostponeTime(long postponeTime) {
        this.postponeTime = postponeTime;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
