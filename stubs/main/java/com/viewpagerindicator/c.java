/*
 * Stand-in for com.viewpagerindicator.IconPagerAdapter (ViewPagerIndicator, obfuscated name c).
 * A pager adapter that also gives each page's tab icon.
 */
package com.viewpagerindicator;

public interface c {

    /** getIconResId: drawable resource of the tab icon at index */
    int e(int index);

    /** getCount */
    int b();
}
