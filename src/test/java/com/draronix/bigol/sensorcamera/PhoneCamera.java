/*
 * Replaces android.hardware.Camera for the tests. Its shot counter and its two failure switches
 * are static, so they apply to every camera opened and stay set until reset() clears them.
 */
package com.draronix.bigol.sensorcamera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's camera as the host plays it: a shot stops the preview and hands the test's JPEG
 * bytes to the callbacks later, on the main thread, and needs the preview running; a camera that
 * has no flash refuses flash modes, and a busy one will not open.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    /**
     * Counts only the takePicture calls that pass the preview check.
     */
    static final AtomicInteger shots = new AtomicInteger();
    static boolean noFlash;
    static boolean busy;

    @RealObject private Camera camera;

    static void reset() {
        shots.set(0);
        noFlash = false;
        busy = false;
    }

    @Implementation
    protected static Camera open() {
        if (busy) throw new RuntimeException("Fail to connect to camera service");
        return ShadowCamera.open();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Stopping the preview right after the check means a second shot fails the same way until
        // the preview is restarted.
        if (!isPreviewing()) throw new RuntimeException("takePicture failed");
        shots.incrementAndGet();
        stopPreview();
        // Posting means no callback runs inside takePicture. All three callbacks must be non-null,
        // raw always gets null data, and jpeg gets a fresh copy so it cannot change the shared
        // array.
        new Handler(Looper.getMainLooper()).post(() -> {
            shutter.onShutter();
            raw.onPictureTaken(null, camera);
            jpeg.onPictureTaken(JPEG.clone(), camera);
        });
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        // While noFlash is set, any non-null flash mode is refused, including an off mode.
        if (noFlash && parameters.getFlashMode() != null)
            throw new RuntimeException("setParameters failed");
        super.setParameters(parameters);
    }
}
