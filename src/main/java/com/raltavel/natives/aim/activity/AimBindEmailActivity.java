/*
 * Binds or changes an email address in two steps. sendOtp validates the address and posts it to
 * the code endpoint while a 60-second countdown disables the send link. submit then validates the
 * address and the typed code and sends both with a PUT. Both steps read the address through
 * checkEmail, so it can be edited between sending and submitting. The shared countdown timer is
 * reset on failure and cancelled in onDestroy, so no ticks reach a finished page.
 */
package com.raltavel.natives.aim.activity;

import android.os.CountDownTimer;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.SystemUtils;

import org.json.JSONObject;

/**
 * 绑定或修改邮箱：先向邮箱发送验证码（emailOtpUrl），再提交邮箱和验证码（emailUrl）。
 * 成功后更新 CommonData.email 并返回 RESULT_OK（我的账户页随之显示"修改邮箱"）。
 */
public class AimBindEmailActivity extends BaseActivity {

	private static final String TAG = "AimBindEmailActivity";
	private EditText emailEdit;
	private EditText otpEdit;
	private TextView sendOtpView;
	private CountDownTimer otpTimer;

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_bind_email);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_bind_email_back).setOnClickListener(this);
		findViewById(R.id.btn_bind_email).setOnClickListener(this);
		sendOtpView = (TextView) findViewById(R.id.tv_bind_email_send_otp);
		sendOtpView.setOnClickListener(this);
		emailEdit = (EditText) findViewById(R.id.cet_bind_email);
		otpEdit = (EditText) findViewById(R.id.cet_bind_email_otp);
	}

	@Override
	public void doEvent() {
		// 已有邮箱时为修改
		if (!SystemUtils.isNullOrEmpty(CommonData.email)) {
			((TextView) findViewById(R.id.tv_bind_email_title)).setText(R.string.aim_common_modify_email);
			// The current address appears only as a hint. The field itself stays empty and must be
			// filled in to pass checkEmail.
			emailEdit.setHint(CommonData.email);
		}
	}

	/** 返回有效邮箱，无效时提示并返回 null */
	private String checkEmail() {
		String email = emailEdit.getText().toString().trim();
		if (SystemUtils.isNullOrEmpty(email)) {
			showToast(R.string.aim_bind_email_empty);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showToast(R.string.aim_bind_email_not_correct);
		} else {
			return email;
		}
		return null;
	}

	private boolean isOnline() {
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			return false;
		}
		return true;
	}

	private void sendOtp() {
		String email = checkEmail();
		if (email == null || !isOnline()) {
			return;
		}
		// The countdown starts before the request, so repeated taps cannot send twice. A server
		// error or a transport failure resets it so the user can retry at once.
		startOtpTimer();
		ApiClient.getInstance(activity).setShowLoading(true).post(ApiEndpoints.emailOtpUrl(),
				ApiEndpoints.emailJson(email).toString(), new ApiClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						if (result.optInt("error") == 0) {
							showToast(R.string.send_verify_code_success);
						} else {
							resetOtpTimer();
							showToast(result.optString("message"));
						}
					}

					@Override
					public void onStringSuccess(String response) {
						// This path shows the success toast without looking at the text, so any
						// reply of this kind counts as a sent code.
						showToast(R.string.send_verify_code_success);
					}

					@Override
					public void onFailure(String error) {
						resetOtpTimer();
						showRequestError(activity, error);
					}
				});
	}

	private void startOtpTimer() {
		sendOtpView.setEnabled(false);
		// 60000 ms in total, ticking every 1000 ms. Each tick shows whole seconds left, so 59999
		// ms shows 59.
		otpTimer = new CountDownTimer(60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				sendOtpView.setText(getString(R.string.send_verify_code_again, millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				resetOtpTimer();
			}
		}.start();
	}

	private void resetOtpTimer() {
		if (otpTimer != null) {
			otpTimer.cancel();
		}
		sendOtpView.setEnabled(true);
		sendOtpView.setText(R.string.send_verify_code);
	}

	private void submit() {
		final String email = checkEmail();
		if (email == null) {
			return;
		}
		String otp = otpEdit.getText().toString().trim();
		if (SystemUtils.isNullOrEmpty(otp)) {
			showToast(R.string.aim_common_input_otp);
			return;
		}
		if (!isOnline()) {
			return;
		}
		ApiClient.getInstance(activity).setShowLoading(true).put(ApiEndpoints.emailUrl(),
				ApiEndpoints.emailOtpJson(email, otp).toString(), new ApiClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						AppLog.info(TAG, "AAA bind email result: " + result);
						if (result.optInt("error") == 0) {
							// Set in memory before finishing, so code that reads CommonData.email
							// after this page returns sees the new address. Nothing is written to
							// preferences here.
							CommonData.email = email;
							showToast(R.string.aim_bind_email_ok);
							setResult(RESULT_OK);
							finish();
						} else {
							showToast(result.optString("message"));
						}
					}

					@Override
					public void onFailure(String error) {
						showRequestError(activity, error);
					}
				});
	}

	@Override
	protected void onDestroy() {
		if (otpTimer != null) {
			otpTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_bind_email_back) {
			// 未绑定时不返回 RESULT_OK，账户页的标签保持不变
			finish();
		} else if (id == R.id.tv_bind_email_send_otp) {
			sendOtp();
		} else if (id == R.id.btn_bind_email) {
			submit();
		}
	}
}
