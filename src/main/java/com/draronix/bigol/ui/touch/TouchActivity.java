/*
 * Turns raw touch events into changes of the shared matrix: a subclass passes each event to
 * onTouchEvented, which keeps a gesture mode and a snapshot of the matrix taken when the gesture
 * began. Each move rebuilds the matrix from that snapshot plus the total offset or spacing ratio,
 * so steps never pile up. The result is pushed to the view after every event, including downs and
 * ups.
 */
package com.draronix.bigol.ui.touch;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Activity that moves an image with its matrix: one finger drags it, two fingers pinch-zoom it
 * about their midpoint, never below the subclass's minimum scale.
 */
public abstract class TouchActivity extends Activity {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	protected Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when zoom began; the zoom factor is the current spacing divided by this.
	 */
	private float oldDist = 1f;

	/** Smallest scale the image may be zoomed out to. */
	public abstract float getMinZoomScale();

	public void onTouchEvented(ImageView view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// If the spacing is 10 or less, mode stays DRAG and the drag keeps its original
			// snapshot and start point.
			oldDist = spacing(event);
			// Fingers too close together give no usable distance
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; moves are then ignored until a new first finger
		// goes down.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					float[] values = new float[9];
					savedMatrix.getValues(values);
					// Example: fingers 100 apart at the start and 50 apart now give 0.5; with a
					// snapshot scale of 1.0 and a minimum of 0.8 the clamp raises it to 0.8 / 1.0
					// = 0.8.
					float scale = newDist / oldDist;
					// Clamp so the image never shrinks below the minimum scale
					if (values[Matrix.MSCALE_X] * scale < getMinZoomScale())
						scale = getMinZoomScale() / values[Matrix.MSCALE_X];
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
	}

	// Distance between the first two fingers
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
