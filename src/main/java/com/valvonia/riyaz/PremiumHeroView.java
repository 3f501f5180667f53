/*
 * Draws the premium banner: headline text, a tagline, and a ring whose arc, centre text and
 * caption depend on the three suppliers. All positions and sizes are in dp and scaled by screen
 * density at draw time; the suppliers are read on every draw, so a caller invalidates the view to
 * show new values.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class PremiumHeroView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final LongSupplier remaining;
    private final BooleanSupplier paid;
    private final BooleanSupplier signedIn;
    private final float density;

    public PremiumHeroView(Context context,LongSupplier remaining,BooleanSupplier paid,BooleanSupplier signedIn){
        super(context);this.remaining=remaining;this.paid=paid;this.signedIn=signedIn;
        density=getResources().getDisplayMetrics().density;
        setContentDescription("Your daily riyaz. Two minutes free each day, or unlimited with Premium.");
    }

    /**
     * x, y and size are dp and y is the text baseline; the shared paint is reset to fill on each
     * call because the ring leaves it stroked.
     */
    private void label(Canvas canvas,String value,float x,float y,float size,int color,boolean strong){
        paint.setStyle(Paint.Style.FILL);paint.setColor(color);paint.setTextSize(size*density);
        paint.setTypeface(Typeface.create(strong?"sans-serif-medium":"sans-serif",Typeface.NORMAL));
        canvas.drawText(value,x*density,y*density,paint);
    }
    @Override protected void onDraw(Canvas canvas){
        // width is converted to dp so the ring can sit a fixed distance from the right edge.
        super.onDraw(canvas);float width=getWidth()/density;
        label(canvas,"A LITTLE EVERY DAY.",4,20,10,0xFFA3B0C7,true);
        label(canvas,"Find your",4,49,25,0xFFF2EADF,false);
        label(canvas,"inner rhythm.",4,78,25,0xFFE5C485,true);
        label(canvas,paid.getAsBoolean()?"Unlimited practice, yours.":"2 mindful minutes. Every day.",4,105,11,0xFFA3B0C7,false);
        // The ring shows the free time remaining out of two minutes, or a full ring for premium.
        float cx=width-52f;paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(4*density);paint.setColor(0xFF30415C);
        canvas.drawCircle(cx*density,58*density,34*density,paint);
        paint.setColor(0xFFE5C485);paint.setStrokeCap(Paint.Cap.ROUND);
        // Remaining milliseconds out of DailyAllowance.LIMIT. For example, 60000 ms draws 180°.
        // Values above two minutes cap at a full circle.
        float span=paid.getAsBoolean()?360f:360f*Math.min(1f,remaining.getAsLong()/(float)DailyAllowance.LIMIT);
        // The bounds reach 34 dp either side of the centre (58 ± 34 gives 24 to 92), matching the
        // track circle; -90 starts the arc at the top.
        canvas.drawArc(new RectF((cx-34)*density,24*density,(cx+34)*density,92*density),-90,span,false,paint);
        String time=paid.getAsBoolean()?"∞":MainActivity.format(remaining.getAsLong());
        paint.setStyle(Paint.Style.FILL);paint.setTextSize(21*density);paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        // Subtracting half the measured width centres the text on the ring's x.
        canvas.drawText(time,cx*density-paint.measureText(time)/2,61*density,paint);
        paint.setTextSize(8*density);paint.setColor(0xFFA3B0C7);
        String caption=paid.getAsBoolean()?"PREMIUM":"DAILY FREE";
        canvas.drawText(caption,cx*density-paint.measureText(caption)/2,78*density,paint);
    }
}
