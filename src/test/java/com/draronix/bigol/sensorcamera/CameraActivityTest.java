package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.TextView;
import com.draronix.bigol.SensorCameraPro.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void firstStartWritesDefaultsAndLaterStartsApplyThem() throws Exception {
        CameraActivity camera = CameraHost.start();
        assertTrue(shadowOf(camera.cameraSetup.camera).isPreviewing());
        String[] settings = CameraHost.read("camsettings.dat").split(",");
        assertEquals("INIT", settings[0]);
        assertEquals("2", settings[1]);
        assertEquals("75", settings[4]);
        assertEquals("END", settings[settings.length - 1]);
        assertTrue(new File(settings[3]).isDirectory());
        assertTrue(CameraHost.read("picsizes.dat").matches("PICSIZE(,\\d+x\\d+)+,END"));
        assertEquals("SENSOR,0,0,0,0,0,Off,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,END", CameraHost.read("sensorsettings.dat"));

        CameraHost.setField("camsettings.dat", 2, "800x600");
        CameraHost.setField("camsettings.dat", 4, "90");
        Camera.Parameters applied = CameraHost.start().cameraSetup.camera.getParameters();
        assertEquals(800, applied.getPictureSize().width);
        assertEquals(600, applied.getPictureSize().height);
        assertEquals(90, applied.getJpegQuality());
    }

    @Test
    public void menuOpensEachScreenAndAboutShowsTheVersion() throws Exception {
        CameraActivity camera = CameraHost.start();
        RoboMenu menu = new RoboMenu(camera);
        camera.onCreateOptionsMenu(menu);
        int[] items = {R.id.sensorsmenu, R.id.optionsmenu, R.id.imagesmenu, R.id.guidemenu};
        Class<?>[] screens = {SensorsActivity.class, OptionsActivity.class, GalleryActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            camera.onOptionsItemSelected(menu.findItem(items[i]));
            assertEquals(screens[i].getName(), CameraHost.nextStarted(camera).getComponent().getClassName());
        }

        camera.onOptionsItemSelected(menu.findItem(R.id.aboutmenu));
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(camera.getPackageName(), 0).versionName;
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.textViewVer);
        assertTrue(text.getText().toString().endsWith("v" + version));
    }
}
