/*
 * Shows the static bitmap from Start_Activity_Gypsum in a zoomable touch view and mirrors each
 * bitmap that view reports into two image cells. Drags on the first cell pan the view, and pinches
 * on either cell zoom it. bindView runs before setImages and applyTouch because both use the views
 * it finds. The shared touch listener keeps the gesture state in fragment fields, and the move
 * callback sends new bitmaps to setMirrorImageBitmap.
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

public class Collage_9 extends Fragment {
    public static final int SDK_INT = 0;
    private ImageView iv_Image1;
    private ImageView iv_Image2;
    public OnfocusChangedListener mFocusListener;
    Bitmap mirrorBitmap;
    MaskScrollImageViewTouch touchView;
    View rootView;
    Bitmap sourceBitmap;
    /**
     * Previous down or move position; drag steps pan by the change from it.
     */
    PointF lastPoint = new PointF();
    /**
     * Divisor for the next pinch step, refreshed after each event that has two pointers.
     */
    float lastSpacing = 5.0f;
    PointF pinchCenter = new PointF();
    float rotationAngle;
    /**
     * 0 before any touch, 1 dragging, 2 a pointer just lifted, 3 pinching.
     */
    int touchMode = 0;

    class ClickListener implements MaskScrollImageViewTouch.OnCustomeClickListener {
        final Collage_9 owner;

        ClickListener(final Collage_9 owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void CustomeClick(int index) {
            if (owner.mFocusListener != null) {
                owner.mFocusListener.onFocusChange(true);
            }
        }
    }

    class MoveListener implements MaskScrollImageViewTouch.OnMoveListener {
        final Collage_9 owner;

        MoveListener(final Collage_9 owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onMove(final Bitmap bitmap) {
            owner.setMirrorImageBitmap(bitmap);
        }
    }

    public interface OnfocusChangedListener {
        void onFocusChange(boolean hasFocus);
    }

    private class ImageViewOnTouchListener implements View.OnTouchListener {
        final Collage_9 owner;

        private ImageViewOnTouchListener(final Collage_9 owner) {
            super();
            this.owner = owner;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            if (owner.mFocusListener != null) {
                owner.mFocusListener.onFocusChange(true);
            }
            try {
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        owner.touchMode = 1;
                        owner.lastPoint.set(motionEvent.getX(), motionEvent.getY());
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        owner.touchMode = 2;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (owner.touchMode == 1) {
                            // Only the first cell pans. Example: lastPoint (10, 10) and a move to
                            // (25, 10) translate by (15, 0).
                            if (view == owner.iv_Image1) {
                                owner.touchView.PostTranslate(motionEvent.getX() - owner.lastPoint.x, motionEvent.getY() - owner.lastPoint.y);
                            }
                            owner.lastPoint.set(motionEvent.getX(), motionEvent.getY());
                        }
                        // Placed after the mode 1 test, so leaving mode 2 only re-anchors and does
                        // not pan on that move.
                        if (owner.touchMode == 2) {
                            owner.touchMode = 1;
                            owner.lastPoint.set(motionEvent.getX(), motionEvent.getY());
                        }
                        if (owner.touchMode == 3) {
                            float spacing = owner.spacing(motionEvent);
                            // scale is the ratio of finger distances: 100 to 200 pixels apart
                            // gives 2. If lastSpacing is 0, float division gives Infinity or NaN
                            // instead of throwing.
                            float scale = spacing / owner.lastSpacing;
                            // Without a second pointer there is no zoom, and the mode returns to
                            // dragging.
                            if (motionEvent.getPointerCount() > 1) {
                                owner.touchView.Zoom(scale);
                            } else {
                                owner.touchMode = 1;
                            }
                            owner.lastSpacing = spacing;
                        }
                        break;
                    // A second finger going down arrives here and reaches the updates below, which
                    // enter mode 3.
                    default:
                        break;
                }
                // Pointer index 1 does not exist on one-finger events, so MotionEvent throws here
                // and the catch keeps the mode set by the switch. Putting the mode 3 step first
                // would trap drags in mode 3.
                owner.lastSpacing = owner.spacing(motionEvent);
                owner.rotationAngle = owner.rotation(motionEvent);
                // A lifted pointer keeps mode 2, so the next move re-anchors on the finger left.
                if (owner.touchMode != 2) {
                    owner.touchMode = 3;
                }
                owner.midPoint(owner.pinchCenter, motionEvent);
            } catch (Exception e) {
                System.out.println("error:" + e.getMessage());
            }
            // Returning true keeps the rest of the gesture coming to this listener.
            return true;
        }
    }

    private void applyTouch() {
        ImageViewOnTouchListener touchListener = new ImageViewOnTouchListener(this);
        iv_Image1.setOnTouchListener(touchListener);
        iv_Image2.setOnTouchListener(touchListener);
    }

    private void bindView() {
        iv_Image1 = (ImageView) rootView.findViewById(R.id.iv_Image1);
        iv_Image2 = (ImageView) rootView.findViewById(R.id.iv_Image2);
        touchView = (MaskScrollImageViewTouch) rootView.findViewById(R.id.mainTouchView);
        touchView.setImageBitmap(Start_Activity_Gypsum.bitmap);
        touchView.mClickListener = new ClickListener(this);
        touchView.mMoveListener = new MoveListener(this);
        touchView.setDoubleTapToZoomEnabled(false);
    }

    private void midPoint(PointF pointF, MotionEvent motionEvent) {
        pointF.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
    }

    private float rotation(MotionEvent motionEvent) {
        // Degrees from pointer 1 to pointer 0, within -180 to 180: pointer 0 at (0, 50) and
        // pointer 1 at the origin give 90.
        return (float) Math.toDegrees(Math.atan2(motionEvent.getY(0) - motionEvent.getY(1), motionEvent.getX(0) - motionEvent.getX(1)));
    }

    private void setImages() {
        iv_Image1.setImageBitmap(sourceBitmap);
    }

    public void setMirrorImageBitmap(Bitmap bitmap) {
        // The old bitmap is recycled only when a different non-null one replaces it. A null
        // argument clears the field but leaves the old image on both cells.
        if (bitmap != null && mirrorBitmap != bitmap && mirrorBitmap != null && !mirrorBitmap.isRecycled()) {
            mirrorBitmap.recycle();
        }
        mirrorBitmap = null;
        if (bitmap != null) {
            mirrorBitmap = bitmap;
            iv_Image1.setImageBitmap(mirrorBitmap);
            iv_Image2.setImageBitmap(mirrorBitmap);
        }
    }

    // Distance between the first two pointers.
    private float spacing(MotionEvent motionEvent) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        // Example: (0, 0) and (5, 12) are 13 apart.
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.collage_9, viewGroup, false);
        bindView();
        sourceBitmap = Start_Activity_Gypsum.bitmap;
        setImages();
        applyTouch();
        return rootView;
    }
}
