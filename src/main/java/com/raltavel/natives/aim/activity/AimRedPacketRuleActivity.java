/*
 * Shows the red packet usage rules from its layout. doEvent does no work, and the back button
 * closes the screen with RESULT_OK and no data.
 */
package com.raltavel.natives.aim.activity;

import android.view.View;

import com.raltavel.natives.aim.R;

/**
 * 
 * <p>红包使用规则页面
 * </p>
 * 
 */
public class AimRedPacketRuleActivity extends BaseActivity {
    
    @Override
    public void initLayout() {
        setContentView(R.layout.aim_activity_redpacket_rule);
    }
    
    @Override
    public void initViews() {
        findViewById(R.id.btn_packet_rule_back).setOnClickListener(this);
    }
    
    @Override
    public void doEvent() {
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_packet_rule_back) {
            this.setResult(RESULT_OK);
            finish();
        }
    }
}
