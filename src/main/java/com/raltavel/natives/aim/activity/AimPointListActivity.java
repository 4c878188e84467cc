/*
 * Shows the user's available point balance and a three-tab, paged list of point journal entries:
 * all entries, gains and spends. doEvent starts two requests. saveAccountInfo stores balance
 * figures in CommonData and shows the available points. The journal response goes to
 * parsePointList, which fills three lists and only then builds the tab row and the pager. Tab
 * clicks move the pager, and pager page changes move the tab highlight, so the two stay in step by
 * child index.
 */
package com.raltavel.natives.aim.activity;

import android.app.Activity;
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
import com.raltavel.natives.aim.entity.PointInfo;
import com.raltavel.natives.aim.fragment.BaseFragment;
import com.raltavel.natives.aim.fragment.PointListFragment;
import com.raltavel.natives.aim.ui.IndicatorView;
import com.raltavel.natives.aim.ui.MyViewPager;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.DisplayUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AimPointListActivity extends BaseActivity {
	
	/**
	 * Set to this in initLayout and used as the Context for views, dialogs and requests, so
	 * initLayout must run before initViews.
	 */
	private BaseActivity activity;
	private static final String TAG = "AimPointListActivity";
	private MyViewPager viewPager;
	private IndicatorView indicatorView;
	private LinearLayout columnContainer;
	/**
	 * Drives the tab width, the number of tab views and the number of pages. setupIndicator reads
	 * tabTitleIds[i] for each i below this count, so the two must stay in step.
	 */
	private int tabCount = 3;
	private int currentPosition = 0;
	private static final float TAB_HEIGHT_DP = 33;
	private int selectedIndex = 0;
	// 滚动条容器宽高
	private int tabWidth = 0;
	private ArrayList<BaseFragment> fragments;
	private FragmentListAdapter adapter;
	private int[] tabTitleIds = {R.string.aim_deduction_total, R.string.aim_deduction_income,
			R.string.aim_deduction_expense};
	
	/**
	 * Every journal entry goes into allPoints; an entry with changeType 0 also goes into
	 * gainPoints, and one with changeType 2 also goes into spendPoints.
	 */
	private ArrayList<PointInfo> allPoints = new ArrayList<PointInfo>();
	private ArrayList<PointInfo> gainPoints = new ArrayList<PointInfo>();
	private ArrayList<PointInfo> spendPoints = new ArrayList<PointInfo>();
	private TextView pointCountView;

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_point_list);
		activity = this;
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_point_list_back).setOnClickListener(this);
		findViewById(R.id.tv_point_rule).setOnClickListener(this);
		indicatorView = (IndicatorView)findViewById(R.id.iv_indicator_view);
		columnContainer = (LinearLayout)findViewById(R.id.ll_column_container);
		viewPager = (MyViewPager)findViewById(R.id.vp_layout);
		// Each tab gets an equal share of the screen, e.g. 1080 px / 3 = 360 px. The same width
		// sizes the tab views and the indicator scroll offsets.
		tabWidth = DisplayUtil.getScreenWidth(activity) / tabCount;
		pointCountView = (TextView)findViewById(R.id.tv_point_count);
	}

	@Override
	public void doEvent() {
		loadMyFinance();
		loadPointInfo();
	}

	@Override
	protected void saveAccountInfo(JSONObject result) {
		// Only an error code of 0 updates anything; otherwise the shown count and CommonData stay
		// as they were.
		int error = result.optInt("error");
		if (error == 0) {
			JSONObject data = result.optJSONObject("data");
			// These values go into static CommonData fields, which are shared state that outlives
			// this activity.
			CommonData.totalAsset = data.optString("totalAsset");
			
			JSONObject jAssert = data.optJSONObject("asset");
			
			JSONObject jbalance = data.optJSONObject("balance");
			CommonData.available = jbalance.optString("available");
			CommonData.availablePoint = jAssert.optString("availablePoint");
			AppLog.info(TAG, "CommonData.availablePoint: " + CommonData.availablePoint);
			pointCountView.setText(CommonData.availablePoint);
		}
	}
	
	private void loadPointInfo() {
		// A network type of 0 is treated as offline: a dialog is shown and no request is sent, so
		// the tabs and pager are never built.
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
		} else {
			String url = ApiEndpoints.pointsJournalUrl();
			ApiClient.getInstance(activity).setShowLoading(true).get(url, new ApiClient.ResponseCallback() {

				@Override
				public void onSuccess(JSONObject result) {
					AppLog.info(TAG, "AAA point info result: " + result);
					parsePointList(result);
				}

				@Override
				public void onFailure(String error) {
					showRequestError(activity, error);
				}
			});
		}
	}
	
	/**
	 * Turns the journal response into PointInfo objects, then builds the tab row and the pager
	 * from the three lists.
	 */
	private void parsePointList(JSONObject result) {
		int error = result.optInt("error");
		if (error == 0) {
			JSONArray jData = result.optJSONArray("data");
			for (int i = 0; i < jData.length(); i++) {
				JSONObject optJSONObject = jData.optJSONObject(i);
				int changeType = optJSONObject.optInt("changeType");
				PointInfo pointInfo = new PointInfo();
				pointInfo.setDeltaAmount(optJSONObject.optInt("deltaAmount"));
				pointInfo.setCreatedAt(optJSONObject.optString("createdAt"));
				pointInfo.setSubject(optJSONObject.optString("subject"));
				allPoints.add(pointInfo);
				// Entries with any changeType other than 0 or 2 appear only on the total tab.
				switch (changeType) {
				case 0:
					gainPoints.add(pointInfo);
					break;
				case 2:
					spendPoints.add(pointInfo);
					break;
				default:
					break;
				}
			}
			// The tab row and pager are built only after a successful parse, so a nonzero error
			// code leaves both empty.
			setupIndicator();
			setupPager();
		}
	}

	private void setupIndicator() {
		// Clears old tabs first so that rebuilding does not stack a second set.
		columnContainer.removeAllViews();
		indicatorView.init(activity, selectedIndex, columnContainer);
		for (int i = 0; i < tabCount; i++) {
			// TAB_HEIGHT_DP (33 dp) is converted to pixels for the current screen density.
			int tabHeight = DisplayUtil.dpToPx(activity, TAB_HEIGHT_DP);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tabWidth,
					tabHeight);
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			TextView column = new TextView(activity);
			column.setTextAppearance(activity, R.style.indicator_view_text);
			if (i == 0) {
				column.setText(getString(tabTitleIds[i]));
			} else if (i == 1) {
				column.setText(getString(tabTitleIds[i]));
			} else if (i == 2) {
				column.setText(getString(tabTitleIds[i]));
			}
			column.setGravity(Gravity.CENTER);
			column.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			column.setTextColor(getResources().getColorStateList(R.color.aim_common_scroll_text_color));
			// The first tab starts selected to match the pager's initial page 0.
			if (i == 0) {
				column.setSelected(true);
			}
			LinearLayout item = new LinearLayout(activity);
			item.setBackgroundResource(R.drawable.aim_common_indicator_bg);
			if (i == 0) {
				item.setSelected(true);
			}
			
			// 此处Layout要加入tabWidth是计算不到指示器的边界。
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(tabWidth, tabHeight);
			item.setGravity(Gravity.CENTER);
			item.setLayoutParams(itemParam);
			item.addView(column);
			// The view id is set to the tab index.
			item.setId(i);

			// Inserting at index i keeps the child index equal to the page index, which the click
			// handler and onPageChanged rely on.
			columnContainer.addView(item, i, layoutParams);

			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the clicked child's index as the page number and sets the highlight
					// directly, without waiting for the page-change callback.
					for (int i = 0; i < columnContainer.getChildCount(); i++) {
						View item = columnContainer.getChildAt(i);
						
						if (item != v) {
							item.setSelected(false);
						} else {
							item.setSelected(true);
							viewPager.setCurrentItem(i);
						}
					}
				}
			});
		}		
	}
	
	/**
	 * Builds one PointListFragment per tab, each given its list under the key "pointInfos". Index
	 * 0 gets all entries, 1 gets gains and 2 gets spends.
	 */
	private void setupPager() {
		fragments = new ArrayList<BaseFragment>();
		for (int i = 0; i < tabCount; i++) {
			Bundle args = new Bundle();
			// Sets the class loader the bundle uses when its Parcelable PointInfo entries are read
			// back.
			args.setClassLoader(AimPointListActivity.class.getClassLoader());
			PointListFragment fragment = new PointListFragment();
			switch (i) {
			case 0:
				args.putParcelableArrayList("pointInfos", allPoints);
				break;
			case 1:
				args.putParcelableArrayList("pointInfos", gainPoints);
				break;
			case 2:
				args.putParcelableArrayList("pointInfos", spendPoints);
				break;

			default:
				break;
			}
			fragment.setArguments(args);
			fragments.add(fragment);
		}
		adapter = new FragmentListAdapter(activity.getSupportFragmentManager(),fragments);
		viewPager.setAdapter(adapter);
		viewPager.setScanScroll(true);
		// The listener is added after the adapter is set, so page changes from then on update the
		// tab row.
		viewPager.addOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Its onPageSelected(int) moves the pager to the given position and syncs the tab highlight; the other
	 * callbacks do nothing.
	 */
	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			viewPager.setCurrentItem(position);
			onPageChanged(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	/**
	 * Records the page and scrolls the indicator. With three tabs, pages 0 to 2 always scroll back
	 * to 0. The offset branch applies only to positions of tabCount or more, e.g. position 3 would
	 * scroll to tabWidth * (3 - 2) = one tab width.
	 */
	private void onPageChanged(int position) {
		
		AppLog.info(TAG, "AAA mCurPostion: " + position);
		currentPosition = position;	
		for (int i = 0; i < columnContainer.getChildCount(); i++) {
			if (currentPosition < tabCount) {				
				indicatorView.smoothScrollTo(0, 0);
			} else if (currentPosition >= tabCount) {
				indicatorView.smoothScrollTo(tabWidth * (currentPosition - (tabCount - 1)), 0);
			}
		}
		
		// Only the child whose index equals the page is selected; all others are cleared.
		for (int i = 0; i < columnContainer.getChildCount(); i++) {
			View item = columnContainer.getChildAt(i);
			item.setSelected((i == position) ? true : false);
		}
	}


	@Override
	public void onClick(View v) {
		// The back button finishes with RESULT_OK, and the rule link opens AimPointRuleActivity.
		int id = v.getId();
		if (id == R.id.btn_point_list_back) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (id == R.id.tv_point_rule) {
			Intent intent = new Intent();
			intent.setClass(activity, AimPointRuleActivity.class);
			startActivity(intent);
		}
	}

}
