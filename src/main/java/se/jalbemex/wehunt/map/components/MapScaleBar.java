/*
 * Keeps a scale bar in step with a map. addTarget holds the map weakly and measures at once.
 * updateScale turns the ground distance spanned by the maximum pixel width into a rounded length,
 * bar width, label and colour, and onDraw paints only that stored state. Nothing in the view
 * listens for camera or map type changes, so updateScale has to be called again after them; until
 * a measurement sets a positive width, nothing is drawn.
 */
package se.jalbemex.wehunt.map.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

import com.briririx.utils.UIUtils;

/**
 * Scale bar for a map: a line as long as a round distance (1, 2 or 5 times a power of ten meters)
 * that fits in the bar's maximum width at the map's centre, with the distance written above it.
 * updateScale() measures again from the map's current projection.
 */
public class MapScaleBar extends View
{
	public enum ColorMode
	{
		COLOR_MODE_AUTO,
		COLOR_MODE_DARK,
		COLOR_MODE_WHITE
	}

	public static final int MAX_BAR_WIDTH_DIPS = 100;

	/**
	 * AUTO draws dark on the standard and terrain maps and white on satellite and hybrid.
	 */
	public ColorMode mColorMode = ColorMode.COLOR_MODE_AUTO;
	/**
	 * Held weakly; once the map is gone, updateScale returns and the last bar, label and colours
	 * stay as they were.
	 */
	public WeakReference<GoogleMap> mapRef;
	public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int barWidthPx;
	public String label = "";

	public MapScaleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		linePaint.setStrokeWidth(UIUtils.dipsToPixels(context, 2));
		textPaint.setTextSize(UIUtils.dipsToPixels(context, 12));
	}

	public void addTarget(GoogleMap map)
	{
		mapRef = new WeakReference<>(map);
		updateScale();
	}

	public void updateScale()
	{
		GoogleMap map = mapRef != null ? mapRef.get() : null;
		if (map == null)
			return;

		int maxWidthPx = UIUtils.dipsToPixels(getContext(), MAX_BAR_WIDTH_DIPS);
		LatLng center = map.getCameraPosition().target;
		Point centerPx = map.getProjection().toScreenLocation(center);
		// Takes the point maxWidthPx to the right of the centre on the same screen row, so the
		// distance is measured horizontally at the centre's latitude.
		LatLng right = map.getProjection().fromScreenLocation(new Point(centerPx.x + maxWidthPx, centerPx.y));
		float[] results = new float[1];
		Location.distanceBetween(center.latitude, center.longitude, right.latitude, right.longitude, results);
		double maxMeters = results[0];
		// A zero distance would break log10 in roundDistance and the division below, so the
		// previous bar is kept instead.
		if (maxMeters <= 0)
			return;

		double meters = roundDistance(maxMeters);
		// Scales the width by how much rounding shrank the distance, e.g. maxMeters 730 rounds to
		// 500, and with maxWidthPx 300 the bar is round(300 * 500 / 730) = 205 px.
		barWidthPx = (int) Math.round(maxWidthPx * meters / maxMeters);
		// Since meters is 1, 2 or 5 times a power of ten, 5000 reads "5 km", 500 reads "500 m" and
		// 0.5 reads "0.5 m".
		label = meters >= 1000 ? formatNumber(meters / 1000) + " km" : formatNumber(meters) + " m";

		int color = colorForMapType(map.getMapType());
		linePaint.setColor(color);
		textPaint.setColor(color);
		invalidate();
	}

	/**
	 * The largest of 1, 2 and 5 times a power of ten that is not above the given distance.
	 */
	public static double roundDistance(double meters)
	{
		// For 730, log10 is about 2.86, so power is 100 and 500 is returned; for 150 the result is
		// 100, since 150 is below 200.
		double power = Math.pow(10, Math.floor(Math.log10(meters)));
		if (meters >= 5 * power)
			return 5 * power;
		if (meters >= 2 * power)
			return 2 * power;
		return power;
	}

	public final int colorForMapType(int mapType)
	{
		if (mColorMode == ColorMode.COLOR_MODE_DARK)
			return Color.BLACK;
		if (mColorMode == ColorMode.COLOR_MODE_WHITE)
			return Color.WHITE;
		return mapType == GoogleMap.MAP_TYPE_SATELLITE || mapType == GoogleMap.MAP_TYPE_HYBRID ? Color.WHITE : Color.BLACK;
	}

	public static String formatNumber(double value)
	{
		// Whole values print without a fraction, so 2.0 gives "2" while 0.5 stays "0.5".
		return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Leaves room for the label above the line plus the line and its margins: 1.5 text heights
		// and three stroke widths.
		int height = (int) (textPaint.getTextSize() * 1.5f + linePaint.getStrokeWidth() * 3);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (barWidthPx <= 0)
			return;
		float left = getPaddingLeft();
		// Keeps the line one stroke width above the bottom padding so its thickness is not
		// clipped.
		float y = getHeight() - getPaddingBottom() - linePaint.getStrokeWidth();
		float tick = textPaint.getTextSize() / 2;
		canvas.drawLine(left, y, left + barWidthPx, y, linePaint);
		// End ticks rise half the text size above the line.
		canvas.drawLine(left, y - tick, left, y, linePaint);
		canvas.drawLine(left + barWidthPx, y - tick, left + barWidthPx, y, linePaint);
		// The label is offset two stroke widths right of the left tick and above the line.
		canvas.drawText(label, left + linePaint.getStrokeWidth() * 2, y - linePaint.getStrokeWidth() * 2, textPaint);
	}
}
