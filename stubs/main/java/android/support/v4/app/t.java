/*
 * Stand-in for android.support.v4.app.FragmentPagerAdapter (support library v4, obfuscated name t).
 * Each page is a fragment added to the pager (by the pager's id) through the framework FragmentManager;
 * a page leaving the pager is detached, and attached again when it comes back.
 */
package android.support.v4.app;

import android.app.FragmentTransaction;
import android.support.v4.view.af;
import android.view.View;
import android.view.ViewGroup;

public abstract class t extends af {

    private final r fragmentManager;

    public t(r fm) {
        this.fragmentManager = fm;
    }

    /** getItem: the fragment of the page at position */
    public abstract Fragment a(int position);

    /** instantiateItem */
    @Override
    public Object a(ViewGroup container, int position) {
        String tag = "android:switcher:" + container.getId() + ":" + position;
        FragmentTransaction transaction = fragmentManager.manager.beginTransaction();
        android.app.Fragment fragment = fragmentManager.manager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = a(position);
            transaction.add(container.getId(), fragment, tag);
        }
        transaction.commitNowAllowingStateLoss();
        return fragment;
    }

    /** destroyItem */
    @Override
    public void a(ViewGroup container, int position, Object object) {
        fragmentManager.manager.beginTransaction().detach((android.app.Fragment) object).commitNowAllowingStateLoss();
    }

    /** isViewFromObject */
    @Override
    public boolean a(View view, Object object) {
        return ((android.app.Fragment) object).getView() == view;
    }
}
