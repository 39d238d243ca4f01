package com.briririx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers: drawables by name, scaling, square and circle crops.
 */
public final class ImageUtils {

	private ImageUtils() {}

	/**
	 * The drawable resource of the app with the given name. An unknown name throws
	 * Resources.NotFoundException.
	 */
	public static Drawable GetImage(Context context, String imageName) {
		int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
		return context.getResources().getDrawable(id, context.getTheme());
	}

	/**
	 * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size
	 * (1x1 when it has none).
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The largest centred circle of the bitmap, transparent outside it. Null gives null.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap square = squareImage(bitmap);
		int size = square.getWidth();
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}

	/**
	 * The centred square of the bitmap, its side the shorter of width and height.
	 */
	public static Bitmap squareImage(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		if (bitmap.getWidth() == bitmap.getHeight()) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
	}

	/**
	 * Scaled, keeping its aspect ratio, so that the whole bitmap fits inside width x height.
	 */
	public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
		float factor = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return scale(bitmap, factor);
	}

	/**
	 * Scaled, keeping its aspect ratio, so that the bitmap covers width x height (one side may
	 * be longer).
	 */
	public static Bitmap scaleToFill(Bitmap bitmap, int width, int height) {
		float factor = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return scale(bitmap, factor);
	}

	/**
	 * Scaled, keeping its aspect ratio, to the given height.
	 */
	public static Bitmap scaleToHeight(Bitmap bitmap, int height) {
		return scale(bitmap, (float) height / bitmap.getHeight());
	}

	/**
	 * Scaled, keeping its aspect ratio, to the given width.
	 */
	public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
		return scale(bitmap, (float) width / bitmap.getWidth());
	}

	private static Bitmap scale(Bitmap bitmap, float factor) {
		int width = Math.max(Math.round(bitmap.getWidth() * factor), 1);
		int height = Math.max(Math.round(bitmap.getHeight() * factor), 1);
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
