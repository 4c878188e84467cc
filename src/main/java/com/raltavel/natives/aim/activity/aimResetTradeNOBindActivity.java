/*
 * Resets the trade password for a user with no bound card, in two steps on one layout. Step one
 * sends an SMS code and verifies a six-character code with the server; on success it hides setp1,
 * shows step2 and changes the title. Step two validates the new password and starts a chain:
 * submitPassword fetches a salt, its callback hashes the password and calls resetPassword, and a
 * successful reset hands the response to handleLoginResult. Each network step runs from the
 * callback of the one before.
 */
package com.raltavel.natives.aim.activity;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.login.AimLoginBaseActivity;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SmsCodeTimer;

import org.json.JSONException;
import org.json.JSONObject;

public class aimResetTradeNOBindActivity extends AimLoginBaseActivity {
    /**
     * Used as the Context for ApiClient calls, and cast to BaseActivity for showRequestError
     * inside the callbacks.
     */
    private Context context;
    private EditText mPassword;
    private boolean isSecret = false;
    private int times = 0;
    private String mResetPswToken = "";

    private SmsCodeTimer timer;
    /**
     * timerState.sending is the flag that blocks a second code request while the send button is
     * counting down.
     */
    private SmsCodeTimer.SendState timerState;
    private String mMobileSn = "";

    private EditText mEtPswConfirm;
    /**
     * Tracks whether the confirm field currently shows plain text and drives the toggle in
     * onClick.
     */
    private boolean passwordVisible = false;

    ImageButton ibViewPswc = null;

    @Override
    public void initLayout() {
        setContentView(R.layout.aim_account_ret_pass);
        context = this;
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_resetnobind_back).setOnClickListener(this);
        findViewById(R.id.tv_send_otp).setOnClickListener(this);
        findViewById(R.id.button).setOnClickListener(this);
        findViewById(R.id.btn_set_confirm).setOnClickListener(this);

        ibViewPswc = (ImageButton)findViewById(R.id.ibtn_show_pswc);
        ibViewPswc.setOnClickListener(this);
        mEtPswConfirm = (EditText) findViewById(R.id.cet_reset_pswc);

        TextView mobile = (TextView) findViewById(R.id.phone);
        // The number shown is the stored "cellphonePsw" value, empty when none is saved;
        // requestOtp itself sends no number.
        String bindedMobile = PrefsStore.getStringOrDefault("cellphonePsw","",this);
        mobile.setText("手机验证码将发送至："+bindedMobile);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("验证身份");


