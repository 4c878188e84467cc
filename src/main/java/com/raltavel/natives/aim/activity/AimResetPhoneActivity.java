/*
 * Runs a two-step phone-number change. In step 0 the user requests an SMS code for the current
 * number and submits it with the confirm button; on success the screen swaps to the new-number
 * inputs, the countdown is reset and otpStep becomes 1. In step 1 the send button requests a code
 * for the typed new number, and the confirm button PUTs the number and code together. On success
 * the number and a masked copy are saved in PrefsStore and the screen closes. otpStep and
 * otpTimerCallback.sending are the shared state that decides what each button does.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SmsCodeTimer;
import com.raltavel.natives.aim.widget.ClearEditText;

import org.json.JSONObject;

/**
 * @Description: 重新设置手机号码界面
 */
public class AimResetPhoneActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener{

    /**
     * A countdown bound to the send-code button; it is started after a code request succeeds and
     * cancelled after a successful verification.
     */
    private SmsCodeTimer otpTimer;
    private SmsCodeTimer.SendState otpTimerCallback;
    /**
     * Set to 0 while the current number is being verified and 1 while the new number is being set;
     * onClick branches on it for both buttons.
     */
    int otpStep = 0;

    @Override
    public void initLayout() {
        // Assigned before setContentView; the other methods use it as their context.
        activity = this;
        setContentView(R.layout.aim_account_reset_phone);

    }

    @Override
    public void initViews() {
        //返回按钮
        findViewById(R.id.btn_resetphone_back).setOnClickListener(this);
        findViewById(R.id.tv_send_otp).setOnClickListener(this);
        findViewById(R.id.button).setOnClickListener(this);
        ((TextView) findViewById(R.id.phone)).setText(getString(R.string.aim_common_phone_verify_sendto,PrefsStore.getString("cellphonePsw",activity)));

        // The new-number inputs stay hidden until the first code is verified.
        findViewById(R.id.cet_verify_phone).setVisibility(View.GONE);
        findViewById(R.id.layout_newphone).setVisibility(View.GONE);

        TextView getcodeBtn = (TextView) findViewById(R.id.tv_send_otp);
        // Runs for 60000 ms, ticking every 1000 ms, which gives a 60-second resend wait.
        otpTimer = new SmsCodeTimer(60000L, 1000L, getcodeBtn);
        // An inner instance of the timer; its sending flag is what onClick checks to block repeat
        // requests.
        otpTimerCallback = otpTimer.new SendState();
        otpTimer.setState(otpTimerCallback);

    }

    @Override
    public void doEvent() {


    }

    private void verifyOtp() {

        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }

        final ClearEditText codeEdt = (ClearEditText)findViewById(R.id.cet_verify_code);
        String code = codeEdt.getText().toString().trim();
        // Only the trimmed length is checked, so any six characters pass this step.
        if (code.length() != 6){
            showToast("请输入6位数字的验证码");
            return ;
        }

        String url = ApiEndpoints.cellphoneOtpValidateUrl();
        JSONObject param = ApiEndpoints.smsCodeJson(code);
        ApiClient.getInstance(activity).setShowLoading(true).post(url, param.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                AppLog.info("AbsSupportActivity", "AAA checkOtp result: " + response);
                try{
                    // getInt throws when "error" is absent, and the catch below then leaves the
                    // screen unchanged.
                    if (response.getInt("error") != 0){
                        showToast(response.getString("message"));
                        return ;
                    }

                    // Swaps to step 1: new-number inputs shown and focused, old-number section and
                    // masked number hidden, code field cleared.
                    findViewById(R.id.cet_verify_phone).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_newphone).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_oldphone).setVisibility(View.GONE);

                    findViewById(R.id.cet_verify_phone).requestFocus();
                    findViewById(R.id.phone).setVisibility(View.GONE);
                    codeEdt.setText("");

                    // Clearing sending and cancelling the countdown lets the user request a code
                    // for the new number at once, without waiting out the 60 seconds.
                    otpTimerCallback.sending = false;
                    otpTimer.cancel();
                    otpTimer.setState(otpTimerCallback);
                    (((TextView) findViewById(R.id.tv_send_otp))).setText("发送验证码");

