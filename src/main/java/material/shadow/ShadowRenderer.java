/*
 * Paints soft shadows with gradient fills. drawCorner fills a wedge with a radial gradient for a
 * rounded corner, and drawEdge fills a rectangle with a linear gradient for a straight edge. Each
 * draws under the caller's matrix and restores the canvas afterwards. Both change the RectF passed
 * to them. setShadowColor derives three shades from one color. The color and position arrays are
 * static, so all instances share them, and each draw call refills them before building its shader.
 */
package material.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer {
    
    /**
     * Shared by all instances and rewritten by every drawEdge call.
     */
    private static final int[] linearColors = new int[3];
    private static final float[] linearPositions = new float[] {0f, .5f, 1f};
    private static final int[] radialColors = new int[4];
    /**
     * Entries 0 and 3 stay fixed, while entries 1 and 2 are recomputed for each corner.
     */
    private static final float[] radialPositions = new float[] {0f, 0f, .5f, 1f};
    
    private int shadowStartColor;
    private int shadowMiddleColor;
    private int shadowEndColor;
    
    private final Path cornerPath = new Path();
    /**
     * A transparent paint used for the inner slice of a corner.
     */
    private Paint edgeShadowPaint = new Paint();
    private final Paint shadowPaint;
    private final Paint cornerPaint;
    private final Paint edgePaint;
    
    public ShadowRenderer() {
        this(Color.BLACK);
    }
    
    public ShadowRenderer(int color) {
        shadowPaint = new Paint();
        setShadowColor(color);
        
        edgeShadowPaint.setColor(Color.TRANSPARENT);
        
        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);
        edgePaint = new Paint(cornerPaint);
    }
    
    public void drawCorner(Canvas canvas, Matrix matrix, RectF bounds, int cornerRadius, float startAngle, float sweepAngle) {
        
        // A negative sweep draws the gradient with reversed colors and without clipping the arc.
        final boolean negativeSweep = sweepAngle < 0;
        
        // The reused path holds the inner slice of the corner.
        Path arcPath = this.cornerPath;
        
        if (negativeSweep) {
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = shadowEndColor;
            radialColors[2] = shadowMiddleColor;
            radialColors[3] = shadowStartColor;
        }
        else {
            // Builds a pie slice from the center of the bounds along the inner arc. rewind clears
            // the path so it can be reused.
            arcPath.rewind();
            arcPath.moveTo(bounds.centerX(), bounds.centerY());
            arcPath.arcTo(bounds, startAngle, sweepAngle);
            arcPath.close();
            
            // Grows the caller's bounds by cornerRadius on each side, so the gradient reaches from
            // the inner arc out to the shadow's outer edge.
            bounds.inset(-cornerRadius, -cornerRadius);
            
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = shadowStartColor;
            radialColors[2] = shadowMiddleColor;
            radialColors[3] = shadowEndColor;
        }
        
        // Empty or inverted bounds draw nothing.
        float radius = bounds.width() / 2f;
        if (radius <= 0f) {
            return;
        }
    
        // Example: with bounds 40 wide after the inset, radius is 20; with cornerRadius 10,
        // cornerDivide is 0.5. The positions become {0, 0.5, 0.75, 1}, so the shadow fades from
        // the start shade at 0.5 through the middle shade to the end shade at the rim.
        float cornerDivide = 1f - ((float) cornerRadius / radius);
        radialPositions[1] = cornerDivide;
        radialPositions[2] = cornerDivide + ((1f - cornerDivide) / 2f);
        
        cornerPaint.setShader(new RadialGradient(bounds.centerX(),
                                                 bounds.centerY(),
                                                 radius,
                                                 radialColors,
                                                 radialPositions,
                                                 Shader.TileMode.CLAMP));
        
        canvas.save();
        canvas.concat(matrix);
        
        if (!negativeSweep) {
            // Clipping out the inner slice limits the shadow to the ring outside it.
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, edgeShadowPaint);
        }
        
        // useCenter true fills the whole wedge from the center, and the clip removes its inner
        // part.
        canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);
        
        // Undoes both the matrix and the clip, so later drawing on the canvas is unaffected.
        canvas.restore();
    }
    
    public void drawEdge(Canvas canvas, Matrix matrix, RectF bounds, int cornerRadius) {
        
        // These two steps grow the rectangle upward by cornerRadius and keep its bottom. For
        // example, top 0, bottom 10 and radius 4 give top -4, bottom 10. The gradient then runs
        // from the end shade at the top to the start shade at the bottom.
        bounds.bottom += cornerRadius;
        bounds.offset(0, -cornerRadius);
        linearColors[0] = shadowEndColor;
        linearColors[1] = shadowMiddleColor;
        linearColors[2] = shadowStartColor;
        edgePaint.setShader(new LinearGradient(bounds.left,
                                               bounds.top,
                                               bounds.left,
                                               bounds.bottom,
                                               linearColors,
                                               linearPositions,
                                               Shader.TileMode.CLAMP));
        
        canvas.save();
        canvas.concat(matrix);
        
        canvas.drawRect(bounds, edgePaint);
        
        canvas.restore();
    }
    
    /**
     * Returns a paint set to the start shade of the current color.
     */
    public Paint getShadowPaint() {
        return shadowPaint;
    }
    
    /**
     * Keeps the RGB of the given color and sets alpha to 68, 20 and 0 out of 255 for the start,
     * middle and end shades.
     */
    public void setShadowColor(int color) {
        shadowStartColor = ColorUtils.setAlphaComponent(color, 68);
        shadowMiddleColor = ColorUtils.setAlphaComponent(color, 20);
        shadowEndColor = ColorUtils.setAlphaComponent(color, 0);
        shadowPaint.setColor(shadowStartColor);
    }
}
