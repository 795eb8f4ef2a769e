/*
 * Checks RippleUtils' colour and state helpers, and checks ShadowRenderer's edge and corner
 * drawing by rasterising into a 100 by 100 bitmap and reading pixel alpha. Native graphics mode
 * makes the canvas really draw. JUnit builds a new instance per test, so each test starts on a new
 * transparent bitmap.
 */
package material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.R;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import material.ripple.RippleUtils;
import material.shadow.ShadowRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The ripple and shadow helpers as material components call them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialHelpersTest {
    private final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(bitmap);

    private int alphaAt(int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    /**
     * A non-null list comes back as the same object, and null becomes transparent. The state check
     * needs state_enabled together with pressed, focused or hovered, in either order; selected
     * does not count.
     */
    @Test
    public void rippleColorsAreSanitizedAndStatesRead() {
        ColorStateList red = ColorStateList.valueOf(Color.RED);
        assertSame(red, RippleUtils.sanitizeColorStateList(red));
        assertEquals(Color.TRANSPARENT, RippleUtils.sanitizeColorStateList(null).getDefaultColor());

        assertTrue(RippleUtils.hasEnabledAndActiveState(new int[] {R.attr.state_enabled, R.attr.state_pressed}));
        assertTrue(RippleUtils.hasEnabledAndActiveState(new int[] {R.attr.state_focused, R.attr.state_enabled}));
        assertTrue(RippleUtils.hasEnabledAndActiveState(new int[] {R.attr.state_enabled, R.attr.state_hovered}));
        assertFalse(RippleUtils.hasEnabledAndActiveState(new int[] {R.attr.state_enabled, R.attr.state_selected}));
        assertFalse(RippleUtils.hasEnabledAndActiveState(new int[] {R.attr.state_pressed}));
        assertFalse(RippleUtils.hasEnabledAndActiveState(new int[0]));
    }

    @Test
    public void edgeShadowFadesFromTheStartShadeAtTheBottomToNothingAtTheTop() {
        ShadowRenderer renderer = new ShadowRenderer();
        renderer.setShadowColor(Color.BLUE);
        // Setting blue keeps the RGB and gives the paint an alpha of 68.
        assertEquals(Color.argb(68, 0, 0, 255), renderer.getShadowPaint().getColor());

        RectF bounds = new RectF(0, 20, 100, 80);
        // drawEdge grows bounds upward by the elevation, moving the top from 20 to 0. Alpha then
        // rises from 0 at y 0, through about 20 at y 40, to 68 at y 79, with 3 of slack for
        // gradient rounding. Nothing is drawn below the bounds, at y 90.
        renderer.drawEdge(canvas, new Matrix(), bounds, 20);
        assertEquals(new RectF(0, 0, 100, 80), bounds);
        assertEquals(0, alphaAt(50, 0), 3);
        assertEquals(20, alphaAt(50, 40), 3);
        assertEquals(68, alphaAt(50, 79), 3);
        assertEquals(0, alphaAt(50, 90));
    }

    @Test
    public void cornerShadowDrawsAroundTheArcOnly() {
        ShadowRenderer renderer = new ShadowRenderer(Color.BLACK);
        RectF bounds = new RectF(20, 20, 60, 60);
        // Bounds 20 to 60 grow by 10 on each side to 10 to 70, centred on (40, 40). Start 180 with
        // sweep 90 covers the top-left quarter. (24, 24) lies about 22.6 from the centre, inside
        // the ring; (33, 33) is about 9.9 away, inside radius 20; (56, 56) is in the bottom-right
        // quarter.
        renderer.drawCorner(canvas, new Matrix(), bounds, 10, 180, 90);
        assertEquals(new RectF(10, 10, 70, 70), bounds);
        // top-left quarter: shadow in the ring between radius 20 and 30 around (40, 40), none inside
        assertTrue(alphaAt(24, 24) > 0);
        assertEquals(0, alphaAt(33, 33));
        assertEquals(0, alphaAt(56, 56));

        RectF unchanged = new RectF(20, 20, 60, 60);
        // A negative sweep leaves the bounds as given and, running from 0 back to -90, covers the
        // top-right quarter. (55, 30) is about 18 from the centre, inside radius 20, yet it is
        // shaded, so this case draws inside the arc.
        renderer.drawCorner(canvas, new Matrix(), unchanged, 10, 0, -90);
        assertEquals(new RectF(20, 20, 60, 60), unchanged);
        assertTrue(alphaAt(55, 30) > 0);
    }
}
