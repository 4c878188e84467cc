/*
 * Wraps ViewPager so that swiping can be switched off. With scanScroll false, both touch hooks
 * return false, so the pager neither intercepts nor consumes touches and they go to its children
 * or parents instead.
 */
package com.raltavel.natives.aim.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可关闭手势滑动的 ViewPager：setScanScroll(false) 后只能通过 setCurrentItem 切换页面。
 */
public class MyViewPager extends ViewPager {

    /** 是否允许手势滑动 */
    private boolean scanScroll = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean scanScroll) {
        this.scanScroll = scanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so ViewPager's own touch logic does not run at all while swiping
        // is off.
        return scanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scanScroll && super.onTouchEvent(ev);
    }
}
