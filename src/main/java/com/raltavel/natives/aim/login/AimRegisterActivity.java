/*
 * Runs the sign-up screen. Each resume fetches an image captcha and its token. Typing the fourth
 * captcha character validates it with the server, and that result enables or disables the
 * send-code control. Sending a code first checks that the phone number is not yet registered, then
 * requests an SMS code and starts a 60-second countdown on VerifyTimerHandler. Submitting checks
 * every field locally, then posts the hashed password, the codes and the captcha token, with a
 * referrer phone taken from manifest metadata or the inviter field. Captcha validation, the SMS
 * request and sign-up all send mCaptchaToken, which is the token from the most recent successful
 * loadImageOtp call.
 */
package com.raltavel.natives.aim.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.AimMainActivity;
import com.raltavel.natives.aim.activity.AimWebViewActivity;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.activity.SetGestureLockActivity;
import com.raltavel.natives.aim.ui.CustomAlertDialog;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AimRegisterActivity extends AimLoginBaseActivity {

    private static final String TAG = "AimRegisterActivity";

    private ImageView iv_image_otp;
    private Button aim_register_btn;

    private EditText mobileEdt;
    private EditText pwdEdt;
    private EditText verifyCodeEdt;
    private EditText imageOtpEdt;
    private EditText inviterEdt;

    private TextView tv_send_verify;


    /**
     * Drives the send-code countdown by one tick message per second. It is created in initViews,
     * and onDestroy drains it and sets it to null.
     */
    private VerifyTimerHandler verifyTimerHandler;
    /**
     * The what value that marks countdown ticks, so onDestroy can remove exactly these messages.
     */
    private static final int VERIFY_TICK_WHAT = 1280;
    private static final int COUNTDOWN_SECONDS = 60;
    /**
     * Seconds shown on the send-code control. The timer runnable lowers it by one each second, and
     * resetSendButton puts it back to COUNTDOWN_SECONDS.
     */
    private int countdown = COUNTDOWN_SECONDS; // 余下的秒数

    private ImageView iv_register_option_select;

    /**
     * Starts true and is flipped by the agreement row. While it is false, the register button only
     * shows a toast.
     */
    private boolean agreeChecked = true; // 勾选协议
    /**
     * Set to true when sign-up returns error 608, 609 or 610, and set back to false when the
     * invite dialog is cancelled or dismissed. While it is true, submitRegistration sends no
     * referrer phone.
     */
    private boolean isRequestInvite = false;

    /**
     * This activity, used as the BaseActivity for hideLoading, dialogs and the network check. It
     * must be set here before any request method runs.
     */
    private BaseActivity context;

    private CustomAlertDialog inviteDialog;

    @Override
    public void initContentView() {
        setContentView(R.layout.aim_activity_register);
        context = this;

    }

    @Override
    public void initViews() {

        mobileEdt = (EditText) findViewById(R.id.mobile_edt);
        verifyCodeEdt = (EditText) findViewById(R.id.verify_code_edt);
        pwdEdt = (EditText) findViewById(R.id.pwd_edt);
        inviterEdt = (EditText) findViewById(R.id.cet_inviter);

        tv_send_verify = (TextView) findViewById(R.id.tv_send_verify);
        tv_send_verify.setOnClickListener(this);

        aim_register_btn = (Button) findViewById(R.id.aim_register_btn);
        aim_register_btn.setOnClickListener(this);

        findViewById(R.id.tv_register_deal).setOnClickListener(this);
        findViewById(R.id.rl_register_deal).setOnClickListener(this);

        findViewById(R.id.tv_register_login).setOnClickListener(this);
        findViewById(R.id.iv_register_back).setOnClickListener(this);


        iv_register_option_select = (ImageView) findViewById(R.id.iv_register_option_select);

        imageOtpEdt = (EditText) findViewById(R.id.cet_image_otp);
        // Lets captcha validation start by itself as the user types, with no extra button.
        imageOtpEdt.addTextChangedListener(imageOtpWatcher);

        iv_image_otp = (ImageView) findViewById(R.id.iv_image_otp);
        iv_image_otp.setOnClickListener(this);

        // The handler holds only a weak reference, so queued ticks do not keep the activity
        // strongly reachable. onDestroy also clears that reference.
        verifyTimerHandler = new VerifyTimerHandler(new WeakReference<>(this));
    }

    // 监听图片验证码的输入
    private TextWatcher imageOtpWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLog.debug(TAG, "AAA onTextChanged,s.length: " + s.length());
            // Fires only when the length is exactly 4. Typing the fourth character sends one
            // request. Pasting five characters sends none. Deleting from five down to four sends a
            // request again.
            if (s.length() == 4) {
                verifyImageOtp();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Posts the trimmed captcha text together with the token from the last loadImageOtp. Error 0
     * colours and enables the send-code control. Any other code shows the server message and greys
     * out and disables it, so an SMS code can be requested only after the captcha passes.
     */
    public void verifyImageOtp() {
        // A network type of 0 is treated as offline, so a dialog is shown and no request is sent.
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            String captchaCode = imageOtpEdt.getText().toString().trim();

            String url = ApiEndpoints.captchaValidateUrl();

            JSONObject params = ApiEndpoints.captchaJson(captchaCode, mCaptchaToken);

            ApiClient.getInstance(this).post(url, params.toString(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject resp) {
                    int code = resp.optInt("error");
                    AppLog.debug(TAG, "AAA CapchaValidate,RESULT: " + resp);
                    if (code == 0) {

                        tv_send_verify.setTextColor(getResources().getColor(R.color.aim_text_color));
                        tv_send_verify.setEnabled(true);

                    } else {
                        showToast(resp.optString("message"));
                        tv_send_verify.setTextColor(getResources().getColor(R.color.aim_register_agree_color));
                        tv_send_verify.setEnabled(false);
                    }

                }

                @Override
                public void onStringSuccess(String response) {

                }

                @Override
                public int onFailure(JSONObject jsonResp) {
                    return super.onFailure(jsonResp);
                }

                @Override
                public int onNetworkError() {
                    context.hideLoading();
                    return super.onNetworkError();
                }
            });
        }
    }

    /**
     * The referrer phone. doEvent sets it from manifest metadata, submitRegistration sets it from
     * the visible inviter field, and the 608–610 reply clears it.
     */
    private String mRefereePhone;
    /**
     * The captcha token from the latest loadImageOtp. It is sent with captcha validation, the SMS
     * request and sign-up.
     */
    private String mCaptchaToken;
    private String mImgOtpUrl;

    @Override
    public void doEvent() {


        ApplicationInfo appInfo;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            String channelPhone = appInfo.metaData.getString("CHANNEL_PHONE");
            AppLog.debug(TAG, " AAA channelPhone : " + channelPhone);

            if (!SystemUtils.isNullOrEmpty(channelPhone)) {
                mRefereePhone = channelPhone.substring(1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppLog.debug(TAG, " AAA mRefereePhone: " + mRefereePhone);

        // The field is hidden because submitRegistration reads the inviter field only while it is
        // visible, so the channel referrer is not overwritten.
        if (!SystemUtils.isNullOrEmpty(mRefereePhone)) {
            inviterEdt.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the agreement page. Each time, a new
        // image and token replace the previous ones.
        loadImageOtp();
    }

    /**
     * GETs a captcha. On error 0 it builds the image URL from accountBaseUrl plus data.url, loads
     * the image and stores data.token. Otherwise it shows the server message and keeps the old
     * token.
     */
    public void loadImageOtp() {
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            String url = ApiEndpoints.captchaUrl();
            ApiClient.getInstance(this).get(url, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject resp) {
                    int code = resp.optInt("error");
                    AppLog.debug(TAG, "AAA CAPTHA: " + resp);
                    if (code == 0) {


                        JSONObject jobj = resp.optJSONObject("data");
                        // The path is appended to the base URL. The replace below changes every
                        // ".gif" substring, so "/c/a.gif" is loaded as "/c/a.jpg".
                        mImgOtpUrl = ApiEndpoints.accountBaseUrl + jobj.optString("url");

                        AppLog.debug(TAG, "mImgOtpUrl: " + mImgOtpUrl);

                        // 替换掉.gif的后缀
                        String urlNew = mImgOtpUrl.replace(".gif", ".jpg");

                        loadImage(iv_image_otp, urlNew);


                        // The token is stored only after a successful response. Later requests
                        // send whatever token this line last wrote.
                        mCaptchaToken = jobj.optString("token");
                    } else {
                        showToast(resp.optString("message"));
                    }
                }

                @Override
                public void onStringSuccess(String response) {

                }

                @Override
                public int onFailure(JSONObject jsonResp) {
                    return super.onFailure(jsonResp);
                }

                @Override
                public int onNetworkError() {
                    context.hideLoading();
                    return super.onNetworkError();
                }
            });


        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.aim_register_btn) {
            // Registration is blocked while the agreement checkbox is cleared.
            if (!agreeChecked) {
                showToast(R.string.aim_common_deal_select);
            } else {
                submitRegistration();
            }

        } else if (id == R.id.tv_send_verify) {
            validateAndSendCode();

        } else if (id == R.id.tv_register_login) {
            Intent loginIntent = new Intent(this, AimLoginActivity.class);
            startActivity(loginIntent);
            // Leaving for login reports RESULT_OK to the caller, while the back icon reports
            // RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();

        } else if (id == R.id.iv_register_back) {
            setResult(RESULT_CANCELED);
            finish();

        } else if (id == R.id.tv_register_deal) {

            // 跳转到webView
            Intent agreementIntent = new Intent(this, AimWebViewActivity.class);
            agreementIntent.putExtra("url", ApiEndpoints.registerAgreeUrl());
            startActivity(agreementIntent);

        } else if (id == R.id.rl_register_deal) {

            // Keeps the flag and the checkbox image in step. Each tap flips both.
            if (agreeChecked) {
                agreeChecked = false;

                iv_register_option_select.setBackgroundResource(R.drawable.aim_register_option_normal);
            } else {
                agreeChecked = true;

                iv_register_option_select.setBackgroundResource(R.drawable.aim_register_option_clicked);
            }

        } else if (id == R.id.iv_image_otp) {
            // Tapping the image fetches a new captcha and replaces the stored token.
            loadImageOtp();

        }

    }

    // 发送验证码
    private void validateAndSendCode() {

        String phone = mobileEdt.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.aim_common_input_cell_num);
            mobileEdt.requestFocus();

        } else if (!InputValidator.isValidMobile(phone)) {
            showToast(R.string.aim_common_need_correct_num);
            mobileEdt.requestFocus();

        } else {
            if (ApiClient.getNetworkType(context) == 0) {
                new NetErrorDialog(context).showThenDismiss();
            } else {
                // The loading indicator is hidden again in onSuccess and onNetworkError.
                showLoading();

                String url = ApiEndpoints.signupValidateUrl(phone);

                ApiClient.getInstance(this).get(url, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        int code = resp.optInt("error");
                        context.hideLoading();
                        if (code == 0) {
                            int result = resp.optInt("data");
                            AppLog.debug(TAG, "AAA validate chellphone succ,result: " + resp);
                            // For example, data 0 gives the "already registered" toast, and data 1
                            // goes on to send the code.
                            if (result == 0) {
                                showToast(R.string.aim_cellphone_registered);
                            } else {

                                performVerifyCodeBtnEvent();

                                aim_register_btn.setEnabled(true);
                                aim_register_btn.setBackgroundResource(R.drawable.aim_btn_common_blue);

                            }

                        } else {
                            showToast(resp.optString("message"));
                        }
                    }

                    @Override
                    public void onStringSuccess(String response) {

                    }

                    @Override
                    public int onFailure(JSONObject jsonResp) {
                        return super.onFailure(jsonResp);
                    }

                    @Override
                    public int onNetworkError() {
                        context.hideLoading();
                        return super.onNetworkError();
                    }
                });
            }
        }
    }

    // 禁用发送按钮，请求验证码并开始计时
    private void performVerifyCodeBtnEvent() {
        // Reads the phone again from the field rather than taking the value that was validated.
        String phone = mobileEdt.getText().toString().trim();

        // This must happen before the first tick. The handler keeps counting only while the
        // control is disabled, so an enabled control would reset on the first tick.
        tv_send_verify.setEnabled(false);

        requestVerifyCode(phone);
        // The first tick runs at once and shows 60. Later ticks follow the one-second runnable
        // chain.
        verifyTimerHandler.sendEmptyMessage(VERIFY_TICK_WHAT);
    }

    // 计时完毕，恢复button状态
    private void resetSendButton() {
        // Called when the countdown ends and when the SMS request fails. Re-enabling the control
        // also stops a countdown already running, because the next tick finds it enabled and
        // resets.
        tv_send_verify.setEnabled(true);
        countdown = COUNTDOWN_SECONDS;

        tv_send_verify.setText(getString(R.string.send_verify_code));
    }

    /**
     * GETs an SMS code for the phone and captcha token. A JSON or plain-string success only shows
     * a toast. Failure or a network error resets the send button, so the user can retry at once
     * instead of waiting out the countdown.
     */
    private void requestVerifyCode(final String cellphone) {
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            showLoading();

            String url = ApiEndpoints.quickSignupOtpUrl(cellphone, mCaptchaToken);

            ApiClient.getInstance(this).get(url, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject resp) {
                    int code = resp.optInt("error");
                    context.hideLoading();

                    AppLog.debug(TAG, "AAA verifycode JSONObject succ,code: " + code);
                    if (code == 0) {
                        // OTP返回在 data下
                        JSONObject jobj = resp.optJSONObject("data");
                        if (jobj != null) {
                            String otp = jobj.optString("otp");
                            showToast(R.string.send_verify_code_success);
                        }
                    } else {
                        showToast(resp.optString("message"));
                    }
                }

                @Override
                public void onStringSuccess(String response) {

                    // A non-JSON success body is also treated as "code sent".
                    AppLog.debug(TAG, "AAA verifycode String succ!!!");
                    context.hideLoading();
                    showToast(R.string.send_verify_code_success);
                }

                @Override
                public int onFailure(JSONObject jsonResp) {
                    resetSendButton();
                    context.hideLoading();
                    return super.onFailure(jsonResp);
                }

                @Override
                public int onNetworkError() {
                    resetSendButton();
                    context.hideLoading();
                    return super.onNetworkError();
                }
            });
        }

    }

    // 提交注册信息
    private void submitRegistration() {
        // Checks run in a fixed order: phone empty, phone format, code empty, code format, captcha
        // empty, password empty, password format. Only the first failure is reported. The password
        // checks move no focus.
        final String phone = mobileEdt.getText().toString().trim();
        String verifyCode = verifyCodeEdt.getText().toString().trim();
        String psw = pwdEdt.getText().toString().trim();
        String imageOtp = imageOtpEdt.getText().toString().trim();

        // The inviter field is read only when visible. When it is hidden, the manifest referrer
        // from doEvent stays in place.
        if (inviterEdt.getVisibility() == View.VISIBLE) {
            mRefereePhone = inviterEdt.getText().toString().trim();
        }

        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.aim_common_input_cell_num);
            mobileEdt.requestFocus();

        } else if (!InputValidator.isValidMobile(phone)) {
            showToast(R.string.aim_common_need_correct_num);
            mobileEdt.requestFocus();

        } else if (TextUtils.isEmpty(verifyCode)) {
            showToast(R.string.aim_common_input_otp);
            verifyCodeEdt.requestFocus();

        } else if (!InputValidator.isValidOtp(verifyCode)) {
            showToast(R.string.aim_common_input_otp_correct);
            verifyCodeEdt.requestFocus();

        } else if (TextUtils.isEmpty(imageOtp)) {
            showToast(R.string.aim_common_input_img_otp);
            imageOtpEdt.requestFocus();

        } else if (TextUtils.isEmpty(psw)) {
            showToast(R.string.aim_common_input_psw);

        } else if (!InputValidator.isValidPassword(psw)) {
            showToast(R.string.aim_common_trade_psw_correct);

        } else {
            if (ApiClient.getNetworkType(context) == 0) {
                new NetErrorDialog(context).showThenDismiss();
            } else {
                showLoading();

                String url = ApiEndpoints.quickSignupUrl();

                JSONObject params;
                // While the invite dialog flag is set, the request carries no referrer. Otherwise
                // a non-empty referrer selects the referee variant. Every variant sends the
                // PasswordWrapper hash, the codes, the constant 1 and the captcha token.
                if (isRequestInvite) {
                    params = ApiEndpoints.quickSignupJson(phone,
                            PasswordWrapper.hash(psw), verifyCode, 1, imageOtp, mCaptchaToken);
                } else {

                    if (SystemUtils.isNullOrEmpty(mRefereePhone)) {
                        params = ApiEndpoints.quickSignupJson(phone,
                                PasswordWrapper.hash(psw), verifyCode, 1, imageOtp, mCaptchaToken);
                    } else {
                        params = ApiEndpoints.quickSignupWithRefereeJson(phone,
                                PasswordWrapper.hash(psw), verifyCode, 1, imageOtp, mCaptchaToken, mRefereePhone);
                    }
                }

                // The loading indicator is hidden on both success and failure before the result is
                // handled.
                ApiClient.getInstance(this).post(url, params.toString(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        context.hideLoading();
                        handleRegisterResponse(resp);
                    }

                    @Override
                    public void onFailure(String errorString) {
                        context.hideLoading();
                        showRequestError(context, errorString);
                        try {
                            JSONObject json = new JSONObject(errorString);
                        } catch (JSONException e) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Error 0 marks the user logged in through CommonData, stores the token and userId, saves
     * userName under "cellphone" and data.cellphone under "cellphonePsw", and shows a toast. It
     * then finishes previousActivity and opens either gesture setup or the main screen. Error 2054
     * shows the wrong-code toast, codes 608–610 open the invite dialog, and any other code shows
     * the server message.
     */
    protected void handleRegisterResponse(JSONObject jsonData) {
        int code = jsonData.optInt("error");
        if (code == 0) {
            CommonData.loginStatus = 1;
            JSONObject accountData = jsonData.optJSONObject("data");
            AppLog.debug(TAG, "AAA  success");

            CommonData.accessToken = accountData.optString("accessToken");
            CommonData.userId = accountData.optLong("userId");
            String phoneString = accountData.optString("userName");
            String cellphone = accountData.optString("cellphone");
            AppLog.debug(TAG, "AAA accessToken set: " + !TextUtils.isEmpty(CommonData.accessToken));
            AppLog.debug(TAG, "AAA cellphone: = " + phoneString);
            PrefsStore.putString("cellphone", phoneString,
                    this);
            PrefsStore.putString("cellphonePsw", cellphone,
                    this);


            //弹出注册成功的提示框

            showToast(getString(R.string.aim_common_register_ok, phoneString));

            // Any exception from finishing the earlier screen is swallowed, so navigation still
            // goes ahead.
            if (CommonData.previousActivity != null) {
                try {
                    CommonData.previousActivity.finish();
                } catch (Exception e) {

                }
            }


            //是否已绘制手势密码
            String hasGesture = accountData.optString("gesture");
            AppLog.debug(TAG, "AAA register hasGesture: " + hasGesture);

            Intent intent = new Intent();
            // Only the string "false", in any case, leads to gesture setup. A missing field reads
            // as "" and goes to the main screen.
            if ("false".equalsIgnoreCase(hasGesture)) {
                /*
                 * 未设置手势密码，跳入设置手势密码
                 */
                intent.setClass(this, SetGestureLockActivity.class);

            } else {
                intent.setClass(this, AimMainActivity.class);
            }
            startActivity(intent);
            setResult(RESULT_OK);
            context.finish();

        } else if (code == 2054) {
            // 验证码有误
            showToast(R.string.aim_common_wrong_otp);

        } else if (code == 608 || code == 609 || code == 610) {
            // 强制填写渠道推荐人
            mRefereePhone = "";
            // Before the dialog opens, the referrer is cleared and the flag is raised. OK
            // resubmits the form, and Cancel or any dismissal lowers the flag again.
            isRequestInvite = true;

            inviteDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(jsonData.optString("message"))
                    .setMessage(R.string.aim_register_invite_desc)
                    .setPositiveButton(R.string.aim_common_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitRegistration();
                        }
                    })
                    .setNegativeButton(R.string.aim_common_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isRequestInvite = false;
                            inviteDialog.dismiss();
                        }
                    })
                    .create();
            // This catches every way the dialog can close, so the flag cannot stay raised after
            // the dialog is gone.
            inviteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isRequestInvite = false;

                }
            });
            inviteDialog.show();

        } else {
            showToast(jsonData.optString("message"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This removes only queued tick messages. A delayed runnable already posted stays queued,
        // but once the reference is cleared below it finds no activity and does nothing.
        verifyTimerHandler.removeMessages(VERIFY_TICK_WHAT);
        verifyTimerHandler.activityRef.clear();
        verifyTimerHandler = null;

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (inviteDialog != null) {
            inviteDialog.dismiss();
            inviteDialog = null;
        }
    }

    /**
     * Each tick writes the countdown into the send-code text. If countdown is above 0 and the
     * control is still disabled, it posts a runnable after 1000 ms that lowers countdown and sends
     * the next tick. Otherwise it calls resetSendButton. Starting from 60, the text reaches 0
     * after about 60 seconds and is then restored.
     */
    static class VerifyTimerHandler extends Handler {

        private WeakReference<AimRegisterActivity> activityRef;

        VerifyTimerHandler(WeakReference<AimRegisterActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VERIFY_TICK_WHAT:
                    // 修改验证码文字
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().tv_send_verify.setText(String
                                .format(activityRef.get().getString(R.string.send_verify_code_again),
                                        activityRef.get().countdown));

                        // Both conditions must hold to continue. Re-enabling the control elsewhere
                        // ends the countdown on the next tick, even if seconds remain.
                        if (activityRef.get().countdown > 0 && !activityRef.get().tv_send_verify.isEnabled()) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activityRef != null && activityRef.get() != null) {
                                        activityRef.get().countdown--;

                                        sendEmptyMessage(VERIFY_TICK_WHAT);
                                    }
                                }
                            }, 1000);

                        } else {
                            // 计时归零，恢复按钮状态
                            activityRef.get().resetSendButton();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }


}
