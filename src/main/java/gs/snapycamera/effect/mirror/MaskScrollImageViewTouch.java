/*
 * Keeps one matrix of its own as the image matrix: fitImage resets it to a centred fit whenever
 * the bitmap or the view size changes, which throws away any pan or zoom. The gesture detector
 * turns a one-finger scroll into PostTranslate, a confirmed single tap into CustomeClick(0) and,
 * when enabled, a double tap into Zoom(2). PostTranslate and Zoom can also be called from outside.
 * Both end in moved(), which applies the matrix and renders the whole view into a fresh bitmap for
 * mMoveListener.
 */
package gs.snapycamera.effect.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Pan-and-zoom image view. It shows its bitmap fitted at first, and after each pan or zoom it
 * renders what it shows into a new bitmap of its own size for mMoveListener, which the collages
 * mirror into their tiles.
 */
public class MaskScrollImageViewTouch extends ImageView {

    /**
     * Called for a confirmed single tap; this view always passes 0.
     */
    public interface OnCustomeClickListener {
        void CustomeClick(int value);
    }

    /**
     * Gets a new bitmap the size of the view after every pan or zoom.
     */
    public interface OnMoveListener {
        void onMove(Bitmap bitmap);
    }

    /**
     * Public fields; null means no callback, and both are checked on each use.
     */
    public OnCustomeClickListener mClickListener;
    public OnMoveListener mMoveListener;

    /**
     * Set by fitImage and then built up step by step by PostTranslate and Zoom.
     */
    private final Matrix displayMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private boolean doubleTapToZoomEnabled;

    public MaskScrollImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what lets the detector go on to report scrolls and
                // taps for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the last position minus the current one, so negating it gives the
                // finger's move: from x 20 to 60, distanceX is -40 and the image moves by +40.
                PostTranslate(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.CustomeClick(0);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When this is disabled, a double tap neither zooms nor counts as a single tap.
                if (doubleTapToZoomEnabled) {
                    Zoom(2f);
                }
                return doubleTapToZoomEnabled;
            }
        });
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Runs after super so it fits the new drawable; it does not notify the move listener.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the size is 0 and fitImage skips, so the first real fit happens here.
        fitImage();
    }

    // Centres the whole image in the view, as large as it fits.
    private void fitImage() {
        if (!hasImage()) {
            return;
        }
        Drawable drawable = getDrawable();
        // Example: a 120×80 image in a 240×240 view scales by 2 to 240×160 and is moved down by
        // 40.
        displayMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(displayMatrix);
    }

    // A bitmap to show (ImageView keeps an empty drawable after setImageBitmap(null)) and a size.
    private boolean hasImage() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0;
    }

    public void PostTranslate(float dx, float dy) {
        // dx and dy are in view pixels, because the translation is applied after the current
        // scale.
        displayMatrix.postTranslate(dx, dy);
        moved();
    }

    // Scales the shown image by scale about the view's centre.
    public void Zoom(float scale) {
        // The point at the view's centre stays put, and the scales multiply: two calls of Zoom(2f)
        // give 4.
        displayMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        moved();
    }

    // The listener gets a new bitmap each time, because the collages recycle the one before.
    private void moved() {
        // The matrix is applied even when there is no listener or no image.
        setImageMatrix(displayMatrix);
        if (mMoveListener == null || !hasImage()) {
            return;
        }
        // Each call allocates width × height × 4 bytes; draw includes everything the view paints,
        // not just the bitmap.
        Bitmap shown = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(shown));
        mMoveListener.onMove(shown);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent is never called, so ordinary click listeners never fire, and
        // returning true keeps the rest of every gesture coming here.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
