/*
 * Main screen. It hosts four tab fragments in a MyViewPager with an IconTabPageIndicator.
 * createTabs builds the fragments and keeps references to them, so refreshFragment can call the
 * matching refresh method whenever a page is selected. initLayout stores this activity in
 * CommonData.mainActivity and resets "lockExpire" to 0. doEvent picks the starting tab and loads
 * user and finance data. The back key sends the task to the background instead of finishing.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.fragment.AimHomeTab;
import com.raltavel.natives.aim.fragment.BaseFragment;
import com.raltavel.natives.aim.fragment.MyFragment;
import com.raltavel.natives.aim.fragment.ProductInvestFragment;
import com.raltavel.natives.aim.fragment.ServiceFragment;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.ui.MyViewPager;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.viewpagerindicator.IconTabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AimMainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AimMainActivity";
    private BaseActivity context;
    public MyViewPager viewPager;
    private IconTabPageIndicator tabIndicator;
    /**
     * The selected tab index. It starts at 0, doEvent sets it to 3 for the "my" extra, and
     * refreshFragment updates it.
     */
    private int currentPos = 0;

    private MyFragment meTab = null;
    private AimHomeTab homeTab = null;
    private ProductInvestFragment investTab = null;
    private ServiceFragment serviceTab = null;

    @Override
    public void initLayout() {
        context = this;
        setContentView(R.layout.aim_activity_main);
        CommonData.mainActivity = context;
        // Clears the lock value on every creation, so onClick hides the lock view until something
        // stores a non-zero "lockExpire".
        PrefsStore.putInt("lockExpire", 0, context);
    }

    @Override
    public void initViews() {
        initViewPager();
    }

    private void initViewPager() {
        viewPager = (MyViewPager) findViewById(R.id.view_pager);
        tabIndicator = (IconTabPageIndicator) findViewById(R.id.indicator);
        List<BaseFragment> tabs = createTabs();
        // The adapter holds the same fragment instances that the tab fields point to, so a refresh
        // through a field reaches the fragment the pager shows.
        MainPagerAdapter adapter = new MainPagerAdapter(tabs, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setScanScroll(true);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                AppLog.info(TAG, "AAA onPageScrolled: mCurPos：" + currentPos);
            }

            @Override
            public void onPageSelected(int position) {
                AppLog.info(TAG, "AAA onPageSelected,position: " + position);
                viewPager.setCurrentItem(position);
                refreshFragment(position);
            }
        });
        tabIndicator.setViewPager(viewPager);
    }

    /**
     * Positions 0 to 3 follow the order of createTabs: home, invest, service, me. Reordering the
     * tabs needs both methods changed together. Any other position only updates currentPos.
     */
    public void refreshFragment(int pos) {
        currentPos = pos;
        if (pos == 0) {
            if (homeTab != null) {
                AppLog.info(TAG, "AAA mainFragment.reFresh");
                homeTab.refresh();
            }
        }
        if (pos == 1) {

            AppLog.info(TAG, "AAA investFragment.reFresh");
            if (investTab != null) {
                investTab.refreshData();
            }
        }
        if (pos == 2) {
            AppLog.info(TAG, "AAA serviceFragment.reFresh");
            if (serviceTab != null) {
                serviceTab.refresh();
            }
        }
        if (pos == 3) {
            if (meTab != null) {
                AppLog.info(TAG, "AAA my FRAG REFRESH");
                meTab.refresh();
            }
        }
    }

    /**
     * Also assigns the four tab fields, which refreshFragment depends on.
     */
    private List<BaseFragment> createTabs() {
        List<BaseFragment> tabs = new ArrayList<BaseFragment>();

        homeTab = new AimHomeTab();
        homeTab.setTitle(getString(R.string.aim_common_main_tab));
        homeTab.setIconId(R.drawable.aim_tab_icon_main);
        tabs.add(homeTab);

        investTab = new ProductInvestFragment();
        investTab.setTitle(getString(R.string.aim_common_invest_tab));
        investTab.setIconId(R.drawable.aim_tab_icon_invest);
        tabs.add(investTab);

        serviceTab = new ServiceFragment();
        serviceTab.setTitle(getString(R.string.aim_common_service_tab));
        serviceTab.setIconId(R.drawable.aim_tab_icon_found);
        tabs.add(serviceTab);

        meTab = new MyFragment();
        meTab.setTitle(getString(R.string.aim_common_me_tab));
        meTab.setIconId(R.drawable.aim_tab_icon_me);
        tabs.add(meTab);
        return tabs;
    }

    @Override
    public void doEvent() {
        // 传入 my 时显示我的页面
        if (getIntent().getBooleanExtra("my", false)) {
            // A true "my" extra opens the me tab (position 3); otherwise the default position 0
            // opens home.
            currentPos = 3;
        }
        tabIndicator.setCurrentItem(currentPos);
        loadUserInfo();
        loadMyFinance();
    }

    /**
     * Serves fragments, titles and icon ids from the list by position, so the indicator's icons
     * and labels line up with the pages.
     */
    class MainPagerAdapter extends FragmentPagerAdapter implements com.viewpagerindicator.IconPagerAdapter {

        private List<BaseFragment> tabs;

        public MainPagerAdapter(List<BaseFragment> tabs, FragmentManager fm) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public int getIconResId(int position) {
            return tabs.get(position).getIconId();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A stored "lockExpire" of 0 hides the lock view, and any other value shows it. Then, if
        // CommonData.loginStatus is 0, the login screen opens.
        if (PrefsStore.getInt("lockExpire", context) == 0)
            findViewById(R.id.lock).setVisibility(View.GONE);
        else findViewById(R.id.lock).setVisibility(View.VISIBLE);

        if (CommonData.loginStatus == 0) {
            Intent checkIntent = new Intent();
            checkIntent.setClass(context, AimLoginActivity.class);
            context.startActivity(checkIntent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // moveTaskToBack(false) moves the task back only when this activity is the task's
            // root. Either way the key is consumed, so back never finishes this activity.
            moveTaskToBack(false);
            handled = true;
        } else handled = super.onKeyDown(keyCode, event);
        return handled;
    }
}
