/*
 * Asks the system for any image on first creation, decodes the picked one into the static bitmap
 * and shows it in the collage fragment chosen by spinner position. The spinner listener and
 * onActivityResult both end in showCollage, which builds a fresh fragment and replaces the
 * container's content. The static bitmap is the state shared with the collages; it stays null
 * while nothing has been picked, the pick was cancelled or the data could not be decoded.
 */
package gs.snapycamera.effect;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;

import gs.snapycamera.effect.fragment.Collage_13;
import gs.snapycamera.effect.fragment.Collage_14;
import gs.snapycamera.effect.fragment.Collage_2;
import gs.snapycamera.effect.fragment.Collage_3;
import gs.snapycamera.effect.fragment.Collage_5;
import gs.snapycamera.effect.fragment.Collage_6;
import gs.snapycamera.effect.fragment.Collage_7;
import gs.snapycamera.effect.fragment.Collage_8;
import gs.snapycamera.effect.fragment.Collage_9;

/**
 * Start screen: asks the system for a photo, then shows it in the collage chosen in the spinner.
 */
public class Start_Activity_Gypsum extends Activity {

    /** The photo that every collage shows. */
    public static Bitmap bitmap;

    /**
     * Request code that ties the picker launched in onCreate to the result checked in
     * onActivityResult.
     */
    static final int PICK_PHOTO = 1;

    private Spinner collageSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity_gypsum);
        collageSpinner = (Spinner) findViewById(R.id.collage_spinner);
        // Entries come from R.array.collages, and their order must match the cases in showCollage,
        // since only the position is passed on.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.collages,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        collageSpinner.setAdapter(adapter);
        // The spinner also reports its initial selection once laid out, so a collage appears even
        // when the pick is cancelled.
        collageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showCollage(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Only on first creation: a recreated activity keeps the static bitmap and does not ask
        // again.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or foreign results, and results without a URI, leave the bitmap and the shown
        // collage as they were.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            // decodeStream returns null for data it cannot decode, so the collage then shows no
            // photo.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A failed open leaves the earlier bitmap in place, and the current collage is still
            // rebuilt below.
            System.out.println("error:" + e.getMessage());
        }
        // Rebuilds the selected collage so that a new fragment reads the photo just decoded.
        showCollage(collageSpinner.getSelectedItemPosition());
    }

    // A new fragment each time, so that it reads the current photo.
    private void showCollage(int position) {
        Fragment collage;
        // Position 0 and any unknown position give Collage_2; for example, position 8 gives
        // Collage_14.
        switch (position) {
            case 1: collage = new Collage_3(); break;
            case 2: collage = new Collage_5(); break;
            case 3: collage = new Collage_6(); break;
            case 4: collage = new Collage_7(); break;
            case 5: collage = new Collage_8(); break;
            case 6: collage = new Collage_9(); break;
            case 7: collage = new Collage_13(); break;
            case 8: collage = new Collage_14(); break;
            default: collage = new Collage_2(); break;
        }
        // commit is asynchronous: the old fragment is replaced when the main looper next runs.
        getFragmentManager().beginTransaction().replace(R.id.collage_container, collage).commit();
    }
}
