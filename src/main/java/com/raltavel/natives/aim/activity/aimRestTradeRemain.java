/*
 * Changes the trade password using the old one. After local checks, submitChange fetches a salt
 * for the stored "cellphone" value and hashes both passwords with it. verifyOldPassword posts the
 * old hash, and only a zero error there leads to submitNewPassword, which PUTs the new hash
 * together with mToken. Each step runs from the previous callback and checks the network type
 * first. Two eye buttons switch the old and new fields between hidden and plain text
 * independently.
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

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.login.AimLoginBaseActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class aimRestTradeRemain extends AimLoginBaseActivity {
    private Context context;


    private boolean oldPasswordVisible = false;
    private boolean newPasswordVisible = false;
    /**
     * Old and new password fields, paired with ibViewPsw and ibViewPswc and each with its own
     * visibility flag.
     */
    private EditText mEtOldPsw;
    private EditText mEtNewPsw;
    private int times = 0;


    /**
     * Read from the "resetToken" and "mobileSn" intent extras in doEvent. getStringExtra gives
     * null when an extra is absent, as with the launch from aimResetTradeMain, which sets no
     * extras.
     */
    private String mToken = "";
    private String mMobileSn = "";

    ImageButton ibViewPsw = null;
    ImageButton ibViewPswc = null;

    @Override
    public void initLayout() {
        setContentView(R.layout.aim_change_pass);
        context = this;
    }

    @Override
    public void initViews() {
        ibViewPsw = (ImageButton) findViewById(R.id.ibtn_show_psw);
        ibViewPsw.setOnClickListener(this);

        findViewById(R.id.btn_reset_confirm).setOnClickListener(this);
        findViewById(R.id.btn_pass_back).setOnClickListener(this);

        mEtOldPsw = (EditText) findViewById(R.id.cet_reset_psw);
        ibViewPswc = (ImageButton) findViewById(R.id.ibtn_show_pswc);
        ibViewPswc.setOnClickListener(this);
        mEtNewPsw = (EditText) findViewById(R.id.cet_reset_pswc);
    }

    @Override
    public void doEvent() {
        mToken = getIntent().getStringExtra("resetToken");
        mMobileSn = getIntent().getStringExtra("mobileSn");
        // Logs only whether the token is present, not its value.
        AppLog.info("AbsSupportActivity","mToken: "+(TextUtils.isEmpty(mToken) ? "empty" : "set"));
        AppLog.info("AbsSupportActivity","mMobileSn: "+mMobileSn);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each toggle flips its own flag, icon and input type. setSelection then puts the cursor
        // after the last character once the input type changes.
        if (id == R.id.ibtn_show_psw) {
            //原密码显示密码
            if (!oldPasswordVisible) {
                oldPasswordVisible = true;
                ibViewPsw.setBackgroundResource(R.drawable.aim_pass_open);
                mEtOldPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mEtOldPsw.setSelection(mEtOldPsw.getText().length());
            } else {
                oldPasswordVisible = false;
                ibViewPsw.setBackgroundResource(R.drawable.aim_pass_close);
                mEtOldPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mEtOldPsw.setSelection(mEtOldPsw.getText().length());
            }
        } else if (id == R.id.ibtn_show_pswc) {
            //新密码显示密码
            if (!newPasswordVisible) {
                newPasswordVisible = true;
                ibViewPswc.setBackgroundResource(R.drawable.aim_pass_open);
                mEtNewPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mEtNewPsw.setSelection(mEtNewPsw.getText().length());
            } else {
                newPasswordVisible = false;
                ibViewPswc.setBackgroundResource(R.drawable.aim_pass_close);
                mEtNewPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mEtNewPsw.setSelection(mEtNewPsw.getText().length());
            }
        } else if (id == R.id.btn_reset_confirm) {
            submitChange();
        } else if (id == R.id.btn_pass_back) {
            setResult(RESULT_OK);
            finish();
        }
    }


    private void submitChange() {
        // Both values are trimmed and captured as final so the salt callback can hash them later.
        // Because of the trim, "abc12345" and " abc12345 " count as the same password in the
        // equality check.
        final String oldPsw = mEtOldPsw.getText().toString().trim();
        final String newPsw = mEtNewPsw.getText().toString().trim();

        // Checks run in this order and stop at the first failure: old empty, new empty, old
        // invalid, new invalid, then old equal to new. For example, an empty old field with a bad
        // new one reports only the missing old password.
        if (TextUtils.isEmpty(oldPsw)) {
            showToast("请输入原密码");
        } else if (TextUtils.isEmpty(newPsw)) {
            showToast("请输入新密码");
        } else if (!InputValidator.isValidPassword(oldPsw)) {
            showToast(R.string.aim_common_trade_psw_correct);
        } else if (!InputValidator.isValidPassword(newPsw)) {
            showToast("请输入8-16位数字和字母组合的新密码");
        } else if (oldPsw.equals(newPsw)) {
            showToast("新密码不能和原密码一致，请重新设置");
        } else {
            // A network type of 0 shows NetErrorDialog and sends nothing. verifyOldPassword and
            // submitNewPassword repeat this check before their own requests.
            if (ApiClient.getNetworkType(context) == 0) {
                new NetErrorDialog(context).showThenDismiss();
            } else {
                String url = ApiEndpoints.signinSaltUrl(PrefsStore.getString("cellphone", context));
                ApiClient.getInstance(context).get(url, new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        AppLog.info("AbsSupportActivity", "AAA result: " + result);
                        try {
                            JSONObject data = result.optJSONObject("data");
                            int error = result.optInt("error");
                            if (0 == error) {
                                String salt = data.optString("salt");
                                AppLog.info("AbsSupportActivity", "AAA result,SALT: " + salt);

                                // Both passwords are hashed with the single salt from this
                                // response, and only the hashes travel further.
                                String oldPasswordHash = PasswordWrapper.hashPasswordPlain(oldPsw, salt);
                                String newPasswordHash = PasswordWrapper.hashPasswordPlain(newPsw, salt);
                                verifyOldPassword(oldPasswordHash, newPasswordHash);
                            } else {
                                showToast(R.string.aim_common_login_error);
                            }
                        } catch (Exception e) {
                            // Any exception here is caught, including a missing data object when
                            // error is 0, and shows the login error toast instead.
                            showToast(R.string.aim_common_login_error);
                        }

                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        showRequestError((BaseActivity) context, errorMsg);
                        try {
                            showToast("失败");
                            JSONObject obj = new JSONObject(errorMsg);

                        } catch (JSONException e) {
                        }
                    }
                });
            }
        }
    }

    public void verifyOldPassword(final String oldHash, final String newHash) {
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            String url = ApiEndpoints.accountPasswordValidateUrl();
            JSONObject json = ApiEndpoints.oldPasswordJson(oldHash);
            // POSTs the old hash, built by ApiEndpoints.oldPasswordJson, with the loading
            // indicator shown.
            ApiClient.getInstance(this).setShowLoading(true).post(url, json.toString(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        int error = result.getInt("error");

                        // Only a zero error continues to submitNewPassword; otherwise the server
                        // message is shown and the chain stops. A missing or non-numeric "error"
                        // shows the unknown-error toast.
                        if (0 == error) {
                            submitNewPassword(newHash);
                        } else {
                            String msg = result.getString("message");
                            showToast(msg);
                        }
                    } catch (JSONException e) {
                        showToast("检查原密码失败未知错误");
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    showRequestError((BaseActivity) context, errorMsg);
                    showToast(errorMsg);
                    try {
                        JSONObject obj = new JSONObject(errorMsg);
                        showToast("检查原密码失败未知错误");
                    } catch (JSONException e) {
                    }
                }

            });
        }
    }

    public void submitNewPassword(String newPasswordHash) {
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            String url = ApiEndpoints.accountPasswordUrl();
            // The body pairs the new hash with mToken, which is whatever doEvent read from the
            // intent.
            JSONObject json = ApiEndpoints.resetPasswordJson(newPasswordHash, mToken);
            ApiClient.getInstance(this).setShowLoading(true).put(url, json.toString(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    JSONObject data = result.optJSONObject("data");
                    AppLog.info("AbsSupportActivity", "AAA handleResetPsw DATA: " + data);
                    try {
                        int error = result.getInt("error");

                        // A non-zero error shows the server message. handleLoginResult still
                        // receives every result that reaches onSuccess, error or not, because that
                        // call sits outside both the check and the try.
                        if (0 != error) {
                            String msg = result.getString("message");
                            showToast(msg);
                        }

                    } catch (JSONException e) {
                    }
                    handleLoginResult(result);
                }

                @Override
                public void onFailure(String errorMsg) {
                    showRequestError((BaseActivity) context, errorMsg);
                    showToast(errorMsg);
                    try {
                        JSONObject obj = new JSONObject(errorMsg);
                        showToast("失败");
                    } catch (JSONException e) {
                    }
                }

            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key down returns RESULT_OK, closes the screen and consumes the event. All other
        // key events go to the superclass.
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
