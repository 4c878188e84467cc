/*
 * Fills a circle or square with three stacked sine waves whose phase, water level and amplitude
 * are plain float fields. Each setter stores its value and requests a redraw. onDraw clips to the
 * shape inset by the border width and draws each layer from back to front as a closed path under
 * its curve. It then restores the clip and strokes the border on top. The waves appear only after
 * setShowWave(true); otherwise only the border is drawn.
 */
package com.raltavel.natives.aim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 波浪视图：三层正弦波叠加填充。
 * 水平位移、水位、振幅由 WaveAnimationController 通过属性名 waveShiftRatio、waterLevelRatio、
 * amplitudeRatio 驱动。
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    /** 三层波浪的颜色，后一层颜色在上 */
    private int[] waveColors = {0x3328AFE8, 0x5528AFE8, 0xFF28AFE8};

    private float waveShiftRatio = 0f;
    private float waterLevelRatio = 0.5f;
    private float amplitudeRatio = 0.05f;
    private boolean showWave = false;
    private ShapeType shapeType = ShapeType.CIRCLE;
    private int borderWidth = 0;
    private int borderColor = Color.TRANSPARENT;

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        wavePaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /** 水平位移，0-1 为一个波长 */
    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    /** 水位，0 为底部，1 为顶部 */
    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    /** 振幅，相对于视图高度 */
    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    public void setBorder(int width, int color) {
        this.borderWidth = width;
        this.borderColor = color;
        invalidate();
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    /** 三层波浪的颜色，从后往前 */
    public void setWaveColors(int behindColor, int middleColor, int frontColor) {
        this.waveColors = new int[]{behindColor, middleColor, frontColor};
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn until the view has been laid out with a non-zero size.
        if (w == 0 || h == 0) {
            return;
        }
        float half = borderWidth / 2f;
        // save and restore confine the clip to the waves, so the border drawn after restore is not
        // cut off.
        canvas.save();
        clipPath.reset();
        if (shapeType == ShapeType.CIRCLE) {
            // The clip sits borderWidth inside the edge, while the border stroke is centered half
            // a width inside. Their edges therefore meet. For example, a 200 px view with border 8
            // clips at radius 92 and strokes at radius 96, covering 92 to 100.
            clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - borderWidth, Path.Direction.CW);
        } else {
            clipPath.addRect(borderWidth, borderWidth, w - borderWidth, h - borderWidth, Path.Direction.CW);
        }
        canvas.clipPath(clipPath);
        if (showWave) {
            float amplitude = amplitudeRatio * h;
            // level is the y of the still water line measured from the top. On a 200 px view,
            // waterLevelRatio 0.5 gives y 100 and 0.8 gives y 40. amplitudeRatio 0.05 gives a 10
            // px swing.
            float level = h * (1f - waterLevelRatio);
            for (int i = 0; i < waveColors.length; i++) {
                // 每层错开三分之一个波长
                float shift = waveShiftRatio + i / 3f;
                wavePath.reset();
                wavePath.moveTo(0, h);
                // The curve is sampled every 4 px. The extra point at x = w covers widths not
                // divisible by 4, using phase 1 + shift, which is exactly the phase at x = w.
                for (int x = 0; x <= w; x += 4) {
                    double angle = 2 * Math.PI * ((float) x / w + shift);
                    wavePath.lineTo(x, (float) (level + amplitude * Math.sin(angle)));
                }
                wavePath.lineTo(w, (float) (level + amplitude * Math.sin(2 * Math.PI * (1 + shift))));
                // The path drops to the bottom-right corner and closes back to (0, h), which fills
                // everything below the curve.
                wavePath.lineTo(w, h);
                wavePath.close();
                wavePaint.setColor(waveColors[i]);
                canvas.drawPath(wavePath, wavePaint);
            }
        }
        canvas.restore();
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            if (shapeType == ShapeType.CIRCLE) {
                canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - half, borderPaint);
            } else {
                canvas.drawRect(half, half, w - half, h - half, borderPaint);
            }
        }
    }
}
