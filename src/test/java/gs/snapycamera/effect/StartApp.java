/*
 * Launches the activity, answers its picker with the file named by -Dphoto or cancels it, selects
 * the spinner entry named after -Dcollage and saves a PNG of the whole window. The collage's
 * position is looked up by name in the same string array the spinner shows.
 */
package gs.snapycamera.effect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, with Robolectric as the Android host: launches Start_Activity_Gypsum,
 * answers its photo picker with -Dphoto, chooses collage -Dcollage in the spinner and writes a
 * screenshot of the window to target/. Run it by name (see README); plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With no -Dphoto the path is empty, which is not a file, so the pick is cancelled.
        File photo = new File(System.getProperty("photo", ""));
        // Defaults to "2", which is matched below as the entry "Collage 2".
        String collage = System.getProperty("collage", "2");
        Activity activity = Robolectric.buildActivity(Start_Activity_Gypsum.class).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("The app asks for: " + picker.getAction() + " " + picker.getType());
        if (photo.isFile()) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo.getAbsoluteFile())));
        } else {
            System.out.println("No photo file given (-Dphoto): the pick is cancelled");
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        }
        Spinner spinner = activity.findViewById(R.id.collage_spinner);
        String[] names = activity.getResources().getStringArray(R.array.collages);
        // The entry must read exactly "Collage " followed by the value; otherwise the run stops
        // with the list of valid names.
        int position = Arrays.asList(names).indexOf("Collage " + collage);
        if (position < 0) {
            throw new IllegalArgumentException("-Dcollage must be one of " + Arrays.toString(names));
        }
        spinner.setSelection(position);
        // Runs the fragment commit and layout before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The size is the one Robolectric gives the window.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The target directory must already exist, or opening the stream fails.
        File out = new File("target/start-collage-" + collage + ".png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }
}
