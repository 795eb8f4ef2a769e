/*
 * Starts the main screen, waits until the alarm list has loaded, and lays the window out at 480 by
 * 800 so the RecyclerView binds its rows. It then prints one line per bound row and saves a
 * drawing of the whole window.
 */
package com.calvaro.alarmclock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvaro.alarmclock.alarms.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The launcher's part under Robolectric: starts MainActivity, prints the rows of its alarm list
 * and writes a screenshot to target/main-activity.png. Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.alarm_recycler_view);
        Wait.until(() -> list.getAdapter().getItemCount() > 0);

        View window = activity.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        // Without this layout pass the list has no child views, so the loop would print nothing
        // and the drawing would be empty.
        Screens.layOut(window, width, height);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Day text that the row hides prints as blank, so the columns stay aligned.
            TextView days = row.findViewById(R.id.tv2);
            System.out.printf("%s  %-20s %s%n",
                    ((TextView) row.findViewById(R.id.tv)).getText(),
                    days.getVisibility() == View.VISIBLE ? days.getText() : "",
                    ((CheckBox) row.findViewById(R.id.cb)).isChecked() ? "on" : "off");
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // This draws after layout, and the native graphics mode makes the bitmap hold real pixels.
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-activity.png");
    }
}
