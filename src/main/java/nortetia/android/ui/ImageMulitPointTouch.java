/*
 * Turns touches on an ImageView into its image matrix. A first touch snapshots the view's current
 * matrix, and each move rebuilds the matrix from that snapshot plus either the finger offset or
 * the change in finger spacing.
 */
package nortetia.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Drag (one finger) and pinch-zoom (two fingers) for an ImageView with ScaleType.MATRIX.
 */
public class ImageMulitPointTouch implements View.OnTouchListener {
	/**
	 * The mode chooses how ACTION_MOVE rebuilds the matrix. Lifting any finger resets it to NONE,
	 * so after a pinch the remaining finger does not drag until a new touch begins.
	 */
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	private int mode = NONE;
	private final Matrix matrix = new Matrix();
	private final Matrix saved = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float oldDist;

	public ImageMulitPointTouch(ImageView view, Context context) {
		view.setOnTouchListener(this);
	}

	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			matrix.set(view.getImageMatrix());
			saved.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// A spacing of 10 px or less is ignored, which keeps dist / oldDist away from a
			// near-zero divisor.
			if (oldDist > 10f) {
				saved.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Every move starts again from saved, so offsets are measured from the gesture's
				// start and are not summed per event.
				matrix.set(saved);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float dist = spacing(event);
				if (dist > 10f) {
					matrix.set(saved);
					// For example, fingers moving from 100 px to 150 px apart scale the image by
					// 1.5 around their starting midpoint.
					matrix.postScale(dist / oldDist, dist / oldDist, mid.x, mid.y);
				}
			}
			view.setImageMatrix(matrix);
			break;
		}
		return true;
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
