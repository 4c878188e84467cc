/*
 * Runs a forgotten-password flow in three server steps: it exchanges the entered mobile number for
 * a reset token, uses that token to request a one-time code, then validates the typed code with
 * the same token before opening the new-password screen. The token lives in the resetToken field,
 * which starts empty and gates the next button, so a send-code tap must succeed before
 * verification can run. A weakly referenced Handler drives a 60-second resend countdown on the
 * send view, and that view's enabled state also acts as the stop signal for the loop. The back
 * button and the back key both set RESULT_OK and close the screen.
 */
package com.raltavel.natives.aim.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.InputValidator;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class AimFindPswActivity extends AimLoginBaseActivity{

    private EditText mobileEdit;//手机号码
    private EditText verifyCodeEdit;//验证码
    private CountdownHandler countdownHandler;
    private TextView sendVerifyView;
    /**
     * Initialising from a constant declared further down works because COUNTDOWN_SECONDS is a
     * compile-time constant; resetCountdown restores it to 60 after each run.
     */
    private int countdown = COUNTDOWN_SECONDS;
    private Button nextButton;
    private static final int MSG_COUNTDOWN = 0x500;//倒计时
    private static final int COUNTDOWN_SECONDS = 60;//以秒为单位
    /**
     * Empty means no token has arrived yet; onClick calls verifyOtp only after requestResetToken
     * has stored a non-empty token.
     */
    private String resetToken = "";
    private Context context;//上下文
    @Override
    public void initLayout() {
        context = this;
        setContentView(R.layout.aim_activity_find_psw);
    }

    @Override
    public void initViews() {

        mobileEdit = (EditText) this.findViewById(R.id.cet_mobile);
        verifyCodeEdit = (EditText) this.findViewById(R.id.cet_find_verify_code);
        sendVerifyView = (TextView) this.findViewById(R.id.tv_find_send_verify);
        sendVerifyView.setOnClickListener(this);
        nextButton = (Button)this.findViewById(R.id.btn_find_next);
        nextButton.setOnClickListener(this);
        this.findViewById(R.id.iv_find_back).setOnClickListener(this);
        // The Handler holds the activity only through a WeakReference and checks it before each
        // use, so pending countdown posts do nothing once the activity has been collected.
        countdownHandler = new CountdownHandler(new WeakReference<>(this));

    }

    @Override
    public void doEvent() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_find_send_verify) {
            //走接口,发送验证码
            requestResetToken();
        } else if (id == R.id.btn_find_next) {
            //下一步,校验验证码是否正确
            //校验手机号
            if(TextUtils.isEmpty(mobileEdit.getText().toString())){
                showToast(R.string.aim_common_cellphone_not_empty);
            }else if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())){
                showToast(R.string.aim_common_verifycode_not_empty);
            }else if(!resetToken.equalsIgnoreCase("")){//收到resetToken,才可进行下一步操作
                verifyOtp();
            }
        } else if (id == R.id.iv_find_back) {
            this.setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * 请求resetToken
     */
    private void requestResetToken() {
        String mobileSn = mobileEdit.getText().toString().trim();
        if (TextUtils.isEmpty(mobileSn)) {// 手机号
            showToast(R.string.aim_common_input_cell_num);
            mobileEdit.requestFocus();
        } else if (!InputValidator.isValidMobile(mobileSn)) {
            showToast(R.string.aim_common_need_correct_num);
            mobileEdit.requestFocus();
        } else if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            String url = ApiEndpoints.resetTokenUrl();
            JSONObject request = ApiEndpoints.loginIdJson(mobileSn);
            ApiClient.getInstance(context).post(url, request.toString(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Only error 0 counts as success; any other code shows the server's message
                    // and no code is requested.
                    if (data.optInt("error") == 0) {
                        JSONObject jsonData = data.optJSONObject("data");
                        if (jsonData != null) {
                            // optString gives an empty string when the key is missing, which keeps
                            // the next button gated; if data is absent, the previous token is kept
                            // and still passed to sendOtp.
                            resetToken = jsonData.optString("resetToken");
                        }
                        AppLog.info("AbsSupportActivity", "AAA token received");
                        sendOtp(resetToken);
                    } else {
                        showToast(data.optString("message"));
                    }
                }

                @Override
                public void onFailure(String err) {
                    showRequestError((BaseActivity) context,err);
                    try {
                        new JSONObject(err);
                    } catch (JSONException e) {
                    }
                }

            });
        }
    }

    private void sendOtp(final String resetToken) {
        // The countdown and the disabled state start before the network check, so with no network
        // the send view stays disabled until the countdown reaches 0.
        countdownHandler.sendEmptyMessage(MSG_COUNTDOWN);
        sendVerifyView.setEnabled(false);
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            final String url = ApiEndpoints.passwordResetOtpUrl();
            final String request = ApiEndpoints.resetTokenJson(resetToken).toString();
            ApiClient.getInstance(this).setRawResponse(true).post(url, request, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // 5251 is the only code handled as an OTP request error; every other response
                    // enables the next button, even without a data object.
                    if (data.optInt("error") == 5251) {
                        showToast(R.string.aim_common_register_otp_error);
                    } else {
                        JSONObject jsonData = data.optJSONObject("data");
                        if (jsonData != null) {
                            AppLog.info("AbsSupportActivity", "aaa 验证码已返回");
                        }
                        nextButton.setEnabled(true);
                        nextButton.setBackgroundResource(R.drawable.aim_btn_common_blue);
                    }
                }

                // Both failure paths re-enable the send view, so the next pending countdown tick
                // falls into resetCountdown and the loop stops.
                @Override
                public int onFailure(JSONObject error) {
                    //允许用户重新发送验证码
                    resetCountdown();
                    return super.onFailure(error);
                }

                @Override
                public int onNetworkError() {
                    resetCountdown();
                    return super.onNetworkError();
                }

                @Override
                public void onStringSuccess(String resp) {
                    AppLog.info("AbsSupportActivity", "AAA verifycode String succ!!!");
                    showToast(R.string.send_verify_code_success);
                }
            });
        }
    }

    /**
     * Re-enables sending and restores 60 seconds. Because the handler keeps ticking only while the
     * view is disabled, calling this mid-countdown ends the loop at its next tick, which resets
     * once more.
     */
    private void resetCountdown() {
        sendVerifyView.setEnabled(true);
        countdown = COUNTDOWN_SECONDS;
        sendVerifyView.setText(getString(R.string.send_verify_code));
    }

    static class CountdownHandler extends Handler {

        private WeakReference<AimFindPswActivity> activityRef;

        CountdownHandler(WeakReference<AimFindPswActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNTDOWN:
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().sendVerifyView.setText(
                                String.format(activityRef.get().getString(R.string.send_verify_code_again), activityRef.get().countdown));
                        // Trace from 60: the text shows 60, one second later 59, and so on until
                        // the 60th tick shows 0; countdown is then not above 0, so resetCountdown
                        // at once replaces the text and re-enables the view.
                        if (activityRef.get().countdown > 0 && !activityRef.get().sendVerifyView.isEnabled()) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activityRef != null && activityRef.get() != null) {
                                        // The decrement happens inside the delayed Runnable, not
                                        // in handleMessage, so each displayed value stays up for a
                                        // full second.
                                        activityRef.get().countdown--;
                                        sendEmptyMessage(MSG_COUNTDOWN);
                                    }
                                }
                            }, 1000);

                        } else {
                            activityRef.get().resetCountdown();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Only the ACTION_DOWN of back is consumed, so finish runs once per press; the ACTION_UP
        // and every other key go to the default dispatch.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
                && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {//点击返回键
            this.setResult(Activity.RESULT_OK);
            finish();
            return true;
        } else {
            // 系统默认
            return super.dispatchKeyEvent(event);
        }
    }
    /**
     * 校验验证码
     */
    private void verifyOtp(){
        // Repeats the mobile checks from requestResetToken and adds checks on the code; the first
        // failing check shows one toast and focuses its field.
        String mobileSn = mobileEdit.getText().toString().trim();
        String verifyCode = verifyCodeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(mobileSn)) {// 手机号
            showToast(R.string.aim_common_input_cell_num);
            mobileEdit.requestFocus();
        } else if (!InputValidator.isValidMobile(mobileSn)) {
            showToast(R.string.aim_common_need_correct_num);
            mobileEdit.requestFocus();
        } else if (TextUtils.isEmpty(verifyCode)) {// 验证码
            showToast(R.string.aim_common_input_otp);
            verifyCodeEdit.requestFocus();
        }else if (!InputValidator.isValidOtp(verifyCode)) {
            showToast(R.string.aim_common_input_otp_correct);
            verifyCodeEdit.requestFocus();
        } else if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            String url = ApiEndpoints.resetOtpValidateUrl();
            // The request uses whatever resetToken is stored at this moment, so a later send-code
            // tap that stores a new token replaces the one used here.
            JSONObject request = ApiEndpoints.resetValidateJson(verifyCode,resetToken);
            ApiClient.getInstance(context).post(url, request.toString(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    handleVerifyResult(data);
                }

                @Override
                public void onFailure(String err) {
                    showRequestError((BaseActivity) context,err);
                    try {
                        new JSONObject(err);
                    } catch (JSONException e) {
                    }
                }

            });
        }
    }

    private void handleVerifyResult(JSONObject data){
        // Error 0 opens the reset screen; any other code leaves the user here with the server's
        // message.
        if (data.optInt("error") == 0) {
            openResetPassword();
        }else {
            showToast(data.optString("message"));
        }
    }

    /**
     * 新密码输入
     */
    private void openResetPassword(){
        Intent intent = new Intent();
        intent.setClass(AimFindPswActivity.this, AimResetPswActivity.class);
        // Hands the token and the untrimmed mobile text to the reset screen under the extras
        // resetToken and mobileSn, then finishes this screen right after starting it.
        intent.putExtra("resetToken",resetToken);
        intent.putExtra("mobileSn",mobileEdit.getText().toString());
        startActivityForResult(intent,REQUEST_CODE_RESET_FORGOTTEN_PASSWORD);
        this.finish();
    }

}
