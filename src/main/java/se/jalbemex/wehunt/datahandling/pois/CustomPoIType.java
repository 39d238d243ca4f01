/*
 * Holds the user-styled type as a lazily built singleton keyed "custom". Lists use the stock
 * resource pin and a drawable cached once. For map markers it renders a bitmap for each PoI by
 * tinting and lettering the plain pin, and getIconBitmapDescriptor wraps that bitmap as a Google
 * Maps BitmapDescriptor.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

/**
 * Hunt-area type whose look the user chooses: the pin is drawn in the PoI's custom colour with its
 * custom type letter (A to Z) on it. The pin's bottom centre (anchor 0.5, 1.0) marks the location.
 */
public class CustomPoIType extends HuntAreaPoIType {
	private static final long serialVersionUID = 1L;
	public static CustomPoIType instance;

	public CustomPoIType() {}
	
	public static synchronized CustomPoIType type() {
		if(instance == null) {
			instance = new CustomPoIType();
		}
		
		return instance;
	}

	@Override
	public String getType() {
		return "custom";
	}
	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.poi_name_custom);
	}
	
	@Override
	public String toString() {
		return getName(WeHuntApplication.getContext());
	}

	@Override
	public int getIconResourceId(boolean selected) {
		return selected ? R.drawable.svg_pin_custom : R.drawable.svg_pin_custom_s;
	}
	
	@Override
	public float getAnchorU() {
		return 0.5f;
	}
	
	@Override
	public float getAnchorV() {
		return 1.0f;
	}

	@Override
	public synchronized Drawable getDrawable(Context context) {
		if(mDrawable == null) {
			// This untinted pin is loaded from the first caller's resources and cached; per-PoI
			// colours only appear through getIconBitmap.
			mDrawable = context.getResources().getDrawable(R.drawable.svg_pin_custom);
		}
		return mDrawable;
	}

	@Override
	public boolean checkInEnabled() {
		return false;
	}

	/**
	 * The plain pin tinted with the PoI's colour (white when it has none) and
	 * its letter in the upper half, scaled by the factor.
	 */
	public Bitmap getIconBitmap(PoI poi, double scale) {
		// Decoded anew on each call; nothing here caches the rendered result.
		Bitmap pin = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.svg_pin_custom);
		// Math.max keeps both sizes at least 1, because createBitmap rejects zero; for a 60 by 90
		// pin, scale 0.5 gives 30 by 45 and scale 0.01 gives 1 by 1.
		int width = Math.max(1, (int)(pin.getWidth() * scale));
		int height = Math.max(1, (int)(pin.getHeight() * scale));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// Color.parseColor throws IllegalArgumentException for a string it can't parse, so a
		// malformed stored colour fails the whole render.
		int color = poi.getCustomColor() != null ? Color.parseColor(poi.getCustomColor()) : Color.WHITE;
		Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// MULTIPLY scales each channel of the pin by the colour: white parts take the chosen
		// colour, dark outlines stay dark, and white leaves the pin as drawn.
		pinPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(Bitmap.createScaledBitmap(pin, width, height, true), 0, 0, pinPaint);

		String letter = poi.getCustomType();
		if(letter != null) {
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.BLACK);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setFakeBoldText(true);
			// The text size is half the bitmap width, so a 30 px wide pin gets 15 px letters.
			textPaint.setTextSize(width * 0.5f);
			// The ascent is negative and the descent positive, so subtracting their mean centres
			// the glyph box on 40% of the height; with height 45, an ascent of -14 and a descent
			// of 4, the baseline is 18 + 5 = 23.
			canvas.drawText(letter, width / 2f, height * 0.4f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
		}
		return bitmap;
	}

	public BitmapDescriptor getIconBitmapDescriptor(PoI poi, Double scale) {
		// A null scale draws the pin at its full decoded size.
		return BitmapDescriptorFactory.fromBitmap(getIconBitmap(poi, scale == null ? 1.0 : scale));
	}
}
