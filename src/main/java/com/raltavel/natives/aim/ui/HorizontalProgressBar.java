/*
 * Draws a rounded horizontal bar in two layers: a track spanning the padded content width, then a
 * fill whose width is the clamped progress percentage of that width. setProgress stores the value
 * and requests a redraw. onDraw recomputes all geometry from the current size and padding each
 * time.
 */
package com.raltavel.natives.aim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向进度条，进度 0-100。
 */
public class HorizontalProgressBar extends View {

    private static final int TRACK_COLOR = 0xFFE5E5E5;
    private static final int PROGRESS_COLOR = 0xFF3F9AE8;

    private int progress = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /** 设置进度，超出 0-100 的取边界值 */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // The corner radius is half the content height, so both ends of the track and the fill are
        // fully rounded.
        float radius = (bottom - top) / 2f;
        paint.setColor(TRACK_COLOR);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The fill keeps the track's left edge and scales its right edge. For example, content
        // from x=10 to x=210 at progress 30 fills from 10 to 70.
        if (progress > 0) {
            paint.setColor(PROGRESS_COLOR);
            rect.set(left, top, left + (right - left) * progress / 100f, bottom);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