        TextView btnSendOtp = (TextView) findViewById(R.id.tv_send_otp);
        // Counts down 60,000 ms in 1,000 ms ticks on btnSendOtp, giving 60 ticks. The SendState is
        // created from this timer instance and attached to it.
        timer = new SmsCodeTimer(60*1000,1000,btnSendOtp);
        timerState = timer.new SendState();
        timer.setState(timerState);

    }

    @Override
    public void doEvent() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_resetnobind_back) {
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.ibtn_show_pswc) {
            //点击切换密码是否显示
            if (!passwordVisible) {
                // The input type, the flag and the eye icon are switched together in both
                // branches, so all three stay in step.
                mEtPswConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordVisible = true;
                ibViewPswc.setBackgroundResource(R.drawable.aim_pass_open);
            } else {
                mEtPswConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordVisible = false;
                ibViewPswc.setBackgroundResource(R.drawable.aim_pass_close);
            }
        } else if(id == R.id.btn_set_confirm){
            submitPassword();
        } else if(id == R.id.button){
            verifyOtp();            //校验短信验证码
        } else if(id == R.id.tv_send_otp){
            //获取验证码

            if(!timerState.sending){
                // The flag is set before the timer starts and the request is sent, so a fast
                // second tap sees sending as true and does nothing.
                timerState.sending = true;
                timer.start();

                requestOtp();
            }
        }
    }

    private void requestOtp(){
        String url = ApiEndpoints.accountResetOtpUrl();
        // A GET with the loading indicator shown. A zero error shows the success toast only when a
        // data object is present; any other error shows the server's message text.
        ApiClient.getInstance(this).setShowLoading(true).get(url,new ApiClient.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject result) {
                int error = result.optInt("error");
                AppLog.info("AbsSupportActivity", "AAA handleResetPsw, no bind,error: "+error);
                if(0==error){
                    JSONObject data = result.optJSONObject("data");
                    if(null!=data){
                        showToast(R.string.send_verify_code_success);
                    }

                } else {
                    String message = result.optString("message");
                    showToast(message);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // Transport failures go through both the shared request-error handling and a toast
                // of the raw message.
                showRequestError((BaseActivity) context, errorMsg);
                showToast(errorMsg);
            }
        });
    }

    private void verifyOtp(){
        EditText etCode = (EditText) findViewById(R.id.cet_verify_code);
        // Exactly six characters are required, of any kind: "12345" or "1234567" is rejected
        // locally, while "abcdef" is sent to the server.
        if(etCode.getText().toString().length() != 6) {
            showToast("请正确填写");
        } else {
            String url = ApiEndpoints.resetPasswordValidateUrl();
            // The code is wrapped by ApiEndpoints.smsCodeJson and posted as a JSON string.
            JSONObject json = ApiEndpoints.smsCodeJson(etCode.getText().toString());
            ApiClient.getInstance(context).post(url,json.toString(),new ApiClient.ResponseCallback(){
                @Override
                public void onSuccess(JSONObject result){
                    AppLog.info("AbsSupportActivity", "AAA RESULT: "+result);
                    try {
                        // getInt throws when "error" is missing or not a number, which lands in
                        // the catch and shows the verify-failure toast.
                        int error = result.getInt("error");

                        if(0 == error){
                            // Moving to step two changes only the UI: step one is hidden, step two
                            // is shown and the title changes. Nothing from the response is kept.
                            LinearLayout stepOne = (LinearLayout) findViewById(R.id.setp1);
                            stepOne.setVisibility(View.GONE);

                            LinearLayout stepTwo = (LinearLayout) findViewById(R.id.step2);
                            stepTwo.setVisibility(View.VISIBLE);

                            TextView title = (TextView) findViewById(R.id.title);
                            title.setText("输入密码");
                        } else {
                            String msg = result.getString("message");
                            showToast(msg);
                        }
                    } catch (JSONException e) {
                        showToast("校验失败");
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    showRequestError((BaseActivity) context, errorMsg);
                    AppLog.info("AbsSupportActivity", "Error: "+errorMsg);
                    try {
                        JSONObject obj = new JSONObject(errorMsg);
                        showToast("校验失败");
                    }catch(JSONException e){
                        showToast("校验失败");
                    }
                }

            });
        }
    }

    private void submitPassword(){
        // The new password is trimmed, so leading or trailing spaces are never part of what gets
        // hashed.
        String password = ((EditText) findViewById(R.id.cet_reset_pswc)).getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            showToast("请输入新密码");
        } else {
            // Only a non-empty value that passes InputValidator.isValidPassword reaches the
            // network.
            if(!InputValidator.isValidPassword(password)){
                showToast(R.string.aim_common_trade_psw_correct);
            } else {

                // The salt is looked up by the stored "cellphone" value, a different key from the
                // "cellphonePsw" value shown on screen.
                String url = ApiEndpoints.signinSaltUrl(PrefsStore.getString("cellphone",context));
                ApiClient.getInstance(context).get(url,new ApiClient.ResponseCallback(){
                    @Override
                    public void onSuccess(JSONObject result) {
                        AppLog.info("AbsSupportActivity", "AAA result: "+result);
                        JSONObject data = result.optJSONObject("data");
                        int error = result.optInt("error");
                        if(0==error){
                            // The plain password is hashed with the returned salt by
                            // PasswordWrapper.hashPasswordPlain, and only that hash is passed on
                            // to resetPassword.
                            String salt = data.optString("salt");
                            AppLog.info("AbsSupportActivity", "AAA result,SALT: "+salt);
                            String passwordHash = PasswordWrapper.hashPasswordPlain(password,salt);
                            resetPassword(passwordHash);
                        } else {
                            showToast(R.string.aim_common_login_error);
                        }

                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        showRequestError((BaseActivity) context, errorMsg);
                        try {
                            JSONObject obj = new JSONObject(errorMsg);
                        } catch(JSONException e){
                        }
                    }
                });
            }
        }
    }

    private void resetPassword(String newPasswordHash){
        String url = ApiEndpoints.accountResetPasswordUrl();
        JSONObject json = ApiEndpoints.passwordJson(newPasswordHash);
        // A PUT with the loading indicator shown; its body is built by ApiEndpoints.passwordJson
        // from the hash.
        ApiClient.getInstance(this).setShowLoading(true).put(url,json.toString(),new ApiClient.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject result){
                AppLog.info("AbsSupportActivity", "AAA handleResetPsw,result: "+result);
                try {
                    int error = result.getInt("error");
                    if(0 == error){
                        showToast("设置成功");
                        // On a zero error the success toast appears, then the whole response goes
                        // to the inherited handleLoginResult.
                        handleLoginResult(result);
                    } else {
                        String msg = result.getString("message");
                        showToast(msg);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                showRequestError((BaseActivity) context, errorMsg);
                showToast(errorMsg);
                try {
                    JSONObject obj = new JSONObject(errorMsg);
                } catch(JSONException e){
                }
            }

        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key down: it reports RESULT_OK, closes the screen and consumes the
        // event. Other key events pass through to the superclass.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
