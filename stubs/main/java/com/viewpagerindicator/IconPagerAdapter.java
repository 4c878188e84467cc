/*
 * Stand-in for com.viewpagerindicator.IconPagerAdapter (ViewPagerIndicator).
 * A pager adapter that also gives each page's tab icon.
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {

    /** Drawable resource of the tab icon at index */
    int getIconResId(int index);

    int getCount();
}
