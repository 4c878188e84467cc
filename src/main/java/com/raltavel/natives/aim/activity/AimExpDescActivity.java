/*
 * Shows the details of one experience coupon and lets the user go on to use it. doEvent passes the
 * "couponId" extra to loadCoupon, and showCoupon fills the code, validity range, amount and
 * product names. When the coupon lists products, showCoupon stores the first product's prodCodeId
 * and reveals the use button. That button opens AimExpDetailActivity for the product, and a
 * RESULT_OK reply from it makes this screen finish with RESULT_OK as well.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**体验券描述
 */
public class AimExpDescActivity extends BaseActivity {

	private static final String LOG_TAG = "AimExpDescActivity";

	private BaseActivity activity;
	private TextView couponCodeView;
	private TextView validView;
	private TextView amountView;
	private TextView productsView;
	private Button useButton;
	/**
	 * Set only by showCoupon and read only by the use button, which stays hidden until this value
	 * has been set.
	 */
	private String prodCodeId;

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_exp_desc);
		activity = this;
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_expdesc_back).setOnClickListener(this);
		useButton = (Button) findViewById(R.id.btn_exp_use);
		useButton.setOnClickListener(this);
		couponCodeView = (TextView) findViewById(R.id.tv_couponcode);
		validView = (TextView) findViewById(R.id.tv_exp_period);
		amountView = (TextView) findViewById(R.id.tv_exp_amount);
		productsView = (TextView) findViewById(R.id.tv_exp_products);
	}

	@Override
	public void doEvent() {
		String couponId = getIntent().getStringExtra("couponId");
		loadCoupon(couponId);
	}

	private void loadCoupon(String couponId) {
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
		} else {
			String url = ApiEndpoints.couponUrl(couponId);
			ApiClient.getInstance(activity).setShowLoading(true).get(url,new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					AppLog.info(LOG_TAG, "AAA req Coupon desc result: " + json);
					showCoupon(json);
				}

				@Override
				public void onFailure(String error) {
					showRequestError(activity, error);
				}
			});
		}
	}


	private void showCoupon(JSONObject json) {
		int error = json.optInt("error");
		if (error == 0) {
			JSONObject data = json.optJSONObject("data");
			AppLog.info(LOG_TAG, "AAA couponcode: " + data.optString("couponCode"));
			couponCodeView.setText(data.optString("couponCode"));
			// Only the date part of validFrom and validThru is kept before formatDateRange joins
			// the two into one text for validView.
			String validFrom = SystemUtils.getDatePart(data.optString("validFrom"));
			AppLog.info(LOG_TAG, "AAA validFrom: " + validFrom);
			String validThru = SystemUtils.getDatePart(data.optString("validThru"));
			String valid = SystemUtils.formatDateRange(validFrom, validThru);
			validView.setText(valid);
			amountView.setText(data.optString("amount"));
			JSONArray products = data.optJSONArray("products");
			StringBuilder builder = new StringBuilder();
			// Names are joined with " ; " between them and nothing after the last, so products A
			// and B give "A ; B"; entries that are not objects are skipped.
			if(products!=null&&products.length()>0){
				for(int i=0; i<products.length();i++){
					JSONObject product = products.optJSONObject(i);
					if(product!=null){
						String prodName = product.optString("prodName");
						if(i!=products.length()-1){
							builder.append(prodName+" ; ");
						}else{
							builder.append(prodName);
						}
					}
				}
				if(products.length()==0){
					prodCodeId = String.valueOf(data.optInt("prodCodeId"));
				}else{
					// The first product's prodCodeId is the one passed on as productId, whatever
					// other products the coupon lists.
					prodCodeId = products.optJSONObject(0).optString("prodCodeId");
				}
				AppLog.info(LOG_TAG, "mProdCodeId: " + prodCodeId);
				useButton.setVisibility(View.VISIBLE);
			}
			productsView.setText(builder.toString());
		} else {
			// A nonzero error shows the server's message as a toast and leaves the views unfilled.
			String message = json.optString("message");
			showToast(message);
		}
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.btn_expdesc_back) {
			setResult(RESULT_OK);
			finish();
		} else if (vId == R.id.btn_exp_use) {
			Intent detailAction = new Intent();
			detailAction.setClass(activity, AimExpDetailActivity.class);
			detailAction.putExtra("productId", prodCodeId);
			startActivityForResult(detailAction, REQUEST_CODE_USE_EXP);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.info(LOG_TAG, "AAA exp requestCode: "+requestCode);
		AppLog.info(LOG_TAG, "AAA resultCode: "+resultCode);
		AppLog.info(LOG_TAG, "AAA data: "+data);
		super.onActivityResult(requestCode, resultCode, data);
		// AimExpDetailActivity's back button also returns RESULT_OK, so leaving that screen by its
		// back button closes this one too.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_USE_EXP) {
			setResult(RESULT_OK);
			finish();
		}
	}

}
