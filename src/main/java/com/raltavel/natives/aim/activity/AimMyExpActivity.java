/*
 * Shows the user's coupons with summary totals and opens each one according to its status. Every
 * onResume installs a fresh ExpAdapter and calls loadCoupons, which sends no request when offline
 * or logged out. parseCoupons rebuilds expList from the response and notifies the adapter, which
 * reads expList directly. The saveAccountInfo override copies the current, expected and total
 * coupon figures from CommonData into the header. Tapping a row opens the description screen for
 * status 0 or the benefit screen for status 1.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.ExpInfo;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coupon list screen. ExpInfo carries each coupon under its JSON names; productNames holds only
 * the first product name here.
 */
public class AimMyExpActivity extends BaseActivity {
	private static final String TAG = "AimMyExpActivity";

	private BaseActivity activity;

	private LinearLayout expLayout;

	private ListView listView;

	private ExpAdapter adapter;

	/**
	 * Shared by the adapter and the item click listener; list positions map straight to indexes
	 * here.
	 */
	private ArrayList<ExpInfo> expList = new ArrayList<ExpInfo>();

	private ImageView emptyView;

	private TextView currentText;

	private TextView expectText;

	private TextView totalText;

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_my_exp);
		activity = this;
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_experience_back).setOnClickListener(this);
		expLayout = (LinearLayout) findViewById(R.id.ll_exp);
		emptyView = (ImageView) findViewById(R.id.iv_exp_none);

		currentText = (TextView) findViewById(R.id.tv_exp_current);
		expectText = (TextView) findViewById(R.id.tv_exp_expect);
		totalText = (TextView) findViewById(R.id.tv_exp_total);
		listView = (ListView) findViewById(R.id.lv_exp_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ExpInfo exp = expList.get(position);
				Intent intent = new Intent();
				int status = exp.getStatus();
				// Status 0 opens the description screen with couponId and waits for a result.
				// Status 1 opens the benefit screen with couponCode. Any other status does nothing
				// on tap.
				if (status == 0) {
					intent.putExtra("couponId", exp.getCouponId());
					intent.setClass(activity, AimExpDescActivity.class);
					startActivityForResult(intent, REQUEST_CODE_USE_EXP);
				} else if (status == 1) {
					AppLog.info(TAG,
							"AAA couponCode: " + exp.getCouponCode());
					intent.putExtra("couponCode", exp.getCouponCode());
					intent.setClass(activity, AimExpBenefitActivity.class);
					startActivity(intent);
				}
			}
		});

	}

	@Override
	public void doEvent() {
		loadMyFinance();
	}

	@Override
	protected void saveAccountInfo(JSONObject object) {
		super.saveAccountInfo(object);
		// Base processing runs first, then the three header figures are read from CommonData.
		currentText.setText(CommonData.couponProfit);
		expectText.setText(CommonData.couponExpect);
		totalText.setText(CommonData.totalCoupon);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.info(TAG, "onResume ");
		// A new adapter is bound each time the screen resumes. Until the new response arrives, it
		// shows whatever expList already holds.
		adapter = new ExpAdapter();
		listView.setAdapter(adapter);
		loadCoupons();
	}

	private void loadCoupons() {
		// Offline shows the error dialog. A logged-out user gets no request and no message, so the
		// list keeps its current contents.
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			return;
		} else if (CommonData.loginStatus == 0)
			return;
		String url = ApiEndpoints.couponsUrl();
		ApiClient.getInstance(activity).setShowLoading(true).get(url,
				new ApiClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						AppLog.info(TAG, "AAA reqCoupon result: " + result);
						parseCoupons(result);
					}

					@Override
					public void onFailure(String error) {
						showRequestError(activity, error);
					}
				});
	}

	private void parseCoupons(JSONObject response) {
		// A non-zero error leaves expList and both views as they were.
		if (response.optInt("error") == 0) {
			JSONArray datas = response.optJSONArray("data");
			// Missing or empty data shows the toast and the empty image and hides the list.
			// expList is not cleared in this branch, but its rows stay hidden.
			if (datas == null || datas.length() <= 0) {
				showToast(R.string.aim_common_no_exp);
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				return;
			} else {
				// Clearing before refilling keeps repeated resumes from stacking the same coupons
				// twice.
				if (!expList.isEmpty())
					expList.clear();
				for (int i = 0; i < datas.length(); i++) {
					ExpInfo exp = new ExpInfo();
					JSONObject data = datas.optJSONObject(i);
					exp.setCouponId(data.optString("couponId"));
					exp.setCouponCode(data.optString("couponCode"));
					exp.setAmount(data.optString("amount"));
					exp.setStatus(data.optInt("status"));
					exp.setValidFrom(SystemUtils.getDatePart(data
							.optString("validFrom")));
					AppLog.info(TAG, "AAA setExpStart: " + exp.getValidFrom());
					exp.setValidThru(SystemUtils.getDatePart(data
							.optString("validThru")));
					AppLog.info(TAG, "AAA setExpEnd: " + exp.getValidThru());
					exp.setSummary(data.optString("summary"));
					JSONArray prods = data.optJSONArray("products");
					// Only the first product's prodName is kept. With no products, an empty string
					// is stored so the range text still formats.
					if (prods != null && prods.length() > 0) {
						JSONObject prod = prods.optJSONObject(0);
						exp.setProductNames(prod.optString("prodName"));
					} else {
						exp.setProductNames("");
					}
					expList.add(exp);
				}
				// expList was changed in place, so the adapter is notified before the list is
				// shown again.
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {

		if (R.id.btn_experience_back == v.getId()) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public class ExpAdapter extends BaseAdapter {

		/**
		 * Every method reads the enclosing expList, so the adapter holds no copy and sees changes
		 * once notifyDataSetChanged is called.
		 */
		public int getCount() {
			return expList.size();
		}

		public Object getItem(int position) {
			return expList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their views cached in a ViewHolder set as the tag.
			// Recycled rows reuse that holder instead of looking the views up again.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.aim_exp_list_item, null);
				holder = new ViewHolder();
				holder.background = (LinearLayout) convertView
						.findViewById(R.id.ll_my_exp_item_bg);
				holder.amountText = (TextView) convertView
						.findViewById(R.id.tv_exp_pay_amount);
				holder.couponCodeText = (TextView) convertView
						.findViewById(R.id.tv_exp_pay_couponcode);
				holder.periodText = (TextView) convertView
						.findViewById(R.id.tv_exp_pay_period);
				holder.rangeText = (TextView) convertView
						.findViewById(R.id.tv_exp_pay_range);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ExpInfo exp = expList.get(position);

			// Any status other than 0 gets the gray background; status 0 gets the layout's own
			// background back, since a reused row may have been gray.
			if (0 != exp.getStatus()) {
				holder.background
						.setBackgroundResource(R.drawable.aim_exp_item_bg_gray);
			} else {
				holder.background
						.setBackgroundResource(R.drawable.aim_bg_newer_exp_list_item);
			}

			holder.amountText.setText(exp.getAmount());

			String couponCode = activity.getString(
					R.string.aim_newer_exp_couponcode, exp.getCouponCode());
			holder.couponCodeText.setText(couponCode);

			// The period line wraps the range from SystemUtils.formatDateRange in
			// aim_newer_exp_period. The coupon code and product name are put into their own
			// strings the same way.
			String validRange = SystemUtils.formatDateRange(exp.getValidFrom(),
					exp.getValidThru());
			String period = activity
					.getString(R.string.aim_newer_exp_period, validRange);
			holder.periodText.setText(period);

			String range = activity.getString(R.string.aim_newer_exp_range,
					exp.getProductNames());
			holder.rangeText.setText(range);

			return convertView;
		}

		/**
		 * Caches one row's views; it is stored as that row view's tag.
		 */
		public class ViewHolder {
			public LinearLayout background;
			public TextView amountText;
			public TextView couponCodeText;
			public TextView periodText;
			public TextView rangeText;
		}
	}

}
