/*
 * Draws a divider drawable beneath each child view of a RecyclerView that is currently attached,
 * stretching it across the list's width inside its left and right padding. The drawable is loaded
 * once in the constructor and reused, with its bounds reset for each child before it is drawn.
 * Drawing in onDrawOver paints the divider on top of the item views.
 */
package app.alarm.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calvaro.alarmclock.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public DividerDecoration(Context context) {
        divider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            // This cast assumes every child carries RecyclerView.LayoutParams, as the children of
            // a RecyclerView do.
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // divider is drawn just below each child
            int top = child.getBottom() + params.bottomMargin;
            // Example: a child bottom of 200 with a bottom margin of 8 and a drawable height of 2
            // gives bounds from 208 to 210.
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