                    // From here both buttons take their step-1 actions.
                    otpStep = 1;
                }catch (Exception ex){}
            }

            @Override
            public void onFailure(String message) {
                showRequestError(activity, message);
            }
        });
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
        int id = v.getId();
        if (id == R.id.btn_resetphone_back) {
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.tv_send_otp) {
            // Taps are ignored while a countdown is running.
            if (otpTimerCallback.sending) {
                return;
            }

            if(otpStep == 0){
                requestOtp();
            }else{
                ClearEditText phoneTxt = (ClearEditText)findViewById(R.id.cet_verify_phone);
                String cellPhone =  phoneTxt.getText().toString().trim();
                // The new number must be exactly 11 characters after trimming.
                if (cellPhone.length() != 11){
                    showToast("请输入11位正确的手机号码");
                }else{
                    requestNewPhoneOtp();
                }
            }
        } else if (id == R.id.button) {
            // The confirm button verifies the first code in step 0 and submits the change in step
            // 1.
            if(otpStep == 0){
                verifyOtp();
            }else{
                resetPhone();
            }
        }

    }

    /**
     * Requests a code with a GET that carries no body; the countdown starts only when "error" is
     * 0.
     */
    private void requestOtp(){
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }

        String url = ApiEndpoints.cellphoneOtpUrl();
        ApiClient.getInstance(activity).setShowLoading(true).get(url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                AppLog.info("AbsSupportActivity", "AAA getOtp result: " + response);
                try{
                    if (response.getInt("error") != 0){
                        showToast(response.getString("message"));
                        return ;
                    }

                    JSONObject data = response.optJSONObject("data");
                    if (data != null){
                        // The success toast needs a "data" object, but the countdown starts either
                        // way.
                        showToast(R.string.send_verify_code_success);
                    }

                    otpTimerCallback.sending = true;
                    otpTimer.start();
                }catch (Exception ex){}
            }

            @Override
            public void onFailure(String message) {
                showRequestError(activity, message);
            }
        });
    }

    private void requestNewPhoneOtp(){
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }

        // The 11-character check is repeated here, so this method validates the number on its own.
        final ClearEditText phoneTxt = (ClearEditText)findViewById(R.id.cet_verify_phone);
        String cellPhone = phoneTxt.getText().toString().trim();
        if (cellPhone.length() !=11){
            showToast("请输入11位正确的手机号码");
            return;
        }

        String url = ApiEndpoints.newCellphoneOtpUrl();
        JSONObject param = ApiEndpoints.cellphoneJson(cellPhone);
        ApiClient.getInstance(activity).setShowLoading(true).post(url, param.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                AppLog.info("AbsSupportActivity", "AAA get otp new result: " + response);
                try{
                    if (response.getInt("error") != 0){
                        showToast(response.getString("message"));
                        return ;
                    }

                    JSONObject data = response.optJSONObject("data");
                    if (data != null){
                        showToast(R.string.send_verify_code_success);
                    }

                    // Keeps the screen in step 1 after a code is sent to the new number.
                    otpStep = 1;
                    otpTimerCallback.sending = true;
                    otpTimer.start();
                }catch (Exception ex){}
            }

            @Override
            public void onFailure(String message) {
                showRequestError(activity, message);
            }
        });
    }

    private void resetPhone(){

        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }

        final ClearEditText codeEdt = (ClearEditText)findViewById(R.id.cet_verify_code);
        String code = codeEdt.getText().toString().trim();

        final ClearEditText phoneTxt = (ClearEditText)findViewById(R.id.cet_verify_phone);
        final String cellPhone = phoneTxt.getText().toString().trim();
        // The number is checked before the code, so the user sees one message at a time.
        if (cellPhone.length() !=11){
            showToast("请输入11位正确的手机号码");
            return;
        }
        if (code.length() != 6){
            showToast("请输入6位数字的验证码");
            return ;
        }

        String url = ApiEndpoints.cellphoneUrl();

        JSONObject param = ApiEndpoints.cellphoneSmsJson(cellPhone,code);
        // The change is submitted as a PUT whose body holds both the new number and the code.
        ApiClient.getInstance(activity).setShowLoading(true).put(url, param.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                AppLog.info("AbsSupportActivity", "AAA reset phone result: " + response);

                try{
                    // optInt is used here, so a response without "error" counts as success, unlike
                    // the getInt checks in the other callbacks.
                    if (response.optInt("error") != 0){
                        String message = response.optString("message");
                        showToast(message);
                        return ;
                    }

                    PrefsStore.putString("cellphone", cellPhone, activity);
                    // Keeps the first 3 and last 4 digits; for example, 12345678901 becomes
                    // 123****8901. The length check above guarantees there are enough characters.
                    String str = cellPhone.substring(0,3) + "****" + cellPhone.substring(cellPhone.length() - 4,cellPhone.length());
                    // This masked value is what initViews displays the next time the screen opens.
                    PrefsStore.putString("cellphonePsw",str, activity);
                    AppLog.info("AbsSupportActivity","AAA resetphone： " +str);

                    showToast("设置成功");
                    setResult(RESULT_OK);
                    activity.finish();
                }
                catch (Exception ex){}
            }

            @Override
            public void onFailure(String message) {
                showRequestError(activity, message);
                showToast("设置失败");
            }
        });

    }

    private boolean hasVerifyInput(){
        String cardId = ((ClearEditText)findViewById(R.id.cet_verify_code)).getText().toString().trim();
        String phone = ((ClearEditText)findViewById(R.id.cet_verify_phone)).getText().toString().trim();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        return super.dispatchTouchEvent(event);
    }

}
