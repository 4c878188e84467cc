/*
 * Shareholder-information screen: shows a fixed layout, and its back button finishes the activity
 * with RESULT_OK.
 */
package com.raltavel.natives.aim.activity;

import android.view.View;

import com.raltavel.natives.aim.R;

/**
 * @Description: 股东信息界面
 */
public class AimShareHolderActivity extends BaseActivity {

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_shareholder);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_share_back).setOnClickListener(this);
		
	}

	@Override
	public void doEvent() {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_share_back) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	
}
