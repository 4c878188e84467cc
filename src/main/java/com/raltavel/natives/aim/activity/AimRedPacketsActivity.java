/*
 * Fetches the user's coupon list, sorts each entry by its status into unused, used and expired
 * lists, then builds a three-tab bar and a three-page pager that each show one list. Control runs
 * doEvent → loadRedPackets → the success callback → parseRedPackets, which calls initTabs and then
 * initPages, so nothing appears until a successful response arrives. Tab clicks move the pager,
 * and the pager's page-change listener calls selectTab to move the highlight back onto the tab
 * bar. tabWidth must be computed in initViews before initTabs sizes the tabs.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.adapter.FragmentListAdapter;
import com.raltavel.natives.aim.entity.ExpInfo;
import com.raltavel.natives.aim.fragment.BaseFragment;
import com.raltavel.natives.aim.fragment.RedPacketsFragment;
import com.raltavel.natives.aim.ui.IndicatorView;
import com.raltavel.natives.aim.ui.MyViewPager;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.DisplayUtil;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 红包券列表界面
 */
public class AimRedPacketsActivity extends BaseActivity {

	/**
	 * Assigned in initLayout and used as the context for requests, dialogs, view creation and the
	 * fragment manager, so initLayout must run before the other methods.
	 */
	private BaseActivity mActivity;
	private static final String TAG = "AimRedPacketsActivity";

    private IndicatorView indicatorView;//滚动条视图
    private LinearLayout tabContainer;
    private MyViewPager viewPager;
    /**
     * Drives the tab width division, the tab loop and the page loop; it must match the length of
     * mTabTextIds and the cases in initPages' switch.
     */
    private int tabCount = 3;//Tab数量
    /**
     * Last page index passed to selectTab.
     */
    private int mCurPosition = 0;
    private int selectedIndex = 0;
    private FragmentListAdapter pagerAdapter; //页面适配器
    /**
     * Converted to pixels per tab in initTabs, so the tab height scales with screen density.
     */
    private static final float TAB_HEIGHT_DP = 33;//tab的高度
    /**
     * Screen width divided by tabCount using integer division; for example, 1080 px / 3 = 360 px
     * per tab, and 1000 px / 3 = 333 px, leaving 1 px unused.
     */
    private int tabWidth = 0;
    private TextView titleView;// 标题
    private ArrayList<BaseFragment> fragmentsList;

