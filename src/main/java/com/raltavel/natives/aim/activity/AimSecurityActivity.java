/*
 * Security-center screen: shows a fixed layout whose back button closes it with RESULT_OK.
 */
package com.raltavel.natives.aim.activity;

import android.view.View;

import com.raltavel.natives.aim.R;

/**
    @Description: 安全中心界面
 */
public class AimSecurityActivity extends BaseActivity{

    @Override
    public void initLayout() {
        setContentView(R.layout.aim_activity_security);
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_security_back).setOnClickListener(this);
    }

    @Override
    public void doEvent() {

    }

    @Override
    public void onClick(View v) {
        // The back button is the only view given a click listener.
        if(v.getId()==R.id.btn_security_back){
            setResult(RESULT_OK);
            finish();
        }
    }
}
