/*
 * Shows one photo in a five-tile collage: a MaskScrollImageViewTouch is loaded with
 * Start_Activity_Gypsum.bitmap, and every non-null bitmap it hands to onMove is set on all five
 * ImageViews by setMirrorImageBitmap. onCreateView inflates the layout, runs bindView to fill the
 * view fields, then setImages and applyTouch, which need those fields. One public
 * ImageViewOnTouchListener, attached to the five tiles, pans the touch view when one finger drags
 * on the first tile and zooms it when two fingers pinch on any tile. Tile touches and touch-view
 * clicks both tell the optional mFocusListener that focus was gained.
 */
package gs.snapycamera.effect.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gs.snapycamera.effect.R;
import gs.snapycamera.effect.Start_Activity_Gypsum;
import gs.snapycamera.effect.mirror.MaskScrollImageViewTouch;

public class Collage_2 extends Fragment {

    Bitmap bitmap;
    View rootView;
    public static final int SDK_INT = 0;
    /**
     * Last bitmap given to setMirrorImageBitmap, recycled when a different non-null bitmap takes
     * its place.
     */
    Bitmap mirrorBitmap;
    PointF centerPoint = new PointF();
    /**
     * Spacing of the first two pointers at the previous two-finger event; each pinch step divides
     * by it.
     */
    float lastSpacing = 5f;
    float rotationAngle;
    /**
     * Shared gesture mode: 1 drag, 2 one finger just lifted, 3 pinch, and 0 until the first touch.
     */
    int touchMode = 0;
    PointF lastTouch = new PointF();
    MaskScrollImageViewTouch touchView;

    public void setMirrorImageBitmap(Bitmap bm) {
        // The held bitmap is recycled only if a different non-null bitmap replaces it, so a
        // repeated onMove with the same bitmap keeps it valid.
        if (bm != null && mirrorBitmap != bm && mirrorBitmap != null && !mirrorBitmap.isRecycled()) {
            mirrorBitmap.recycle();
        }
        // Null input stops after clearing the field, recycling nothing and leaving the tiles
        // unchanged.
        mirrorBitmap = null;
        if (bm != null) {
            mirrorBitmap = bm;
            iv_Image1.setImageBitmap(bm);
            iv_Image2.setImageBitmap(bm);
            iv_Image3.setImageBitmap(bm);
            iv_Image4.setImageBitmap(bm);
            iv_Image5.setImageBitmap(bm);
        }
    }

    /**
     * All five tiles share one listener, so one gesture state in the fragment fields serves every
     * tile.
     */
    private void applyTouch() {
        ImageViewOnTouchListener touchListener = new ImageViewOnTouchListener();
        iv_Image1.setOnTouchListener(touchListener);
        iv_Image2.setOnTouchListener(touchListener);
        iv_Image3.setOnTouchListener(touchListener);
        iv_Image4.setOnTouchListener(touchListener);
        iv_Image5.setOnTouchListener(touchListener);
    }


    class MirrorMoveListener implements MaskScrollImageViewTouch.OnMoveListener {
        MirrorMoveListener() {
        }

        @Override
        public void onMove(Bitmap bm) {
            setMirrorImageBitmap(bm);
        }
    }

    private void bindView() {
        this.iv_Image1 = (ImageView) rootView.findViewById(R.id.iv_Image1);
        this.iv_Image2 = (ImageView) rootView.findViewById(R.id.iv_Image2);
        this.iv_Image3 = (ImageView) rootView.findViewById(R.id.iv_Image3);
        this.iv_Image4 = (ImageView) rootView.findViewById(R.id.iv_Image4);
        this.iv_Image5 = (ImageView) rootView.findViewById(R.id.iv_Image5);
        this.touchView = (MaskScrollImageViewTouch) rootView.findViewById(R.id.mainTouchView);
        // The same static bitmap is read again in onCreateView into the bitmap field.
        this.touchView.setImageBitmap(Start_Activity_Gypsum.bitmap);
        this.touchView.mClickListener = new FocusClickListener();
        this.touchView.mMoveListener = new MirrorMoveListener();
        this.touchView.setDoubleTapToZoomEnabled(false);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false since the fragment manager attaches the returned view to
        // container.
        rootView = inflater.inflate(R.layout.collage_2, container, false);

        // Runs first, as setImages and applyTouch read the ImageView fields it sets.
        bindView();

        bitmap = Start_Activity_Gypsum.bitmap;

        setImages();
        applyTouch();

        return rootView;
    }


