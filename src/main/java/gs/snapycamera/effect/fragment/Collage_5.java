/*
 * Builds a collage screen from the collage_5 layout, with a MaskScrollImageViewTouch and six
 * ImageView tiles. The touch view and the first tile both start with the static
 * Start_Activity_Gypsum.bitmap. One shared touch listener turns finger gestures on the tiles into
 * calls on the touch view: a one-finger drag on the first tile pans it, and a two-finger spread on
 * any tile zooms it. Each bitmap the touch view reports through its move listener goes to
 * setMirrorImageBitmap, which puts it into all six tiles. Tile touches and touch-view clicks both
 * call the optional mFocusListener with true.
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

public class Collage_5 extends Fragment
{
    float rotationAngle;
    /**
     * Gesture state shared by all tiles: 0 before any touch, 1 for a one-finger drag, 2 right
     * after a pointer lifts, 3 for a two-finger pinch.
     */
    int touchMode = 0;
    /**
     * Position of the drag finger on the previous event, relative to the touched view; the next
     * move pans by the difference.
     */
    PointF lastPoint = new PointF();
    /**
     * Spread of the fingers on the previous two-pointer event; it is the divisor for the next
     * pinch step.
     */
    float lastSpacing = 5f;
    PointF midPoint = new PointF();
    View rootView;
    public static final int SDK_INT = 0;

    Bitmap mirrorBitmap;

    MaskScrollImageViewTouch touchView;

    Bitmap sourceBitmap;

    private ImageView iv_Image1;
    private ImageView iv_Image2;
    private ImageView iv_Image3;
    private ImageView iv_Image4;
    private ImageView iv_Image5;
    private ImageView iv_Image6;


    /**
     * Assigned by the fragment's owner; while it is null, touches and clicks report to nobody.
     */
    public OnfocusChangedListener mFocusListener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.collage_5, container, false);
        bindView();
        sourceBitmap = Start_Activity_Gypsum.bitmap;
        setImages();
        applyTouch();
        return rootView;
    }


    private void bindView()
    {
        iv_Image1 = (ImageView) rootView.findViewById(R.id.iv_Image1);
        iv_Image2 = (ImageView) rootView.findViewById(R.id.iv_Image2);
        iv_Image3 = (ImageView) rootView.findViewById(R.id.iv_Image3);
        iv_Image4 = (ImageView) rootView.findViewById(R.id.iv_Image4);
        iv_Image5 = (ImageView) rootView.findViewById(R.id.iv_Image5);
        iv_Image6 = (ImageView) rootView.findViewById(R.id.iv_Image6);
        touchView = (MaskScrollImageViewTouch) rootView.findViewById(R.id.mainTouchView);
        // The touch view is loaded before its listeners go on; its move listener later drives
        // setMirrorImageBitmap.
        touchView.setImageBitmap(Start_Activity_Gypsum.bitmap);
        touchView.mClickListener = new Collage5ClickListener();
        touchView.mMoveListener = new Collage5MoveListener();
        // In this collage a double tap does not zoom the touch view.
        touchView.setDoubleTapToZoomEnabled(false);
    }

    private void applyTouch()
    {
        // One listener instance serves all six tiles, so they share touchMode, lastPoint and
        // lastSpacing.
        ImageViewOnTouchListener touchListener = new ImageViewOnTouchListener();
        iv_Image1.setOnTouchListener(touchListener);
        iv_Image2.setOnTouchListener(touchListener);
        iv_Image3.setOnTouchListener(touchListener);
        iv_Image4.setOnTouchListener(touchListener);
        iv_Image5.setOnTouchListener(touchListener);
        iv_Image6.setOnTouchListener(touchListener);
    }

    private class ImageViewOnTouchListener implements View.OnTouchListener
    {
        /**
         * Runs a small state machine over each event and returns true on every path, so the tile
         * consumes the event and receives the rest of the gesture.
         */
        public boolean onTouch(View v, MotionEvent event) {
            // Focus is reported on every event, moves included.
            if (mFocusListener != null) {
                mFocusListener.onFocusChange(true);
            }

            try {
                // Masking drops the pointer-index bits, so ACTION_POINTER_UP matches whichever
                // finger lifts.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchMode = 1;
                        lastPoint.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            // Only the first tile pans the touch view; a drag on any other tile
                            // just updates lastPoint.
                            if (v == iv_Image1){
                                touchView.PostTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                            }
                            lastPoint.set(event.getX(), event.getY());
                        }

                        // This check runs after the mode-1 branch, so the move that re-anchors on
                        // the remaining finger does not also pan.
                        if (touchMode == 2) {
                            touchMode = 1;
                            lastPoint.set(event.getX(), event.getY());
                        }
                        if (touchMode == 3) {
                            float newDist = spacing(event);
                            // The ratio of finger spreads: going from 5 apart to 10 apart gives 2.
                            float scale = newDist / lastSpacing;
                            if (event.getPointerCount() > 1) {
                                touchView.Zoom(scale);
                            } else {
                                touchMode = 1;
                            }

                            // Each move zooms by its own step, so the steps multiply: spreads of
                            // 100, 110 and 121 give two zooms of 1.1.
                            lastSpacing = newDist;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // The event still counts the lifted finger, so the two-pointer math below
                        // succeeds and the mode stays 2.
                        touchMode = 2;
                        break;
                }

                // spacing reads pointer index 1, which a one-finger event lacks, and the exception
                // goes to the catch. These lines, and entering mode 3, therefore happen only while
                // two or more pointers are down. A second finger landing matches no case above, so
                // it starts the pinch here.
                lastSpacing = spacing(event);
                rotationAngle = rotation(event);
                // A lifted pointer keeps mode 2, so the next move re-anchors on the finger left.
                if (touchMode != 2) {
                    touchMode = 3;
                }
                midPoint(midPoint, event);
                return true;
            } catch (Exception e)
            {
                // The error is only printed, and the event is still reported as handled.
                System.out.println("error:" + e.getMessage());
            }

            return true;
        }
    }

    private void setImages()
    {
        // Only the first tile starts with the source image; the other five show what the layout
        // gives them until the touch view reports a bitmap.
        iv_Image1.setImageBitmap(sourceBitmap);
    }


    // distance between the first two pointers
    private float spacing(MotionEvent event) {
        // Pointers at (0,0) and (3,4) give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Angle in degrees, from -180 to 180, of the vector from pointer 1 to pointer 0: pointer 0 at
     * (1,1) and pointer 1 at (0,0) give 45.
     */
    private float rotation(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
    }

    /**
     * Fills the given PointF instead of returning a new one: pointers at (0,0) and (4,2) give
     * (2,1).
     */
    private void midPoint(PointF pointF, MotionEvent motionEvent) {
        pointF.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
    }

    public void setMirrorImageBitmap(Bitmap bitmap) {
        // The previous bitmap is recycled when a different, non-null bitmap replaces it, unless it
        // is null or already recycled.
        // A caller must not reuse a bitmap after handing over a different one.
        if (!(bitmap == null || mirrorBitmap == bitmap || mirrorBitmap == null || mirrorBitmap.isRecycled())) {
            mirrorBitmap.recycle();
        }
        // A null argument only clears this reference; nothing is recycled and the tiles keep their
        // images.
        mirrorBitmap = null;
        if (!(bitmap == null)) {
            mirrorBitmap = bitmap;

            // All six tiles are given the same Bitmap object.
            iv_Image1.setImageBitmap(bitmap);
            iv_Image2.setImageBitmap(bitmap);
            iv_Image3.setImageBitmap(bitmap);
            iv_Image4.setImageBitmap(bitmap);
            iv_Image5.setImageBitmap(bitmap);
            iv_Image6.setImageBitmap(bitmap);
        }
    }


    /**
     * Implemented by the fragment's owner; every call in this class passes true.
     */
    public interface OnfocusChangedListener {
        void onFocusChange(boolean isFocused);
    }

    /**
     * Forwards every click the touch view reports to the focus listener, whatever pos is.
     */
    class Collage5ClickListener implements MaskScrollImageViewTouch.OnCustomeClickListener
    {
        @Override
        public void CustomeClick(int pos)
        {
            if (mFocusListener != null)
            {
                mFocusListener.onFocusChange(true);
            }
        }
    }

    /**
     * Connects the touch view's move callback to setMirrorImageBitmap, so each reported bitmap
     * replaces the images in the tiles.
     */
    class Collage5MoveListener implements MaskScrollImageViewTouch.OnMoveListener
    {
        @Override
        public void onMove(Bitmap bitmap)
        {
            setMirrorImageBitmap(bitmap);
        }
    }
}
