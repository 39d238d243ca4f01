/*
 * Draws a crosshair that fills the view from four copies of one drawable, each scaled to half the
 * view's height or width and turned 0, 90, 180 or 270 degrees. The copies are built on the first
 * draw and cached, so they keep the view size of that moment.
 */
package se.jalbemex.wehunt.map.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import se.jalbemex.wehunt.R;

public class CrossHairView extends View 
{
	public Paint paint;
	public Bitmap leftArmBitmap = null;
	public Bitmap topArmBitmap = null;
	public Bitmap rightArmBitmap = null;
	public Bitmap centerBitmap = null;
	public Bitmap crossHairBitmap = null;

	public CrossHairView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initResources();
	}
	
	/**
	 * Scales to width by height first, then rotates; createBitmap fits the result to the turned
	 * bounds, so 90° swaps the sides, and a 10 by 50 scaled arm becomes 50 by 10.
	 */
	public final Bitmap scaleAndRotate(Bitmap originalBitmap, int height, int width, int angle)
	{
		int originalWidth = originalBitmap.getWidth();
		int originalHeight = originalBitmap.getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale(((float)width)/originalWidth, ((float)height)/originalHeight);
		matrix.postRotate(angle);

		return Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true);
	}
	
	public final void initResources()
	{
		paint = new Paint();
		crossHairBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_crosshair);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int middleX = getWidth() / 2;
		int middleY = getHeight() / 2;

		// Vertical arms span half the height and horizontal arms half the width; in a 200 by 100
		// view, they are 50 and 100 pixels long.
		if (centerBitmap == null) {
			centerBitmap = scaleAndRotate(crossHairBitmap, getHeight() / 2, crossHairBitmap.getWidth(), 0);
		}
		if (topArmBitmap == null) {
			topArmBitmap = scaleAndRotate(crossHairBitmap, getHeight() / 2, crossHairBitmap.getWidth(), 180);
		}
		if (leftArmBitmap == null) {
			leftArmBitmap = scaleAndRotate(crossHairBitmap, getWidth() / 2, crossHairBitmap.getWidth(), 90);
		}
		if (rightArmBitmap == null) {
			rightArmBitmap = scaleAndRotate(crossHairBitmap, getWidth() / 2, crossHairBitmap.getWidth(), 270);
		}
		
		// The center copy's width centres every arm on the middle lines: center draws the lower
		// half, top the upper, left the left half and right the right half.
		canvas.drawBitmap(centerBitmap, middleX - centerBitmap.getWidth() / 2, middleY, paint);
		canvas.drawBitmap(topArmBitmap, middleX - centerBitmap.getWidth() / 2, 0, paint);
		canvas.drawBitmap(leftArmBitmap, 0, middleY - centerBitmap.getWidth() / 2, paint);
		canvas.drawBitmap(rightArmBitmap, middleX, middleY - centerBitmap.getWidth() / 2, paint);
	}
}
