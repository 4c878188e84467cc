/*
 * Stand-in for android.support.v4.view.PagerAdapter (support library v4, obfuscated name af).
 * Supplies the pages of a ViewPager; c() tells the pager that the data changed.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class af {

    /** Returned by a(Object) when the page is gone. */
    static final int POSITION_NONE = -2;
    static final int POSITION_UNCHANGED = -1;

    /** The pager showing this adapter, told of data changes. */
    ViewPager pager;

    /** getCount */
    public abstract int b();

    /** isViewFromObject */
    public abstract boolean a(View view, Object object);

    /** instantiateItem: adds the page at position to container and returns its key object */
    public abstract Object a(ViewGroup container, int position);

    /** destroyItem */
    public abstract void a(ViewGroup container, int position, Object object);

    /** getItemPosition: new position of the page, or POSITION_NONE */
    public int a(Object object) {
        return POSITION_UNCHANGED;
    }

    /** getPageTitle */
    public CharSequence c(int position) {
        return null;
    }

    /** notifyDataSetChanged */
    public void c() {
        if (pager != null) {
            pager.dataSetChanged();
        }
    }
}
