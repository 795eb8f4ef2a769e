/*
 * Static helpers for ripple colors. One returns a usable ColorStateList, using transparent when
 * none is given. The other tests whether a drawable state set is both enabled and active.
 */
package material.ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

public class RippleUtils {

    static final String TAG = RippleUtils.class.getSimpleName();

    /**
     * True on API 21 and above.
     */
    public static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * The state set used to look up the color shown while pressed.
     */
    private static final int[] enabledPressedStates = new int[] {
            android.R.attr.state_enabled, android.R.attr.state_pressed};

    private RippleUtils() {
        /* deny instantiation */
    }

    /**
     * Returns the given ripple color, or a transparent ColorStateList when it is null.
     */
    public static ColorStateList sanitizeColorStateList(ColorStateList rippleColor) {
        // On API 22 to 27, warn when the default color is transparent but the pressed color is not.
        if (rippleColor != null) {
            // getColorForState falls back to 0, which is transparent, when no state matches, so
            // that case raises no warning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 &&
                Color.alpha(rippleColor.getDefaultColor()) == 0 &&
                Color.alpha(rippleColor.getColorForState(enabledPressedStates, 0)) != 0) {
                Log.w(TAG, "Use a non-transparent color for the default color as it will be "
                           + "used to finish ripple animations.");
            }
            return rippleColor;
        }
        return ColorStateList.valueOf(Color.TRANSPARENT);
    }

    /**
     * Returns true only when the set holds state_enabled together with at least one of focused,
     * pressed or hovered, in any order. For example, {enabled, pressed} gives true, {pressed}
     * gives false, and an empty set gives false.
     */
    public static boolean hasEnabledAndActiveState(int[] states) {
        boolean hasEnabledState = false;
        boolean hasActiveState = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                hasEnabledState = true;
            } else if (state == android.R.attr.state_focused
                    || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_hovered) {
                hasActiveState = true;
            }
        }
        return hasEnabledState && hasActiveState;
    }

}
