/*
 * Shows one swara as bold centred text and paints Hindustani marks around it: an underline for a
 * negative variant, a short vertical stroke above for a positive one, an arc for meend, and one or
 * two dots above or below for the octave. The variant is resolved once against the thaat in the
 * constructor, and markKind reports the same underline-or-stroke choice that onDraw paints.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

public final class NotationView extends TextView {
    private final Swara note;
    private final boolean carnatic;
    private final int effectiveVariant;
    private final float density;
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public NotationView(Context context, Swara note, boolean carnatic, int thaat, String text) {
        super(context); this.note = note; this.carnatic = carnatic;
        // The thaat is used only here; the resolved sign drives both markKind and onDraw.
        effectiveVariant = note.variant(thaat); density = getResources().getDisplayMetrics().density;
        // A hold shows a comma in Carnatic mode and a minus sign otherwise, and a rest shows a
        // dash; only sounding notes show the caller's text.
        setText(note.hold ? (carnatic ? "," : "−") : note.rest ? "—" : text);
        setGravity(Gravity.CENTER); setIncludeFontPadding(false); setTypeface(null, Typeface.BOLD);
    }

    /**
     * Carnatic notes, rests and holds never get a mark.
     */
    public String markKind() {
        if (carnatic || note.rest || note.hold) return "none";
        if (effectiveVariant < 0) return "komal-underline";
        if (effectiveVariant > 0) return "teevra-vertical";
        return "none";
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (note.rest || note.hold) return;
        mark.setColor(getCurrentTextColor()); mark.setStrokeWidth(1.7f * density);
        mark.setStrokeCap(Paint.Cap.ROUND); mark.setTypeface(getTypeface());
        mark.setTextSize(getTextSize() * 0.6f);
        float x = getWidth() / 2f, base = getBaseline(), textSize = getTextSize();
        // Ascent is negative, so top is the glyph top; bottom sits 2 dp below the descent, leaving
        // room for the underline and low-octave dots.
        float top = base + getPaint().getFontMetrics().ascent, bottom = base + getPaint().getFontMetrics().descent + 2 * density;
        // The underline spans at least 0.6 of the text size. With text size 40 and glyph width 20,
        // width = max(24, 20) / 2 = 12, so the line runs from x − 12 to x + 12.
        if (!carnatic && effectiveVariant < 0) { float width = Math.max(0.6f * textSize, getPaint().measureText(getText().toString())) / 2f; canvas.drawLine(x - width, bottom, x + width, bottom, mark); }
        if (!carnatic && effectiveVariant > 0) canvas.drawLine(x, top - 0.45f * textSize, x, top - 0.05f * textSize, mark);
        // The arc sweeps 160° from 190°, the upper part of an oval 1.3 text sizes wide. The style
        // returns to FILL so the octave dots drawn next are solid.
        if (note.meend) { mark.setStyle(Paint.Style.STROKE); float radius = 0.65f * textSize; canvas.drawArc(x - radius, top - 0.7f * textSize, x + radius, top - 0.1f * textSize, 190, 160, false, mark); mark.setStyle(Paint.Style.FILL); }
        if (note.octave != 0) {
            String dots = note.octave == 1 || note.octave == -1 ? "•" : "••";
            // Upper dots sit higher when a sharp stroke fills the space above the glyph. y is the
            // dots' baseline.
            float y = note.octave > 0 ? top - textSize * (!carnatic && effectiveVariant > 0 ? 0.55f : 0.08f) : bottom + textSize * 0.65f;
            canvas.drawText(dots, x - mark.measureText(dots) / 2f, y, mark);
        }
    }
}
