/*
 * Shows the expected earnings of one experience coupon. doEvent passes the "couponCode" extra to
 * loadBenefit, which requests the order-coupon data with a loading indicator when the network is
 * up and the login status is not 0. showBenefit then fills the seven text views from the data
 * object, or shows the server's message as a toast.
 */
package com.raltavel.natives.aim.activity;

import android.view.View;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.SystemUtils;
import com.raltavel.natives.aim.ui.NetErrorDialog;

import org.json.JSONObject;

public class AimExpBenefitActivity extends BaseActivity {

	private static final String LOG_TAG = "AimExpBenefitActivity";
	
	private BaseActivity activity;
	private TextView expectedProfitView;
	private TextView rateView;
	private TextView periodView;
	private TextView amountView;
	private TextView receiveView;
	private TextView beginView;
	private TextView endView;

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_exp_benefit);
		activity = this;
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_exp_benefit_back).setOnClickListener(this);
		expectedProfitView = (TextView) findViewById(R.id.tv_exp_expect_total);
		rateView = (TextView) findViewById(R.id.tv_expect_year_return);
		periodView = (TextView) findViewById(R.id.tv_exp_period);
		amountView = (TextView) findViewById(R.id.tv_exp_amount);
		receiveView = (TextView) findViewById(R.id.tv_exp_receive);
		beginView = (TextView) findViewById(R.id.tv_exp_begin);
		endView = (TextView) findViewById(R.id.tv_exp_end);
	}

	@Override
	public void doEvent() {
		String couponCode = getIntent().getStringExtra("couponCode");
		loadBenefit(couponCode);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.btn_exp_benefit_back) {
			setResult(RESULT_OK);
			finish();
		} 
	}
	
	private void loadBenefit(String couponCode){
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
		} else {
			// When loginStatus is 0 no request is sent and no message appears, so the views keep
			// their layout text.
			if(CommonData.loginStatus!=0){
				String url = ApiEndpoints.orderCouponUrl(couponCode);
				ApiClient.getInstance(activity).setShowLoading(true).get(url,new ApiClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject json) {
						AppLog.info(LOG_TAG, "AAA reqCoupon "+" benefit result: "+json);
						showBenefit(json);
					}
		
					@Override
					public void onFailure(String error) {
						showRequestError(activity, error);
					}
				});
			}
		}
	}
	
	private void showBenefit(JSONObject json){
		int error = json.optInt("error");
		// An error field of 0, or no error field at all, counts as success.
		if(error==0){
			JSONObject data = json.optJSONObject("data");
			expectedProfitView.setText(data.optString("expectedProfit"));
			// The rate is shown as returned with a percent sign added, and the term is placed into
			// the aim_common_exp_days string.
			rateView.setText(data.optString("productRate")+"%");
			periodView.setText(getString(R.string.aim_common_exp_days, data.optString("term")));
			amountView.setText(data.optString("value"));
			String begin = data.optString("beginAt");
			String end = data.optString("endAt");
			String receive = data.optString("cashinAt");
			// The begin, end and receive dates all go through toSlashDate before display.
			beginView.setText(SystemUtils.toSlashDate(begin));
			endView.setText(SystemUtils.toSlashDate(end));
			receiveView.setText(SystemUtils.toSlashDate(receive));
		}else{
			String message = json.optString("message");
			showToast(message);
		}
	}
}
