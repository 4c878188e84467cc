/*
 * Shows a static point-rule layout; its back button finishes with RESULT_OK, and doEvent does
 * nothing.
 */
package com.raltavel.natives.aim.activity;

import android.app.Activity;
import android.view.View;

import com.raltavel.natives.aim.R;

public class AimPointRuleActivity extends BaseActivity {

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_point_rule);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_point_rule_back).setOnClickListener(this);		
	}

	@Override
	public void doEvent() {
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_point_rule_back) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
