/*
 * Shows a fixed contact screen from its layout, and its only behavior is the back button, which
 * sets RESULT_OK and closes the activity.
 */
package com.raltavel.natives.aim.activity;

import android.view.View;

import com.raltavel.natives.aim.R;

/**联系我们
 */

public class AimContactActivity extends BaseActivity {

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_contact);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_contact_back).setOnClickListener(this);
	}

	@Override
	public void doEvent() {
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.btn_contact_back) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
