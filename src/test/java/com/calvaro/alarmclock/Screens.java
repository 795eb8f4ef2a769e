package com.calvaro.alarmclock;

import android.view.View;

/** Measures and lays out a view at a fixed size, so lists bind their rows as on a device. */
public final class Screens {
    private Screens() {
    }

    public static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
