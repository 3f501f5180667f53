/*
 * Lays out rows stacked from top to bottom, each centered horizontally. Every child must be a
 * ViewGroup whose own children are TextViews, or the casts throw. The row with the most children
 * sets the column count. Each row is measured at exactly its child count times one column width,
 * so shorter rows come out narrower and centering gives the triangular shape. onMeasure sets text
 * sizes and measured sizes, which onLayout then reads to place the rows.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Centers regular triangular rows and keeps each row divided into equal columns. */
public final class TriangleLayout extends ViewGroup {
    private final float scale;

    public TriangleLayout(Context c) { this(c, 1); }
    public TriangleLayout(Context c, float s) { super(c); scale = s; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With no width constraint, the width is the larger of the minimum width and the spec's
        // size.
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
            ? Math.max(getMinimumWidth(), MeasureSpec.getSize(widthSpec))
            : MeasureSpec.getSize(widthSpec);
        // The count starts at 1, so having no rows or only empty rows cannot divide by zero.
        int columns = 1;
        for (int i = 0; i < getChildCount(); i++) {
            columns = Math.max(columns, ((ViewGroup) getChildAt(i)).getChildCount());
        }
        // Integer division drops the remainder. For example, width 1000 with 3 columns gives cells
        // of 333.
        int cell = width / columns;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup row = (ViewGroup) getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Cap each label's text size at half a column width.
                ((TextView) row.getChildAt(j)).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    Math.min(18 * scale * getResources().getDisplayMetrics().scaledDensity,
                        cell / 2f));
            }
            // The row gets an exact width and an unconstrained height, so each row's own height is
            // summed.
            row.measure(MeasureSpec.makeMeasureSpec(row.getChildCount() * cell, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        setMeasuredDimension(width, resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            // Centering example: a 1000-pixel parent with a 666-pixel row places the row at x =
            // 167.
            int x = (right - left - row.getMeasuredWidth()) / 2;
            row.layout(x, y, x + row.getMeasuredWidth(), y + row.getMeasuredHeight());
            y += row.getMeasuredHeight();
        }
    }
}
