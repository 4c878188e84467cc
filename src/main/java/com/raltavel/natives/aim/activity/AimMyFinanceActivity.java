/*
 * Shows the user's holdings and their profit and purchase history in a three-tab pager. doEvent
 * calls loadMyFinance and loadShares. saveAccountInfo, overridden here, fills the three totals
 * when its result has error 0. parseShares turns the share list into a list of holdings plus
 * profit and trade lists combined across all holdings. Only then does setupPager build the
 * fragments and set the adapter. Tabs and pages stay in step in both directions: tapping a tab
 * moves the pager, and the page listener moves the highlight.
 */
package com.raltavel.natives.aim.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.adapter.FragmentListAdapter;
import com.raltavel.natives.aim.entity.MyFinanceInfo;
import com.raltavel.natives.aim.entity.MyFinanceProductInfo;
import com.raltavel.natives.aim.fragment.BaseFragment;
import com.raltavel.natives.aim.fragment.MyFinanceFragment;
import com.raltavel.natives.aim.fragment.MyFinanceProductFragment;
import com.raltavel.natives.aim.ui.MyViewPager;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的理财（"我的"九宫格第 0 项）：资产合计，以及三个标签页：持有（MyFinanceFragment）、
 * 收益记录（MyFinanceProductFragment index 0）、买入记录（index 1），数据来自 shareListUrl：
 * data 为持有份额数组 {productName, updatedAt, amount, profit, term, rate, endAt,
 * profits:[{createdAt, amount}], trades:[{createdAt, amount}]}。
 */
public class AimMyFinanceActivity extends BaseActivity {

	private static final String TAG = "AimMyFinanceActivity";
	private MyViewPager viewPager;
	/**
	 * The order matches the pager pages, so tab i shows fragment i and the same index is used in
	 * both directions.
	 */
	private int[] tabIds = {R.id.tv_finance_tab_0, R.id.tv_finance_tab_1, R.id.tv_finance_tab_2};

	private ArrayList<MyFinanceInfo> shares = new ArrayList<MyFinanceInfo>();
	private ArrayList<MyFinanceProductInfo> profits = new ArrayList<MyFinanceProductInfo>();
	private ArrayList<MyFinanceProductInfo> trades = new ArrayList<MyFinanceProductInfo>();

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_my_finance);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_my_finance_back).setOnClickListener(this);
		viewPager = (MyViewPager) findViewById(R.id.vp_my_finance);
		for (int tabId : tabIds) {
			findViewById(tabId).setOnClickListener(this);
		}
		// Highlights the holdings tab at start, before any pages exist.
		selectTab(0);
	}

	@Override
	public void doEvent() {
		loadMyFinance();
		loadShares();
	}

	/** 账户资产（accountUrl）保存后显示持有本金、预期收益和累计收益 */
	@Override
	protected void saveAccountInfo(JSONObject result) {
		// super runs first, so whatever it stores from this result is in place before the three
		// CommonData values are shown.
		super.saveAccountInfo(result);
		if (result.optInt("error") == 0) {
			((TextView) findViewById(R.id.tv_finance_total_capital)).setText(CommonData.totalCapital);
			((TextView) findViewById(R.id.tv_finance_expect_profit)).setText(CommonData.expectProfit);
			((TextView) findViewById(R.id.tv_finance_total_profit)).setText(CommonData.totalProfit);
		}
	}

	private void loadShares() {
		// Offline, no adapter is ever set, and tab taps do nothing for the life of the page.
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			return;
		}
		ApiClient.getInstance(activity).setShowLoading(true).get(ApiEndpoints.shareListUrl(),
				new ApiClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						AppLog.info(TAG, "AAA share list result: " + result);
						parseShares(result);
					}

					@Override
					public void onFailure(String error) {
						showRequestError(activity, error);
					}
				});
	}

	private void parseShares(JSONObject result) {
		JSONArray data = result.optJSONArray("data");
		if (result.optInt("error") != 0 || data == null) {
			showToast(result.optString("message"));
			return;
		}
		for (int i = 0; i < data.length(); i++) {
			JSONObject share = data.optJSONObject(i);
			MyFinanceInfo info = new MyFinanceInfo();
			info.setProductName(share.optString("productName"));
			info.setStartDate(share.optString("updatedAt"));
			info.setEndDate(share.optString("amount"));
			info.setYieldRate(share.optString("profit"));
			info.setStatus(share.optString("term"));
			info.setBankName(share.optString("rate"));
			info.setRemark(share.optString("endAt"));
			shares.add(info);
			// Entries from every holding go into the same two lists, so the history tabs show all
			// holdings mixed together in server order.
			addEntries(share.optJSONArray("profits"), profits);
			addEntries(share.optJSONArray("trades"), trades);
		}
		setupPager();
	}

	private void addEntries(JSONArray entries, ArrayList<MyFinanceProductInfo> list) {
		// The null check sits in the loop condition, so a holding without profits or trades adds
		// nothing.
		for (int i = 0; entries != null && i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			MyFinanceProductInfo info = new MyFinanceProductInfo();
			// Only createdAt and amount are kept for each entry, stored through setProductCode and
			// setProductName.
			info.setProductCode(entry.optString("createdAt"));
			info.setProductName(entry.optString("amount"));
			list.add(info);
		}
	}

	private void setupPager() {
		ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
		Bundle args = new Bundle();
		// The class loader is set so the Parcelable entity lists in the Bundle can be unparceled
		// with the app's classes.
		args.setClassLoader(AimMyFinanceActivity.class.getClassLoader());
		args.putParcelableArrayList("financeInfos", shares);
		MyFinanceFragment shareFragment = new MyFinanceFragment();
		shareFragment.setArguments(args);
		fragments.add(shareFragment);
		// Index 0 gets the profit list and index 1 gets the trade list, and the index itself is
		// also passed as an argument.
		for (int index = 0; index < 2; index++) {
			args = new Bundle();
			args.setClassLoader(AimMyFinanceActivity.class.getClassLoader());
			args.putInt("index", index);
			args.putParcelableArrayList("infos", index == 0 ? profits : trades);
			MyFinanceProductFragment fragment = new MyFinanceProductFragment();
			fragment.setArguments(args);
			fragments.add(fragment);
		}
		viewPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager(), fragments));
		viewPager.setScanScroll(true);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabIds.length; i++) {
			findViewById(tabIds[i]).setSelected(i == position);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_my_finance_back) {
			// Back always returns RESULT_OK.
			setResult(RESULT_OK);
			finish();
			return;
		}
		for (int i = 0; i < tabIds.length; i++) {
			// Before the pager has an adapter, a tab tap does nothing, not even the highlight.
			if (id == tabIds[i] && viewPager.getAdapter() != null) {
				viewPager.setCurrentItem(i);
				selectTab(i);
			}
		}
	}
}
