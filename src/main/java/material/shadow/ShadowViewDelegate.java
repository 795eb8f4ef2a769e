/*
 * Lets a shadow-drawing component set a view's background, check whether it is ready, and apply
 * padding for the shadow.
 */
package material.shadow;

import android.graphics.drawable.Drawable;

public interface ShadowViewDelegate {
    
    void setBackgroundDrawable(Drawable background);
    
    boolean isReady();
    
    void setShadowPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom);
}
