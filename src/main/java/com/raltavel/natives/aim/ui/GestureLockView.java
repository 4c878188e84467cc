/*
 * Runs a 3x3 pattern lock drawn entirely in onDraw. onSizeChanged computes the nine dot centers
 * and their radius. onTouchEvent passes each finger position to hitPoint, which appends dots to
 * selected. On ACTION_UP or ACTION_CANCEL, finishGesture turns the list into a digit string and
 * judges it against key or limitNum. The result is shown in the selected or error color and
 * reported to the listener, and clearRunnable wipes it after a delay. selected, error and drawing
 * are shared by touch handling, drawing and the delayed clear.
 */
package com.raltavel.natives.aim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势锁。点按顺序为 0-8（从左到右、从上到下），手势的 key 即连过的点的序号串，例如 "01258"。
 * 未设置 key 时，连满 limitNum 个点即成功；设置 key 后，手势与 key 相同才成功。
 */
public class GestureLockView extends View {

    public interface OnGestureFinishListener {
        /**
         * @param success 是否成功
         * @param key     本次画出的手势
         */
        void onGestureFinish(boolean success, String key);
    }

    private static final int COLOR_NORMAL = 0xFFD8E3F0;
    private static final int COLOR_SELECTED = 0xFF3F9AE8;
    private static final int COLOR_ERROR = 0xFFF04B4B;

    private OnGestureFinishListener listener;
    private int limitNum = 4;
    private String key;

    /**
     * Dot centers are indexed 0-8 in row-major order and hold real positions only after
     * onSizeChanged has run.
     */
    private final float[] centerX = new float[9];
    private final float[] centerY = new float[9];
    private float radius;
    /**
     * Holds the selection order. The indexes are unique because hitPoint skips any dot that is
     * already in the list.
     */
    private final List<Integer> selected = new ArrayList<Integer>();
    private float touchX, touchY;
    private boolean drawing = false;
    private boolean error = false;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 结果显示片刻后清除 */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            selected.clear();
            error = false;
            invalidate();
        }
    };

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void setOnGestureFinishListener(OnGestureFinishListener listener) {
        this.listener = listener;
    }

    /** 最少需要连接的点数 */
    public void setLimitNum(int limitNum) {
        this.limitNum = limitNum;
    }

    /** 之后的手势与此 key 比对；null 或空串则不比对 */
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentW = w - getPaddingLeft() - getPaddingRight();
        int contentH = h - getPaddingTop() - getPaddingBottom();
        // The grid is a square whose side is the smaller content dimension, centered along the
        // other axis. For example, a 600x900 content area with no padding gives side 600, cell 200
        // and a top offset of 150. Dot 4 then sits at (300, 450) and the radius is 60.
        float side = Math.min(contentW, contentH);
        float cell = side / 3f;
        float left = getPaddingLeft() + (contentW - side) / 2f;
        float top = getPaddingTop() + (contentH - side) / 2f;
        for (int i = 0; i < 9; i++) {
            centerX[i] = left + cell * (i % 3 + 0.5f);
            centerY[i] = top + cell * (i / 3 + 0.5f);
        }
        radius = cell * 0.3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines and selected dots share one color. It switches to the error color after a failed
        // gesture and stays so until clearRunnable resets error.
        int lineColor = error ? COLOR_ERROR : COLOR_SELECTED;
        // 连线
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 6f);
        paint.setColor(lineColor);
        for (int i = 1; i < selected.size(); i++) {
            int a = selected.get(i - 1), b = selected.get(i);
            canvas.drawLine(centerX[a], centerY[a], centerX[b], centerY[b], paint);
        }
        // While the finger is down, a rubber-band line runs from the last selected dot to the
        // current touch point.
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX[last], centerY[last], touchX, touchY, paint);
        }
        // 圆点
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius / 10f);
            paint.setColor(on ? lineColor : COLOR_NORMAL);
            canvas.drawCircle(centerX[i], centerY[i], radius, paint);
            if (on) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX[i], centerY[i], radius / 3f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels any pending clear, so the previous result cannot wipe the
                // gesture now being drawn.
                removeCallbacks(clearRunnable);
                selected.clear();
                error = false;
                drawing = true;
                // This stops a scrolling parent from taking over the drag in the middle of a
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                hitPoint();
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    hitPoint();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drawing) {
                    drawing = false;
                    finishGesture();
                }
                break;
            default:
                break;
        }
        // Returning true, including on ACTION_DOWN, is what lets the view receive the MOVE and UP
        // events that follow.
        invalidate();
        return true;
    }

    /** 手指落在某个未选中的点上时加入该点（跳过的中间点一并加入） */
    private void hitPoint() {
        for (int i = 0; i < 9; i++) {
            if (selected.contains(i)) {
                continue;
            }
            float dx = touchX - centerX[i], dy = touchY - centerY[i];
            // The comparison is on squared distances, so the hit area reaches sqrt(1.5), about
            // 1.22 times the dot radius. A touch just outside the drawn ring still counts.
            if (dx * dx + dy * dy <= radius * radius * 1.5f) {
                if (!selected.isEmpty()) {
                    int last = selected.get(selected.size() - 1);
                    // 同行、同列或对角线上隔一个点时，中间点也算连上
                    if ((last % 3 + i % 3) % 2 == 0 && (last / 3 + i / 3) % 2 == 0) {
                        int middle = (last + i) / 2;
                        if (!selected.contains(middle)) {
                            selected.add(middle);
                        }
                    }
                }
                // Only the first dot hit in each touch event is added, apart from the skipped
                // middle dot. A fast sweep across several dots therefore collects them over
                // successive events.
                selected.add(i);
                return;
            }
        }
    }

    private void finishGesture() {
        // A tap or drag that never touched a dot produces no result and no listener call.
        if (selected.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int index : selected) {
            sb.append(index);
        }
        String gesture = sb.toString();
        boolean success;
        // When a key is set, limitNum is ignored. Without a key, length alone decides: with
        // limitNum 4, "012" fails and "0124" succeeds.
        if (key != null && key.length() > 0) {
            success = key.equals(gesture);
        } else {
            success = gesture.length() >= limitNum;
        }
        error = !success;
        // The result stays on screen for 300 ms after a success or 800 ms after a failure. It is
        // scheduled before the listener runs, so the listener can cancel it by starting a new
        // touch.
        postDelayed(clearRunnable, success ? 300 : 800);
        if (listener != null) {
            listener.onGestureFinish(success, gesture);
        }
    }
}
