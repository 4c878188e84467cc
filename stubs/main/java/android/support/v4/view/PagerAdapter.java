/*
 * Stand-in for android.support.v4.view.PagerAdapter (support library v4).
 * Supplies the pages of a ViewPager; notifyDataSetChanged() tells the pager that the data changed.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    /** Returned by getItemPosition(Object) when the page is gone. */
    public static final int POSITION_NONE = -2;
    public static final int POSITION_UNCHANGED = -1;

    /** The pager showing this adapter, told of data changes. */
    ViewPager pager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Adds the page at position to container and returns its key object */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** New position of the page, or POSITION_NONE */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Only the pager is told here; the library also notifies registered DataSetObservers.
     */
    public void notifyDataSetChanged() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }
}
