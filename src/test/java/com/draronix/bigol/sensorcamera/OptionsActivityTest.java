/*
 * Checks the options screen against the comma-separated camsettings.dat record. The screen must
 * show the stored values, Back must write the edits so that a newly started camera screen applies
 * them, and Exit must quit without writing. Field indexes relied on: 1 review, 2 resolution, 4
 * JPEG quality, 8 grid, 16 horizon bias.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.draronix.bigol.SensorCameraPro.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    /**
     * Starts the camera screen before building the options screen; the checks below then treat
     * camsettings.dat as a record that already exists.
     */
    private OptionsActivity open() throws Exception {
        CameraHost.start();
        return Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    /**
     * Calls onKeyDown directly, requires that Back starts the camera screen, and splits the saved
     * record on commas so that an array index equals the field's position in the file.
     */
    private static String[] back(OptionsActivity options) {
        options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(CameraActivity.class.getName(), CameraHost.nextStarted(options).getComponent().getClassName());
        return CameraHost.read("camsettings.dat").split(",");
    }

    @Test
    public void showsSavedSettingsAndBackSavesWhatTheCameraThenApplies() throws Exception {
        OptionsActivity options = open();
        Spinner resolution = options.findViewById(R.id.spinnerResolution);
        assertEquals(3, resolution.getCount()); // picsizes.dat: 320x240, 640x480, 800x600
        // The spinner must preselect the resolution stored in field 2.
        assertEquals(CameraHost.read("camsettings.dat").split(",")[2], resolution.getSelectedItem());
        assertEquals("JPEG Quality (75)", ((TextView) options.findViewById(R.id.TextViewJpgQuality)).getText().toString());
        assertTrue(((ToggleButton) options.findViewById(R.id.ToggleButtonGrid)).isChecked());

        // Position 1 is expected to save as 640x480, the second of the three sizes.
        resolution.setSelection(1);
        ((SeekBar) options.findViewById(R.id.seekBarJpegQuality)).setProgress(90);
        ((ToggleButton) options.findViewById(R.id.ToggleButtonGrid)).setChecked(false);
        ((Spinner) options.findViewById(R.id.spinnerReview)).setSelection(5);
        String[] saved = back(options);
        assertEquals("5", saved[1]);
        assertEquals("640x480", saved[2]);
        assertEquals("90", saved[4]);
        assertEquals("false", saved[8]);

        // A fresh camera screen must apply the new record: picture width 640, quality 90, and the
        // grid hidden because field 8 is false.
        CameraActivity camera = CameraHost.start();
        assertEquals(640, camera.cameraSetup.camera.getParameters().getPictureSize().width);
        assertEquals(90, camera.cameraSetup.camera.getParameters().getJpegQuality());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.imageViewGrid).getVisibility());
    }

    @Test
    public void qualityZeroIsSavedAsOneAndABadHorizonBiasAsZero() throws Exception {
        OptionsActivity options = open();
        ((SeekBar) options.findViewById(R.id.seekBarJpegQuality)).setProgress(0);
        ((EditText) options.findViewById(R.id.editTextHorizonBias)).setText("level");
        String[] saved = back(options);
        assertEquals("1", saved[4]);
        assertEquals("0", saved[16]);
    }

    @Test
    public void linksOpenAndExitQuitsWithoutSaving() throws Exception {
        OptionsActivity options = open();
        // Each link button must start an ACTION_VIEW intent whose URI uses https.
        for (int button : new int[] {R.id.buttonFacebook, R.id.buttonTwitter, R.id.buttonRating}) {
            options.findViewById(button).performClick();
            Intent link = CameraHost.nextStarted(options);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https", link.getData().getScheme());
        }
        // The snapshot is taken before the grid toggle is changed, so the final equality shows
        // that Exit discarded that edit.
        String before = CameraHost.read("camsettings.dat");
        ((ToggleButton) options.findViewById(R.id.ToggleButtonGrid)).setChecked(false);
        assertTrue(CameraHost.exits(() -> options.findViewById(R.id.buttonExit).performClick()));
        assertTrue(options.isFinishing());
        assertEquals(before, CameraHost.read("camsettings.dat"));
    }
}
