/*
 * Shows the mother-and-baby layout; its only action is the back button, which returns RESULT_OK
 * and closes the page.
 */
package com.raltavel.natives.aim.activity;

import android.app.Activity;
import android.view.View;

import com.raltavel.natives.aim.R;

/*** 母婴页面 */
public class AimMotherActivity extends BaseActivity {

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_mother);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_mother_back).setOnClickListener(this);
	}

	@Override
	public void doEvent() {
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_mother_back) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
