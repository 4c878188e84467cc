/*
 * Finishes a password reset. The reset token and mobileSn arrive as intent extras, and the user
 * can toggle whether the new password is visible. On confirm, the password is checked locally. A
 * salt is then fetched for mobileSn, the password is hashed with that salt, and the hash is sent
 * in a PUT with the reset token. Success opens the login screen and finishes. The back icon and
 * the hardware back key both finish with RESULT_OK.
 */
package com.raltavel.natives.aim.login;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PasswordWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class AimResetPswActivity extends AimLoginBaseActivity {

    /**
     * Tracks the visibility toggle. It starts false, and each tap flips it together with the input
     * type and the icon.
     */
    private boolean pwdVisible = false; // 密碼是否顯示
    private EditText cet_reset_psw;
    private Button btn_show_psw;

    private Context context;

    /**
     * Replaced in doEvent by the intent extras. getStringExtra gives null when an extra is
     * missing.
     */
    private String resetToken = "";
    private String mobileSn = "";

    @Override
    public void initContentView() {
        setContentView(R.layout.aim_activity_reset_psw);
        context = this;
    }

    @Override
    public void initViews() {

        btn_show_psw = (Button) findViewById(R.id.btn_show_psw);
        btn_show_psw.setOnClickListener(this);

        findViewById(R.id.btn_reset_confirm).setOnClickListener(this);
        findViewById(R.id.iv_reset_login_psw_back).setOnClickListener(this);

        cet_reset_psw = (EditText) findViewById(R.id.cet_reset_psw);

    }

    @Override
    public void doEvent() {
        // These must be read before confirm. The salt request uses mobileSn and the reset body
        // uses resetToken.
        resetToken = getIntent().getStringExtra("resetToken");
        mobileSn = getIntent().getStringExtra("mobileSn");

        AppLog.debug("AbsSupportActivity", "mToken set: " + !TextUtils.isEmpty(resetToken));
        AppLog.debug("AbsSupportActivity", "mMobileSn: " + mobileSn);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_show_psw) {
            if (pwdVisible == false) {
                // Keeping TYPE_CLASS_TEXT in both branches switches only the variation, between a
                // visible and a masked password.
                cet_reset_psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                pwdVisible = true;
                btn_show_psw.setBackgroundResource(R.drawable.aim_pass_open);
            } else {
                cet_reset_psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                pwdVisible = false;
                btn_show_psw.setBackgroundResource(R.drawable.aim_pass_close);
            }

        } else if (id == R.id.btn_reset_confirm) {
            submitNewPassword();


        } else if (id == R.id.iv_reset_login_psw_back) {
            setResult(RESULT_OK);
            finish();

        }

    }

    // 提交新密碼
    private void submitNewPassword() {
        // Empty or invalid passwords stop with a toast. Only the empty case moves focus back to
        // the field.
        final String psw = cet_reset_psw.getText().toString().trim();

        if (TextUtils.isEmpty(psw)) {
            cet_reset_psw.requestFocus();
            showToast(getString(R.string.aim_need_correct_psw));

        } else if (!InputValidator.isValidPassword(psw)) {
            showToast(getString(R.string.aim_reset_psw_prompt));

        } else if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            // Runs in two steps: the salt is fetched first, and only its success calls
            // resetPassword, so no reset request is sent without a salt.
            String url = ApiEndpoints.signinSaltUrl(mobileSn);
            ApiClient.getInstance(context).get(url, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject resp) {
                    AppLog.debug("AbsSupportActivity", "AAA result: " + resp);
                    int errorCode = resp.optInt("error");

                    // A nonzero error shows a generic login error instead of the server message.
                    if (errorCode != 0) {
                        showToast(R.string.aim_common_login_error);
                    } else {
                        JSONObject account_json = resp.optJSONObject("data");
                        String saltValue = account_json.optString("salt");
                        AppLog.debug("AbsSupportActivity", "AAA result,SALT: "
                                + saltValue);
                        // The password is combined with the server salt here. Only the resulting
                        // hash is passed on to the reset request.
                        String newpass = PasswordWrapper.hashPasswordPlain(psw,
                                saltValue);
                        resetPassword(newpass);
                    }
                }

                @Override
                public void onFailure(String errorString) {
                    showRequestError((BaseActivity) context, errorString);
                    try {
                        JSONObject json = new JSONObject(errorString);
                    } catch (JSONException e) {
                    }
                }
            });
        }

    }

    /**
     * PUTs the hashed password with the reset token. A successful HTTP response is passed to
     * handleResetResponse, which checks the error field.
     */
    public void resetPassword(final String newPsw) {
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            String url = ApiEndpoints.resetPasswordUrl();
            JSONObject jsonData = ApiEndpoints.resetPasswordJson(newPsw, resetToken);
            ApiClient.getInstance(this).setForceRequest(true).put(url, jsonData.toString(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject resp) {
                    AppLog.debug("AbsSupportActivity", "AAA handleResetPsw,result: " + resp);
                    handleResetResponse(resp);
                }

                @Override
                public void onFailure(String errorString) {
                    showRequestError((BaseActivity) context, errorString);
                    try {
                        JSONObject json = new JSONObject(errorString);
                    } catch (JSONException e) {
                    }
                }
            });
        }
    }

    private void handleResetResponse(JSONObject jsonData) {
        int errorCode = jsonData.optInt("error");

        // Error 0 opens login and finishes this screen. Any other code shows the server message
        // and stays here.
        if (errorCode == 0) {
            Intent gotoLogin = new Intent();
            gotoLogin.setClass(this, AimLoginActivity.class);
            startActivity(gotoLogin);
            finish();

        } else {
            showToast(jsonData.optString("message"));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key press finishes with RESULT_OK, the same as the back icon. Returning true
        // consumes the press, while other keys go to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(RESULT_OK);
            finish();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }


}
