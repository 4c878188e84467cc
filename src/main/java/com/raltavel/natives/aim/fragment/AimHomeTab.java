/*
 * Home tab fragment that, when its view is created, requests three things: the banner list, the
 * latest bulletin id and the product list. Banners fill a ViewPager with one dot indicator each.
 * When autoScroll is set, a scheduled background task advances currentPage every four seconds and
 * posts to bannerHandler, which moves the pager on the main thread. Products are filtered to at
 * most maxProducts open entries; the first one fills the summary views and is the target of the
 * main button for logged-in users. Dragging the slider to 100, or tapping it briefly, opens
 * registration. Tapping the bell marks the current bulletin as read.
 */
package com.raltavel.natives.aim.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.AimExpDetailActivity;
import com.raltavel.natives.aim.activity.AimProductDetailActivity;
import com.raltavel.natives.aim.activity.AimQues1Activity;
import com.raltavel.natives.aim.activity.AimWebViewActivity;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.activity.SupportActivity;
import com.raltavel.natives.aim.adapter.ImagePagerAdapter;
import com.raltavel.natives.aim.entity.BuyMentDetailEntity;
import com.raltavel.natives.aim.login.AimRegisterActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.ui.RoundProgressBar;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AimHomeTab extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MainFragment";
    private TextView mainDesc;
    private View rootView;
    private int position = 0;

    /**
     * Rebuilt by showProducts. Index 0 drives the summary views and is the product the main button
     * opens.
     */
    private ArrayList<BuyMentDetailEntity> products = new ArrayList<BuyMentDetailEntity>();
    /**
     * Upper bound on how many open products are kept; only the first is shown.
     */
    private int maxProducts = 3;
    private RoundProgressBar productProgress;
    private TextView projectTitle;
    private TextView rate;
    private TextView period;
    private TextView amount;
    private TextView peopleCount;
    private BaseActivity hostActivity;
    private static final int REQUEST_CODE_DEFAULT = 1;
    private LinearLayout dotLayout;
    private ImageView redDot;

    /**
     * Written by AutoScrollTask on the executor thread and by onPageSelected on the main thread.
     * The task's modulo keeps its value in 0..banners.size()-1.
     */
    private int currentPage = 0; // 当前轮播图片的位置
    //定时轮播图片，需要在主线程里面修改 UI
    private ViewPager bannerPager;

    private List<ImageView> dots;
    private List<ImageView> banners;
    /**
     * Created by startAutoScroll and shut down in onDestroyView.
     */
    private ScheduledExecutorService autoScrollExecutor;
    /**
     * When false, setBanners sets up the pager without starting the timer.
     */
    boolean autoScroll = true;

    //切换轮播图片的任务
    private class AutoScrollTask implements Runnable {

        @Override
        public void run() {
            // With three banners, currentPage 2 becomes (2 + 1) % 3 = 0, so the carousel wraps to
            // the first image. This runs on the executor thread, so it only posts message 100 and
            // leaves the ViewPager change to bannerHandler.
            synchronized (bannerPager) {
                currentPage = (currentPage + 1) % banners.size();
                bannerHandler.sendEmptyMessage(100);
            }
        }
    }

    /**
     * A Handler created without an explicit Looper binds to the looper of the thread that builds
     * it. Message 100 then applies currentPage to the pager on that thread.
     */
    private Handler bannerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                bannerPager.setCurrentItem(currentPage);
            }
        }
    };

    private SeekBar slideBar;
    /**
     * Set by onStartTrackingTouch and onStopTrackingTouch. The gap between them tells a short tap
     * apart from a drag.
     */
    private long touchDownTime = 0;
    private long touchUpTime = 0;
    /**
     * Set when the slider reaches 100, so repeated progress callbacks at 100 open registration
     * only once. Cleared by the delayed reset in goRegister.
     */
    private boolean navigating = false;
    //优惠券小icon
    private ImageView couponIcon;
    /**
     * prodCodeId of the last new-user product opened by openNewUserDetail.
     */
    private String productId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.aim_fragment_main, null, false);
        mainDesc = (TextView) rootView.findViewById(R.id.tv_main_desc);
        rootView.findViewById(R.id.btn_msg_bell).setOnClickListener(this);
        mainDesc.setOnClickListener(this);
        slideBar = (SeekBar) rootView.findViewById(R.id.skb_main);

        slideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                AppLog.info(TAG, "AAA progress: " + i);
                // Reaching the full scale of 100 counts as a completed slide. navigating blocks a
                // second launch until goRegister's reset moves the bar back to 0.
                if (i == 100 && !navigating) {
                    navigating = true;
                    goRegister();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touchDownTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                touchUpTime = System.currentTimeMillis();
                // A press and release under 100 ms, for example down at 1000 and up at 1060,
                // counts as a tap and also opens registration. Both timestamps are then reset.
                if (touchUpTime - touchDownTime < 100) {
                    goRegister();
                    touchDownTime = 0;
                    touchUpTime = 0;
                }
            }
        });

        productProgress = (RoundProgressBar) rootView.findViewById(R.id.rpb_product);
        projectTitle = (TextView) rootView.findViewById(R.id.tv_project_title);
        rate = (TextView) rootView.findViewById(R.id.tv_main_rate);
        period = (TextView) rootView.findViewById(R.id.tv_product_period);
        amount = (TextView) rootView.findViewById(R.id.tv_product_amount);
        peopleCount = (TextView) rootView.findViewById(R.id.tv_product_peoples);

        rootView.findViewById(R.id.rl_qa).setOnClickListener(this);
        rootView.findViewById(R.id.rl_security).setOnClickListener(this);
        //优惠券图标
        couponIcon = (ImageView) rootView.findViewById(R.id.iv_main_coupon);
        couponIcon.setOnClickListener(this);
        // loginStatus 1 switches the main button to the blue bid label, shows the coupon icon and
        // hides the register slider. Any other value keeps the register label.
        if (CommonData.loginStatus == 1) {
            mainDesc.setText(R.string.aim_common_bid);
            mainDesc.setBackgroundResource(R.drawable.aim_btn_common_blue);
            couponIcon.setVisibility(View.VISIBLE);
            slideBar.setVisibility(View.INVISIBLE);
        } else {
            mainDesc.setText(R.string.aim_main_register);
        }
        // The host activity must be a BaseActivity. It is kept here for starting activities and
        // for the network and request calls.
        hostActivity = (BaseActivity) getActivity();
        bannerPager = (ViewPager) rootView.findViewById(R.id.myviewPager);
        dotLayout = (LinearLayout) rootView.findViewById(R.id.dotLayout);
        // Emptied so the dot row holds only the dots that setBanners adds.
        dotLayout.removeAllViews();
        redDot = (ImageView) rootView.findViewById(R.id.iv_blt_red);

        // Three independent requests. Their callbacks may arrive in any order, and each fills only
        // its own views.
        loadBanners();
        loadBulletin();
        loadProducts();
        return rootView;
    }

    public void goRegister() {
        // The register screen starts right away. One second later, the slider is reset to 0 and
        // navigating is cleared on this thread's handler.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                slideBar.setProgress(0);
                navigating = false;
            }
        }, 1000);
        Intent intent = new Intent();
        intent.setClass(hostActivity, AimRegisterActivity.class);
        hostActivity.startActivity(intent);
    }

    public void refresh() {
        AppLog.info(TAG, "AAA MAIN FRAG REFRESH");
        // Does nothing before the view exists. Only the bulletin and products are reloaded, so
        // banners and their timer are set up once per created view.
        if (rootView != null) {
            loadBulletin();
            loadProducts();
        }
    }

    @Override
    protected void handleBulletin(JSONObject result) {
        super.handleBulletin(result);
        // 判断消息是否已读
        if (!PrefsStore.getString("bulletinId", getActivity()).equalsIgnoreCase(bulletinId)) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.INVISIBLE);
        }
    }

    //获取最新运营项目列表
    private void loadProducts() {
        // A network type of 0 shows the network error dialog instead of sending a request.
        if (ApiClient.getNetworkType(hostActivity) == 0) {
            new NetErrorDialog(hostActivity).showThenDismiss();
        } else {
            String url = ApiEndpoints.productsUrl();
            ApiClient.getInstance(hostActivity).get(url, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    AppLog.info(TAG, "AAA main commend RESULT: " + result);
                    showProducts(result);
                }

                @Override
                public void onFailure(String err) {
                    showRequestError(hostActivity, err);
                    AppLog.info(TAG, "Error: " + err);
                    try {
                        JSONObject obj = new JSONObject(err);

                    } catch (JSONException e) {

                    }
                }
            });
        }
    }


    /**
     * Handles only error 0. The list is rebuilt on each success. An entry with a non-numeric
     * prodPeriod, prodStatus or quotaProgress is skipped, like one that throws JSONException.
     */
    private void showProducts(JSONObject response) {
        AppLog.info(TAG, "AAA result: " + response);
        if (response.optInt("error") == 0) {
            JSONArray pArray = response.optJSONArray("data");
            if (!products.isEmpty()) {
                products.clear();
            }
            if (pArray != null) {
                for (int i = 0; i < pArray.length(); i++) {
                    BuyMentDetailEntity product = new BuyMentDetailEntity();
                    try {
                        JSONObject p = pArray.getJSONObject(i);
                        product.setProdCodeId(p.optString("prodCodeId")); // prodCodeId
                        product.setExpectYearReturn(SystemUtils.formatOneDecimal(p.optString("expectYearReturn")));// expectYearReturn
                        product.setProdCompanyName(p.optString("prodCompanyName"));// prodCompanyName
                        product.setProdName(p.optString("prodName"));// prodName
                        product.setProdPeriod(Integer.parseInt(p.optString("prodPeriod")));// prodPeriod
                        product.setMaxRaisedAmount(p.optString("maxRaisedAmount"));// maxRaisedAmount
                        product.setInvestCount(p.optString("investCount"));// 投资人数
                        // For example, quotaProgress "63.8" parses to 63.8, and the cast truncates
                        // it to 63 for the round progress bar.
                        product.setQuotaProgress((int) Double.parseDouble(p.optString("quotaProgress")));// quotaProgress
                        // Only entries with prodStatus 1 are kept, in server order. Once
                        // maxProducts (3) are collected, later entries are still parsed but
                        // dropped.
                        if (Integer.parseInt(p.optString("prodStatus")) == 1 && products.size() < maxProducts) {
                            products.add(product);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // When no entry qualifies, the summary views are left unchanged and keep their
                // previous values.
                if (!products.isEmpty()) {
                    projectTitle.setText(products.get(0).getProdName());
                    rate.setText(products.get(0).getExpectYearReturn());
                    productProgress.setProgress(products.get(0).getQuotaProgress());
                    // The period and investor count are placed into formatted string resources;
                    // the amount is formatted by SystemUtils.
                    period.setText(getString(R.string.aim_common_days, products.get(0).getProdPeriod()));
                    amount.setText(SystemUtils.formatAmountWan(products.get(0).getMaxRaisedAmount(), hostActivity));
                    peopleCount.setText(getString(R.string.aim_newer_exp_nums, products.get(0).getInvestCount()));
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_main_desc) {
            // The main button opens only the first product, and only for a logged-in user once
            // products have loaded. Otherwise the click does nothing here.
            if (CommonData.loginStatus == 1 && !products.isEmpty()) {
                Intent buyIntent = new Intent();
                buyIntent.putExtra("productId", products.get(0).getProdCodeId());
                buyIntent.setClass(hostActivity, AimProductDetailActivity.class);
                hostActivity.startActivity(buyIntent);
            }
        } else if (id == R.id.rl_qa) {
            Intent qaIntent = new Intent();
            qaIntent.setClass(getActivity(), AimQues1Activity.class);
            startActivity(qaIntent);
        } else if (id == R.id.rl_security) {
            Intent webIntent = new Intent();
            webIntent.putExtra("url", ApiEndpoints.insuranceUrl());
            webIntent.setClass(getActivity(), AimWebViewActivity.class);
            startActivity(webIntent);
        } else if (id == R.id.iv_main_coupon) {
            //新用户红包
            openNewUserProduct();
        } else if (id == R.id.btn_msg_bell) {
            // Saving the current bulletinId means handleBulletin keeps the red dot hidden until
            // the server reports a different id.
            redDot.setVisibility(View.INVISIBLE);
            PrefsStore.putString("bulletinId", bulletinId, getActivity());
            Intent msgIntent = new Intent(getActivity(), AimWebViewActivity.class);
            msgIntent.putExtra("url", ApiEndpoints.articleNewsUrl());
            startActivity(msgIntent);
        }
    }

    //获取新用户优惠项目
    private void openNewUserProduct() {
        // Same offline check as loadProducts. Failures are only logged here, with no error shown.
        if (ApiClient.getNetworkType(hostActivity) == 0) {
            new NetErrorDialog(hostActivity).showThenDismiss();
        } else {
            String url = ApiEndpoints.newbieProductsUrl();
            ApiClient.getInstance(hostActivity).get(url, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    AppLog.info(TAG, "AAA newUser RESULT: " + result);
                    openNewUserDetail(result);
                }

                @Override
                public void onFailure(String err) {
                    AppLog.info(TAG, "Error: " + err);
                    try {
                        JSONObject obj = new JSONObject(err);

                    } catch (JSONException e) {

                    }
                }
            });
        }
    }

    /**
     * Uses the first entry of the "data" array; without one nothing is opened. The result with
     * code 530 comes back to this fragment's onActivityResult.
     */
    private void openNewUserDetail(JSONObject response) {
        if (response.optInt("error") == 0) {
            JSONArray myProducts = response.optJSONArray("data");
            JSONObject p = myProducts == null ? null : myProducts.optJSONObject(0);
            if (p == null) {
                return;
            }
            productId = p.optString("prodCodeId");
            Intent newUserIntent = new Intent();
            newUserIntent.setClass(hostActivity, AimExpDetailActivity.class);
            newUserIntent.putExtra("productId", productId);
            startActivityForResult(newUserIntent, SupportActivity.REQUEST_CODE_PRODUCT_DETAIL);
        }

    }

    private void loadBanners() {
        if (ApiClient.getNetworkType(getActivity()) == 0) {
            new NetErrorDialog(getActivity()).showThenDismiss();
        } else {
            String url = ApiEndpoints.bulletinType3Url();
            ApiClient.getInstance(getActivity()).get(url, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    AppLog.info(TAG, "AAA banner RESULT: " + result);
                    showBanners(result);
                }

                @Override
                public void onFailure(String err) {
                    showRequestError((BaseActivity) getActivity(), err);
                    AppLog.info(TAG, "Error: " + err);
                    try {
                        JSONObject obj = new JSONObject(err);

                    } catch (JSONException e) {

                    }
                }
            });
        }
    }

    protected void showBanners(JSONObject result) {
        if (result.optInt("error") == 0) {
            JSONArray array = result.optJSONArray("data");
            if (array != null) {
                setBanners(array);
            }
        }
    }

    public void setBanners(JSONArray array) {
        // Both lists are replaced on each call. They stay index-aligned because each non-null
        // entry adds one dot and one image, and a null entry adds neither.
        dots = new ArrayList<ImageView>();
        banners = new ArrayList<ImageView>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject jsonObj = array.optJSONObject(i);
            if (jsonObj != null) {
                ImageView dot = new ImageView(hostActivity);
                // Each dot is 20 by 20 with a margin of 10 on each side, as raw pixel values.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
                params.leftMargin = 10;
                params.rightMargin = 10;
                params.height = 20;
                params.width = 20;
                // Array index 0 starts selected, so if entry 0 is null, no dot starts highlighted.
                if (i == 0) {
                    dot.setBackgroundResource(R.drawable.aim_point_selected);
                } else {
                    dot.setBackgroundResource(R.drawable.aim_point_unselected);
                }
                dotLayout.addView(dot, params);
                dots.add(dot);

                ImageView imageView = (ImageView) LayoutInflater.from(hostActivity).inflate(R.layout.aim_scroll_vew_item, null);
                loadImage(imageView, jsonObj.optString("originUrl"));
                // Each banner opens its fileUrl with "/android" appended in the web view activity.
                // For example, a/b becomes a/b/android.
                final String fileUrl = jsonObj.optString("fileUrl") + "/android";
                AppLog.info(TAG, "fileUrl: " + fileUrl);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(hostActivity, AimWebViewActivity.class);
                        intent.putExtra("url", fileUrl);
                        hostActivity.startActivity(intent);
                    }
                });
                banners.add(imageView);
            }

        }

        // With no valid entries, the pager gets no adapter, no page listener and no timer.
        if (!banners.isEmpty()) {
            ImagePagerAdapter bannersAdapter = new ImagePagerAdapter((ArrayList) banners);
            bannerPager.setAdapter(bannersAdapter);
            bannerPager.setCurrentItem(0);
            bannerPager.addOnPageChangeListener(new PageChangeListener());

            if (autoScroll) {
                startAutoScroll();
            }
        }

    }

    /**
     * Each call creates a new executor, which onDestroyView() shuts down. The first advance comes
     * after 4 s, then one every 4 s.
     */
    private void startAutoScroll() {
        autoScrollExecutor = Executors.newSingleThreadScheduledExecutor();
        autoScrollExecutor.scheduleAtFixedRate(new AutoScrollTask(), 4, 4, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (autoScrollExecutor != null) {
            // shutdown stops further periodic runs of AutoScrollTask, so no new page advances are
            // posted after the view is gone.
            autoScrollExecutor.shutdown();
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * True while the pager settles after a drag or a setCurrentItem. The idle branch wraps the
         * pager only when it reached idle without settling.
         */
        boolean switching = false;

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动，空闲中
                    switching = false;
                    AppLog.info(TAG, "手势滑动，空闲中");
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中
                    switching = true;
                    AppLog.info(TAG, " 界面切换中");
                    break;
                case ViewPager.SCROLL_STATE_IDLE:// 滑动结束，即切换完毕或者加载完毕
                    // 当前为最后一张，此时从右向左滑，则切换到第一张
                    if (bannerPager.getCurrentItem() == bannerPager.getAdapter().getCount() - 1 && !switching) {
                        bannerPager.setCurrentItem(0);
                        AppLog.info(TAG, " 滑动到最后一张");
                    }
                    // 当前为第一张，此时从左向右滑，则切换到最后一张
                    else if (bannerPager.getCurrentItem() == 0 && !switching) {
                        bannerPager.setCurrentItem(bannerPager.getAdapter().getCount() - 1);
                        AppLog.info(TAG, " 滑动到第一张");
                    }
                    break;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps currentPage in step with manual swipes, so the next timer tick advances from
            // the page the user chose. The dot at position gets the selected drawable, and every
            // other dot the unselected one.
            currentPage = position;
            for (int i = 0; i < dots.size(); i++) {
                if (i == position) {
                    dots.get(position).setBackgroundResource(R.drawable.aim_point_selected);
                } else {
                    dots.get(i).setBackgroundResource(R.drawable.aim_point_unselected);
                }
            }
        }
    }

}
