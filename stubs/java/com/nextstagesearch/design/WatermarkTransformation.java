/*
 * Replacement of com.nextstagesearch.design.WatermarkTransformation for this build: a Picasso
 * Transformation that draws the given watermark bitmap onto a copy of the loaded image, in its
 * bottom right corner, scaled to a quarter of the image's width (never enlarged) with a margin of
 * 2% of that width. The source bitmap is recycled, as Picasso requires of a transformation that
 * returns a new bitmap.
 */
package com.nextstagesearch.design;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class WatermarkTransformation implements Transformation {

    private final Bitmap watermark;

    public WatermarkTransformation(Bitmap watermark) {
        this.watermark = watermark;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        if (watermark != null && watermark.getWidth() > 0 && watermark.getHeight() > 0) {
            float scale = Math.min(1f, (result.getWidth() / 4f) / watermark.getWidth());
            float width = watermark.getWidth() * scale;
            float height = watermark.getHeight() * scale;
            float margin = result.getWidth() * 0.02f;
            float right = result.getWidth() - margin;
            float bottom = result.getHeight() - margin;
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(watermark, null, new RectF(right - width, bottom - height, right, bottom),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "watermark(" + (watermark != null ? watermark.getWidth() + "x" + watermark.getHeight() + "@" + watermark.getGenerationId() : "none") + ")";
    }
}
