/*
 * Runs the withdraw-to-bank-card screen: doEvent fills the card and balance views from intent
 * extras, then fetches this bank's single-withdrawal limit and calls the base loadMyFinance. The
 * send-code click disables its button, requests a code and starts a sixty-second label countdown
 * driven by WithdrawHandler. The withdraw click sets submitting under lock, and
 * validateAndWithdraw checks the inputs. It then fetches a password salt keyed by the stored phone
 * number and hands the hashed password to submitWithdraw, which posts amount, hash and code. The
 * rejection and error branches shown clear submitting so the button can be pressed again.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.BankUtil;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.widget.ClearEditText;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class aimAccountWithDraw extends BaseActivity implements View.OnClickListener, View.OnTouchListener{
    /**
     * Created in initViews, so resetOtpButton and startOtpCountdown can only run after initViews.
     */
    private WithdrawHandler handler;
    /**
     * Read from otpEdit twice, once in validateAndWithdraw and again in submitWithdraw, so the
     * sent value is what the field holds after the salt response.
     */
    private String otpInput;
    /**
     * Set from the "otp" field of a successful code request.
     */
    private String otpCode;
    private TextView sendOtpButton;
    private ClearEditText otpEdit;
    private LinearLayout feeLayout;
    private TextView bankNameText;
    private TextView cardNoText;
    private TextView otpPrompt;
    private TextView availableText;
    private String text = "";
    /**
     * Guards the check-and-set of submitting in onClick. The callbacks clear submitting without
     * taking this lock.
     */
    private Object lock = new Object();
    private boolean submitting = false;
    /**
     * Holds the "available" intent extra and is compared as a double in validateAndWithdraw. Its
     * default "0" applies only until doEvent overwrites it.
     */
    String availableBalance = "0";
    /**
     * Message code for WithdrawHandler; each countdown tick is one message with this what value.
     */
    private static final int COUNTDOWN_MSG = 0x500;
    /**
     * It may use COUNTDOWN_SECONDS, declared below, because the static constant is set before any
     * instance exists, so every countdown starts at 60.
     */
    private int countdown = COUNTDOWN_SECONDS;
    private static final int COUNTDOWN_SECONDS = 60;

    /**
     * Enabling the button also ends a running countdown: the tick already scheduled is dropped, so
     * a new send starts the only countdown.
     */
    private void resetOtpButton() {
        // With a null token, this drops both the queued COUNTDOWN_MSG and the delayed Runnable
        // posted by WithdrawHandler.
        handler.removeCallbacksAndMessages(null);
        sendOtpButton.setEnabled(true);
        // Resets the count to 60, so the next send starts a full countdown.
        countdown = COUNTDOWN_SECONDS;
        sendOtpButton.setText(getString(R.string.send_verify_code));
    }

    @Override
    public void initLayout() {
        // BaseActivity's activity field must be set before any callback uses it for finish,
        // hideLoading or error dialogs.
        super.activity = this;
        super.setContentView(R.layout.aim_account_withdraw);
    }
    
    @Override
    public void initViews() {
        
        super.findViewById(R.id.btn_withdraw_back).setOnClickListener(this);
        super.findViewById(R.id.btn_withdraw).setOnClickListener(this);
        super.findViewById(R.id.forget).setOnClickListener(this);
        otpPrompt = (TextView) super.findViewById(R.id.tv_withdraw_otp_prompt);
        // The handler holds only a weak reference, so queued delayed ticks do not keep a closed
        // screen reachable.
        handler = new WithdrawHandler(new WeakReference<aimAccountWithDraw>(this));
        otpEdit = (ClearEditText) super.findViewById(R.id.cet_withdraw_otp);
        sendOtpButton = (TextView) super.findViewById(R.id.tv_withdraw_sendotp);
        sendOtpButton.setOnClickListener(this);
        
        // Final so the anonymous TextWatcher below can read it.
        final EditText totalAmount = (EditText) super.findViewById(R.id.totalAmount);

        totalAmount.addTextChangedListener(new TextWatcher() {

            private boolean editing = false;

            // Keeps at most two decimals and normalises a leading "." or "0"
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                if (s.toString().contains(".")) {
                    // Counts the digits after the dot, e.g. "12.345" has length 6 and its dot at
                    // 2, giving 6-1-2=3 > 2, so the text is cut to "12.34". setText fires this
                    // listener again, and that pass finds two decimals and changes nothing.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        totalAmount.setText(s);
                        totalAmount.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0." with the cursor placed after the dot.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    totalAmount.setText(s);
                    totalAmount.setSelection(2);
                }

                // A leading zero followed by anything but a dot is cut back to "0": "05" becomes
                // "0", while "0.5" is kept.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {

                    if (!s.toString().substring(1, 2).equals(".")) {
                        totalAmount.setText(s.subSequence(0, 1));
                        totalAmount.setSelection(1);

                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        feeLayout = (LinearLayout) super.findViewById(R.id.ll_withdraw_fee);
        availableText = (TextView) super.findViewById(R.id.available);
        bankNameText = (TextView) super.findViewById(R.id.tv_withdraw_bank_name);
        cardNoText = (TextView) super.findViewById(R.id.tv_withdraw_card_no);
    }
   
    @Override
    public void doEvent() {
        
        // The bankName, available and cardNo extras must be present, because trim and length are
        // called on them. The bankNo extra selects the icon and the limit request.
        String bankName = super.getIntent().getStringExtra("bankName");
        availableBalance = super.getIntent().getStringExtra("available");
        String cardNo = super.getIntent().getStringExtra("cardNo");
        String bankNo = super.getIntent().getStringExtra("bankNo");
        BankUtil.setBankIcon(bankNo, ((ImageView) findViewById(R.id.bank_icon)));
        availableText.setText(availableBalance.trim());
        bankNameText.setText(bankName.trim());
        // Only the last four characters are shown after the label, e.g. "6222021234567890" shows
        // "7890". A number of four or fewer characters leaves the card view at its layout text.
        if (cardNo.length() > 4) { 
            cardNo = cardNo.substring(cardNo.length() - 4, cardNo.length());
            cardNoText.setText("尾号" + cardNo.trim());        
        }
        // The limit request runs separately from loadMyFinance, and neither waits for the other.
        loadWithdrawLimit(bankNo);
        loadMyFinance();
    }

    @Override
    protected void saveAccountInfo(JSONObject responseData) {
        // The base handling runs first. A CommonData.freeTimes of zero or below then reveals the
        // fee row, which nothing here hides again.
        super.saveAccountInfo(responseData);
        if (CommonData.freeTimes <= 0) {
            feeLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private void showWithdrawLimit(String limit){
        TextView limitTextOut = (TextView) super.findViewById(R.id.textLimitOut);
        TextView limitOut = (TextView) super.findViewById(R.id.LimitOut);
        // The limit arrives as a string, and only values above 1 are shown, formatted by
        // formatAmountWan.
        Double limitValue = Double.valueOf(limit);
        if (limitValue > 1) {
            limitOut.setText(SystemUtils.formatAmountWan(limit, super.activity));
            String rest = "温馨提示：单笔限额";
            String limitText = rest + SystemUtils.formatAmountWan(limit, super.activity)+"元，每月可免费提现3次";
            limitTextOut.setText(limitText);
        } else {
            // INVISIBLE rather than GONE, so the hidden views keep their space in the layout.
            limitTextOut.setVisibility(View.INVISIBLE);
            limitOut.setVisibility(View.INVISIBLE);
        }
    }

    private void loadWithdrawLimit(final String bankNo) {
        // A network type of 0 is treated as offline: the dialog is shown and no request is made.
        if (ApiClient.getNetworkType(super.activity) == 0) {
            new NetErrorDialog(super.activity).showThenDismiss();
            submitting = false;
        } else {
            String url = ApiEndpoints.bankByNoUrl(bankNo);
            ApiClient.getInstance(super.activity).get(url, new ApiClient.ResponseCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    AppLog.info("AbsSupportActivity", "AAA RESULT: " + result);
                    try {
                        // An error code of 0 means success. Any other code shows the server's
                        // "message" text instead.
                        int resultCode = result.getInt("error");
                        if (resultCode == 0) {
                            JSONObject jsonData = result.getJSONObject("data");
                            String limit = jsonData.getString("oneUpperLimitOut");
                            // An empty limit string leaves both limit views as laid out.
                            if (!"".equals(limit)) {
                                showWithdrawLimit(limit);
                            }
                        } else {
                            showToast(result.getString("message"));
                        }
                    } catch (JSONException e) {
                        showToast("获取银行信息不成功");
                    }
                }

                @Override
                public void onFailure(String errString) {
                    // The parse result is discarded. The generic toast appears only when errString
                    // is not valid JSON, in addition to showRequestError.
                    showRequestError(activity, errString);
                    try {
                        @SuppressWarnings("unused")
                        JSONObject result = new JSONObject(errString);
                    } catch (JSONException e2) {
                        showToast("获取银行信息不成功");
                    }
                    submitting = false;
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false means no touch is consumed here.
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
    
    /**
     * Checks run in this order: network, empty amount, empty password, amount at least 1, amount
     * within the balance, then the code. Each rejection shows a toast and clears submitting. For
     * example, with an available balance of "100.00", "150" fails the balance check and "0.5"
     * fails the minimum check, while exactly "1" passes.
     */
    private void validateAndWithdraw(final String password, final String totalAmount) {
        if (ApiClient.getNetworkType(super.activity) == 0) {
            new NetErrorDialog(super.activity).showThenDismiss();
            submitting = false;
            return;
        }

        if (totalAmount.length() == 0) {
            showToast("请输入充值金额");
            submitting = false;
            return;
        }
        if (password.length() == 0) {
            showToast("请输入交易密码");
            submitting = false;
            return;
        }
        Double total = Double.valueOf(totalAmount);
        Double available = Double.valueOf(availableBalance);
        if (total < 1.0) {
            showToast("提现金额必须大于1元");
            submitting = false;
            return;
        }
        if (total > available) {
            showToast("提现金额不能大于账户余额" + availableBalance);
            submitting = false;
            return;
        }
        otpInput = otpEdit.getText().toString().trim();
        if (SystemUtils.isNullOrEmpty(otpInput)) {
            showToast(R.string.aim_common_input_otp);
            submitting = false;
            return;
        }
        
        // The loading indicator is hidden by the salt callback's failure branches or by
        // submitWithdraw's response callbacks.
        showLoading();

        String url = ApiEndpoints.signinSaltUrl(PrefsStore.getString("cellphone", super.activity));
        ApiClient.getInstance(this.activity).get(url, new ApiClient.ResponseCallback() {
            
            @Override
            public void onSuccess(JSONObject result) {
                AppLog.info("AbsSupportActivity", "AAA result: " + result);
                // optJSONObject yields null and optInt yields 0 when the field is absent, so a
                // response without "error" is handled as success.
                JSONObject resultBody = result.optJSONObject("data");
                int resultCode = result.optInt("error");
                if (resultCode != 0) {
                    hideLoading();
                    showToast(R.string.aim_common_withdraw_failed);
                    submitting = false;
                    return;
                }
                
                // 获取交易密码加密的盐值
                String salt = resultBody.optString("salt");

                AppLog.info("AbsSupportActivity", "AAA result,SALT: " + salt);

                // Only the salted hash goes on to submitWithdraw; the plain password is not passed
                // further.
                String passwordHash = PasswordWrapper.hashPasswordPlain(password, salt);
                submitWithdraw(passwordHash, totalAmount);
            }
            
            @Override
            public void onFailure(String errString) {
                hideLoading();
                showRequestError(activity, errString);
                showToast(R.string.aim_common_withdraw_failed);
                submitting = false;
            }
        });


    }

    private void submitWithdraw(String passwordHash, String totalAmount) {
        // Both checks run again at send time, after the salt round trip.
        if (ApiClient.getNetworkType(super.activity) == 0) {
            new NetErrorDialog(super.activity).showThenDismiss();
            submitting = false;
            return;
        }
        otpInput = otpEdit.getText().toString().trim();
        if (SystemUtils.isNullOrEmpty(otpInput)) {
            showToast(R.string.aim_common_input_otp);
            submitting = false;
            return;
        }

        String url = ApiEndpoints.withdrawUrl();
        // The request body is built from the hash, the amount string exactly as typed, and the
        // code.
        JSONObject json = ApiEndpoints.purchaseJson(passwordHash, totalAmount, otpInput);
        
        ApiClient.getInstance(this.activity).post(url, json.toString(), new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject result) {
                AppLog.info("AbsSupportActivity", "AAA RESULT: " + result);
                hideLoading();
                try {
                    int resultCode = result.getInt("error");
                    // On success, submitting stays true, since the screen finishes and no second
                    // submit can follow.
                    if (resultCode == 0) {
                        showToast(R.string.aim_common_withdraw_ok);
                        // The back button returns the same code.
                        setResult(RESULT_OK);
                        activity.finish();
                    } else {
                        showToast(result.getString("message"));
                        submitting = false;
                    }
                } catch (JSONException e) {
                    showToast(R.string.aim_common_withdraw_failed);
                    submitting = false;
                }
            }

            @Override
            public void onFailure(String errString) {
                hideLoading();
                submitting = false;
                showRequestError(activity, errString);
                showToast(R.string.aim_common_withdraw_failed);
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; an id not listed does nothing.
        int id = v.getId();
        if (id == R.id.btn_withdraw_back) {
            setResult(RESULT_OK);
            aimAccountWithDraw.this.finish();
        }else if(id == R.id.forget){
            Intent intent = new Intent();
            intent.setClass(activity, aimResetTradeAcitivity.class);
            startActivity(intent);
        }else if (id == R.id.btn_withdraw) {
            // The check and the set happen under one lock, so a second tap while a request is
            // pending returns without sending.
            synchronized (lock) {
                if (submitting) {
                    return;
                } else {
                    submitting = true;
                }
            }
            // Both inputs are trimmed before validation, so surrounding spaces never reach the
            // request.
            String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
            String totalAmount = ((EditText) findViewById(R.id.totalAmount)).getText().toString().trim();
            AppLog.info("AbsSupportActivity", "aaa withdraw totalAmount: " + totalAmount);
            validateAndWithdraw(password, totalAmount);
        } else if (id == R.id.tv_withdraw_sendotp) {
            // The countdown starts before the prompt shows the stored phone number.
            startOtpCountdown();
            String cellphone = PrefsStore.getString("cellphone", super.activity);
            otpPrompt.setText(getString(R.string.aim_newer_exp_otp_prompt, cellphone));
        }
    }
    
    /**
     * The button is disabled first because WithdrawHandler keeps ticking only while it is
     * disabled. The first message then shows the label with 60 at once.
     */
    private void startOtpCountdown() {
        sendOtpButton.setEnabled(false);
        requestOtp();
        handler.sendEmptyMessage(COUNTDOWN_MSG);
    }

    private void requestOtp() {
        // When offline, the button is already disabled and the countdown still runs, since
        // startOtpCountdown sends the first tick after this returns.
        if (ApiClient.getNetworkType(super.activity) == 0) {
            new NetErrorDialog(super.activity).showThenDismiss();
            return;
        }

        String url = ApiEndpoints.withdrawOtpUrl();
        // setShowLoading turns on the loading indicator for this request, and the error callbacks
        // below hide it.
        ApiClient.getInstance(this).setShowLoading(true).get(url, new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                int resultCode = data.optInt("error");
                AppLog.info("AbsSupportActivity", "AAA withdraw otp succ,code: " + resultCode);
                if(resultCode == 0){
                    JSONObject resultBody = data.optJSONObject("data");
                    if (resultBody != null) {
                        otpCode = resultBody.optString("otp");
                        showToast(R.string.send_verify_code_success);
                    }
                } else{
                    showToast(data.optString("message"));
                }
                
            }

            @Override
            public void onStringSuccess(String errString) {
                AppLog.info("AbsSupportActivity", "AAA verifycode handleData succ!!!");
            }

            // A network error or a failure re-enables the button, which cancels the countdown,
            // then returns whatever the base callback returns.
            @Override
            public int onNetworkError() {
                resetOtpButton();
                activity.hideLoading();
                return super.onNetworkError();
            }
            
            @Override
            public int onFailure(JSONObject errdata) {
                resetOtpButton();
                activity.hideLoading();
                return super.onFailure(errdata);
            }
        });
    }
    

    /**
     * Static, so it holds no implicit reference to the activity; all access goes through
     * activityRef.
     */
    static class WithdrawHandler extends Handler {

        private WeakReference<aimAccountWithDraw> activityRef;

        WithdrawHandler(WeakReference<aimAccountWithDraw> refActivity) {
            this.activityRef = refActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COUNTDOWN_MSG:
                    // Stops if the activity has been collected, so no further tick is scheduled.
                    if (activityRef == null || activityRef.get() == null) {
                        return;
                    }
                    // Each tick writes the current count into the "send again" label, starting
                    // with 60.
                    activityRef
                            .get()
                            .sendOtpButton
                            .setText(String.format(
                                    activityRef.get().getString(R.string.send_verify_code_again),
                                    activityRef.get().countdown));
                    // Tick once per second while the button is disabled
                    if (activityRef.get().countdown > 0 && !activityRef.get().sendOtpButton.isEnabled()) {
                        // From 60, the label counts down once per second. When the count reaches
                        // 0, the else branch restores the label and resets the count to 60. An
                        // error re-enables the button and drops the scheduled tick, ending the loop.
                        this.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activityRef == null || activityRef.get() == null) {
                                    return;
                                }
                                // Decrementing and re-sending the message runs handleMessage
                                // again. When the count goes from 1 to 0, the label briefly gets 0
                                // and is immediately replaced by resetOtpButton in the same pass.
                                activityRef.get().countdown--;
                                sendEmptyMessage(COUNTDOWN_MSG);
                            }
                        }, 1000L);
                    } else {
                        // This branch also runs when an error has already re-enabled the button,
                        // and it restores the label and count.
                        activityRef.get().resetOtpButton();
                    }
                    break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
   

    /**
     * Only delegates, so touch dispatch is unchanged from the superclass.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
