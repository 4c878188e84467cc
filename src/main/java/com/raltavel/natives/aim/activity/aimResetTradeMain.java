/*
 * Entry screen for the trade password. It shows which phone number the reset applies to and routes
 * to the change-password screen or to one of two recovery screens. The recovery screen is chosen
 * by whether a bank card number is stored.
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
import com.raltavel.natives.aim.util.PrefsStore;

///////////////////////////////////////////
/////账户信息  设置密码  找回密码
/////////////////////////////////////////////
public class aimResetTradeMain extends BaseActivity {


    @Override
    public void initLayout() {
        // Sets the inherited activity field, which onClick uses as the Context for its intents.
        activity = this;
        setContentView(R.layout.aim_reset_trade_pass);
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_resettradepass_back).setOnClickListener(this);
        findViewById(R.id.rl_setpass).setOnClickListener(this);
        findViewById(R.id.rl_forget_pass).setOnClickListener(this);

        //只能设置当前登录手机用户的交易密码
        TextView prompt = (TextView) findViewById(R.id.iv_bind_phone);
        // Reads the stored phone value with an empty-string fallback, so with nothing saved the
        // prompt shows no number.
        String cellPhonePsw = PrefsStore.getStringOrDefault("cellphonePsw","",this);
        prompt.setText("您正在为"+cellPhonePsw+"重置交易密码");
    }

    @Override
    public void doEvent() {
    }

    public boolean handleTouch(View v, MotionEvent event) {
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
        if (id == R.id.btn_resettradepass_back){
            setResult(RESULT_OK);
            finish();
        } else if(id == R.id.rl_setpass){
            //设置密码
            Intent intent = new Intent();
            intent.setClass(activity, aimRestTradeRemain.class);
            // Request code 1 is for changing the password. Results come back to onActivityResult,
            // which only passes them on to the superclass.
            startActivityForResult(intent, 1);

        } else if(id == R.id.rl_forget_pass){
            // An empty stored bank number means no card is bound, which sends the user to the
            // SMS-verified screen. Any other value goes to aimResetTradeAcitivity, and both paths
            // use request code 2.
            String bankNo = PrefsStore.getString("bankNo",this);
            if(bankNo.equals("")){
                //用户未绑卡
                Intent intent = new Intent();
                intent.setClass(activity, aimResetTradeNOBindActivity.class);
                startActivityForResult(intent, 2);
            } else {
                //找回密码
                Intent intent = new Intent();
                intent.setClass(activity, aimResetTradeAcitivity.class);
                startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
