/*
 * Checks the sensors screen. It must open with every trigger spinner on Off and the close-camera
 * toggle clear. Back must write sensorsettings.dat as a comma-separated record, and a reopened
 * screen must restore those choices. A camera screen started afterwards must report the saved
 * modes in toasts when its timer and sensors buttons are pressed.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.ToggleButton;
import com.draronix.bigol.SensorCameraPro.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorsActivityTest {

    /**
     * Order matters: save() pairs SPINNERS[i] with entries[i], and the values appear in the record
     * in this order as fields 1 to 6.
     */
    private static final int[] SPINNERS = {R.id.spinnerSelfTimer, R.id.spinnerTimeInterval, R.id.spinnerDuration,
            R.id.spinnerLightTrigger, R.id.spinnerSoundTrigger, R.id.spinnerAngleTrigger};

    /** Sets the sensors screen's controls, presses Back and returns the saved record. */
    static String[] save(String[] entries, boolean landscape, boolean closeAfter) {
        // Each spinner is matched by item text; an entry that equals no item leaves that spinner
        // at its current selection.
        SensorsActivity sensors = Robolectric.buildActivity(SensorsActivity.class).setup().get();
        for (int i = 0; i < SPINNERS.length; i++) {
            Spinner spinner = sensors.findViewById(SPINNERS[i]);
            for (int p = 0; p < spinner.getCount(); p++)
                if (spinner.getItemAtPosition(p).equals(entries[i])) spinner.setSelection(p);
        }
        ((Spinner) sensors.findViewById(R.id.spinnerBaseOrientation)).setSelection(landscape ? 1 : 0);
        ((ToggleButton) sensors.findViewById(R.id.toggleButtonOffCamera)).setChecked(closeAfter);
        // Back sent straight to onKeyDown must start the camera screen and leave the record on
        // disk for the read below.
        sensors.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(CameraActivity.class.getName(), CameraHost.nextStarted(sensors).getComponent().getClassName());
        return CameraHost.read("sensorsettings.dat").split(",");
    }

    @Test
    public void savedChoicesReachTheCameraScreen() throws Exception {
        CameraHost.start();
        SensorsActivity first = Robolectric.buildActivity(SensorsActivity.class).setup().get();
        for (int id : SPINNERS) assertEquals("Off", ((Spinner) first.findViewById(id)).getSelectedItem());
        assertFalse(((ToggleButton) first.findViewById(R.id.toggleButtonOffCamera)).isChecked());

        String[] saved = save(new String[] {"5", "10", "Off", "100", "Off", "Off"}, true, true);
        // Traced: the SENSOR tag, the six entries in SPINNERS order, then 1 for landscape
        // (orientation position 1) and 1 for closeAfter true. Fields after the ninth are not
        // checked, apart from the last one, which must be END.
        assertEquals("SENSOR,5,10,Off,100,Off,Off,1,1", String.join(",", java.util.Arrays.copyOf(saved, 9)));
        assertEquals("END", saved[saved.length - 1]);

        // A second instance reads the saved file back, so each restored control proves a round
        // trip rather than a value left in memory.
        SensorsActivity again = Robolectric.buildActivity(SensorsActivity.class).setup().get();
        assertEquals("5", ((Spinner) again.findViewById(R.id.spinnerSelfTimer)).getSelectedItem());
        assertEquals("100", ((Spinner) again.findViewById(R.id.spinnerLightTrigger)).getSelectedItem());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerBaseOrientation)).getSelectedItemPosition());
        assertTrue(((ToggleButton) again.findViewById(R.id.toggleButtonOffCamera)).isChecked());

        // A newly started camera screen loads the saved record; with these choices saved, the
        // timer button must toast "Self Timer" and the sensors button "Sensor one shot".
        CameraActivity camera = CameraHost.start();
        camera.findViewById(R.id.buttonTimer).performClick();
        assertEquals("Self Timer", ShadowToast.getTextOfLatestToast());
        camera.findViewById(R.id.buttonSensors).performClick();
        assertEquals("Sensor one shot", ShadowToast.getTextOfLatestToast());
    }
}
