/*
 * Bottom tab bar that mirrors a ViewPager. setViewPager builds one equal-width TextView per page,
 * and both tab clicks and page swipes end in selectTab, which marks the child whose index equals
 * the page index. That match holds because setViewPager removes all children before adding the
 * tabs. The pager must already have its adapter when setViewPager is called.
 */
package com.raltavel.natives.aim.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * 主界面底部的 Tab 栏：每页一个 Tab（适配器给出的图标和页标题），点击 Tab 切换到该页，当前页的 Tab 为选中状态。
 * 适配器须实现 com.viewpagerindicator.IconPagerAdapter。
 */
public class IconTabPageIndicator extends LinearLayout {

    private ViewPager viewPager;

    public IconTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** 绑定 ViewPager，按其适配器生成 Tab，并跟随页面切换更新选中的 Tab */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // An adapter that is not an IconPagerAdapter makes this cast throw ClassCastException.
        IconPagerAdapter iconAdapter = (IconPagerAdapter) adapter;
        for (int i = 0; i < iconAdapter.getCount(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getPageTitle(i));
            tab.setCompoundDrawablesWithIntrinsicBounds(0, iconAdapter.getIconResId(i), 0, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            // Width 0 with weight 1 splits the bar equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The listener fires only on later changes, so the starting page is selected here.
        selectTab(pager.getCurrentItem());
    }

    /** 切换到第 item 页并选中对应的 Tab */
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        // Reading the item back selects the page the pager really shows, since ViewPager clamps an
        // out-of-range item to its pages.
        selectTab(viewPager.getCurrentItem());
    }

    /** 选中的 Tab 不透明，其余半透明 */
    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.5f);
        }
    }
}
