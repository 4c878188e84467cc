/*
 * Dialog where the user asks for an SMS code for a phone number and types it in. The send button
 * locks itself, requests the code over the network and starts a once-a-second countdown driven by
 * a static handler that holds the dialog only weakly. The handler and the network callbacks share
 * the countdown field and the send button's enabled flag, which together mark whether a countdown
 * is running. On OK, the typed code is checked against the code from the last successful response,
 * and only a match reaches the listener and closes the dialog. onCreate must run before any click,
 * because it finds the views and creates the handler.
 */
package com.raltavel.natives.aim.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;
import com.raltavel.natives.aim.widget.ClearEditText;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 手机短信验证码输入对话框
 */
public class OtpDialog extends Dialog implements View.OnClickListener {

    /**
     * Source of toasts, strings and the network check; it is also the dialog's context.
     */
    private BaseActivity activity;
    private static final String TAG = "OtpDialog";

    /** 默认重新获取验证码前需要等待的秒数 */
    private static final int COUNTDOWN_SECONDS = 60;

    /** 倒计时检查 */
    private static final int MSG_COUNTDOWN = 1280;

    /** 验证码输入框 */
    private ClearEditText codeInput;

    /** 发送验证码按钮 */
    private TextView sendOtpView;

    /** 手机号 */
    private String phone;

    /** 剩余等待秒数 */
    private int countdown = COUNTDOWN_SECONDS;

    /** 计时器 */
    private CountdownHandler countdownHandler;

    /**
     * 用户输入的验证码，回传给上层按钮响应并作验证
     */
    private String inputCode;

    /**
     * Null until a request succeeds with error 0 and a data object, so before that OK can never
     * match.
     */
    private String serverOtp;

    public interface OtpConfirmListener {
        void onConfirm(String otp);
    }

    /**
     * Null with the first two constructors, in which case a correct code just closes the dialog.
     */
    private OtpConfirmListener listener;

    public OtpDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public OtpDialog(BaseActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    /**
     * The only constructor that sets the phone; with the others, requestOtp gets a null number.
     */
    public OtpDialog(BaseActivity activity, int theme, String phoneNumber, OtpConfirmListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.phone = phoneNumber;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aim_dialog_otp);
        this.codeInput = (ClearEditText) findViewById(R.id.cet_verify_code);
        this.sendOtpView = (TextView) findViewById(R.id.tv_send_otp);
        this.sendOtpView.setOnClickListener(this);
        findViewById(R.id.tv_otp_cancel).setOnClickListener(this);
        findViewById(R.id.tv_otp_ok).setOnClickListener(this);

        // 初始化计时器
        this.countdownHandler = new CountdownHandler(new WeakReference<>(this));
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.tv_otp_cancel) {
            // 取消
            dismiss();

        } else if (viewId == R.id.tv_otp_ok) {
            // 确定
            inputCode = codeInput.getText().toString().trim();
            // The input is trimmed first, so a code made only of spaces counts as empty.
            if (SystemUtils.isNullOrEmpty(inputCode)) {
                activity.showToast(R.string.aim_common_input_otp);
            } else {
                // The match ignores case; if no code has been received yet, serverOtp is null,
                // equalsIgnoreCase returns false, and the "enter correctly" toast is shown.
                if (!inputCode.equalsIgnoreCase(serverOtp)) {
                    activity.showToast(R.string.aim_common_input_otp_correctly);
                } else {
                    if (listener != null) {
                        listener.onConfirm(inputCode);
                    }
                    dismiss();
                }
            }

        } else if (viewId == R.id.tv_send_otp) {
            // 重新发送验证码
            sendOtp();
        }
    }

    /**
     * 发送验证码
     */
    private void sendOtp() {

        // 先将发送按钮锁住
        this.sendOtpView.setEnabled(false);

        // 发送短信
        requestOtp(this.phone);

        // 启动倒计时器
        this.countdownHandler.sendEmptyMessage(MSG_COUNTDOWN);
    }

    /**
     * 倒计时实现
     */
    static class CountdownHandler extends Handler {

        private WeakReference<OtpDialog> dialogRef;

        CountdownHandler(WeakReference<OtpDialog> dialogRef) {
            this.dialogRef = dialogRef;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNTDOWN:
                    // Once the dialog is collected, the message is dropped and the countdown stops
                    // for good.
                    if (this.dialogRef == null || this.dialogRef.get() == null) {
                        break;
                    }
                    this.dialogRef.get().sendOtpView.setText(String.format(this.dialogRef.get().activity.getString(R.string.send_verify_code_again), this.dialogRef.get().countdown));
                    // Trace: the first tick shows 60 and posts a decrement one second later, which
                    // sends the next tick. This repeats down to 0, which is shown and then reset
                    // to the plain label, about 60 seconds in all. If a failure callback has
                    // already re-enabled the button, the next tick resets it at once.
                    if (this.dialogRef.get().countdown > 0 && !this.dialogRef.get().sendOtpView.isEnabled()) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (CountdownHandler.this.dialogRef == null || CountdownHandler.this.dialogRef.get() == null) {
                                    return;
                                }
                                CountdownHandler.this.dialogRef.get().countdown--;
                                sendEmptyMessage(MSG_COUNTDOWN);
                            }
                        }, 1000);
                    } else {
                        this.dialogRef.get().resetSendButton();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 重置发送按钮
     */
    private void resetSendButton() {
        // Re-enabling the button is what ends a countdown still in progress, at its next tick.
        this.sendOtpView.setEnabled(true);
        this.countdown = COUNTDOWN_SECONDS;
        this.sendOtpView.setText(activity.getString(R.string.send_verify_code));
    }

    /**
     * 请求Otp验证码
     *
     * @param phoneNumber 手机号码
     */
    private void requestOtp(String phoneNumber) {

        // Network type 0 is treated as offline: the error dialog shows for two seconds with no
        // request, while the countdown started by sendOtp keeps running.
        if (ApiClient.getNetworkType(activity) == 0) {
            // 网络无法访问时提示
            new NetErrorDialog(activity).showThenDismiss();

        } else {
            String url = ApiEndpoints.cardsOtpUrl(phoneNumber);
            ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // An error of 0 means success; any other value is shown as the server's
                    // message text, and the button stays locked until the countdown ends.
                    int error = response.optInt("error");
                    if (error == 0) {
                    	JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            serverOtp = data.optString("otp");
                            
                            activity.showToast(R.string.send_verify_code_success);
                            AppLog.info(TAG, "验证码已获取");
                        }
                    } else {
                        activity.showToast(response.optString("message"));
                    }
                }

                @Override
                public void onStringSuccess(String response) {
                    // A plain-text reply shows the success toast but stores no code, so OK cannot
                    // succeed after it.
                    AppLog.info(TAG, "AAA verifycode String succ!!!");
                    activity.showToast(R.string.send_verify_code_success);
                }

                @Override
                public int onFailure(JSONObject response) {
                    // Both failure paths re-enable the button right away, so the user can ask
                    // again without waiting; the superclass result is passed on unchanged.
                    resetSendButton();
                    return super.onFailure(response);
                }

                @Override
                public int onNetworkError() {
                    resetSendButton();
                    return super.onNetworkError();
                }

            };
            // A loading indicator is turned on before the GET; the callbacks run when the response
            // arrives.
            ApiClient.getInstance(activity).setShowLoading(true).get(url, callback);
        }
    }
}
