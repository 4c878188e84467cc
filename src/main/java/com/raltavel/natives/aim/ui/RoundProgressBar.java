/*
 * Draws a ring progress indicator: a full circle in the ring color, then an arc in the progress
 * color starting at the top and sweeping clockwise by the clamped percentage. The stroke style and
 * round cap are set once in the constructor. Geometry is recomputed from the size and padding in
 * every onDraw.
 */
package com.raltavel.natives.aim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条，进度 0-100，从顶部顺时针绘制。
 */
public class RoundProgressBar extends View {

    private static final int RING_COLOR = 0xFFE5E5E5;
    private static final int PROGRESS_COLOR = 0xFF3F9AE8;

    private int progress = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** 设置进度，超出 0-100 的取边界值 */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The stroke is a twelfth of the smaller content side, but at least 1 px. The radius
        // subtracts one full stroke so that the stroke, centered on the path, stays inside the
        // content. For example, 120 px of content gives a stroke of 10 and a radius of 55.
        float stroke = Math.max(size / 12f, 1f);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = (size - stroke) / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(stroke);
        paint.setColor(RING_COLOR);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(PROGRESS_COLOR);
        // -90 degrees is the top of the circle, and the sweep scales linearly with progress.
        // Progress 25 sweeps 90 degrees and ends at the right side.
        canvas.drawArc(oval, -90, 360f * progress / 100f, false, paint);
    }
}
