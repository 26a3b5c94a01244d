/*
 * Static helpers that set a colour-matrix filter on an image view; the one here removes all
 * saturation, so the view draws any bitmap in grey.
 */
package gs.snapycamera.effect.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

/**
 * Colour effects set on an image view. A filter stays on the view when its bitmap is replaced.
 */
public class Editors_Effects {

    // Greyscale.
    public static void applyEffect12(ImageView imageView) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0f);
        imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }
}
