/*
 * Buys a product with an experience coupon through a chain of asynchronous requests, each started
 * from the success handler of the one before. Product details give the yearly return and period
 * used to show expected profit, and the coupon picked in AimExpListActivity returns through
 * onActivityResult to set expAmount and couponId. submitPay collects the trade password, verifyOtp
 * checks the typed code, sets shouldBuy and calls the inherited loadMyFinance. The overridden
 * saveAccountInfo starts createOrder only while shouldBuy is set, then queryTrade, fetchSalt and
 * submitPayment follow in turn.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.ui.TradePswDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;
import com.raltavel.natives.aim.widget.ClearEditText;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体验金购买页面
 */
public class AimExpPayActivity extends BaseActivity {
    private static final String TAG = "AimExpPayActivity";
    private TextView expectProfitView;
    private TextView amountView;
    private ImageView selectorView;
    private ClearEditText otpEditText;
    private TextView sendOtpView, otpPromptView;
    private Button payButton;
    private BaseActivity activity;
    /**
     * Static handler holding only a weak reference to this activity, so queued countdown ticks do
     * not keep a finished activity alive; onDestroy clears that reference.
     */
    private CountdownHandler countdownHandler;
    private static final int WHAT_COUNTDOWN = 0x500;
    private static final int COUNTDOWN_SECONDS = 60;
    /**
     * Seconds left before a new code may be requested; the handler counts it down from 60 to 0 and
     * resetCountdown restores it to 60.
     */
    private int countdown = COUNTDOWN_SECONDS;// 倒计时的秒数
    private int prodPeriod;// 金额对应的产品周期

    /**
     * expectYearReturn stays 0 until the product detail arrives and is reused in onActivityResult
     * to recompute expectProfit for each chosen coupon amount.
     */
    private double expectYearReturn, expectProfit;
    private String productId, expAmount, couponId;// 产品id，购买金额(体验金)，体验券id
    /**
     * Set only after the typed code is accepted, so account data reaching saveAccountInfo starts
     * an order only during a purchase; cleared once createOrder is called.
     */
    private boolean shouldBuy = false;

    /**
     * password stays empty until the trade password dialog confirms; while it holds a value, later
     * submitPay calls skip the dialog, and handlePayResult empties it after a failed payment.
     */
    private String otp, orderNo, tradeSerialNo, password = "", receivedOtp = "";// 验证码，订单id,交易流水id,交易密码,服务器返回的验证码
    private TradePswDialog tradePswDialog;

    @Override
    public void initLayout() {
        setContentView(R.layout.aim_activity_exp_pay);
        activity = this;
    }

    @Override
    public void initViews() {
        expectProfitView = (TextView)findViewById(R.id.tv_exp_pay_expect);
        amountView = (TextView)findViewById(R.id.tv_exp_pay_amount);
        selectorView = (ImageView)findViewById(R.id.iv_exp_pay_selecter);
        findViewById(R.id.rl_exp_pay_select).setOnClickListener(this);
        findViewById(R.id.btn_exp_pay_back).setOnClickListener(this);
        // Created before any click can start a countdown; onDestroy removes its messages and
        // clears its reference.
        countdownHandler = new CountdownHandler(new WeakReference<AimExpPayActivity>(this));
        otpEditText = (ClearEditText)findViewById(R.id.cet_exp_otp);
        otpEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the code field, including clearing it, re-enables the pay button
                // that saveAccountInfo disables before ordering.
                payButton.setEnabled(true);
                payButton.setBackgroundResource(R.drawable.aim_btn_common_blue);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendOtpView = (TextView)findViewById(R.id.tv_exp_sendotp);
        sendOtpView.setOnClickListener(this);
        // Requesting a code stays off until a coupon amount is known; handleProductDetail or
        // onActivityResult enable it once expAmount is non-empty.
        sendOtpView.setEnabled(false);
        otpPromptView = (TextView)findViewById(R.id.tv_exp_otp_prompt);
        payButton = (Button)findViewById(R.id.btn_newer_exp_pay);
        payButton.setOnClickListener(this);
    }

