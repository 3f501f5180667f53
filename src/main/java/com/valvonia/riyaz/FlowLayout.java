/*
 * Places children left to right and starts a new row when the next child would pass the available
 * width. onMeasure and onLayout run the same wrapping arithmetic, so the measured size matches
 * where children are placed. Each child keeps its natural size inside a slot that is gap wider and
 * taller.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children left to right in rows that wrap at its width, with a gap in dp around each. */
public final class FlowLayout extends ViewGroup {
    private final int gap;

    public FlowLayout(Context context, int gapDp) {
        super(context);
        // Example: 3 dp at density 2.0 gives a 6 px gap, so a 40 px child takes a 46 px slot.
        gap = Math.round(gapDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // An unspecified width never wraps, so every child stays on one row.
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthSpec);
        int x = 0, y = 0, row = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth() + gap, h = child.getMeasuredHeight() + gap;
            // x > 0 keeps at least one child per row, so a child wider than the layout gets a row
            // of its own instead of leaving an empty one. Example: at width 100 with 46 px slots,
            // two fit on a row and the third wraps because 92 + 46 > 100.
            if (x > 0 && x + w > width) { y += row; x = 0; row = 0; }
            x += w; row = Math.max(row, h); widest = Math.max(widest, x);
        }
        // Height is the last row's top plus its tallest slot; width is the widest row, capped at
        // the available width.
        setMeasuredDimension(resolveSize(Math.min(widest, width), widthSpec), resolveSize(y + row, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left, x = 0, y = 0, row = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth() + gap, h = child.getMeasuredHeight() + gap;
            if (x > 0 && x + w > width) { y += row; x = 0; row = 0; }
            // Each child sits gap/2 in from its slot's corner, using the same slot sizes that
            // onMeasure used.
            child.layout(x + gap / 2, y + gap / 2, x + gap / 2 + child.getMeasuredWidth(), y + gap / 2 + child.getMeasuredHeight());
            x += w; row = Math.max(row, h);
        }
    }
}
