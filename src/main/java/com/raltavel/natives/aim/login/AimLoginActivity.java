/*
 * Shows the mobile-and-password login form, checks the input locally and, when the device has a
 * network, hands the credentials to PasswordWrapper.login. From here the user can open
 * registration or password recovery for a result, and only a successful registration closes this
 * screen. A toggle switches the password field between hidden and visible text, and in login mode
 * 1 the back key ends the whole process.
 */
package com.raltavel.natives.aim.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PasswordWrapper;

/**
 * 登录时的activity
 */
public class AimLoginActivity extends AimLoginBaseActivity{
    private static final String TAG = "AimLoginActivity";
    private EditText mobileEdit;//手机号码
    private EditText pwdEdit;//密码
    private ImageButton showPwdButton;
    /**
     * Set to this activity in initLayout and used as the context for the network check, the error
     * dialog and the login call.
     */
    private BaseActivity activity;
    /**
     * Starts false, so the first tap on the toggle shows the password; each tap flips this flag
     * and the icon together.
     */
    private boolean pwdVisible = false;


    @Override
    public void initLayout() {
        activity = this;
        setContentView(R.layout.aim_activity_user_login);
    }

    @Override
    public void initViews() {
        showPwdButton = (ImageButton) this.findViewById(R.id.ibtn_show_psw);
        showPwdButton.setOnClickListener(this);
        this.findViewById(R.id.user_login_btn).setOnClickListener(this);
        this.findViewById(R.id.tv_login_forget_psw).setOnClickListener(this);
        this.findViewById(R.id.tv_login_register).setOnClickListener(this);

        mobileEdit =(EditText)this.findViewById(R.id.cet_cellphone);
        pwdEdit = (EditText)this.findViewById(R.id.cet_pwd);

        Drawable drawable_cellphone = getResources().getDrawable(R.drawable.aim_login_cellphone);  

        // setCompoundDrawables uses the drawable's existing bounds, so each icon needs setBounds
        // first; here both are 39 by 55 pixels, anchored at the top-left.
        drawable_cellphone.setBounds(0, 0, 39,55);
        mobileEdit.setCompoundDrawables(drawable_cellphone, null, null, null);  
        
        Drawable drawable_psw = getResources().getDrawable(R.drawable.aim_login_psw);  
        drawable_psw.setBounds(0, 0, 39,55);

        pwdEdit.setCompoundDrawables(drawable_psw, null, null, null);  
        
    }

    @Override
    public void doEvent() {

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back (repeat count 0) with loginMode 1 kills the process; held
        // repeats and any other mode fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 &&  CommonData.loginMode==1) {

            android.os.Process.killProcess(android.os.Process.myPid());    //获取PID 
            System.exit(0);   //返回值为0代表正常退出  

            return true;


        } else {
            return super.onKeyDown(keyCode, event);
        } 
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_login_register) {
            //打开注册页
            Intent intent = new Intent();
            intent.setClass(this, AimRegisterActivity.class);
            startActivityForResult(intent,REQUEST_CODE_REGISTER);
        } else if (id == R.id.user_login_btn) {
            //登录接口
            submitLogin();
        } else if (id == R.id.tv_login_forget_psw) {
            //忘记密码
            Intent findPswIntent = new Intent();
            findPswIntent.setClass(this, AimFindPswActivity.class);
            startActivityForResult(findPswIntent,REQUEST_CODE_FIND_PASSWORD);
        } else if (id == R.id.ibtn_show_psw) {
            //显示密码
            if(!pwdVisible){//密码不可见,点击后显示
                // Changing the input type switches between visible plain text and masked password
                // text, keeping TYPE_CLASS_TEXT in both cases.
                pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                pwdVisible = true;
                showPwdButton.setBackgroundResource(R.drawable.aim_pass_open_white);
            }else {//密码可见,点击后不可见
                // 设置EditText文本为隐藏的
                pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
                pwdVisible = false;
                showPwdButton.setBackgroundResource(R.drawable.aim_pass_close_white);
            }
        }
    }

    private void submitLogin() {
        String userName = mobileEdit.getText().toString().trim();
        // The password is trimmed like the mobile, so leading and trailing spaces are dropped
        // before validation and login.
        String userPwd =  pwdEdit.getText().toString().trim();
        // Checks run in order and stop at the first failure with one toast; only mobile errors
        // move focus back to the field.
        if (TextUtils.isEmpty(userName)) {
            // 账号不能为空
            showToast(R.string.aim_common_input_cell_num);
            mobileEdit.requestFocus();
        } else if (!InputValidator.isValidMobile(userName)) {
            // 账号不正确
            showToast(R.string.aim_common_need_correct_num);
            mobileEdit.requestFocus();
        } else if (TextUtils.isEmpty(userPwd)) {
            // 登录密码不能为空
            showToast(R.string.aim_common_input_psw);
        } else if (!InputValidator.isValidPassword(userPwd)) {
            // 密码格式不正确
            showToast(R.string.aim_common_trade_psw_correct);
        } else if (ApiClient.getNetworkType(activity) == 0) {
            // A network type of 0 shows the offline dialog instead of attempting login.
            new NetErrorDialog(activity).showThenDismiss();
        } else {
            // 登录
            PasswordWrapper.login(activity, userName, userPwd);
        }
    }


    /* 获取回退处理结果 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for REQUEST_CODE_FIND_PASSWORD only reach the superclass; this method takes no
        // action of its own for them, even though that screen returns RESULT_OK on back.
        super.onActivityResult(requestCode, resultCode, data);

        // Only a registration that ends with RESULT_OK finishes this screen; back from it returns here.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            // 从注册处返回的消息
            AppLog.info(TAG, "AAA register ok ,  destroy login activity");
            finish();
        }
    }
}