    /**
     * Registered in initPages; it keeps the tab highlight in step with swipes, which do not pass
     * through the tab click handlers.
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            viewPager.setCurrentItem(position);
            // Updates the selected flags so the tab bar follows the page the user swiped to.
            selectTab(position);
        }
    };

    @Override
    public void initLayout() {
        setContentView(R.layout.aim_activity_red_packets);
        mActivity = this;
    }

    @Override
    public void initViews() {
        // Both views route to this activity's onClick, which tells them apart by view id.
        findViewById(R.id.btn_red_packets_back).setOnClickListener(this);
        findViewById(R.id.tv_redpackets_rule).setOnClickListener(this);
        indicatorView = (IndicatorView) findViewById(R.id.iv_indicator_view);
        tabContainer = (LinearLayout) findViewById(R.id.ll_column_container);
        viewPager = (MyViewPager) findViewById(R.id.vp_layout);
        tabWidth = DisplayUtil.getScreenWidth(mActivity) / tabCount;
    }

    @Override
    public void doEvent() {
        loadRedPackets();
    }

    /**
     * 加载红包券
     */
    private void loadRedPackets() {
        // A network type of 0 is treated as no connection: a dialog is shown and no request is
        // made, so the tabs and pages are never built.
        if (ApiClient.getNetworkType(mActivity) == 0) {
            new NetErrorDialog(mActivity).showThenDismiss();
            return;
        }

        String url = ApiEndpoints.couponsCategoryUrl();
        // The response arrives through the callback, and only onSuccess continues to parsing and
        // building the UI.
        ApiClient.getInstance(mActivity).get(url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                parseRedPackets(response);
            }

            @Override
            public void onFailure(String message) {
                // On failure only the error is shown; the tabs and pages stay unbuilt.
                showRequestError(mActivity, message);
                try {
                    JSONObject obj = new JSONObject(message);
                } catch (JSONException ex) {
                }
            }
        });

    }

    /**
     * 解析红包券数据
     *
     * @param response
     */
    private void parseRedPackets(JSONObject response) {
        // optInt returns 0 when the key is absent, so a response with no "error" field is treated
        // as success; any other value leaves the screen empty.
        if (response.optInt("error") == 0) {
            JSONArray jsonArray = response.optJSONArray("data");
            AppLog.info(TAG, "AAA redpackets: " + jsonArray);
            // A missing or empty "data" array skips the loop, but the tabs and pages are still
            // built, each receiving an empty list.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    ExpInfo info = new ExpInfo();
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // Array entries that are not JSON objects are skipped and produce no coupon.
                    if (jsonObject != null) {
                        info.setAmount(jsonObject.optString("amount"));
                        info.setCouponId(jsonObject.optString("couponId"));
                        info.setStatus(jsonObject.optInt("status"));
                        info.setCouponCode(jsonObject.optString("couponCode"));
                        info.setExpectProfit(jsonObject.optString("expectProfit"));
                        info.setMinInvestAmount(jsonObject.optString("minInvestAmount"));
                        info.setSummary(jsonObject.optString("summary"));
                        AppLog.info(TAG, "AAA expectProfit: " + info.getExpectProfit());
                        AppLog.info(TAG, "AAA status: " + info.getStatus());
                        AppLog.info(TAG, "AAA couponCode: " + info.getCouponCode());
                        // Both validity timestamps go through SystemUtils.getDatePart before being
                        // stored, and the same local is reused for validThru.
                        String time = SystemUtils.getDatePart(jsonObject.optString("validFrom"));
                        AppLog.info(TAG, "AAA validFrom: " + time);
                        info.setValidFrom(time);
                        time = SystemUtils.getDatePart(jsonObject.optString("validThru"));
                        AppLog.info(TAG, "AAA validThru: " + time);
                        info.setValidThru(time);
                        // Product names are joined with " ; " between entries and no separator
                        // after the last entry; for example, products A, B and C give "A ; B ; C".
                        JSONArray products = jsonObject.optJSONArray("products");
                        StringBuilder prodStrb = new StringBuilder();
                        if (products != null && products.length() > 0) {
                            for (int j = 0; j < products.length(); j++) {
                                JSONObject product = products.optJSONObject(j);
                                if (product != null) {
                                    String prodName = product.optString("prodName");
                                    if (j != products.length() - 1) {
                                        prodStrb.append(prodName + " ; ");
                                    } else {
                                        prodStrb.append(prodName);
                                    }
                                }
                            }
                        }
                        info.setProductNames(prodStrb.toString());

                        // Status 0 goes to tab 0, status 1 to tab 1 and status 2 to tab 2; a
                        // coupon with any other status is parsed but added to no list.
                        if (info.getStatus() == 0) {
                            unusedPackets.add(info);
                        } else if (info.getStatus() == 1) {
                            usedPackets.add(info);
                        } else if (info.getStatus() == 2) {
                            expiredPackets.add(info);
                        }
                    }
                }
            }
            // Tabs are built before pages, because the page listener registered in initPages calls
            // selectTab, which walks tabContainer's children.
            initTabs();
            initPages();
        }
    }

    /**
     * The index order matches the tab index and the list each page receives in initPages.
     */
    private int[] mTabTextIds = {
            R.string.aim_redpacket_unused,
            R.string.aim_redpacket_used,
            R.string.aim_redpacket_overdued};

    /**
     * Filled only by parseRedPackets and handed to the fragments in initPages; this class never
     * clears them.
     */
    private ArrayList<ExpInfo> unusedPackets = new ArrayList<ExpInfo>();
    private ArrayList<ExpInfo> usedPackets = new ArrayList<ExpInfo>();
    private ArrayList<ExpInfo> expiredPackets = new ArrayList<ExpInfo>();

    private void initTabs() {
        // Clearing the container first means a rebuild replaces the tabs instead of adding a
        // second set.
        tabContainer.removeAllViews();
        //初始化IndicatorView
        indicatorView.init(mActivity, selectedIndex, tabContainer);

        // Each tab is a LinearLayout wrapping a centred TextView, so the selected state can be set
        // on the wrapper, whose background reflects it.
        for (int i = 0; i < tabCount; i++) {
            int height = DisplayUtil.dpToPx(mActivity, TAB_HEIGHT_DP);
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                    tabWidth, height);
            itemLp.leftMargin = 0;
            itemLp.rightMargin = 0;

            TextView textView = new TextView(mActivity);
            // The explicit size and color set below come after the style, so they take precedence
            // over any size or color the style defines.
            textView.setTextAppearance(mActivity, R.style.indicator_view_text);
            // The label is taken from mTabTextIds at the tab's index.
            if (i == 0) {
                textView.setText(getString(mTabTextIds[i]));
            } else if (i == 1) {
                textView.setText(getString(mTabTextIds[i]));
            } else if (i == 2) {
                textView.setText(getString(mTabTextIds[i]));
            }
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(getResources().getColorStateList(R.color.aim_common_scroll_text_color));
            // Tab 0 starts selected, matching the selectedIndex of 0 given to the indicator and
            // the pager's first page.
            if (i == 0) {
                textView.setSelected(true);
            }
            LinearLayout itemLl = new LinearLayout(mActivity);
            itemLl.setBackgroundResource(R.drawable.aim_common_indicator_bg);
            if (i == 0) {
                itemLl.setSelected(true);
            }
            LinearLayout.LayoutParams parentLp = new LinearLayout.LayoutParams(tabWidth, height);
            itemLl.setGravity(Gravity.CENTER);
            itemLl.setLayoutParams(parentLp);
            itemLl.addView(textView);
            // The id is the tab index, but the click handler finds the tab by its position in the
            // container instead.
            itemLl.setId(i);//把当前的index作为id传进去
            tabContainer.addView(itemLl, i, itemLp);
            // The clicked wrapper is marked selected, every other wrapper is cleared, and the
            // pager moves to the clicked position; the pager's listener then runs selectTab.
            itemLl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    for (int i = 0; i < tabContainer
                            .getChildCount(); i++) {
                        View child = tabContainer.getChildAt(i);
                        if (child != v) {
                            child.setSelected(false);
                        } else {
                            child.setSelected(true);
                            viewPager.setCurrentItem(i);
                        }
                    }
                }
            });

        }

    }

    /**
     * Creates one RedPacketsFragment per tab, each receiving its list under the Bundle key
     * "packets".
     */
    private void initPages() {
        fragmentsList = new ArrayList<BaseFragment>();
        for (int i = 0; i < tabCount; i++) {
            Bundle b = new Bundle();
            // Setting the class loader lets the ExpInfo parcelables stored in this Bundle be read
            // back when the fragment unpacks its arguments.
            b.setClassLoader(AimRedPacketsActivity.class.getClassLoader());
            RedPacketsFragment fragment = new RedPacketsFragment();
            switch (i) {
                case 0:
                    b.putParcelableArrayList("packets", unusedPackets);
                    break;
                case 1:
                    b.putParcelableArrayList("packets", usedPackets);
                    break;
                case 2:
                    b.putParcelableArrayList("packets", expiredPackets);
                    break;
                default:
                    break;
            }

            fragment.setArguments(b);
            fragmentsList.add(fragment);
        }

        // The adapter serves the fragments in list order, so page i shows the list chosen for tab
        // i.
        pagerAdapter = new FragmentListAdapter(mActivity.getSupportFragmentManager(), fragmentsList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setScanScroll(true);
        // The listener is added after the adapter is set, so page changes from then on update the
        // tab bar.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * 选择了Tab,界面跟着移动
     *
     * @param curPosition
     */
    private void selectTab(int curPosition) {
        // Moves the indicator, then marks exactly one tab as selected.
        AppLog.info(TAG, "AAA mCurPostion: " + curPosition);
        mCurPosition = curPosition;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            // Positions below tabCount scroll the indicator to 0; a position of tabCount or more
            // scrolls by whole tab widths. For example, with tabCount 3, position 4 scrolls to
            // tabWidth * 2. With three pages, positions 0 to 2 always take the first branch.
            if (mCurPosition < tabCount) {
                indicatorView.smoothScrollTo(0, 0);
            } else if (mCurPosition >= tabCount) {
                indicatorView.smoothScrollTo(tabWidth * (mCurPosition - tabCount + 1), 0);
            }
        }
        // Only the child at curPosition keeps the selected state; every other tab is cleared.
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            tabContainer.getChildAt(i).setSelected(i == curPosition);
        }
    }

    @Override
    public void onClick(View v) {
        // Back returns RESULT_OK and closes the screen; the rules link opens
        // AimRedPacketRuleActivity on top of this screen.
        int id = v.getId();
        if (id == R.id.btn_red_packets_back) {
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.tv_redpackets_rule) {
            Intent intent = new Intent();
            intent.setClass(mActivity,AimRedPacketRuleActivity.class);
            startActivity(intent);
        }

    }
}
