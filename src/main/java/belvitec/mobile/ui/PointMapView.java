// Stands in for the Baidu map renderer: a plain view that draws a point and the device position around the centre.
package belvitec.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Draws the point (red) and the device position (blue) relative to the centre, north up, with
 * their coordinates as text. The scale fits the device position into the view. When movable, a
 * touch moves the point to the touched place.
 */
public class PointMapView extends View {
	private double centerLat, centerLng, lat, lng;
	private double[] device;
	private boolean movable;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PointMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(18 * getResources().getDisplayMetrics().density);
	}

	/** Sets the centre and puts the point on it. */
	public void setCenter(double lat, double lng) {
		centerLat = this.lat = lat;
		centerLng = this.lng = lng;
		invalidate();
	}

	/** The device position {lat, lng}; a coordinate below 1 means unknown and is not drawn. */
	public void setDevice(double[] device) {
		this.device = device != null && device[0] >= 1 && device[1] >= 1 ? device : null;
		invalidate();
	}

	public void setMovable(boolean movable) {
		this.movable = movable;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	/** Degrees per pixel: about 11 m, or coarser when the device position would fall outside. */
	private double scale() {
		double half = Math.min(getWidth(), getHeight()) / 2.0 - 20;
		double s = 0.0001;
		if (device != null && half > 0)
			s = Math.max(s, Math.max(Math.abs(device[0] - centerLat), Math.abs(device[1] - centerLng)) / half);
		return s;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		double s = scale();
		canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(0, cy, getWidth(), cy, paint);
		canvas.drawLine(cx, 0, cx, getHeight(), paint);
		float line = paint.getTextSize() * 1.3f;
		if (device != null) {
			paint.setColor(Color.BLUE);
			canvas.drawCircle(cx + (float) ((device[1] - centerLng) / s), cy - (float) ((device[0] - centerLat) / s), 8, paint);
			canvas.drawText(String.format(Locale.US, "我的位置: %.6f, %.6f", device[0], device[1]), 10, line * 2, paint);
		}
		paint.setColor(Color.RED);
		canvas.drawCircle(cx + (float) ((lng - centerLng) / s), cy - (float) ((lat - centerLat) / s), 10, paint);
		canvas.drawText(String.format(Locale.US, "商户位置: %.6f, %.6f", lat, lng), 10, line, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!movable)
			return super.onTouchEvent(event);
		double s = scale();
		lat = centerLat - (event.getY() - getHeight() / 2.0) * s;
		lng = centerLng + (event.getX() - getWidth() / 2.0) * s;
		invalidate();
		return true;
	}
}
