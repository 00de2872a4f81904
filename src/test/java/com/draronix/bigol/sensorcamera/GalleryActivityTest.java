/*
 * Robolectric tests for GalleryActivity: pictures of known widths are written into the camera's
 * save folder, the gallery is opened and given time to load, and the drawable's width shows which
 * picture it displays. Pinch and double-tap gestures are built as multi-finger MotionEvents and
 * checked through the image matrix, and the menu tests follow deletes, shares and navigation.
 */
package com.draronix.bigol.sensorcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import com.draronix.bigol.SensorCameraPro.R;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Save folder set by takePictures; later checks look up files in it.
     */
    private File pictures;

    /** Three pictures in the camera's save folder: 400, 800 and 300 pixels wide, oldest first. */
    private GalleryActivity openWithPictures() throws Exception {
        takePictures();
        return open();
    }

    private void takePictures() throws Exception {
        // Starting the camera once makes the save folder; the file names increase, so the third,
        // 300 wide, is the newest.
        pictures = new File(CameraHost.start().cameraSetup.saveDir);
        int[][] sizes = {{400, 300}, {800, 600}, {300, 400}};
        for (int i = 0; i < 3; i++)
            ImageIO.write(new BufferedImage(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_RGB), "jpg",
                    new File(pictures, "2026010" + (i + 1) + "_100000.jpg"));
    }

    private static GalleryActivity open() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Gives the gallery's loading a second of looper time before anything is checked.
        CameraHost.idle(1000); // loading
        return gallery;
    }

    private static int shownWidth(GalleryActivity gallery) {
        CameraHost.idle(0);
        // The three widths differ, so the shown drawable's intrinsic width says which picture is
        // displayed.
        return ((ImageView) gallery.findViewById(R.id.imageViewMain)).getDrawable().getIntrinsicWidth();
    }

    private static float[] matrix(GalleryActivity gallery) {
        float[] values = new float[9];
        ((ImageView) gallery.findViewById(R.id.imageViewMain)).getImageMatrix().getValues(values);
        return values;
    }

    /** One touch event with a finger at each x. */
    private static void touch(GalleryActivity gallery, int action, long time, float... xs) {
        // Pointer ids run from 0 to n-1 and every finger is at y 200, so only x changes the
        // spacing.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 200;
        }
        gallery.onTouchEvent(MotionEvent.obtain(0, time, action, xs.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void pinch(GalleryActivity gallery, long time, float from, float to) {
        // Fingers sit symmetrically around x 160: from 100 to 200 puts them at 110 and 210, then
        // at 60 and 260, so the spacing doubles and the expected scale is twice the fitted one.
        touch(gallery, MotionEvent.ACTION_DOWN, time, 160 - from / 2);
        // The pointer index is shifted into the action so the second finger's down and up refer to
        // index 1.
        touch(gallery, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), time, 160 - from / 2, 160 + from / 2);
        touch(gallery, MotionEvent.ACTION_MOVE, time + 50, 160 - to / 2, 160 + to / 2);
        touch(gallery, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), time + 60, 160 - to / 2, 160 + to / 2);
        touch(gallery, MotionEvent.ACTION_UP, time + 70, 160 - to / 2);
    }

    @Test
    public void listsNewestFirstWithThumbnailsAndZooms() throws Exception {
        File thumbs = new File(CameraHost.start().cameraSetup.saveDir, ".thumbs");
        open();
        assertEquals("No images found.", ShadowToast.getTextOfLatestToast());
        // An empty thumbnail whose picture does not exist; the list of thumbnails checked below
        // must not contain it.
        assertTrue(new File(thumbs, "20251231_100000.jpg").createNewFile()); // its picture is gone

        GalleryActivity gallery = openWithPictures();
        String[] made = thumbs.list();
        Arrays.sort(made);
        assertArrayEquals(new String[] {"20260101_100000.jpg", "20260102_100000.jpg", "20260103_100000.jpg"}, made);
        // The newest picture, 300 wide, is shown first, and position 1 is the 800-wide one.
        assertEquals(3, ((Gallery) gallery.findViewById(R.id.galleryView)).getCount());
        assertEquals(300, shownWidth(gallery)); // the newest
        ((Gallery) gallery.findViewById(R.id.galleryView)).performItemClick(null, 1, 1);
        assertEquals(800, shownWidth(gallery));

        float[] fitted = matrix(gallery);
        pinch(gallery, 1000, 100, 200);
        assertEquals(2 * fitted[Matrix.MSCALE_X], matrix(gallery)[Matrix.MSCALE_X], 1e-4f);
        // Shrinking from 200 to 20 asks for a tenth, but the scale must stop at the fitted one.
        pinch(gallery, 2000, 200, 20);
        assertEquals(fitted[Matrix.MSCALE_X], matrix(gallery)[Matrix.MSCALE_X], 1e-4f);
        // Downs at 3000 and 3100 and ups at 3010 and 3110 make two quick taps, after which the
        // whole matrix, translation included, must be back to its fitted values.
        for (int time : new int[] {3000, 3010, 3100, 3110}) // a double tap
            touch(gallery, time % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, time, 50);
        assertArrayEquals(fitted, matrix(gallery), 1e-4f);
    }

    @Test
    public void aPauseWhileLoadingStillShowsTheNewest() throws Exception {
        takePictures();
        // Pausing right after setup, before the loading time has passed, must still end with the
        // newest picture shown.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().pause().get();
        CameraHost.idle(1000);
        assertEquals(300, shownWidth(gallery));
    }

    @Test
    public void menuDeletesSharesAndLeaves() throws Exception {
        GalleryActivity gallery = openWithPictures();
        RoboMenu menu = new RoboMenu(gallery);
        gallery.onCreateOptionsMenu(menu);

        gallery.onOptionsItemSelected(menu.findItem(R.id.sharemenu));
        Intent chooser = CameraHost.nextStarted(gallery);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND intent in a chooser, with the newest picture's file URI as
        // the stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + new File(pictures, "20260103_100000.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting removes both the picture and its thumbnail, then the next one, 800 wide, is
        // shown; position 1 is then the 400-wide oldest.
        gallery.onOptionsItemSelected(menu.findItem(R.id.deletemenu));
        assertFalse(new File(pictures, "20260103_100000.jpg").exists());
        assertFalse(new File(pictures, ".thumbs/20260103_100000.jpg").exists());
        assertEquals(800, shownWidth(gallery));
        ((Gallery) gallery.findViewById(R.id.galleryView)).performItemClick(null, 1, 1);
        assertEquals(400, shownWidth(gallery));
        // Deleting the last entry moves the view back to the one before it; deleting the only one
        // leaves the blank drawable, after which share starts nothing.
        gallery.onOptionsItemSelected(menu.findItem(R.id.deletemenu)); // the last one
        assertEquals(800, shownWidth(gallery));
        gallery.onOptionsItemSelected(menu.findItem(R.id.deletemenu)); // the only one
        CameraHost.idle(0);
        assertEquals(R.drawable.blank,
                shadowOf(((ImageView) gallery.findViewById(R.id.imageViewMain)).getDrawable()).getCreatedFromResId());
        gallery.onOptionsItemSelected(menu.findItem(R.id.sharemenu)); // nothing left to share
        assertNull(CameraHost.nextStarted(gallery));

        gallery.onOptionsItemSelected(menu.findItem(R.id.cameramenu));
        assertEquals(CameraActivity.class.getName(), CameraHost.nextStarted(gallery).getComponent().getClassName());
        // The gallery's about text ends with the word version and the versionName.
        gallery.onOptionsItemSelected(menu.findItem(R.id.aboutmenugallery));
        String version = gallery.getPackageManager().getPackageInfo(gallery.getPackageName(), 0).versionName;
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.textViewVer);
        assertTrue(text.getText().toString().endsWith("version " + version));
    }
}
