/*
 * Shows an experience product and lets a logged-in user spend an unused coupon on it. doEvent
 * reads the "productId" extra, shows the balance or a login prompt, and starts loadProductDetail.
 * On success, handleProductDetail fills the rate, period and buyer count and only then calls
 * loadExpDetail, which looks for a coupon with status 0 and keeps its couponId and expAmount. The
 * now button passes these to AimExpPayActivity through goToPay, and onActivityResult marks the
 * coupon used when the pay screen reports expStatus 1. The two rows open the product introduction
 * and AimBuymentActivity for the same productId.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.BuyMentDetailEntity;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AimExpDetailActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "AimExpDetailActivity";
	private BaseActivity activity;
	private BuyMentDetailEntity product;
	
	private TextView rateView;
	private TextView daysView;
	private TextView peopleView;
	private TextView balanceView;
	private Button nowButton;
	private ImageView statusImage;
	
	/**
	 * Holds the buyer count text from the product response; onActivityResult shows this count plus
	 * one after a successful payment.
	 */
	private String investCount;
	/**
	 * couponId and expAmount are set by handleExpDetail from the first unused coupon and stay null
	 * when none exists, in which case the now button is disabled.
	 */
	private String couponId;
	private String expAmount;
	private String productId = "";

	@Override
	public void initLayout() {
		activity = this;
		setContentView(R.layout.aim_activity_exp_detail);
	}

	@Override
	public void initViews() {
		nowButton = (Button) findViewById(R.id.btn_newer_exp_now);
		nowButton.setOnClickListener(this);
		findViewById(R.id.btn_exp_detail_back).setOnClickListener(this);
		rateView = (TextView) findViewById(R.id.tv_exp_rate);
		daysView = (TextView) findViewById(R.id.tv_exp_days);
		peopleView = (TextView) findViewById(R.id.tv_exp_peoples);
		statusImage = (ImageView)findViewById(R.id.iv_exp_status);
		findViewById(R.id.rl_product_detail).setOnClickListener(this);
		findViewById(R.id.rl_buy_record).setOnClickListener(this);
		balanceView = (TextView) findViewById(R.id.tv_detail_balance);
	}

	@Override
	public void doEvent() {
		productId = getIntent().getStringExtra("productId");
		loadProductDetail();
		// Only loginStatus 1 counts as logged in here; the balance shown is CommonData.available
		// as text, read once when the screen starts.
		if(CommonData.loginStatus != 1){
			balanceView.setText(R.string.aim_common_after_login);
		}else {
			balanceView.setText(CommonData.available + "");
			}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void loadProductDetail() {
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
		} else {
			String url = ApiEndpoints.productUrl(productId);
			ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					handleProductDetail(json);
				}

				@Override
				public void onFailure(String error) {
					showRequestError(activity, error);
					try {
						new JSONObject(error);
					} catch (JSONException e) {
					}
				}
			});
		}

	}

	private void handleProductDetail(JSONObject result) {
		int ret = result.optInt("error");
		AppLog.info(TAG, "AAA product detail RESULT: " + result);
		// Any nonzero error ends the chain here, so loadExpDetail is never called and the coupon
		// lookup is not made.
		if (ret == 0) {
			JSONObject data = result.optJSONObject("data");
			product = new BuyMentDetailEntity();
			product.setProdCodeId(data.optString("prodCodeId"));
			String rate = data.optString("expectYearReturn");
			investCount = data.optString("investCount");
			peopleView.setText(getString(R.string.aim_newer_exp_nums, investCount));
			// The one-decimal rate is stored with setExpectYearReturn and read back for
			// rateView.
			String oneDecimalRate = SystemUtils.formatOneDecimal(rate);
			product.setExpectYearReturn(oneDecimalRate);
			AppLog.info(TAG, "AAA mProduct Name: " + data.optString("prodName"));
			product.setProdName(data.optString("prodName"));
			// prodPeriod must be an integer string, because Integer.parseInt throws
			// NumberFormatException on anything else.
			product.setProdPeriod(Integer.parseInt(data.optString("prodPeriod")));
			rateView.setText(product.getExpectYearReturn());
			daysView.setText(getString(R.string.aim_common_exp_days, product.getProdPeriod()));
			// The coupon request starts only after the product views are filled, so the two loads
			// always run in this order.
			loadExpDetail();
		}
	}
	
	private void loadExpDetail() {
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
		} else {
			String url = ApiEndpoints.couponsByProductUrl(productId);
			ApiClient.getInstance(activity).get(url,new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					handleExpDetail(json);
				}

				@Override
				public void onFailure(String error) {
					showRequestError(activity, error);
					try {
						new JSONObject(error);
					} catch (JSONException e) {
					}
				}
			});
		}

	}

	private void handleExpDetail(JSONObject result) {
		int ret = result.optInt("error");
		AppLog.info(TAG, "AAA exp detail result: " + result);
		if (ret == 0) {
			JSONArray data = result.optJSONArray("data");
			// hasCoupon becomes true once a coupon with status 0 is found; that first coupon
			// supplies couponId and expAmount and the loop stops.
			boolean hasCoupon = false;
			if(data!=null&&data.length()>0){
				for(int i =0; i<data.length(); i++){
					JSONObject exp = data.optJSONObject(i);
					int status = exp.optInt("status");
					if(status==0){
						hasCoupon = true;
						couponId = exp.optString("couponId");
						expAmount = exp.optString("amount");
						break;
					}
				}
			}
			// With no data, an empty array or only used coupons, the status image shows the none
			// state and the now button is greyed and disabled.
			if(!hasCoupon){
				//没券可用，按键变灰
				statusImage.setBackgroundResource(R.drawable.aim_newerexp_none);
				nowButton.setBackgroundResource(R.drawable.aim_common_gray_btn);
				nowButton.setEnabled(false);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.btn_newer_exp_now) {
			goToPay();
		} else if(vId == R.id.btn_exp_detail_back){
			setResult(RESULT_OK);
			finish();
		}else if(vId == R.id.rl_product_detail){
			Intent introduceAction = new Intent();
			introduceAction.setClass(activity, AimProductIntroduceActivity.class);
			introduceAction.putExtra("productId", productId);
			introduceAction.putExtra("bExpUse", true);
			startActivity(introduceAction);
		}else if(vId == R.id.rl_buy_record){
			Intent buyAction = new Intent();
			buyAction.putExtra("productId", productId);
			buyAction.setClass(activity, AimBuymentActivity.class);
			startActivity(buyAction);
		}
		
	}

	public void goToPay() {
		// A user who is not logged in is sent to the login screen, which is started without a
		// request code, so no result comes back here.
		if (CommonData.loginStatus != 1) {
			Intent actionLogin = new Intent();
			actionLogin.setClass(activity, AimLoginActivity.class);
			activity.startActivity(actionLogin);
		} else {
			Intent buyAction = new Intent();
			buyAction.setClass(activity, AimExpPayActivity.class);
			buyAction.putExtra("productId", productId);
			buyAction.putExtra("expAmount", expAmount);
			buyAction.putExtra("couponId", couponId);
			// Started for a result so that onActivityResult can react to the payment outcome.
			startActivityForResult(buyAction, REQUEST_CODE_EXP_PAY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.info(TAG, "AAA newerexp Result,data: " + data);
		AppLog.info(TAG, "AAA newerexp Result,requestCode: " + requestCode);
		AppLog.info(TAG, "AAA newerexp Result,resultCode: " + resultCode);
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EXP_PAY) {
			// expStatus defaults to -1 when the extra is absent, so only an explicit 1 marks the
			// coupon as used.
			int expStatus = data.getIntExtra("expStatus", -1);
			if(expStatus ==1){
				//置灰
				statusImage.setBackgroundResource(R.drawable.aim_newerexp_used);
				nowButton.setBackgroundResource(R.drawable.aim_common_gray_btn);
				nowButton.setEnabled(false);
				//人数+1, when the product load gave a count
				if(!SystemUtils.isNullOrEmpty(investCount)){
					// For example, an investCount of "12" is displayed as 13, while the field
					// itself keeps "12".
					peopleView.setText(getString(R.string.aim_newer_exp_nums, (Integer.parseInt(investCount)+1)+""));
				}
			}
		}
	}
}
