/*
 * Re-wraps text by character width before each measure. rawText keeps what callers set, and
 * onMeasure rebuilds it with hard line breaks fitted to the width. It then calls setText with the
 * result, and the splitting flag keeps that internal call from overwriting rawText.
 */
package com.raltavel.natives.aim.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 按字符自动换行的 TextView：每行排满可用宽度再换行，避免中英文混排时按单词换行留下大片空白。
 */
public class AutoSplitTextView extends TextView {

    /** 未经拆分的原文 */
    private CharSequence rawText;
    /**
     * True only during the internal setText call in onMeasure.
     */
    private boolean splitting;

    public AutoSplitTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!splitting) {
            rawText = text;
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED
                && available > 0 && rawText != null) {
            String split = autoSplit(rawText.toString(), available);
            // Sets text only when the wrap changed, which avoids needless setText calls on every
            // measure pass.
            if (!split.equals(getText().toString())) {
                splitting = true;
                setText(split);
                splitting = false;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private String autoSplit(String text, int width) {
        Paint paint = getPaint();
        // Drops carriage returns and splits with limit -1 so trailing empty lines survive; for
        // example, "a\n" gives ["a", ""] and the newline is kept.
        String[] lines = text.replaceAll("\r", "").split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            float lineWidth = 0;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                float charWidth = paint.measureText(String.valueOf(c));
                // Breaks before a character that would overflow, but never at the start of a line,
                // so a single character wider than the width still gets its own line.
                if (lineWidth + charWidth > width && lineWidth > 0) {
                    sb.append('\n');
                    lineWidth = 0;
                }
                sb.append(c);
                lineWidth += charWidth;
            }
            if (n < lines.length - 1) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
