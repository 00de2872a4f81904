/*
 * Plays the device's part for the camera tests: start launches whatever activity the manifest
 * marks as launcher, gives it a surface and lets its delayed set-up run. The other helpers feed it
 * sensor readings, keys, touches and settings edits. All timing goes through the main looper,
 * which idle advances by a given time.
 */
package com.draronix.bigol.sensorcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import java.security.Permission;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The phone's part: starts the launcher activity the manifest names and hands CameraSetup its surface. */
final class CameraHost {

    static CameraActivity start() throws Exception {
        // Adds the light sensor and accelerometer the tests send readings to, only when absent, so
        // repeated starts in one test do not add them twice.
        for (int type : new int[] {Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER})
            if (sensors().getDefaultSensor(type) == null) shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume; the cast fails if the
        // launcher is not CameraActivity.
        CameraActivity camera = (CameraActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        surface(camera);
        idle(800); // the camera screen's delayed set-up
        return camera;
    }

    /** The preview surface comes (back) into being, as when the screen shows. */
    static void surface(CameraActivity camera) {
        // Each registered callback gets surfaceCreated, then surfaceChanged with the view's own
        // size, the order the platform uses when a surface appears.
        SurfaceHolder holder = camera.cameraSetup.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(camera.cameraSetup).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, camera.cameraSetup.getWidth(), camera.cameraSetup.getHeight());
        }
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis, running every task that falls due; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** A reading from the phone's sensor of that type. */
    static void sense(int type, float... values) {
        Sensor sensor = sensors().getDefaultSensor(type);
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    /** Holds the phone at the given orientation (degrees, as OrientationEventListener reports it). */
    static void tilt(int degrees) {
        // Builds the gravity vector for that rotation: 0 degrees gives (0, 9.8, 0) and 90 gives
        // (-9.8, 0, 0), with z kept at 0.
        double r = Math.toRadians(degrees);
        sense(Sensor.TYPE_ACCELEROMETER, (float) (-9.8 * Math.sin(r)), (float) (9.8 * Math.cos(r)), 0f);
    }

    static boolean key(Activity activity, int code) {
        // Sends only a key-down; callers that need an up call onKeyUp themselves. Returns whether
        // the activity handled the key.
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** A finger down and up on the view. */
    static void touch(View view) {
        // Both events are at (1, 1) with time 0 and go through dispatchTouchEvent, so the view's
        // own touch listeners run.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    static String read(String file) {
        return new UserData().ReadSettings(RuntimeEnvironment.getApplication(), file);
    }

    static void write(String file, String text) {
        new UserData().WriteSettings(RuntimeEnvironment.getApplication(), file, text);
    }

    /** Replaces one comma-separated field of a settings file. */
    static void setField(String file, int index, String value) {
        // The index must already exist; for example setField("sensorsettings.dat", 1, "3") turns a
        // leading SENSOR,0 into SENSOR,3 and keeps all other fields.
        String[] fields = read(file).split(",");
        fields[index] = value;
        write(file, String.join(",", fields));
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the action with System.exit trapped; true when it tried to exit. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable action) {
        // checkPermission allows everything, so the code under test and the later reset to null
        // still run; only exit is refused, by throwing.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
            @Override public void checkPermission(Permission permission) {}
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            // Only the exception thrown by checkExit counts as an exit attempt; other security
            // exceptions give false.
            return "exit".equals(e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }
}
