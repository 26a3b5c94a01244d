/*
 * Drives the activity under Robolectric as a user would. launch answers the picker with a PNG of a
 * known gradient, choose selects a spinner position and hooks the collage's public mFocusListener
 * with a proxy that writes its argument into focused, and the tests then send synthetic touches
 * and compare rendered pixels. The gradient lets assertMoved and scale measure pans and zooms from
 * colours alone. Timed gesture messages only fire when the tests advance the main looper with
 * idle.
 */
package gs.snapycamera.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gs.snapycamera.effect.fragment.Collage_14;
import gs.snapycamera.effect.fragment.Collage_2;

/** The app as its users run it: pick a photo, choose a collage, touch its views. */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {

    /**
     * Holds the photo file for one test and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Bitmap photo;
    /**
     * Last value passed to the collage's focus listener through the proxy installed in choose.
     */
    private boolean focused;

    // Red grows to the right and green downwards, so every pixel tells where it came from.
    private Activity launch(boolean pickPhoto) throws Exception {
        // The static field outlives each activity, so it is cleared first or a cancelled pick
        // would still see an earlier photo.
        Start_Activity_Gypsum.bitmap = null;
        int[] colors = new int[120 * 80];
        for (int i = 0; i < colors.length; i++) {
            // Example: i = 239 is column 119 and row 1, giving red 255 and green 3.
            colors[i] = Color.rgb(i % 120 * 255 / 119, i / 120 * 255 / 79, 0);
        }
        photo = Bitmap.createBitmap(colors, 120, 80, Bitmap.Config.ARGB_8888);
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded photo equals this bitmap pixel for pixel.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // setup runs onCreate with no saved state, so the picker request has been sent.
        Activity activity = Robolectric.buildActivity(Start_Activity_Gypsum.class).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        if (pickPhoto) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } else {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        }
        // Runs the fragment transaction that the activity committed.
        idle(0);
        return activity;
    }

    private Fragment choose(Activity activity, int position) throws Exception {
        ((Spinner) activity.findViewById(R.id.collage_spinner)).setSelection(position);
        idle(0);
        Fragment collage = activity.getFragmentManager().findFragmentById(R.id.collage_container);
        // getField finds only public fields, and Proxy needs the field's type to be an interface;
        // every call through the proxy stores its first argument as a Boolean.
        Field listener = collage.getClass().getField("mFocusListener");
        listener.set(collage, Proxy.newProxyInstance(listener.getType().getClassLoader(),
                new Class<?>[] {listener.getType()}, (proxy, method, args) -> focused = (Boolean) args[0]));
        return collage;
    }

    private static List<ImageView> tiles(Fragment collage) {
        List<ImageView> tiles = new ArrayList<>();
        // Collects iv_Image1, iv_Image2 and so on, stopping at the first id that is missing from
        // the resources or from this layout.
        for (int i = 1; ; i++) {
            int id = collage.getResources().getIdentifier("iv_Image" + i, "id", "gs.snapycamera.effect");
            if (id == 0 || collage.getView().findViewById(id) == null) {
                return tiles;
            }
            tiles.add((ImageView) collage.getView().findViewById(id));
        }
    }

    private static Bitmap shown(ImageView tile) {
        // Null when the tile has no drawable; otherwise the drawable must be a BitmapDrawable.
        return tile.getDrawable() == null ? null : ((BitmapDrawable) tile.getDrawable()).getBitmap();
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void idle(long millis) {
        // Advances the fake clock, so delayed messages such as the confirmation of a single tap
        // get delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void send(View view, int action, int pointers, float x, float gap) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer i is at x + i × gap, and all pointers share y = 20 + x / 2, so x 20 gives y
            // 30 and x 60 gives y 50.
            coords[i].x = x + i * gap;
            coords[i].y = 20 + x / 2;
        }
        long now = SystemClock.uptimeMillis();
        // Every event uses the same current uptime as its down time and event time.
        MotionEvent event = MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // One finger from (20, 30) to (60, 50): a move by (40, 20).
    private static void drag(View view) {
        send(view, MotionEvent.ACTION_DOWN, 1, 20, 0);
        send(view, MotionEvent.ACTION_MOVE, 1, 60, 0);
        send(view, MotionEvent.ACTION_UP, 1, 60, 0);
    }

    private static void tap(View view) {
        // The 100 ms wait is well inside the double-tap window, so two taps in a row count as a
        // double tap.
        send(view, MotionEvent.ACTION_DOWN, 1, 20, 0);
        send(view, MotionEvent.ACTION_UP, 1, 20, 0);
        idle(100);
    }

    // Each pixel of after is the one of before, moved by (40, 20); sampling may round by one.
    private static void assertMoved(Bitmap before, Bitmap after) {
        // Samples five columns from cx - 60 to cx and four rows from cy - 30 to cy; the view must
        // extend at least 40 and 20 pixels beyond its centre.
        int cx = before.getWidth() / 2, cy = before.getHeight() / 2;
        for (int x = cx - 60; x <= cx; x += 15) {
            for (int y = cy - 30; y <= cy; y += 10) {
                int was = before.getPixel(x, y), is = after.getPixel(x + 40, y + 20);
                assertEquals(Color.red(was), Color.red(is), 1);
                assertEquals(Color.green(was), Color.green(is), 1);
            }
        }
    }

    // The photo's scale on screen: the pixels it takes for red to grow by one across the centre.
    private static float scale(Bitmap bitmap) {
        int cx = bitmap.getWidth() / 2, cy = bitmap.getHeight() / 2;
        // The result is the scale divided by about 2.14, the red added per photo pixel, which
        // cancels in the ratios taken; at scale 2, red rises about 128 over 120 pixels, giving
        // 0.94.
        return 120f / (Color.red(bitmap.getPixel(cx + 60, cy)) - Color.red(bitmap.getPixel(cx - 60, cy)));
    }

    @Test
    public void startShowsPickedPhotoInChosenCollage() throws Exception {
        Activity activity = launch(true);
        // Position 8 is Collage_14; its first tile shows the static bitmap itself, and the second
        // stays empty until a pan.
        Fragment collage = choose(activity, 8);
        assertTrue(collage instanceof Collage_14);
        Bitmap first = shown(tiles(collage).get(0));
        assertSame(Start_Activity_Gypsum.bitmap, first);
        assertTrue(first.sameAs(photo));
        assertNull(shown(tiles(collage).get(1)));
    }

    @Test
    public void cancelledPickShowsCollageWithoutPhoto() throws Exception {
        Activity activity = launch(false);
        // No result was handled, so this is the collage from the spinner's initial position 0.
        Fragment collage = activity.getFragmentManager().findFragmentById(R.id.collage_container);
        assertTrue(collage instanceof Collage_2);
        assertNull(Start_Activity_Gypsum.bitmap);
        assertNull(shown(tiles(collage).get(0)));
        // With no photo, the drag produces no bitmap for the tiles.
        drag(collage.getView().findViewById(R.id.mainTouchView));
        assertNull(shown(tiles(collage).get(1)));
    }

    @Test
    public void touchViewPansTapsAndDoubleTapZoomsOnlyOnCollage3() throws Exception {
        Activity activity = launch(true);
        Fragment collage = choose(activity, 0);
        View touchView = collage.getView().findViewById(R.id.mainTouchView);
        List<ImageView> tiles = tiles(collage);
        // Rendered before the drag so the pan can be read from the colours that moved.
        Bitmap before = render(touchView);
        drag(touchView);
        Bitmap moved = shown(tiles.get(1));
        assertNotNull(moved);
        for (ImageView tile : tiles) {
            assertSame(moved, shown(tile));
        }
        assertMoved(before, moved);
        assertMoved(before, render(touchView));

        // The waits keep the drag and the tap apart, and the second wait lets the tap be
        // confirmed.
        idle(1000);
        focused = false;
        tap(touchView);
        assertFalse(focused);
        idle(1000);
        assertTrue(focused);

        // On position 0 the double tap must change nothing, since the tiles still show the same
        // bitmap.
        tap(touchView);
        tap(touchView);
        idle(1000);
        assertSame(moved, shown(tiles.get(1)));

        collage = choose(activity, 1);
        touchView = collage.getView().findViewById(R.id.mainTouchView);
        float fitted = scale(render(touchView));
        tap(touchView);
        tap(touchView);
        idle(1000);
        // Position 1 zooms on double tap; the fitted and zoomed scales are compared within 0.3.
        assertEquals(2f, scale(shown(tiles(collage).get(1))) / fitted, 0.3f);
    }

    @Test
    public void tilesPanZoomAndReportFocusOnEveryCollage() throws Exception {
        Activity activity = launch(true);
        // Positions 0 to 8 cover every case in showCollage.
        for (int position = 0; position < 9; position++) {
            Fragment collage = choose(activity, position);
            String name = collage.getClass().getSimpleName();
            List<ImageView> tiles = tiles(collage);
            Bitmap before = render(collage.getView().findViewById(R.id.mainTouchView));
            focused = false;
            // Dragging a tile rather than the touch view must report focus and pan the photo shown
            // in every tile.
            drag(tiles.get(0));
            assertTrue(name, focused);
            Bitmap moved = shown(tiles.get(0));
            assertNotSame(name, Start_Activity_Gypsum.bitmap, moved);
            for (ImageView tile : tiles) {
                assertSame(name, moved, shown(tile));
            }
            assertMoved(before, moved);

            // Fingers 20 apart, then 40: a zoom by 2.
            float movedScale = scale(moved);
            ImageView last = tiles.get(tiles.size() - 1);
            send(last, MotionEvent.ACTION_DOWN, 1, 20, 0);
            // The second finger goes down at x 40; the move spreads the fingers to 20 and 60, so
            // their distance grows from 20 to 40, a zoom by 2.
            send(last, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 20, 20);
            send(last, MotionEvent.ACTION_MOVE, 2, 20, 40);
            Bitmap zoomed = shown(tiles.get(0));
            // The earlier moved bitmap is recycled once the zoom delivers a new one.
            assertTrue(name, moved.isRecycled());
            assertEquals(name, 2f, scale(zoomed) / movedScale, 0.3f);

            // Two fingers on the first tile, one lifts, and the other drags on: the photo pans.
            before = render(collage.getView().findViewById(R.id.mainTouchView));
            send(tiles.get(0), MotionEvent.ACTION_DOWN, 1, 20, 0);
            send(tiles.get(0), MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 20, 20);
            // After the lift, the remaining finger moves from 20 to 60, the same (40, 20) pan as
            // drag.
            send(tiles.get(0), MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 20, 20);
            send(tiles.get(0), MotionEvent.ACTION_MOVE, 1, 20, 0);
            send(tiles.get(0), MotionEvent.ACTION_MOVE, 1, 60, 0);
            Bitmap panned = shown(tiles.get(0));
            assertNotSame(name, zoomed, panned);
            assertMoved(before, panned);

            // null keeps the shown bitmap usable.
            Method setMirror = collage.getClass().getMethod("setMirrorImageBitmap", Bitmap.class);
            setMirror.invoke(collage, (Object) null);
            assertFalse(name, panned.isRecycled());
            for (ImageView tile : tiles) {
                assertSame(name, panned, shown(tile));
            }
            Bitmap next = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            setMirror.invoke(collage, next);
            // Passing the same bitmap twice must not recycle it.
            setMirror.invoke(collage, next);
            assertFalse(name, next.isRecycled());
            assertSame(name, next, shown(last));
        }
    }

    @Test
    public void collage6Tile5ShowsThePanInGrey() throws Exception {
        Activity activity = launch(true);
        // Position 3 is Collage_6; its fourth tile is drawn in colour and its fifth in grey.
        List<ImageView> tiles = tiles(choose(activity, 3));
        drag(tiles.get(0));
        Bitmap plainTile = render(tiles.get(3)), greyTile = render(tiles.get(4));
        int plain = plainTile.getPixel(plainTile.getWidth() / 2, plainTile.getHeight() / 2);
        int grey = greyTile.getPixel(greyTile.getWidth() / 2, greyTile.getHeight() / 2);
        // The photo's centre is reddish, so a grey pixel clearly differs from it.
        assertTrue(Integer.toHexString(plain), Color.red(plain) - Color.blue(plain) > 60);
        // The weights are the ones ColorMatrix.setSaturation(0) uses, so each grey channel should
        // equal the colour pixel's weighted sum.
        float luminance = 0.213f * Color.red(plain) + 0.715f * Color.green(plain) + 0.072f * Color.blue(plain);
        assertEquals(luminance, Color.red(grey), 3);
        assertEquals(Color.red(grey), Color.green(grey), 2);
        assertEquals(Color.red(grey), Color.blue(grey), 2);
    }
}
