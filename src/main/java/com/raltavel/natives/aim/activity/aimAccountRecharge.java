/*
 * Runs a screen that tops up an account from a bank card. It shows the card passed in by the
 * caller and fetches that bank's per-charge limit. It sends a one-time code with a resend
 * countdown and submits the deposit. A recharge click checks the network, amount, password and
 * code, then fetches a salt, hashes the trade password with it and posts the deposit. Every
 * failure path clears rechargeInProgress so the button works again. The countdown runs on
 * CountdownHandler, which holds the activity only through a weak reference and re-posts itself
 * once a second while sendOtpButton stays disabled.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.BankUtil;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;
import com.raltavel.natives.aim.widget.ClearEditText;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class aimAccountRecharge extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * The only message CountdownHandler acts on; any other what value falls through its switch and
	 * is ignored.
	 */
	private final static int MSG_COUNTDOWN = 0x500;
	private final static int COUNTDOWN_SECONDS = 60;

	/**
	 * Drives the resend countdown. Each MSG_COUNTDOWN redraws the button label with the current
	 * seconds. It then either schedules a one-second tick that decrements countdown and sends the
	 * message again, or restores the button. Because the activity is held weakly, a finished
	 * activity can be collected while ticks are still queued, so every access re-checks get().
	 */
	static class CountdownHandler extends Handler {
		private WeakReference<aimAccountRecharge> activityRef;

		CountdownHandler(WeakReference<aimAccountRecharge> ref) {
			this.activityRef = ref;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COUNTDOWN:
				if (activityRef != null && activityRef.get() != null) {
					activityRef.get().sendOtpButton.setText(String.format(activityRef.get().getString(
							R.string.send_verify_code_again), activityRef.get().countdown));
					// The loop goes on only while seconds remain and the button is still disabled.
					// For example, at countdown 1 the label shows 1 and a tick sets it to 0. The
					// next message shows 0 and takes the else branch to reset.
					if (activityRef.get().countdown > 0 && !activityRef.get().sendOtpButton.isEnabled()) {
						postDelayed(new Runnable() {

							@Override
							public void run() {
								if (activityRef != null && activityRef.get() != null) {
									activityRef.get().countdown--;
									sendEmptyMessage(MSG_COUNTDOWN);
								}
							}
						}, 1000);
					} else {
						activityRef.get().resetSendButton();
					}
				}
				break;
			}
		}
	}

	/**
	 * Held only while onClick tests and sets rechargeInProgress, so two taps cannot both pass the
	 * check.
	 */
	private Object lock = new Object();
	private ClearEditText otpEditText;
	private TextView otpPromptView;
	private TextView sendOtpButton;
	/**
	 * Captured in doRecharge before the salt request and read later by submitRecharge when it
	 * builds the deposit body.
	 */
	private String otpInput;
	/**
	 * Filled from the otp field of a successful code request in requestOtp.
	 */
	private String otpCode;
	private CountdownHandler handler;
	private int countdown = COUNTDOWN_SECONDS;
	/**
	 * Set true on a recharge click and cleared on every validation or request failure. It stays
	 * true on success because the activity then finishes.
	 */
	boolean rechargeInProgress = false;
	String availableBalance = "0";

	/**
	 * Called when the countdown reaches zero or the code request fails, so the next press starts
	 * again from COUNTDOWN_SECONDS.
	 */
	private void resetSendButton() {
		sendOtpButton.setEnabled(true);
		countdown = COUNTDOWN_SECONDS;
		sendOtpButton.setText(getString(R.string.send_verify_code));
	}

	@Override
	public void initLayout() {
		activity = this;
		setContentView(R.layout.aim_account_recharge);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_recharge_back).setOnClickListener(this);
		findViewById(R.id.btn_recharge).setOnClickListener(this);
		findViewById(R.id.forget).setOnClickListener(this);
		final EditText totalAmount = (EditText) this.findViewById(R.id.totalAmount);
		// keeps at most two decimals, prefixes a lone "." with "0" and drops leading zeros
		totalAmount.addTextChangedListener(new TextWatcher() {
			private boolean isChanged = false;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().contains(".")) {
					// Trims the text to two decimals. For "12.345" the length is 6 and the dot is
					// at 2, so 6-1-2=3 exceeds 2 and the text is cut to index 5, giving "12.34".
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1);
						totalAmount.setText(s);
						totalAmount.setSelection(s.length());
					}
				}
				// A lone "." becomes "0." with the cursor placed after it. Each setText here fires
				// onTextChanged again on the new text.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					totalAmount.setText(s);
					totalAmount.setSelection(2);
				}
				// A leading zero not followed by a dot is collapsed: "05" has "5" at index 1, so
				// the field is reset to "0". "0.5" is kept.
				if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						totalAmount.setText(s.subSequence(0, 1));
						totalAmount.setSelection(1);
						return;
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		otpPromptView = (TextView) findViewById(R.id.tv_charge_otp_prompt);
		// Created here, before any send-code click, because startCountdown posts to it.
		handler = new CountdownHandler(new WeakReference<aimAccountRecharge>(this));
		otpEditText = (ClearEditText) findViewById(R.id.cet_charge_otp);
		sendOtpButton = (TextView) findViewById(R.id.tv_charge_sendotp);
		sendOtpButton.setOnClickListener(this);
	}

	@Override
	public void doEvent() {
		// bankName and cardNo must be present in the launching intent; trim and length are called
		// on them directly.
		String bankName = getIntent().getStringExtra("bankName");
		availableBalance = getIntent().getStringExtra("available");
		String bankNo = getIntent().getStringExtra("bankNo");
		String cardNo = getIntent().getStringExtra("cardNo");
		ImageView bankIcon = (ImageView) findViewById(R.id.bank_icon);
		BankUtil.setBankIcon(bankNo, bankIcon);
		TextView textbank = (TextView) findViewById(R.id.tv_bank_name);
		textbank.setText(bankName.trim());
		TextView textCardNo = (TextView) findViewById(R.id.cardNo);
		// Only the last four digits are shown, and only for numbers longer than four characters.
		// For example, "6222000012345678" shows "5678" after the prefix.
		if (cardNo.length() > 4) {
			textCardNo.setText("尾号"
					+ cardNo.substring(cardNo.length() - 4, cardNo.length()).trim());

		}

		queryBankLimit(bankNo);
	}

	private void showLimitWarning(String limit) {
		TextView tvLimitOut = (TextView) findViewById(R.id.textLimitOut);
		TextView tvLimitOutVal = (TextView) findViewById(R.id.LimitOut);
		// limit must parse as a number. Above 1 it is formatted with formatAmountWan into both
		// views. At 1 or below, including "0", both labels are hidden.
		if (Double.valueOf(limit) > 1) {
			tvLimitOutVal.setText(SystemUtils.formatAmountWan(limit, activity));
			tvLimitOut.setText("温馨提示：该卡本次充值最多"
					+ SystemUtils.formatAmountWan(limit, activity) + "元");
		} else {
			tvLimitOut.setVisibility(View.INVISIBLE);
			tvLimitOutVal.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return false;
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
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_recharge_back:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.forget:
			Intent gotoResetTaskPass = new Intent();
			gotoResetTaskPass.setClass(activity, aimResetTradeAcitivity.class);
			startActivity(gotoResetTaskPass);
			break;
		case R.id.btn_recharge:
			synchronized (lock) {
				if (rechargeInProgress) {
					return;
				}
				rechargeInProgress = true;
			}
			String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
			String amount = ((EditText) findViewById(R.id.totalAmount))
					.getText()
					.toString()
					.trim();
			doRecharge(password, amount);
			break;
		// Disables the button, requests a code and starts the countdown, then shows the prompt
		// with the stored phone number.
		case R.id.tv_charge_sendotp:
			startCountdown();
			String phone = PrefsStore.getString("cellphone", activity);
			otpPromptView.setText(getString(R.string.aim_newer_exp_otp_prompt, phone));
			break;
		}
	}

	private void startCountdown() {
		// Disabling comes before the first MSG_COUNTDOWN because the handler only keeps ticking
		// while the button is disabled. The failure callbacks of requestOtp re-enable it, which
		// ends the loop on the next tick.
		sendOtpButton.setEnabled(false);
		requestOtp();
		handler.sendEmptyMessage(MSG_COUNTDOWN);
	}

	private void doRecharge(final String password, final String amount) {
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			rechargeInProgress = false;
			return;
		}
		if (amount.length() == 0) {
			showToast("请输入充值金额");
			rechargeInProgress = false;
			return;
		}
		if (password.length() == 0) {
			showToast("请输入交易密码");
			rechargeInProgress = false;
			return;
		}
		// The amount is parsed as a double after the empty check, so "0.5" is rejected here as
		// below 1.
		if (Double.valueOf(amount) < 1) {
			showToast("充值金额必须大于1元");
			rechargeInProgress = false;
			return;
		}
		otpInput = otpEditText.getText().toString().trim();
		if (SystemUtils.isNullOrEmpty(otpInput)) {
			showToast(R.string.aim_common_input_otp);
			rechargeInProgress = false;
			return;
		}
		// The loader stays up through the salt request into submitRecharge, which hides it. Every
		// failure path in between hides it itself.
		showLoading();
		// fetch the salt for hashing the trade password
		String saltUrl = ApiEndpoints.signinSaltUrl(PrefsStore.getString(
				"cellphone", activity));
		ApiClient.getInstance(activity).get(saltUrl, new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				AppLog.info("AbsSupportActivity", "AAA result: " + json);
				try {
					JSONObject data = json.optJSONObject("data");
					int code = json.optInt("error");
					if (code != 0) {
						hideLoading();
						showToast(R.string.aim_common_charge_failed);
						rechargeInProgress = false;

					} else {
						String salt = data.optString("salt");
						AppLog.info("AbsSupportActivity", "AAA result,SALT: " + salt);
						// The hash from the salt and the typed trade password is what gets posted;
						// the plain password is not passed on to submitRecharge.
						String hexshapassword = PasswordWrapper.hashPasswordPlain(password, salt);
						submitRecharge(hexshapassword, amount);
					}
				} catch (Exception e) {
					hideLoading();
					rechargeInProgress = false;
				}
			}

			@Override
			public void onFailure(String errMsg) {
				hideLoading();
				showToast(R.string.aim_common_charge_failed);
				showRequestError(activity, errMsg);
				rechargeInProgress = false;
			}
		});
	}

	/**
	 * Posts the deposit with the hashed password, the amount and otpInput. When error is 0 it sets
	 * RESULT_OK and finishes, leaving rechargeInProgress set. A server error shows the server's
	 * message. A missing key falls to the generic failure toast.
	 */
	private void submitRecharge(String password, String amount) {
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			rechargeInProgress = false;
			return;
		}
		String url = ApiEndpoints.depositUrl();
		JSONObject js = ApiEndpoints.purchaseJson(password, amount, otpInput);
		ApiClient.getInstance(activity).post(url, js.toString(), new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				AppLog.info("AbsSupportActivity", "AAA recharge RESULT: " + json);
				hideLoading();
				try {
					if (json.getInt("error") == 0) {
						showToast(R.string.aim_common_charge_ok);
						setResult(RESULT_OK);
						activity.finish();
					} else {
						String msg = json.getString("message");
						showToast(msg);
						rechargeInProgress = false;
					}
				} catch (JSONException e) {
					// ignore and toast default msg
					showToast(R.string.aim_common_charge_failed);
					rechargeInProgress = false;
				}
			}

			@Override
			public void onFailure(String errMsg) {
				hideLoading();
				showToast(R.string.aim_common_charge_failed);
				showRequestError(activity, errMsg);
				rechargeInProgress = false;
			}
		});
	}

	/**
	 * Called once from doEvent. Only a non-empty oneUpperLimitOut reaches showLimitWarning; a
	 * missing key lands in the catch and toasts.
	 */
	private void queryBankLimit(String bankNo) {
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			rechargeInProgress = false;
			return;
		}
		String url = ApiEndpoints.bankByNoUrl(bankNo);
		ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				AppLog.info("AbsSupportActivity", "AAA RESULT: " + json);
				String oneUpperLimitOut = "";
				try {
					if (json.getInt("error") == 0) {
						JSONObject jsonData = json.getJSONObject("data");
						oneUpperLimitOut = jsonData.getString("oneUpperLimitOut");
						if (!"".equals(oneUpperLimitOut)) {
							showLimitWarning(oneUpperLimitOut);
						}
					} else {
						String msg = json.getString("message");
						showToast(msg);
					}

				} catch (JSONException e) {
					showToast("获取银行信息不成功");
				}
			}

			@Override
			public void onFailure(String errMsg) {
				showRequestError(activity, errMsg);
				rechargeInProgress = false;
			}
		});
	}

	private void requestOtp() {
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			rechargeInProgress = false;
			return;
		}
		String url = ApiEndpoints.depositOtpUrl();
		// Uses the client's own loading indicator. The failure and network-error hooks restore the
		// send button and hide loading before deferring to the default handling.
		ApiClient.getInstance(this).setShowLoading(true)
				.get(url, new ApiClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject json) {
						int code = json.optInt("error");
						AppLog.info("AbsSupportActivity", "AAA charge otp succ,code: " + code);
						if (code == 0) {
							JSONObject jsonData = json.optJSONObject("data");
							if (jsonData != null) {
								otpCode = jsonData.optString("otp");
								showToast(R.string.send_verify_code_success);
							}
						} else {
							String msg = json.optString("message");
							showToast(msg);
						}
					}

					@Override
					public void onStringSuccess(String result) {
						AppLog.info("AbsSupportActivity", "AAA verifycode handleData succ!!!");
					}

					@Override
					public int onFailure(JSONObject json) {
						resetSendButton();
						activity.hideLoading();
						return super.onFailure(json);
					}

					@Override
					public int onNetworkError() {
						resetSendButton();
						activity.hideLoading();
						return super.onNetworkError();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