    public interface OnfocusChangedListener {
        void onFocusChange(boolean hasFocus);
    }

    public OnfocusChangedListener mFocusListener;

    private ImageView iv_Image1;
    private ImageView iv_Image2;
    private ImageView iv_Image3;
    private ImageView iv_Image4;
    private ImageView iv_Image5;


    /**
     * Only the first tile is given the source photo here; the other four get an image in this
     * class only through setMirrorImageBitmap.
     */
    private void setImages() {
        iv_Image1.setImageBitmap(bitmap);

    }

    private float rotation(MotionEvent event) {
        // Pointer 0 at (0,0) and pointer 1 at (10,0) give atan2(0,-10) = 180 degrees.
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
    }

    // Distance between the first two pointers
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        // Pointers at (4,0) and (0,6) give (2,3).
        point.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
    }


    /**
     * Tracks gestures across the five tiles with touchMode and moves or zooms touchView
     * accordingly.
     */
    public class ImageViewOnTouchListener implements View.OnTouchListener {
        public ImageViewOnTouchListener() {

        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Focus is reported before any gesture handling, on every event.
            if (mFocusListener != null) {
                mFocusListener.onFocusChange(true);
            }
            try {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchMode = 1;
                        lastTouch.set(event.getX(), event.getY());
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Only a drag on the first tile pans; going from (20,30) to (25,28) pans
                        // by (5,-2).
                        if (touchMode == 1 && view == iv_Image1) {
                            touchView.PostTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                            lastTouch.set(event.getX(), event.getY());
                        }
                        if (touchMode == 1) {
                            lastTouch.set(event.getX(), event.getY());
                        }
                        // When one finger of a pinch lifts, the one left becomes the new origin,
                        // so the drag resumes without a jump.
                        if (touchMode == 2) {
                            touchMode = 1;
                            lastTouch.set(event.getX(), event.getY());
                        }
                        if (touchMode == 3) {
                            float newDist = spacing(event);
                            // Fingers going from 10 to 20 pixels apart give 20 / 10 = 2.
                            float scale = newDist / lastSpacing;
                            if (event.getPointerCount() > 1) {
                                touchView.Zoom(scale);
                            } else {
                                // A pinch left with one pointer turns into a drag.
                                touchMode = 1;
                            }
                            lastSpacing = newDist;
                        }
                        break;

                    // This event still counts the lifting finger, so the two-pointer lines below
                    // succeed and mode 2 is kept.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 2;
                        break;
                }
                // A one-finger event has no pointer 1, so getX throws and the catch skips the
                // rest, leaving touchMode as the switch set it; only two-pointer events move it to
                // 3.
                lastSpacing = spacing(event);
                rotationAngle = rotation(event);
                // A lifted pointer keeps mode 2, so the next move re-anchors on the finger left.
                if (touchMode != 2) {
                    touchMode = 3;
                }
                midPoint(centerPoint, event);
            } catch (Exception e) {
                // One-finger events end here every time through the missing-pointer exception; the
                // message goes to standard output.
                System.out.println("error:" + e.getMessage());
            }
            // Returning true consumes the event, so this tile keeps receiving the gesture.
            return true;
        }
    }

    class FocusClickListener implements MaskScrollImageViewTouch.OnCustomeClickListener {

        FocusClickListener() {
        }

        @Override
        public void CustomeClick(int value) {
            if (mFocusListener != null) {
                mFocusListener.onFocusChange(true);
            }
        }
    }

}
