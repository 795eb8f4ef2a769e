/*
 * Value for one melody: its path identifies it, and an optional artist is placed before the title
 * in the display label.
 */
package com.calvaro.alarmclock.melody;

public class MelodyItem {
    private String path;

    private String artist;
    private String title;

    public MelodyItem(String path, String artist, String title) {
        this.path = path;
        this.artist = artist;
        this.title = title;
    }

    public String getLabel() {
        // For example, artist A and title T give "A - T"; with no artist the label is the bare
        // title.
        return null != artist
                ? String.format("%s - %s", artist, title) : title;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public boolean isSamePath(MelodyItem right) {
        if (null == right) {
            return false;
        }
        // Equality is by path only, so artist and title are ignored.
        return path.equals(right.getPath());
    }
}
