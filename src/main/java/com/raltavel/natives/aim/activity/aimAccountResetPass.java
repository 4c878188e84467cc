/*
 * Changes the login password. Two fields take the old and new password, each with an eye button
 * that toggles visible text, and a button submits the change. Submission validates both locally
 * and fetches a salt for the stored phone. It hashes both passwords with that salt and checks the
 * old hash with a POST. Only on success does it PUT the new hash together with the reset token
 * from the launching intent. showLoading and hideLoading are overridden to flip submitEnabled, so
 * submit clicks are ignored from the salt request until a callback hides the loader.
 */
package com.raltavel.natives.aim.activity;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.login.AimLoginBaseActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.widget.ClearEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class aimAccountResetPass extends AimLoginBaseActivity {
	private final static String TAG = "aimAccountResetPass";
	private ClearEditText oldPasswordEdit;
	private ClearEditText newPasswordEdit;
	ImageButton showPasswordButton = null;
	ImageButton showNewPasswordButton = null;
	private Context context;
	private boolean passwordVisible = false;
	private boolean newPasswordVisible = false;
	private int errorCount = 0;
	/**
	 * Filled from the "resetToken" extra in doEvent and sent in the PUT body by submitNewPassword.
	 * It is null if the extra is absent.
	 */
	private String resetToken = "";
	private String mobileSn = "";
	private boolean submitEnabled = true;

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_change_pass);
		context = aimAccountResetPass.this;
	}

	@Override
	public void initViews() {
		findViewById(R.id.ibtn_show_psw).setOnClickListener(this);
		findViewById(R.id.btn_change_psw).setOnClickListener(this);
		findViewById(R.id.btn_pass_back).setOnClickListener(this);
		oldPasswordEdit = (ClearEditText) findViewById(R.id.cet_reset_psw);
		showPasswordButton = (ImageButton) findViewById(R.id.ibtn_show_psw);
		showPasswordButton.setOnClickListener(this);
		showNewPasswordButton = (ImageButton) findViewById(R.id.ibtn_show_pswc);
		showNewPasswordButton.setOnClickListener(this);
		newPasswordEdit = (ClearEditText) findViewById(R.id.cet_reset_pswc);

		TextView title = (TextView) findViewById(R.id.tv_changepass_title);
		title.setText(R.string.aim_common_modify_login_psw);
	}

	@Override
	public void doEvent() {
		resetToken = getIntent().getStringExtra("resetToken");
		mobileSn = getIntent().getStringExtra("mobileSn");
		// Only whether a token exists is logged, shown as "***" or empty, never its value.
		AppLog.info(TAG, "mToken: " + (TextUtils.isEmpty(resetToken) ? "" : "***"));
		AppLog.info(TAG, "mMobileSn: " + mobileSn);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Switches between the visible and hidden password input types. After each switch the
		// cursor is moved back to the end of the text.
		case R.id.ibtn_show_psw:
			if (!passwordVisible) {
				passwordVisible = true;
				showPasswordButton.setBackgroundResource(R.drawable.aim_pass_open);
				oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				oldPasswordEdit.setSelection(oldPasswordEdit.getText().length());
			} else {
				passwordVisible = false;
				showPasswordButton.setBackgroundResource(R.drawable.aim_pass_close);
				oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				oldPasswordEdit.setSelection(oldPasswordEdit.getText().length());
			}
			break;
		case R.id.ibtn_show_pswc:
			if (!newPasswordVisible) {
				newPasswordVisible = true;
				showNewPasswordButton.setBackgroundResource(R.drawable.aim_pass_open);
				newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				newPasswordEdit.setSelection(newPasswordEdit.getText().length());
			} else {
				newPasswordVisible = false;
				showNewPasswordButton.setBackgroundResource(R.drawable.aim_pass_close);
				newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				newPasswordEdit.setSelection(newPasswordEdit.getText().length());
			}
			break;
		case R.id.btn_change_psw:
			if (submitEnabled) {
				submitPasswordChange();
			}
			break;
		case R.id.btn_pass_back:
			setResult(RESULT_OK);
			finish();
			break;
		}

	}

	/**
	 * Checks run in order: old password empty, old password invalid, new password empty, new
	 * password invalid, then both the same. The first failure toasts and nothing is sent. The
	 * comparison is done after trimming, so passwords that differ only by surrounding spaces count
	 * as equal.
	 */
	private void submitPasswordChange() {
		final String oldPassword = oldPasswordEdit.getText().toString().trim();
		final String newPassword = newPasswordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(oldPassword)) {
			showToast("请输入原密码");
		} else if (!InputValidator.isValidPassword(oldPassword)) {
			showToast("请输入8-16位数字和字母组合的原密码");
		}

		else if (TextUtils.isEmpty(newPassword)) {
			showToast("请输入新密码");
		} else if (!InputValidator.isValidPassword(newPassword)) {
			showToast("请输入8-16位数字和字母组合的新密码");
		} else if (oldPassword.equals(newPassword)) {

			showToast("新密码不能和原密码一致，请重新设置");
		} else {
			if (ApiClient.getNetworkType(context) == 0) {
				new NetErrorDialog(context).showThenDismiss();
			} else {

				showLoading();
				String saltUrl = ApiEndpoints.signinSaltUrl(PrefsStore.getString(
						"cellphone", context));
				ApiClient.getInstance(context).get(saltUrl,
						new ApiClient.ResponseCallback() {
							@Override
							public void onSuccess(JSONObject json) {
								AppLog.info(TAG, "AAA result: " + json);
								JSONObject data = json.optJSONObject("data");
								int code = json.optInt("error");
								if (code != 0) {
									showToast(R.string.aim_common_login_error);
									hideLoading();
								} else {
									String salt = data.optString("salt");
									AppLog.info(TAG, "AAA result,SALT: " + salt);
									// Both passwords are hashed with the same salt, so the
									// old-password check and the new password stored both use the
									// hash from this one request.
									String hexshaOldPassword = PasswordWrapper.hashPasswordPlain(oldPassword, salt);
									String hexshaNewPassword = PasswordWrapper
											.hashPasswordPlain(newPassword, salt);
									resetPassword(hexshaOldPassword, hexshaNewPassword);
								}
							}

							@Override
							public void onFailure(String errMsg) {
								showRequestError((BaseActivity) context, errMsg);
								hideLoading();
								showToast("设置密码失败");
							}
						});
			}
		}
	}

	/**
	 * POSTs the old-password hash for checking. Only error 0 chains to submitNewPassword, and the
	 * loader stays shown for that second request. Every other path hides it, which re-enables
	 * submit.
	 */
	public void resetPassword(final String oldpassword, final String password) {

		if (ApiClient.getNetworkType(context) == 0) {
			new NetErrorDialog(context).showThenDismiss();
			hideLoading();
		} else {
			String url = ApiEndpoints.userPasswordValidateUrl();
			JSONObject js = ApiEndpoints.oldPasswordCheckJson(oldpassword);
			ApiClient.getInstance(this).post(url, js.toString(), new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					try {
						if (json.getInt("error") == 0) {
							submitNewPassword(password);
						} else {
							hideLoading();
							String msg = json.getString("message");
							showToast(msg);

						}
					} catch (JSONException e) {
						hideLoading();

					}
				}

				@Override
				public void onFailure(String errMsg) {
					showRequestError((BaseActivity) context, errMsg);
					hideLoading();
					showToast("检查原密码失败");
				}
			});

		}
	}

	/**
	 * PUTs the new hash with resetToken. The loader is hidden first and a toast is shown.
	 * handleLoginResult then receives every successful response, whatever its error code,
	 * including after a swallowed parse exception.
	 */
	public void submitNewPassword(String newpassword) {

		if (ApiClient.getNetworkType(context) == 0) {
			new NetErrorDialog(context).showThenDismiss();
			hideLoading();
		} else {
			String url = ApiEndpoints.userPasswordUrl();
			JSONObject js = ApiEndpoints.resetPasswordJson(newpassword, resetToken);

			ApiClient.getInstance(this).put(url, js.toString(), new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					AppLog.info(TAG, "AAA handle ResetPsw DATA: " + json.optJSONObject("data"));
					hideLoading();
					try {
						if (json.getInt("error") == 0) {
							showToast(R.string.aim_change_psw_ok);
						} else {

							String msg = json.getString("message");
							showToast(msg);
						}
					} catch (Exception e) {
					}
					handleLoginResult(json);

				}

				@Override
				public void onFailure(String errMsg) {
					showRequestError((BaseActivity) context, errMsg);
					hideLoading();
					showToast("设置密码失败");
				}
			});

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void showLoading() {
		submitEnabled = false;
		super.showLoading();
	}

	@Override
	public void hideLoading() {
		submitEnabled = true;
		super.hideLoading();
	}

}