    @Override
    public void doEvent() {
        // expAmount and couponId may arrive preset from the caller; otherwise they are filled from
        // the coupon list result.
        productId = getIntent().getStringExtra("productId");
        expAmount = getIntent().getStringExtra("expAmount");
        couponId = getIntent().getStringExtra("couponId");
        loadProductDetail();
    }

    private void loadProductDetail() {
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }
        String url = ApiEndpoints.productUrl(productId);
        ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                handleProductDetail(response);
            }

            @Override
            public void onFailure(String errorResult) {
                showRequestError(activity, errorResult);
                try {
                    new JSONObject(errorResult);
                } catch (JSONException e) {
                }
            }
        });
    }

    private void handleProductDetail(JSONObject jsonResult) {
        int resultCode = jsonResult.optInt("error");
        AppLog.info(TAG, "AAA product detail RESULT: " + jsonResult);
        if (resultCode == 0) {
            JSONObject data = jsonResult.optJSONObject("data");
            expectYearReturn = Double.parseDouble(data.optString("expectYearReturn"));
            AppLog.info(TAG, "AAA mExpectYearReturn: " + expectYearReturn);
            prodPeriod = Integer.parseInt(data.optString("prodPeriod"));
            // An empty or missing expAmount counts as 0 and shows "0.00"; the int cast below
            // truncates, so an amount of 1000.75 reaches calculateInterest as 1000.
            double amount = SystemUtils.isNullOrEmpty(expAmount) ? 0 : Double.parseDouble(expAmount);
            String formatString = getString(R.string.aim_common_amount_yuan, String.format("%.02f", amount));
            amountView.setText(formatString);
            if (!SystemUtils.isNullOrEmpty(expAmount)) {
                sendOtpView.setEnabled(true);
                sendOtpView.setTextColor(getResources().getColor(R.color.aim_text_color));
            }
            /** 预期收益 */
            expectProfit = SystemUtils.calculateInterest(expectYearReturn, (int)amount, prodPeriod);
            formatString = getString(R.string.aim_common_amount_yuan, String.format("%.02f", expectProfit));
            expectProfitView.setText(formatString);
            selectorView.setBackgroundResource(R.drawable.aim_exp_pay_selected);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_exp_pay_select) {// 选体验券
            Intent intent = new Intent();
            intent.setClass(activity, AimExpListActivity.class);
            intent.putExtra("productId", productId);
            // The list activity replies with amount, couponId and expectProfit; onActivityResult
            // handles it under REQUEST_CODE_EXP_LIST.
            startActivityForResult(intent, REQUEST_CODE_EXP_LIST);
        } else if (id == R.id.tv_exp_sendotp) {// 发送验证码
            // Starts both the code request and the countdown; the prompt shows the stored
            // cellphone preference, the same number fetchSalt sends.
            startCountdown();
            String phone = PrefsStore.getString("cellphone", activity);
            otpPromptView.setText(getString(R.string.aim_newer_exp_otp_prompt, phone));
        } else if (id == R.id.btn_newer_exp_pay) {
            submitPay();
        } else if (id == R.id.btn_exp_pay_back) {
            Intent intent = new Intent();
            // expStatus 0 tells the caller no purchase was made; handlePayResult sends 1 on
            // success.
            intent.putExtra("expStatus", 0);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 开始60秒倒计时
     */
    private void startCountdown() {
        // Disabling the view first matters: the handler keeps ticking only while sendOtpView is
        // disabled, and the first message shows 60 at once.
        sendOtpView.setEnabled(false);
        requestOtp();
        countdownHandler.sendEmptyMessage(WHAT_COUNTDOWN);
    }

    private void requestOtp() {
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }
        String url = ApiEndpoints.payOtpUrl();
        // setCustomHandled(true) routes errors to the JSONObject onFailure and onNetworkError
        // overrides below, which stop the countdown and hide loading before deferring to the
        // default handling.
        ApiClient.getInstance(this).setCustomHandled(true).get(url, new ApiClient.ResponseCallback() {

            @Override
            public int onFailure(JSONObject jsonResult) {
                resetCountdown();
                activity.hideLoading();
                return super.onFailure(jsonResult);
            }

            @Override
            public int onNetworkError() {
                resetCountdown();
                activity.hideLoading();
                return super.onNetworkError();
            }

            @Override
            public void onSuccess(JSONObject response) {
                int resultCode = response.optInt("error");
                AppLog.info(TAG, "AAA exp otp succ,code: " + resultCode);
                if (resultCode == 0) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        receivedOtp = data.optString("otp");
                        showToast(R.string.send_verify_code_success);
                    }
                } else {
                    // A non-zero error shows the server message but leaves the countdown running.
                    showToast(response.optString("message"));
                }
            }

            @Override
            public void onStringSuccess(String response) {
                AppLog.info(TAG, "AAA verifycode handleData succ!!!");
            }
        });
    }

    /**
     * 重置倒计时
     */
    private void resetCountdown() {
        // Re-enabling the view also ends the handler loop: the next tick sees it enabled and calls
        // this method again instead of posting another delay.
        sendOtpView.setEnabled(true);
        countdown = COUNTDOWN_SECONDS;
        sendOtpView.setText(getString(R.string.send_verify_code));
    }

    /**
     * 提交支付
     */
    public void submitPay() {
        // Without a chosen coupon there is no amount to buy, so nothing else is checked.
        if (expAmount == null || "".equalsIgnoreCase(expAmount)) {
            showToast(R.string.aim_common_input_coupon);
            return;
        }
        otp = otpEditText.getText().toString().trim();
        if (TextUtils.isEmpty(otp)) {
            showToast(R.string.aim_common_input_otp);
            otpEditText.requestFocus();
            return;
        } else {
            // The confirmed password is kept in the field and the confirm callback continues
            // straight into verifyOtp, so the dialog appears only while no password is cached.
            if (SystemUtils.isNullOrEmpty(password)) {
                tradePswDialog = new TradePswDialog(activity, R.style.myDialog,
                    new TradePswDialog.TradePswConfirmListener() {
                        @Override
                        public void onConfirm(String tradePwd) {
                            password = tradePwd;
                            verifyOtp();
                        }
                    });
                tradePswDialog.show();
            } else {
                verifyOtp();
            }
        }
    }

    /**
     * 请求验证验证码
     */
    private void verifyOtp() {
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }
        // The typed code travels in the URL; the loading indicator shown next stays up until a
        // failure branch or handlePayResult hides it.
        String url = ApiEndpoints.payOtpValidateUrl(otp);
        showLoading();
        ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                handleOtpResult(response);
            }

            @Override
            public void onFailure(String errorResult) {
                hideLoading();
                showRequestError(activity, errorResult);
                try {
                    new JSONObject(errorResult);
                } catch (JSONException e) {
                }
            }
        });
    }

    private void handleOtpResult(JSONObject jsonObject) {
        AppLog.info(TAG, "AAA handleOtpResult: " + jsonObject);
        int resultCode = jsonObject.optInt("error");
        if (resultCode == 0) {
            // shouldBuy tells saveAccountInfo that this account refresh belongs to a purchase;
            // without it the refreshed data would only be stored.
            shouldBuy = true;
            loadMyFinance();
        } else {
            hideLoading();
            showToast(jsonObject.optString("message"));
        }
    }

    @Override
    protected void saveAccountInfo(JSONObject response) {
        int resultCode = response.optInt("error");
        if (resultCode == 0) {
            JSONObject data = response.optJSONObject("data");
            // Balances go to the shared CommonData fields, and totalAsset and available also to
            // preferences, whether or not a purchase is pending.
            CommonData.totalAsset = data.optString("totalAsset");
            JSONObject asset = data.optJSONObject("asset");
            JSONObject amount = data.optJSONObject("balance");
            CommonData.available = amount.optString("available");
            CommonData.yesterProfit = asset.optString("yesterProfit");
            CommonData.totalProfit = asset.optString("totalProfit");
            int lockExpire = data.optInt("lockExpire");
            PrefsStore.putString("totalAsset", String.valueOf(CommonData.totalAsset), activity);
            PrefsStore.putString("available", String.valueOf(CommonData.available), activity);
            AppLog.info(TAG, "AAA,CommonData.available: " + CommonData.available);
            if (shouldBuy) {
                // A positive lockExpire blocks the purchase with a toast; otherwise the pay button
                // is disabled so a second tap cannot create a second order, and the order is
                // created.
                if (lockExpire > 0) {
                    showToast(R.string.aim_common_lock_not_buy);
                } else {
                    payButton.setEnabled(false);
                    createOrder();
                    shouldBuy = false;
                }
            }
        }
    }

    /**
     * 创建订单，用于提交支付
     */
    private void createOrder() {
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }
        String url = ApiEndpoints.bizOrdersUrl();
        // The order is for the coupon's amount, expAmount, on the current productId.
        String jsonString = ApiEndpoints.orderJson(productId, expAmount).toString();
        ApiClient.getInstance(activity).post(url, jsonString, new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                handleOrderResult(response);
            }

            @Override
            public void onFailure(String errorResult) {
                hideLoading();
                showRequestError(activity, errorResult);
                try {
                    new JSONObject(errorResult);
                } catch (JSONException e) {
                }
            }
        });
    }

    private void handleOrderResult(JSONObject jsonObject) {
        AppLog.info(TAG, "AAA handleOrderResult: " + jsonObject);
        int resultCode = jsonObject.optInt("error");
        if (resultCode == 0) {
            JSONObject data = jsonObject.optJSONObject("data");
            // orderNo links this order to the trade confirmation request that follows.
            orderNo = data.optString("orderNo");

            queryTrade();
        } else {
            hideLoading();
            showToast(jsonObject.optString("message"));
        }
    }

    private void queryTrade() {
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }
        String url = ApiEndpoints.orderTradeConfirmUrl(orderNo);
        // The body is empty because the order number travels in the URL.
        ApiClient.getInstance(activity).post(url, "", new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                handleTradeResult(response);
            }

            @Override
            public void onFailure(String errorResult) {
                AppLog.info(TAG, "Error: " + errorResult);
                hideLoading();
                showRequestError(activity, errorResult);
                try {
                    new JSONObject(errorResult);
                } catch (JSONException e) {
                }
            }
        });
    }

    private void handleTradeResult(JSONObject jsonObject) {
        AppLog.info(TAG, "AAA trade RESULT: " + jsonObject);
        int resultCode = jsonObject.optInt("error");
        if (resultCode == 0) {
            JSONObject jsonData = jsonObject.optJSONObject("data");
            // tradeSerialNo is kept for submitPayment, which sends it with the code, coupon and
            // amount.
            tradeSerialNo = jsonData.optString("tradeSerialNo");
            fetchSalt();
        } else {
            hideLoading();
            showToast(jsonObject.optString("message"));
        }
    }

    // 获取salt值 用于捂锁交易密码
    private void fetchSalt() {
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }
        // The salt is requested for the stored cellphone, the same number shown in the code
        // prompt.
        String url = ApiEndpoints.signinSaltUrl(PrefsStore.getString("cellphone", activity));
        ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                int resultCode = response.optInt("error");
                if (resultCode == 0) {
                    JSONObject data = response.optJSONObject("data");
                    String salt = data.optString("salt");
                    AppLog.info(TAG, "AAA result,wrapperPsw generated");
                    // The entered password and the salt go through
                    // PasswordWrapper.hashPasswordPlain, and only its result is sent to the pay
                    // endpoint.
                    submitPayment(PasswordWrapper.hashPasswordPlain(password, salt));
                } else {
                    hideLoading();
                    showToast(R.string.aim_common_login_error);
                }
            }

            @Override
            public void onFailure(String errorResult) {
                hideLoading();
                showRequestError(activity, errorResult);
                try {
                    new JSONObject(errorResult);
                } catch (JSONException e1) {
                }
            }
        });
    }

    private void submitPayment(String wrappedPassword) {
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }
        String url = ApiEndpoints.tradesPayUrl();
        // Every earlier step feeds this request: otp from submitPay, tradeSerialNo from
        // handleTradeResult, couponId and expAmount from the chosen coupon.
        String jsonRequest = ApiEndpoints.smsPayJson(this.otp, this.tradeSerialNo, wrappedPassword, couponId,
            expAmount)
            .toString();
        ApiClient.getInstance(activity).post(url, jsonRequest, new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                AppLog.info(TAG, "AAA exp pay succ result: " + response);
                handlePayResult(response);
            }

            @Override
            public void onFailure(String errorResult) {
                hideLoading();
                showRequestError(activity, errorResult);
            }
        });
    }

    private void handlePayResult(JSONObject jsonObject) {
        // Loading ends here on both outcomes.
        hideLoading();
        int resultCode = jsonObject.optInt("error");
        if (resultCode == 0) {
            showToast(R.string.aim_exp_success);
            Intent intent = new Intent();
            intent.putExtra("expStatus", 1);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // After a failed payment the code field and cached password are cleared and the button
            // re-enabled, so the next try needs the code typed again and asks for the password
            // again.
            showToast(jsonObject.optString("message"));
            otpEditText.setText("");
            password = "";
            payButton.setEnabled(true);
            payButton.setBackgroundResource(R.drawable.aim_btn_common_blue);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.info(TAG, "onActivityResult,data : " + data);
        // The list's back button returns no Intent, so data is null and the current coupon stays;
        // otherwise amount, profit and couponId are replaced, e.g. amount "500" shows as "500.00".
        if (requestCode == REQUEST_CODE_EXP_LIST && data != null) {
            expAmount = data.getStringExtra("amount");
            double amount = Double.parseDouble(expAmount);
            String formatString = getString(R.string.aim_common_amount_yuan, String.format("%.02f", amount));
            amountView.setText(formatString);
            if (!SystemUtils.isNullOrEmpty(expAmount)) {
                sendOtpView.setEnabled(true);
                sendOtpView.setTextColor(getResources().getColor(R.color.aim_text_color));
            }
            /** 预期收益 */
            expectProfit = SystemUtils.calculateInterest(expectYearReturn, (int)amount, prodPeriod);
            formatString = getString(R.string.aim_common_amount_yuan, String.format("%.02f", expectProfit));
            expectProfitView.setText(formatString);
            couponId = data.getStringExtra("couponId");
            selectorView.setBackgroundResource(R.drawable.aim_exp_pay_selected);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing queued ticks and clearing the weak reference stops the loop: a delayed runnable
        // already posted finds get() null and does nothing.
        countdownHandler.removeMessages(WHAT_COUNTDOWN);
        countdownHandler.activityRef.clear();
        countdownHandler = null;
        if (tradePswDialog != null) {
            tradePswDialog.dismiss();
            tradePswDialog = null;
        }
    }

    static class CountdownHandler extends Handler {
        private WeakReference<AimExpPayActivity> activityRef;

        CountdownHandler(WeakReference<AimExpPayActivity> activity) {
            this.activityRef = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COUNTDOWN:
                    // Each tick shows the current count, then either posts a one-second delay that
                    // decrements and sends the next tick, or resets once the count reaches 0 or
                    // the view was re-enabled. Starting at 60, the view shows 60 down to 0 over
                    // about 60 seconds, then resets.
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().sendOtpView.setText(String.format(
                            activityRef.get().getString(R.string.send_verify_code_again), activityRef.get().countdown));
                        if (activityRef.get().countdown > 0 && !activityRef.get().sendOtpView.isEnabled()) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activityRef != null && activityRef.get() != null) {
                                        activityRef.get().countdown--;
                                        sendEmptyMessage(WHAT_COUNTDOWN);
                                    }
                                }
                            }, 1000);
                        } else {
                            activityRef.get().resetCountdown();
                        }
                    }
                    break;
            }
        }
    }
}
