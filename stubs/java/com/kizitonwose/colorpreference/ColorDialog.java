/*
 * Replacement of kizitonwose's com.kizitonwose.colorpreference.ColorDialog for this build: a dialog
 * that shows the colours of an array resource as a grid of swatches (the selected one outlined)
 * and hands the one the user taps, with the builder's tag, to the activity that built it, which
 * implements OnColorSelectedListener. The array may hold colour strings ("#RRGGBB") or colour
 * references.
 */
package com.kizitonwose.colorpreference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;

/**
 * Shows a plain AlertDialog built from the activity and keeps nothing in a fragment, unlike the
 * library, whose ColorDialog is a DialogFragment, so this dialog is not recreated after a
 * configuration change. Tapping a swatch dismisses the dialog before the listener gets the colour
 * and the tag.
 */
public class ColorDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color, String tag);
    }

    private final Activity activity;
    private final OnColorSelectedListener listener;
    private final ColorShape colorShape;
    private final int[] colorChoices;
    private final int selectedColor;
    private final int numColumns;
    private final String tag;
    private AlertDialog dialog;

    private ColorDialog(Builder builder) {
        this.activity = builder.activity;
        this.listener = builder.listener;
        this.colorShape = builder.colorShape;
        this.colorChoices = readColors(builder.activity, builder.colorChoicesRes);
        this.selectedColor = builder.selectedColor;
        this.numColumns = builder.numColumns;
        this.tag = builder.tag;
    }

    public static class Builder {
        private final Activity activity;
        private final OnColorSelectedListener listener;
        private ColorShape colorShape = ColorShape.CIRCLE;
        private int colorChoicesRes;
        private int selectedColor;
        private int numColumns = 5;
        private String tag;

        public <T extends Activity & OnColorSelectedListener> Builder(T activity) {
            this.activity = activity;
            this.listener = activity;
        }

        public Builder setColorShape(ColorShape colorShape) {
            this.colorShape = colorShape;
            return this;
        }

        public Builder setColorChoices(int colorChoicesRes) {
            this.colorChoicesRes = colorChoicesRes;
            return this;
        }

        public Builder setSelectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            return this;
        }

        public Builder setNumColumns(int numColumns) {
            this.numColumns = numColumns;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ColorDialog show() {
            ColorDialog colorDialog = new ColorDialog(this);
            colorDialog.showDialog();
            return colorDialog;
        }
    }

    private static int[] readColors(Activity activity, int arrayRes) {
        TypedArray array = activity.getResources().obtainTypedArray(arrayRes);
        try {
            int[] colors = new int[array.length()];
            for (int i = 0; i < colors.length; i++) {
                TypedValue value = array.peekValue(i);
                if (value != null && value.type == TypedValue.TYPE_STRING) {
                    colors[i] = Color.parseColor(value.string.toString());
                } else {
                    colors[i] = array.getColor(i, Color.BLACK);
                }
            }
            return colors;
        } finally {
            array.recycle();
        }
    }

    private void showDialog() {
        float density = activity.getResources().getDisplayMetrics().density;
        int size = Math.round(48 * density);
        int margin = Math.round(8 * density);

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(Math.max(numColumns, 1));
        grid.setPadding(margin, margin, margin, margin);

        for (final int color : colorChoices) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(colorShape == ColorShape.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            swatch.setColor(color);
            if (color == selectedColor) {
                swatch.setStroke(Math.round(3 * density), Color.DKGRAY);
            }
            View view = new View(activity);
            view.setBackground(swatch);
            view.setSelected(color == selectedColor);
            view.setOnClickListener(v -> {
                dialog.dismiss();
                listener.onColorSelected(color, tag);
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(view, params);
        }

        dialog = new AlertDialog.Builder(activity).setView(grid).create();
        dialog.show();
    }
}
