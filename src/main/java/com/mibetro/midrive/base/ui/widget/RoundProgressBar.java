/*
 * Draws a full light gray ring, then a fixed blue arc over it whose sweep is progress percent of a
 * full turn. setProgress stores the value and invalidates the view, so onDraw draws both again.
 */
package com.mibetro.midrive.base.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to 100.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        // A 4dp stroke converted to pixels, for example 12 px at density 3.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the arc's path, so insetting by half its width keeps the whole
        // stroke inside the padded bounds.
        float inset = paint.getStrokeWidth() / 2;
        ringBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ringBounds, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        // Starts at -90 degrees, the top; progress 25 sweeps 90 degrees, ending at the right side.
        // The value is not clamped here.
        canvas.drawArc(ringBounds, -90, 360f * progress / 100, false, paint);
    }
}
