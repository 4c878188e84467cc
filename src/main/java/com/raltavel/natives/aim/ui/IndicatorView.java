/*
 * Acts as a horizontal scroll container for a tab strip whose tabs live in the LinearLayout passed
 * to init. After a layout that changed its bounds, it scrolls so the tab at selectedIndex is
 * visible. init must be called before that layout pass, because nothing happens while tabContainer
 * is null.
 */
package com.raltavel.natives.aim.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 可横向滚动的标签栏，标签放在 init 传入的 LinearLayout 中。
 */
public class IndicatorView extends HorizontalScrollView {

    private LinearLayout tabContainer;
    private int selectedIndex = 0;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * @param selectedIndex 当前选中的标签
     * @param tabContainer  放标签的容器
     */
    public void init(Context context, int selectedIndex, LinearLayout tabContainer) {
        this.selectedIndex = selectedIndex;
        this.tabContainer = tabContainer;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 选中的标签不在可见区域时滚动过去
        if (changed && tabContainer != null && selectedIndex < tabContainer.getChildCount()) {
            View tab = tabContainer.getChildAt(selectedIndex);
            int left = tabContainer.getLeft() + tab.getLeft();
            if (left + tab.getWidth() > getScrollX() + getWidth() || left < getScrollX()) {
                // A tab partly outside the viewport is brought to the left edge. For example, a
                // tab at x 500 and width 100 in a 400 px view at scrollX 0 extends past 400, so it
                // triggers scrollTo(500, 0).
                scrollTo(left, 0);
            }
        }
    }
}
