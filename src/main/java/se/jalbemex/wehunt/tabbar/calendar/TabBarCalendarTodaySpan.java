/*
 * Line background span that draws a short horizontal stroke under the middle third of each line it
 * covers. The stroke sits 20 pixels plus its own width below the line's bottom. A color of 0 keeps
 * the Paint's current color, and the Paint's color and width are restored after drawing.
 */
package se.jalbemex.wehunt.tabbar.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

public class TabBarCalendarTodaySpan implements LineBackgroundSpan {

	public static final float DEFAULT_WIDTH = 4;

	public final float strokeWidth;

	public final int color;

	/**
	 * Color 0 is the "no override" marker, so a fully transparent color cannot be chosen
	 * explicitly.
	 */
	public TabBarCalendarTodaySpan() {
		this.strokeWidth = DEFAULT_WIDTH;
		this.color =0;
	}

	public TabBarCalendarTodaySpan(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		this.color = 0;
	}

	public TabBarCalendarTodaySpan(float strokeWidth, final int color) {
		this.strokeWidth = strokeWidth;
		this.color = color;
	}

	public TabBarCalendarTodaySpan(final int color) {
		this.strokeWidth = DEFAULT_WIDTH;
		this.color = color;
	}

	@Override
	public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom, CharSequence cs, int start, int end, int lineNum) {
		int oldHeight = c.getHeight();
		// The Paint is handed in by the text layout, so the original values are saved and restored
		// to keep later drawing with it unchanged.
		int oldColor = p.getColor();
		float oldWidth = p.getStrokeWidth();

		if (this.color != 0) {
			p.setColor(this.color);
		}

		p.setStrokeWidth(strokeWidth);
		// Underline the middle third of the line, below its bottom
		int padding = (right - left) / 3;
		// Example: left 0, right 90 gives padding 30, so the line runs from x 30 to 60. With the
		// default width it sits at y = bottom + 24.
		c.drawLine(left + padding, bottom + 20 + strokeWidth, right - padding, bottom + 20 + strokeWidth, p);

		p.setColor(oldColor);
		p.setStrokeWidth(oldWidth);
	}
}
