/*
 * Draws tuner readings either as a dial needle or as a scrolling trace. update records each
 * reading with its time, storing NaN when the reading is not claimed, and drops entries older than
 * six seconds. onDraw picks a mode from wave and reposts itself every 100 ms while attached, so
 * the needle disappears and the trace scrolls even when no new readings arrive.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Tuner display drawn on a plain Canvas, in one of two modes:
 *   - dial showing the latest reading between -50 and +50 cents
 *   - rolling ±50¢ trace of the last six seconds of readings
 */
public final class NativeTunerView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final List<double[]> history = new ArrayList<>(); // {time, cents or NaN}
	/**
	 * Latest claimed reading, drawn as the needle.
	 */
	private double cents;
	/**
	 * elapsedRealtime of the latest claimed reading; the needle shows only within 500 ms of it.
	 */
	private long heard;
	/**
	 * true selects the scrolling trace and false selects the dial.
	 */
	public boolean wave = false;

	public NativeTunerView(Context context) {
		super(context);
		setContentDescription("Dial tuner, -50 to +50 cents");
	}

	public void update(double value, boolean claim) {
		long now = SystemClock.elapsedRealtime();
		if (claim) {
			cents = value;
			heard = now;
		}
		// Unclaimed readings still add a NaN entry, which onDraw treats as a gap that breaks the
		// trace.
		history.add(new double[] { now, claim ? value : Double.NaN });
		history.removeIf(p -> now - p[0] > 6_000);
		invalidate();
	}

	private void line(Canvas g, float x1, float y1, float x2, float y2, int color, float width) {
		paint.setColor(color);
		paint.setStrokeWidth(width);
		g.drawLine(x1, y1, x2, y2, paint);
	}

	@Override protected void onDraw(Canvas g) {
		float w = getWidth(), h = getHeight();
		g.drawColor(0xff10282d);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		long now = SystemClock.elapsedRealtime();
		if (wave) {
			float x0 = 12, x1 = w - 12, top = 25, base = h - 22, zero = (top + base) / 2f;
			for (int mark : new int[] { -50, 0, 50 }) {
				// Maps cents to height, with +50 at the top and -50 at the base. For example, with
				// a height of 200, top is 25, base is 178 and zero is 101.5, so +50 lands on y =
				// 25.
				float y = zero - mark * (base - top) / 100f;
				line(g, x0 + 23, y, x1, y, 0xff29474d, 1);
				paint.setColor(0xff9bb6b7);
				g.drawText(String.valueOf(mark), x0 + 6, y + 4, paint);
			}
			Path path = new Path();
			boolean started = false;
			for (double[] p : history) {
				// A NaN or an expired point resets started, so the next valid point begins a new
				// segment with moveTo instead of joining across the gap.
				if (now - p[0] > 6_000 || !Double.isFinite(p[1])) { started = false; continue; }
				// The newest point sits at the right edge x1, and a point six seconds old reaches
				// x0 + 23, which leaves room for the scale labels.
				float x = x1 - (x1 - x0 - 23) * (float) (now - p[0]) / 6_000f;
				float y = zero - (float) Math.max(-50, Math.min(50, p[1])) * (base - top) / 100f;
				if (started) path.lineTo(x, y); else path.moveTo(x, y);
				started = true;
			}
			paint.setColor(0xff89e8c1);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			g.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
		} else {
			// Dial arc spans ±60° around straight up, 1.2° per cent
			float cx = w / 2, cy = h - 28, radius = Math.min(w * 0.43f, h - 55);
			for (int mark = -50; mark < 50; mark++) {
				// On the canvas, 270° points straight up because y grows downward, so +25 cents
				// gives 300°, which is 30° to the right of vertical. The 20 one-cent segments from
				// -10 to +9 are drawn in the in-tune colour.
				double a1 = Math.toRadians(270 + mark * 1.2), a2 = Math.toRadians(270 + (mark + 1) * 1.2);
				line(g, cx + (float) Math.cos(a1) * radius, cy + (float) Math.sin(a1) * radius,
						cx + (float) Math.cos(a2) * radius, cy + (float) Math.sin(a2) * radius,
						mark >= -10 && mark < 10 ? 0xff89e8c1 : 0xffee827e, 3);
			}
			for (int mark = -50; mark <= 50; mark += 10) {
				double angle = Math.toRadians(270 + mark * 1.2);
				line(g, cx + (float) Math.cos(angle) * (radius - 5), cy + (float) Math.sin(angle) * (radius - 5),
						cx + (float) Math.cos(angle) * (radius + 5), cy + (float) Math.sin(angle) * (radius + 5),
						0xffe9f5ef, 1);
				paint.setColor(0xff9bb6b7);
				g.drawText((mark > 0 ? "+" : "") + mark, cx + (float) Math.cos(angle) * (radius + 17),
						cy + (float) Math.sin(angle) * (radius + 17) + 4, paint);
			}
			if (now - heard < 500) {
				// The reading is clamped to ±50 before being turned into an angle, so a wild
				// reading pins the needle at the end of the arc.
				double angle = Math.toRadians(270 + Math.max(-50, Math.min(50, cents)) * 1.2);
				line(g, cx, cy, cx + (float) Math.cos(angle) * (radius - 10),
						cy + (float) Math.sin(angle) * (radius - 10), 0xffe9f5ef, 3);
			}
			paint.setColor(0xff89e8c1);
			g.drawCircle(cx, cy, 5, paint);
		}
		if (isAttachedToWindow()) postInvalidateDelayed(100);
	}
}
