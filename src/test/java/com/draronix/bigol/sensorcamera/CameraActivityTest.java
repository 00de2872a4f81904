/*
 * Robolectric tests that start CameraActivity through CameraHost, with PhoneCamera shadowing the
 * camera, and check the settings files it writes and reads, what it shoots and when. A test
 * usually starts once so the default files exist, edits fields with CameraHost.setField, then
 * starts again so a fresh activity reads them. Time is moved with CameraHost.idle, so delays such
 * as the 2000 ms review are checked to the millisecond; work done on real worker threads is waited
 * for with await.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.view.View;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import com.draronix.bigol.SensorCameraPro.R;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class CameraActivityTest {

    /**
     * PhoneCamera's state is static, so it is reset before each test; the shot counts asserted
     * below assume the count starts at zero.
     */
    @Before
    public void freshPhone() {
        PhoneCamera.reset();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Builds the expected filter in SRC_ATOP mode so assertEquals can compare it with the filter
     * the activity set on a view.
     */
    private static ColorFilter colour(int argb) {
        return new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_ATOP);
    }

    private static ColorFilter filter(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    /**
     * Resource id the shown drawable was created from, which tells the guide pictures apart.
     */
    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads cameraSetup.camera on each call, so after a reopen it returns the shadow of the new
     * camera.
     */
    private static ShadowCamera phone(CameraActivity camera) {
        return shadowOf(camera.cameraSetup.camera);
    }

    @Test
    public void firstStartWritesDefaultsAndLaterStartsApplyThem() throws Exception {
        CameraActivity camera = CameraHost.start();
        assertTrue(shadowOf(camera.cameraSetup.camera).isPreviewing());
        // Field 0 is the INIT marker and the last one is END; field 3 must name a directory that
        // exists after the start.
        String[] settings = CameraHost.read("camsettings.dat").split(",");
        assertEquals("INIT", settings[0]);
        assertEquals("2", settings[1]);
        assertEquals("75", settings[4]);
        assertEquals("END", settings[settings.length - 1]);
        assertTrue(new File(settings[3]).isDirectory());
        assertTrue(CameraHost.read("picsizes.dat").matches("PICSIZE(,\\d+x\\d+)+,END"));
        // The sensor defaults have the same 23-field shape SensorsActivity.SaveSettings writes:
        // the marker, eight values, thirteen spare zeros and END.
        assertEquals("SENSOR,0,0,0,0,0,Off,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,END", CameraHost.read("sensorsettings.dat"));

        // Field 2 holds the picture size as WIDTHxHEIGHT and field 4 the JPEG quality; only a new
        // start reads them, so a second start is needed before the parameters change.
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
        // Parallel arrays: the menu item at each index must start the activity at the same index,
        // and nextStarted takes each intent off the queue so every check sees only the newest one.
        int[] items = {R.id.sensorsmenu, R.id.optionsmenu, R.id.imagesmenu, R.id.guidemenu};
        Class<?>[] screens = {SensorsActivity.class, OptionsActivity.class, GalleryActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            camera.onOptionsItemSelected(menu.findItem(items[i]));
            assertEquals(screens[i].getName(), CameraHost.nextStarted(camera).getComponent().getClassName());
        }

        // About opens a dialog rather than an activity; its version text must end with v and the
        // package's versionName.
        camera.onOptionsItemSelected(menu.findItem(R.id.aboutmenu));
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(camera.getPackageName(), 0).versionName;
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.textViewVer);
        assertTrue(text.getText().toString().endsWith("v" + version));
    }

    @Test
    public void shutterSavesTheCamerasJpegAndReopensAfterReview() throws Exception {
        CameraActivity camera = CameraHost.start();
        click(camera, R.id.buttonClick);
        // Lets the main looper run the work the shutter left for it before the folder is listed.
        CameraHost.idle(0);
        File[] saved = new File(camera.cameraSetup.saveDir).listFiles(File::isFile);
        assertEquals(1, saved.length);
        // Saved names are eight digits, an underscore and six digits, and the bytes must be
        // PhoneCamera's JPEG unchanged.
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(PhoneCamera.JPEG, Files.readAllBytes(saved[0].toPath()));

        click(camera, R.id.buttonClick); // ignored during the review
        // 1999 ms then 1 ms pins the review at exactly 2000 ms from the save: up to then the
        // preview stays stopped and the ignored click has not shot.
        CameraHost.idle(1999);
        assertFalse(phone(camera).isPreviewing());
        assertEquals(1, PhoneCamera.shots.get());
        CameraHost.idle(1);
        assertTrue(phone(camera).isPreviewing());
        click(camera, R.id.buttonClick);
        assertEquals(2, PhoneCamera.shots.get());
    }

    /**
     * With default settings the CAMERA key shoots and is reported handled, while both volume keys
     * are left unhandled and neither shoot nor focus.
     */
    @Test
    public void hardwareKeysShootAndFocusOnlyWhenTheirOptionsAreOn() throws Exception {
        CameraActivity camera = CameraHost.start();
        // Answers the focus request made at start, which clears the shadow's pending request, so
        // hasRequestedAutoFocus below reports only new ones.
        phone(camera).invokeAutoFocusCallback(true, camera.cameraSetup.camera); // the start's focus
        assertTrue(CameraHost.key(camera, KeyEvent.KEYCODE_CAMERA));
        assertEquals(1, PhoneCamera.shots.get());
        CameraHost.idle(2000);
        assertFalse(CameraHost.key(camera, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(CameraHost.key(camera, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, PhoneCamera.shots.get());
        assertFalse(phone(camera).hasRequestedAutoFocus());
        // The FOCUS key is released before it is pressed; the test expects a focus request only
        // from this up-then-down order.
        camera.onKeyUp(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
        CameraHost.key(camera, KeyEvent.KEYCODE_FOCUS);
        assertTrue(phone(camera).hasRequestedAutoFocus());

        // With field 11 false and fields 12 and 13 true, VOLUME_UP must be handled and exactly one
        // more shot must follow, and after the review VOLUME_DOWN must ask for focus.
        CameraHost.setField("camsettings.dat", 11, "false");
        CameraHost.setField("camsettings.dat", 12, "true");
        CameraHost.setField("camsettings.dat", 13, "true");
        camera = CameraHost.start();
        phone(camera).invokeAutoFocusCallback(true, camera.cameraSetup.camera);
        CameraHost.key(camera, KeyEvent.KEYCODE_CAMERA);
        assertTrue(CameraHost.key(camera, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(2, PhoneCamera.shots.get());
        CameraHost.idle(2000);
        camera.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(CameraHost.key(camera, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(phone(camera).hasRequestedAutoFocus());
    }

    @Test
    public void soundOffSilencesTheRingerForTheShot() throws Exception {
        // The first start writes the default files; setField edits a field of an existing record,
        // so it needs them.
        CameraHost.start();
        CameraHost.setField("camsettings.dat", 5, "false");
        CameraActivity camera = CameraHost.start();
        AudioManager audio = (AudioManager) camera.getSystemService(Context.AUDIO_SERVICE);
        // Ringer state is set before the shot so the test can check it is silenced for the shot
        // and that mode and volume are both put back once the 2000 ms review ends.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        click(camera, R.id.buttonClick);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        CameraHost.idle(2000);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void withoutACameraNothingCrashesAndAllWorksWhenItIsBack() throws Exception {
        CameraHost.start();
        PhoneCamera.busy = true; // another app has it
        // The start must survive failing to open the camera, leaving the field null, and clicks,
        // taps and focus keys must then do nothing rather than throw.
        CameraActivity camera = CameraHost.start();
        assertNull(camera.cameraSetup.camera);
        click(camera, R.id.buttonClick);
        camera.findViewById(R.id.previewFrame).performClick();
        camera.onKeyUp(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FOCUS));
        CameraHost.key(camera, KeyEvent.KEYCODE_FOCUS);

        PhoneCamera.busy = false;
        // A new surface is what makes the activity try the camera again, so the camera is freed
        // first and then the surface is recreated.
        CameraHost.surface(camera);
        camera.findViewById(R.id.previewFrame).performClick();
        assertTrue(phone(camera).hasRequestedAutoFocus());
        click(camera, R.id.buttonClick);
        assertEquals(1, PhoneCamera.shots.get());
        CameraHost.idle(0);
        // Pausing in the review, then resuming with a fresh surface, must still leave the shutter
        // working.
        camera.onPause(); // during the review
        CameraHost.idle(2000);
        camera.onResume();
        CameraHost.surface(camera);
        click(camera, R.id.buttonClick);
        assertEquals(2, PhoneCamera.shots.get());
    }

    @Test
    public void tapFocusesAndTheMarkShowsTheResult() throws Exception {
        CameraActivity camera = CameraHost.start();
        phone(camera).invokeAutoFocusCallback(true, camera.cameraSetup.camera);
        camera.findViewById(R.id.previewFrame).performClick();
        // While a tap's focus is pending the centre mark has no filter; the failure colour and
        // then the green success colour appear only when the callback answers.
        assertNull(filter(camera, R.id.imageViewCenterFocus));
        phone(camera).invokeAutoFocusCallback(false, camera.cameraSetup.camera);
        assertEquals(colour(0xffff0000), filter(camera, R.id.imageViewCenterFocus));
        camera.findViewById(R.id.previewFrame).performClick();
        phone(camera).invokeAutoFocusCallback(true, camera.cameraSetup.camera);
        assertEquals(colour(0xff00ff00), filter(camera, R.id.imageViewCenterFocus));
    }

    @Test
    public void flashCyclesOnAutoOffAndAFlashlessCameraSaysSo() throws Exception {
        CameraActivity camera = CameraHost.start();
        // Each press moves the flash mode one step, on then auto then off, read back from the
        // camera's parameters.
        for (String mode : new String[] {"on", "auto", "off"}) {
            click(camera, R.id.buttonFlash);
            assertEquals(mode, camera.cameraSetup.camera.getParameters().getFlashMode());
        }
        // Once PhoneCamera reports no flash, the next press must only show the toast.
        PhoneCamera.noFlash = true;
        click(camera, R.id.buttonFlash);
        assertEquals("Flash not supported.", ShadowToast.getTextOfLatestToast());
    }

    /** Waits, in real time, for the camera's worker threads to bring that about. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, running due main-looper work each
        // round; on timeout it returns quietly and the caller's assertion fails instead.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            CameraHost.idle(0);
        }
    }

    private static void awaitShots(int count) throws InterruptedException {
        await(() -> PhoneCamera.shots.get() >= count);
        // Asserts the exact count, so a shot too many fails as well as one too few.
        assertEquals(count, PhoneCamera.shots.get());
    }

    @Test
    public void timerNeedsASettingAndTheSelfTimerShootsAfterItsSeconds() throws Exception {
        CameraActivity camera = CameraHost.start();
        click(camera, R.id.buttonTimer);
        // With every timer field at its default, the timer button refuses with a toast.
        assertEquals("Timer settings are off.", ShadowToast.getTextOfLatestToast());

        // Field 1 is the self-timer in seconds: with 3 there is no shot 2999 ms after the shutter
        // and one at 3000 ms.
        CameraHost.setField("sensorsettings.dat", 1, "3");
        camera = CameraHost.start();
        click(camera, R.id.buttonTimer);
        click(camera, R.id.buttonClick);
        CameraHost.idle(2999);
        assertEquals(0, PhoneCamera.shots.get());
        CameraHost.idle(1);
        assertEquals(1, PhoneCamera.shots.get());
    }

    @Test
    public void intervalometerShootsUntilTheShutterEndsIt() throws Exception {
        CameraHost.start();
        // Fields 2 and 3 are both set to 1 and two timer presses select the mode; the shots come
        // from a worker thread, hence the real sleeps and awaitShots.
        CameraHost.setField("sensorsettings.dat", 2, "1");
        CameraHost.setField("sensorsettings.dat", 3, "1");
        CameraActivity camera = CameraHost.start();
        click(camera, R.id.buttonTimer);
        click(camera, R.id.buttonTimer);
        click(camera, R.id.buttonClick);
        awaitShots(1);
        // Real time passes during the review; no shot may be taken in it and the camera stays
        // open.
        Thread.sleep(1500);
        CameraHost.idle(0); // the next second comes during the review
        assertEquals(1, PhoneCamera.shots.get());
        assertTrue(camera.cameraSetup.camera != null);
        CameraHost.idle(2000); // the review ends and the shutter reopens
        awaitShots(2);
        CameraHost.idle(2000);
        // The shutter ends the series: the count read after it must not grow over another 1.5 s of
        // real time and a review's worth of looper time.
        click(camera, R.id.buttonClick);
        Thread.sleep(1500);
        CameraHost.idle(2000);
        int shots = PhoneCamera.shots.get();
        Thread.sleep(1500);
        CameraHost.idle(2000);
        assertEquals(shots, PhoneCamera.shots.get());
    }

    @Test
    public void timeLapseWithTheCloseOptionEndsTheApp() throws Exception {
        CameraHost.start();
        CameraHost.setField("sensorsettings.dat", 2, "1");
        // Field 8 is the flag SensorsActivity stores from its toggle as 1; with it set, the end of
        // the review must call System.exit, which exits traps, and finish the activity.
        CameraHost.setField("sensorsettings.dat", 8, "1");
        CameraActivity camera = CameraHost.start();
        click(camera, R.id.buttonTimer);
        click(camera, R.id.buttonTimer);
        click(camera, R.id.buttonClick);
        awaitShots(1); // a duration of Off gives one shot
        assertTrue(CameraHost.exits(() -> CameraHost.idle(2000)));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void lightTriggerShootsOnceInOneShotMode() throws Exception {
        CameraActivity camera = CameraHost.start();
        click(camera, R.id.buttonSensors);
        // With no trigger fields set, the sensors button refuses with a toast.
        assertEquals("Sensor settings are off.", ShadowToast.getTextOfLatestToast());

        // Field 4 is the light trigger; a reading of 99 must not shoot, 100, equal to the setting,
        // must, and the reading is shown in lux.
        CameraHost.setField("sensorsettings.dat", 4, "100");
        camera = CameraHost.start();
        click(camera, R.id.buttonSensors);
        CameraHost.sense(Sensor.TYPE_LIGHT, 99f);
        assertEquals(0, PhoneCamera.shots.get());
        CameraHost.sense(Sensor.TYPE_LIGHT, 100f);
        assertEquals(1, PhoneCamera.shots.get());
        assertEquals("100.0 lux", ((TextView) camera.findViewById(R.id.textViewLightSense)).getText().toString());
        // After the review one-shot mode has ended, so even a much brighter reading takes no
        // picture.
        CameraHost.idle(2000);
        CameraHost.sense(Sensor.TYPE_LIGHT, 500f); // the mode went back to off
        assertEquals(1, PhoneCamera.shots.get());
    }

    @Test
    public void soundTriggerShootsWhenTheMicrophoneIsLoud() throws Exception {
        // A one-element array so the anonymous source reads values the test changes later; every
        // sample read is filled with that value.
        short[] level = {0}; // silence first
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, level[0]);
                return size;
            }
        });
        CameraHost.start();
        // Field 5 is the sound trigger, set just below the 66 dB the loud level gives.
        CameraHost.setField("sensorsettings.dat", 5, "65");
        CameraActivity camera = CameraHost.start();
        TextView decibels = camera.findViewById(R.id.textViewAudioSense);
        // Audio levels come from a worker thread, so the test waits in real time for the first dB
        // text before checking that silence reads 0.0 dB.
        await(() -> decibels.getText().toString().endsWith("dB"));
        assertEquals("0.0 dB", decibels.getText().toString());
        level[0] = 2000; // an RMS of 2000 is 66 dB
        click(camera, R.id.buttonSensors);
        awaitShots(1);
        CameraHost.idle(0);
        assertTrue(decibels.getText().toString().matches("66\\.\\d+ dB"));
        camera.onPause();
    }

    @Test
    public void angleTriggerShootsAtItsAngle() throws Exception {
        CameraHost.start();
        // Field 6 is the angle trigger; tilt takes the orientation in degrees, and 200 must not
        // shoot while 240 must.
        CameraHost.setField("sensorsettings.dat", 6, "30");
        CameraActivity camera = CameraHost.start();
        click(camera, R.id.buttonSensors);
        click(camera, R.id.buttonSensors); // continuous
        CameraHost.tilt(200);
        assertEquals(0, PhoneCamera.shots.get());
        CameraHost.tilt(240); // the horizon at 30 degrees
        assertEquals(1, PhoneCamera.shots.get());
    }

    @Test
    public void screenOffBlanksAfterFiveSecondsUnlessCancelledAndBackRestores() throws Exception {
        CameraHost.start();
        // Field 7 is set to 3 and the start must leave brightness at 0.5; the screen-off button
        // then blanks the view and drops brightness to 0.01 after five seconds.
        CameraHost.setField("camsettings.dat", 7, "3");
        CameraActivity camera = CameraHost.start();
        assertEquals(0.5f, camera.getWindow().getAttributes().screenBrightness, 0f);
        View blank = camera.findViewById(R.id.imageViewBlank);
        click(camera, R.id.buttonDispScreen);
        CameraHost.idle(4000);
        // A second press 4000 ms in cancels the pending blank, so even 5000 ms later the view
        // stays hidden.
        click(camera, R.id.buttonDispScreen); // cancelled
        CameraHost.idle(5000);
        assertEquals(View.INVISIBLE, blank.getVisibility());

        click(camera, R.id.buttonDispScreen);
        CameraHost.idle(5000);
        assertEquals(View.VISIBLE, blank.getVisibility());
        assertEquals(0.01f, camera.getWindow().getAttributes().screenBrightness, 0f);
        CameraHost.key(camera, KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, blank.getVisibility());
        assertEquals(0.5f, camera.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void guidesFollowTheSettingsAndTheHorizonTurnsGreenWhenLevel() throws Exception {
        CameraActivity camera = CameraHost.start();
        // Defaults show the grid and hide buttonLeft; tilt 0 turns the horizon green and tilt 10
        // removes its filter.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.imageViewGrid).getVisibility());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.buttonLeft).getVisibility());
        CameraHost.tilt(0);
        assertEquals(colour(0xff00ff00), filter(camera, R.id.imageViewHorizon));
        CameraHost.tilt(10);
        assertNull(filter(camera, R.id.imageViewHorizon));

        // Fields 8 and 9 set to false hide the grid and horizon, and field 10 set to 3 picks the
        // golden spiral guide.
        CameraHost.setField("camsettings.dat", 8, "false");
        CameraHost.setField("camsettings.dat", 9, "false");
        CameraHost.setField("camsettings.dat", 10, "3");
        camera = CameraHost.start();
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.imageViewGrid).getVisibility());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.imageViewHorizon).getVisibility());
        assertEquals(R.drawable.golden_spiral, image(camera, R.id.imageViewGuides));
        // These buttons are worked with touch events, not performClick, and each touch changes the
        // guide image by one step.
        CameraHost.touch(camera.findViewById(R.id.buttonRotateGuide));
        assertEquals(R.drawable.golden_spiral_n, image(camera, R.id.imageViewGuides));
        int[] rightFrom3 = {R.drawable.golden_spiral_s, R.drawable.faceproportion, R.drawable.golden_sections};
        for (int guide : rightFrom3) {
            CameraHost.touch(camera.findViewById(R.id.buttonRight));
            assertEquals(guide, image(camera, R.id.imageViewGuides));
        }
        // On the last of the three guides the rotate button is hidden, and buttonLeft steps back
        // one guide.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.buttonRotateGuide).getVisibility());
        CameraHost.touch(camera.findViewById(R.id.buttonLeft));
        assertEquals(R.drawable.faceproportion, image(camera, R.id.imageViewGuides));
    }
}
